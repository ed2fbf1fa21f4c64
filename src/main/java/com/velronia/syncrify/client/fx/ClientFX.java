/*
 * Launches the client's main JavaFX window and gives other window code access to the running
 * instance and its icon. loadClientFX stores the title in a static field and then blocks in
 * Application.launch, which creates an instance and calls start on the FX thread. start loads the
 * outer-shell FXML, initialises its controller with the branded title, publishes the instance for
 * getInstance, builds an 800x600 scene with optional CSS, sets icon and title, shows the stage,
 * and wires window close to process exit and Escape to a profile reset. getAppIcon caches the
 * icon, preferring a branded logo file over the bundled image.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ClientBranding;

import java.io.File;
import java.net.URL;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class ClientFX extends Application
{

	/**
	 * A singleton instance for global usages
	 */
	private static ClientFX singleton = null;
	private static String LOG_STR = "ClientFX";
	private Scene theMainScene;
	private Image appIcon=null;

	/**
	 * Static because launch builds its own instance from the class, so the title set in
	 * loadClientFX cannot travel in an instance field.
	 */
	private static String appTitle;
	public static ClientFX getInstance()
	{
		// Stays null until start has loaded the shell FXML and initialised its controller, and
		// stays null for good if either step fails.
		return singleton;
	}

	public Image getAppIcon()
	{
		// Only a successful load is cached; a null result is not stored, so each later call
		// retries both sources.
		if ( appIcon != null )
			return appIcon;

		// Read logo from system location
		String imagePath = ClientBranding.getInstance().getAppLogo(256);
		File candidate = new File(imagePath);
		// A missing branded file, or one that fails to decode, falls through to the bundled
		// default.
		if ( candidate.exists() ==true ){
			try {
				appIcon = new Image(candidate.toURI().toURL().openStream());
				return appIcon;
			} catch (Throwable e) {
				// Fall back to the default logo
			}
		}

		// Read default
		try {
			// A string with no scheme is resolved by JavaFX as a classpath resource.
			appIcon = new Image("/images/logo256.png");
			return appIcon;
		} catch (Throwable e) {
			// Callers get null when neither image loads; start checks for that before adding the
			// icon.
			return null;
		}
	}


	public static boolean loadClientFX(String[] args, String theAppTitle)
	{
		appTitle = theAppTitle;
		// Blocks until the JavaFX application exits, and JavaFX allows only one launch per JVM, so
		// this returns true only after the UI has closed.
		Application.launch(ClientFX.class, args);

		return true;
	}

	/**
	 * Shows a blank shell loaded from Empty.fxml
	 * @param primaryStage
	 * @throws Exception
	 */
	public void startBlank(Stage primaryStage) throws Exception
	{
		FXMLLoader loader = new FXMLLoader(getClass().getResource("Empty.fxml"));
		Parent root = loader.load();
		Scene aScene = new Scene(root, 600,500);
		aScene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());


		primaryStage.setScene(aScene);
		primaryStage.show();
	}

	@Override
	public void start(Stage primaryStage) throws Exception
	{
		Parent root = null;
		// Records the last step reached so the catch log shows where start failed; a failure
		// inside initializePlease, for example, logs state 3.
		int state=0;
		try {
			FXMLLoader loader = new FXMLLoader(ClientFX.class.getResource("ClientFXOuterShell.fxml"));
			root = loader.load();
			state=1;
			LoggingFW.log(10000, LOG_STR, "FXMLLoader initialized");

			state=2;
			final ClientFXOuterShellController controller = loader.getController();
			state=3;
			controller.initializePlease(ClientBranding.getInstance().getAppTitle("Syncrify Client"));
			state=4;
			// Published only after the controller is initialised, so getInstance never hands out a
			// half-built window.
			singleton = this; // Set the value for global access

			theMainScene = new Scene(root, 800, 600);
			state=5;

			URL css = this.getClass().getResource("ClientFXOuterShell.css");
			if ( css != null ) {
				state=6;
				theMainScene.getStylesheets().add(css.toExternalForm());
			} else {
				LoggingFW.log(40000, this, "Unable to get resource ClientFXOuterShell.css");
			}

			state=7;
			LoggingFW.log(10000, LOG_STR, "Setting scene...");
			controller.setTheScene(theMainScene);
			state=8;

			// Called for its side effect of filling appIcon, which the null check below reads.
			getAppIcon(); // Force to set the icon
			LoggingFW.log(10000, LOG_STR, "App icon is set");
			if ( appIcon != null ) {
				state=9;
				primaryStage.getIcons().add(appIcon);
			}


			state=10;
			primaryStage.setTitle(appTitle);
			primaryStage.setScene(theMainScene);
			primaryStage.centerOnScreen();

			LoggingFW.log(10000, LOG_STR, "About to show stage...");
			primaryStage.show();

			// Set exit handler
			state=11;
			// Closing the main window ends the whole JVM, including any background threads.
			primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent event) {
					exitClientFX(event);
				}
		    });

			state=12;
			// Escape pressed anywhere in the main scene resets the current profile through the
			// controller.
			theMainScene.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {

				@Override
				public void handle(final KeyEvent keyEvent) {

					if (keyEvent.getCode() == KeyCode.ESCAPE) {
						controller.resetProfile();
					}
				}
			});

			state=13;

			LoggingFW.log(10000, LOG_STR, "App.start completed...");

		} catch (Throwable t){
			// Left empty when the throwable has no cause; any Throwable is only logged, so the
			// stage may never be shown.
			String causedBy="";
			if ( t.getCause() != null )
				causedBy = t.getCause().getMessage();
			LoggingFW.log(40000, this, "Unable to load stage: " + t.getMessage() + ". Caused by: " +causedBy + ". State: " +state);
		}
	}

	private boolean exitClientFX(WindowEvent event)
	{
		System.exit(0);
		// Never reached, because System.exit does not return normally.
		return true;
	}
}
