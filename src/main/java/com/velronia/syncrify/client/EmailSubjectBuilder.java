package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import util.FileUtils;
import util.HostUtil;

/**
 * Builds the subject lines of the backup report e-mails.
 * 
 * A subject comes from the local report settings if configured, otherwise from
 * the subject set on this builder, otherwise from the localized default.
 * 
 * Following are the subject configured.
 * 
 * failureSubject
 * successSubject
 * successWithErrorsSubject
 * 
 * **/
public class EmailSubjectBuilder {

    /**
     * Empty means "not set" in the getters below; setting an empty string restores the fallback to
     * the localized default.
     */
    private String failureSubject = "";
    private String successSubject = "";
    private String successWithErrorsSubject = "";
    
    /**
     * Expands five tokens in turn; ##ALL_IP_ADDRESS## becomes every address joined with ", ". If
     * any step throws, including a host lookup, the error is logged and the subject is returned
     * with none of the tokens replaced.
     */
    private String replacePlaceholders(String subject, String profileName, String login) {
    	try {
    		String modifiedSubject = FileUtils.replace(subject, "##PROFILE_NAME##",  profileName);
    		// ##IP_ADDRESS## is not a substring of ##ALL_IP_ADDRESS##, because of the underscore
    		// before IP, so the order of these two steps does not matter.
    		modifiedSubject = FileUtils.replace(modifiedSubject, "##IP_ADDRESS##",  HostUtil.getIpAddress());
    		modifiedSubject = FileUtils.replace(modifiedSubject, "##ALL_IP_ADDRESS##", FileUtils.join( HostUtil.getAllIpAddresses(),", ") );
    		modifiedSubject = FileUtils.replace(modifiedSubject, "##HOST_NAME##",   HostUtil.getHostName());
    		modifiedSubject = FileUtils.replace(modifiedSubject, "##LOGIN##",   login);
	    	return modifiedSubject;
    	} catch ( Throwable t ) {
    		LoggingFW.log(40000, this, "Unable to replace report subject. " + t.getMessage() );
    	}
    	return subject;
    }
    
    /**
     * Precedence is: local report setting, then the subject set here, then the localized pattern
     * with the profile name. Placeholders are expanded in all three cases.
     */
    public String getFailureSubject(SyncProfile profile) {
    	// If administrator has configured the local configuration, use that. Otherwise compute.
    	String localConfigValue = ReportSettings.getInstance().getFailureSubject();
    	String finalSubject;
    	
    	// A blank or whitespace-only local value counts as unset; a non-blank one is used
    	// untrimmed.
    	if ( localConfigValue != null && localConfigValue.trim().length() > 0 )
			finalSubject = localConfigValue;
    	else {
    		// No local configuration exists. Use the subject set on this builder, if any.
	        if ( !failureSubject.isEmpty())
	        	finalSubject = failureSubject;
	        else
	        	finalSubject = LocalizedManager.getInstance().getPatternMessage("LM_BACKUP_EMAIL_SUBJECT_FAILURE", profile.getProfileName() );
    	}
    	
    	return replacePlaceholders(finalSubject, profile.getProfileName(), profile.getUserId());
    }
    
    public String getSuccessSubject(SyncProfile profile) {
    	// If administrator has configured the local configuration, use that. Otherwise compute.
    	String localConfigValue = ReportSettings.getInstance().getSuccessSubject();
    	String finalSubject;
    	if ( localConfigValue != null && localConfigValue.trim().length() > 0 )
			finalSubject = localConfigValue;
    	else {
    		// No local configuration exists. Use the subject set on this builder, if any.
	        if ( !successSubject.isEmpty())
	        	finalSubject = successSubject;
	        else	        
	        	finalSubject = LocalizedManager.getInstance().getPatternMessage("LM_BACKUP_EMAIL_SUBJECT_SUCCESS", profile.getProfileName() );
    	}
    	
    	return replacePlaceholders(finalSubject, profile.getProfileName(), profile.getUserId());
    }
    
    public String getSuccessWithErrorsSubject(SyncProfile profile) {
    	// If administrator has configured the local configuration, use that. Otherwise compute.
    	String localConfigValue = ReportSettings.getInstance().getSuccessWithErrorsSubject();
    	String finalSubject;
    	if ( localConfigValue != null && localConfigValue.trim().length() > 0 )
			finalSubject = localConfigValue;
    	else {
    		// No local configuration exists. Use the subject set on this builder, if any.
	        if ( !successWithErrorsSubject.isEmpty())
	        	finalSubject = successWithErrorsSubject;
	        else
	        	finalSubject = LocalizedManager.getInstance().getPatternMessage("LOG_BACKUP_FINISH_SUCCESS_WITH_ERRORS", profile.getProfileName());
    	}
    	
    	return replacePlaceholders(finalSubject, profile.getProfileName(), profile.getUserId());
    }

	public void setFailureSubject(String subject) {
		this.failureSubject = subject;
	}
	
	public void setSuccessSubject(String subject) {
		this.successSubject = subject;
	}
	
	public void setSuccessWithErrorsSubject(String successWithErrorsSubject) {
		this.successWithErrorsSubject = successWithErrorsSubject;
	}	

}
