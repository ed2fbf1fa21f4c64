package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.LocalizedManager;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ClientFxGlob
{

	/**
	 * Presents the report in a modal dialog
	 *
	 * @param title Title of the report
	 * @param log   Content of the report
	 * @param papa  Owner window of the dialog
	 */
	public void displayBackupReport(String title, String log, Window papa)
	{
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("FileViewerFx.fxml"));
			Parent root = loader.load();

			// Pass user data to controller
			FileViewerController viewController = loader.getController();
			// Without a controller the dialog still opens, but with an empty viewer.
			if ( viewController != null ) {
				viewController.btnClose.setText(LocalizedManager.getInstance().getMessage("BTN_CLOSE"));
				viewController.txtMain.setText(log);
			}


			Stage aStage = new Stage();
			Scene aScene = new Scene(root);
			aStage.setScene(aScene);
			if ( title != null )
				aStage.setTitle(title);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());

			aScene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(papa);
			// Owner and modality are set before showAndWait, since a stage accepts neither once it
			// is shown.
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

		} catch ( Throwable e ){
			LoggingFW.log(40000, this, "Unable to load FileViewerFx. " +e.getMessage());
		}
	}
}
