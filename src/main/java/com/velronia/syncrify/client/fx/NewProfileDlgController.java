/*
 * Drives the new-profile dialog, where the user enters a remote server, login, password and
 * profile name, and the controller checks the credentials against the server before the dialog
 * closes. Server calls run on plain background threads. Every control change they cause goes back
 * to the FX application thread through Platform.runLater, or runs inline if already on it. A
 * successful check sets testingComplete, so a later create click closes at once, and
 * profileCreated plus the package-level getters expose the outcome. After a test, the profile
 * names fetched from the server fill the menu button, and picking one copies it into the name
 * field and ticks restore.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.ClientUtils;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.util.ClientBranding;

import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

public class NewProfileDlgController implements Initializable {

	/**
	 * Names last fetched from the server, sorted by fetchAvailableProfiles. This stays null until
	 * a fetch returns a list, so containsProfileName needs a completed fetch first.
	 */
	List <String> profileNames;  
	
    @FXML
    private Button btnCancel;

    @FXML
    private Button btnCreateProfile;

    @FXML
    private MenuButton btnPullProfileNames;

    @FXML
    private Button btnTest;

    @FXML
    private CheckBox chkRestore;

    /**
     * One handler shared by every profile menu item. It is built in initialize, so items added by
     * fillProfileNames before initialize would get a null handler.
     */
    EventHandler <ActionEvent> menuItemHandler;
    
    @FXML
    private ImageView imgWhatIsThis;

    @FXML
    private Label lblHeader;

    @FXML
    private Label lblLogin;

    @FXML
    private Label lblProfileName;

    @FXML
    private Label lblPwd;

    @FXML
    private Label lblRemoteServer;

    @FXML
    private TextField txtLogin;

    @FXML
    private TextField txtProfileName;

    @FXML
    private PasswordField txtPwd;

    @FXML
    private TextField txtRemoteServer;
    
    private ClientFxOperations viewer;

    
    @FXML
    protected void btnCancelClicked(ActionEvent event) {

        hideDialog();	
    }

    /**
     * Set true only on the create paths, right before hideDialog. Cancel leaves it false.
     */
    boolean profileCreated = false;
    
    /**
     * Set on the FX thread by updateControlsAfterRunningTest after a passed check. It lets the
     * next create click skip the server round trip.
     */
    private boolean testingComplete = false;
    
    @FXML
    protected void btnCreateProfileClicked(ActionEvent event) {
    	
    	// verify that there is a profile name
    	if( txtProfileName.getText() == null || txtProfileName.getText().isEmpty() ) {
	    	GlobFx.nudgeControl(txtProfileName);    		
	    	return;
    	}
    	
    	// The credentials already passed a test in this dialog, so closing counts as created
    	// without contacting the server again.
    	if(testingComplete) {
    		profileCreated = true;
    		hideDialog();
    		return;
    	}
    	
    	
    	// Field values are copied here on the FX thread, so the worker thread below works on these
    	// copies.
    	final String login = txtLogin.getText(), pwd = txtPwd.getText(), preferredHost = getPreferredHost();
    	// Disabled while the check runs so a second click cannot start another thread. The
    	// runLater block below re-enables it whatever the result.
    	btnCreateProfile.setDisable(true);
    	
        // Run test in a separate thread. 
    	new Thread(new Runnable() {
    		public void run() {
		    	String modifiedPwd = pwd; 
		    	
				// Use a password token instead of the password if the server issues one
				String pwdToken = new ClientUtils().getPasswordToken(preferredHost, login, pwd);
				// When the server issues a token, the token replaces the password for verification
				// and is written back into the password field afterwards.
				if(pwdToken != null) {
					modifiedPwd = pwdToken;
				}    	
				
		    	// Profile name is not blank, run test
				final ClientUtils.VerificationResult error = new ClientUtils().verifyCredentials(preferredHost, login, modifiedPwd);
				
				// Test is over, report to the user via controls. Change colors of password and login. 
				updateControlsAfterRunningTest(  error == null? null : error.errorMessage, modifiedPwd);
				// Queued after the control update from updateControlsAfterRunningTest, so the FX
				// thread runs both in that order. On failure the dialog stays open with the error
				// shown.
				Platform.runLater(new Runnable() {
					public void run() {
						btnCreateProfile.setDisable(false);
						if(error == null) {
							profileCreated = true;
							hideDialog();
						}
					}
				});
    		}
    	}).start();
    }

    @FXML
    protected void btnPullProfileNamesClicked(ActionEvent event) {
    }

    @FXML
    protected void btnTestClicked(ActionEvent event) {
        // Server, password and login are checked in that order, and only the first empty one is
        // nudged. The profile name is not needed for a test.
        if( txtRemoteServer.getText().isEmpty() ) {
        	GlobFx.nudgeControl(txtRemoteServer);
        	return;
        }
            	
        if( txtPwd.getText().isEmpty() ) {
        	GlobFx.nudgeControl(txtPwd);
        	return;        	
        }
        
        if( txtLogin.getText().isEmpty() ) {
        	GlobFx.nudgeControl(txtLogin);
        	return;        	
        }
        
    	// The busy cursor set here is cleared by updateControlsAfterRunningTest once the check
    	// ends, pass or fail.
    	GlobFx.hourGlass(txtLogin.getScene(), true);    	
        
        // Run test in a separate thread. 
    	
    	final String preferredHost = getPreferredHost();
    	
        // Verifies the credentials, updates the fields, then asks fetchAvailableProfilesMT for the
        // server profile list. That fetch is requested even when verification failed, and it
        // starts yet another thread.
        Runnable task = new Runnable() {
        	public void run() {
            	String modifiedPwd = txtPwd.getText(); 
            	
        		// Use a password token instead of the password if the server issues one
        		String pwdToken = new ClientUtils().getPasswordToken(getPreferredHost(), txtLogin.getText(), txtPwd.getText());
        		if(pwdToken != null) {
        			modifiedPwd = pwdToken;
        		}    	
        		
        		// Test customer credentials
				ClientUtils.VerificationResult error = new ClientUtils().verifyCredentials(preferredHost, txtLogin.getText(), modifiedPwd);
				
				// Test is over, report to the user via controls. Change colors of password and login. 
				updateControlsAfterRunningTest(  error == null? null : error.errorMessage, modifiedPwd);
				
				// Retrieve profile names
				fetchAvailableProfilesMT();
        	}
        };
        new Thread(task).start();            	        
    }
    
    

    @FXML
    protected void btnWhatIsThisClicked(ActionEvent event) {
        	// Opens a help page whose address is the branding links base plus a fixed page name.
        	// The viewer must have been set through setViewer first.
        	viewer.openWebBrowser(ClientBranding.getInstance().getLinksUrl() + "SyncrifyDisasterRecovery.htm");         	        	
    }

    /**
     * Case-insensitive match of the typed name against the last fetched list, e.g. 'Backup'
     * matches 'backup'.
     */
    boolean containsProfileName() {
    	
    	String candidate = txtProfileName.getText();
    	
    	for(String oneProfile : profileNames) {
    		if( oneProfile.equalsIgnoreCase(candidate)) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     *  Retrieves the profile names available on the server and fills the
     *  profile menu with them. 
     *   
     */
    private void fetchAvailableProfiles() {
    	StringBuffer errorBuffer = new StringBuffer();

    	// A blocking server call, reached from the worker thread started by
    	// fetchAvailableProfilesMT. It reads the login and password fields as they stand at that
    	// moment.
    	profileNames = new ClientUtils().listProfiles(getPreferredHost(), txtLogin.getText(), txtPwd.getText(), false, errorBuffer);
    	// A null list means the server call failed, and the menu keeps whatever items it had.
    	if( profileNames == null ) {
    		// Profile list could not be retrieved
    		return;
    	}
    	// Natural String order, so uppercase sorts before lowercase, e.g. 'Zeta' before 'alpha'.
    	Collections.sort(profileNames);
    	
    	// This must be run on the FX application thread
    	Runnable task = new Runnable() {
        	public void run() {
        		
        		boolean found = false;
        		
        		for( String oneProfile : profileNames) {
        			// If the list holds the reserved profile name (ignoring case and surrounding
        			// spaces), an error is shown, the name field is made read-only and the menu is
        			// not refilled.
        			if( oneProfile.trim().equalsIgnoreCase(SyncrifyClient.reservedProfileName)) {
        				found = true;
        				break;
        			}
        		}
        		
        		if( found ) {
        			String msg = LocalizedManager.getInstance().getMessage(LocalizedManager.getInstance().getHiddenKey(1));
        			GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), msg);
        			txtProfileName.setEditable(false);
        			return;
        		}
        		
        		
        		fillProfileNames(profileNames);
        	}
    	};
    	
    	// Runs inline when already on the FX thread, otherwise it is queued there.
    	if( Platform.isFxApplicationThread()) {
    		task.run();
    	}else {
    		Platform.runLater(task);
    	}
    }
    
    private void fetchAvailableProfilesMT() {

    	// Returns silently unless server, login and password are all filled, so a partial
    	// setControlValues fetches nothing.
    	if( txtRemoteServer.getText().isEmpty() ) {
        	return;    		
    	}
    	
    	if( txtLogin.getText().isEmpty() ) {
        	return;    		
    	}

    	if( txtPwd.getText().isEmpty() ) {
        	return;    		
    	}
    	
    	// Fetch profiles in a separate thread. 
        Runnable task = new Runnable() {
        	public void run() {
        		fetchAvailableProfiles();
        	}
        };
        new Thread(task).start();            	        
        
    }

    /**
     *  List profiles.
     *  
     * @param availableProfiles profile names to show in the menu
     */
	private void fillProfileNames(List<String> availableProfiles ) {
		// Clearing first means each fetch replaces the menu instead of appending to it.
		btnPullProfileNames.getItems().clear();
		
		for (String oneProfileName : availableProfiles) {
		
			// Check past profiles on this machine
			boolean isLocal = SyncProfile.isLocalProfile(oneProfileName);
			
			// Names that SyncProfile.isLocalProfile reports as local to this machine are left out,
			// so the menu only offers names not already set up here.
			if( isLocal || oneProfileName.startsWith("sboxp_")) { // Skip profiles with the sboxp_ prefix
				continue;
			}
			
            MenuItem oneItem = new MenuItem(oneProfileName, ImageGallery.createIV("/images/profile.gif"));
            btnPullProfileNames.getItems().add(oneItem);
            oneItem.setOnAction(menuItemHandler);
		}
	}

	/**
	 *	Returns what appears to be the 'official' host.
	 *	For example if there are multiple hosts listed, we pick the first
	 */
	private String getPreferredHost() {
		final int commaIndex = txtRemoteServer.getText().indexOf(',');
    	String preferredHost;
    	
    	// Takes the text before the first comma, e.g. 'hostA,hostB' gives 'hostA'. With no comma,
    	// or a comma at index 0, the whole text is returned untrimmed.
    	if( commaIndex > 0 ) {
    		preferredHost = txtRemoteServer.getText().substring(0, commaIndex);
    	}else {
    		preferredHost = txtRemoteServer.getText();
    	}				
    	return preferredHost;
	}
    
    String getSanitizedProfileName() {
    	
    	// Only spaces become underscores, e.g. 'My Docs' gives 'My_Docs'. All other characters
    	// pass through unchanged.
    	return txtProfileName.getText().replace(' ' , '_');
    }
    
    String getPassword() {
    	return txtPwd.getText();
    }
    
    String getRemoteServer() {
    	return txtRemoteServer.getText();
    }
    
    String getLogin() {
    	return txtLogin.getText();
    }    
    
    @FXML
    protected void handleKeyReleasedForProfileName(KeyEvent event) {
    	
    	final String candidateProfileName = txtProfileName.getText();
    
        // Create stays disabled for an empty name or one that already names a local profile. The
        // event is never read, which is why the menu handler calls this with null.
        final boolean disabled = candidateProfileName.isEmpty() || SyncProfile.isLocalProfile(candidateProfileName) ;    	
        btnCreateProfile.setDisable(disabled);
    }

    private void hideDialog() {
		// Closes whichever stage holds the form. The create paths set profileCreated before
		// calling this.
		Stage stage = (Stage) txtRemoteServer.getScene().getWindow();
	    stage.close();
    }

    @Override
	public void initialize(URL location, ResourceBundle resources) {
        btnCancel.setText(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
        btnCreateProfile.setText(LocalizedManager.getInstance().getMessage("BTN_CREATE_PROFILE"));
        btnPullProfileNames.setText("");
        btnTest.setText("");
        chkRestore.setText(LocalizedManager.getInstance().getMessage("LBL_FOR_RESTORE"));
        lblHeader.setText(LocalizedManager.getInstance().getMessage("LBL_NEW_PROFILE_PARAMS"));
        lblLogin.setText(LocalizedManager.getInstance().getMessage("LBL_LOGIN_EMAIL") +": ");
        lblProfileName.setText(LocalizedManager.getInstance().getMessage("LBL_NEW_PROFILE_NAME") +": ");
        lblPwd.setText(LocalizedManager.getInstance().getMessage("LBL_LOGIN_PWD") +": ");
        lblRemoteServer.setText(LocalizedManager.getInstance().getMessage("LBL_REMOTE_URL") +": ");
        
        btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));
        btnCreateProfile.setGraphic(ImageGallery.createIV("/images/new16.gif"));
        btnPullProfileNames.setGraphic(ImageGallery.createIV("/images/search.gif"));
        btnTest.setGraphic(ImageGallery.createIV("/images/test.gif"));
        imgWhatIsThis.setImage(new Image("/images/help.gif"));
        
        // Disabled until a usable name is entered; see handleKeyReleasedForProfileName.
        btnCreateProfile.setDisable(true);
        
        menuItemHandler = new EventHandler <ActionEvent>() { 
        	public void handleMenuAction (ActionEvent event) {
                final Object src = event.getSource();
                if( src instanceof MenuItem) {
                	MenuItem anItem = (MenuItem) src;
                	txtProfileName.setText(anItem.getText());
                	// Picking a server profile marks the dialog for restore, then reruns the name
                	// check so the create button follows the new name.
                	chkRestore.setSelected(true);
                	handleKeyReleasedForProfileName(null);
                }
        	}

		@Override
		public void handle(ActionEvent event) {
			handleMenuAction(event);
			
		}
        };
	}

    /**
     * Returns whether the restore check box is selected.
     */
	boolean isRestoreChecked() {
    	return chkRestore.isSelected();
    }

	/**
	 * A null argument leaves its field untouched. Afterwards a background profile fetch starts if
	 * all three fields are filled.
	 */
	public void setControlValues(String serverUrl, String login, String pwd) {
		if( serverUrl != null ) {
			txtRemoteServer.setText(serverUrl);
		}
		if( login != null ) {
			txtLogin.setText(login);
		}
		if( pwd != null ) {
			txtPwd.setText(pwd);
		}
		
		fetchAvailableProfilesMT();
	}

	public void setViewer(ClientFxOperations viewer) {
		this.viewer = viewer;
	}
	
	/**
	 * Writes the password or token back into the field and colors both fields by outcome. It sets
	 * testingComplete only on success and clears the busy cursor in both cases.
	 */
	private void updateControlsAfterRunningTest(final String error, final String modifiedPwd) {
		
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				txtPwd.setText(modifiedPwd);
				if( error == null ) {
					ClientFXOuterShellController.changeColor(txtPwd, 1);
					ClientFXOuterShellController.changeColor(txtLogin, 1);
					testingComplete = true;
				}else {
					ClientFXOuterShellController.changeColor(txtPwd, 0);
					ClientFXOuterShellController.changeColor(txtLogin, 0);
					GlobFx.showError(LocalizedManager.getInstance().getMessage("LBL_EMAIL_FAILURE"), LocalizedManager.getInstance().getMessage("LBL_EMAIL_FAILURE"), error);
				}
				
				GlobFx.hourGlass(txtLogin.getScene(), false);
			}
		};
		
		if(Platform.isFxApplicationThread()) {
			task.run();
		}else {
			Platform.runLater(task);
		}
		
	}

}
