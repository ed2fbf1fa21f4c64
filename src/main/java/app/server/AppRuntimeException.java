package app.server;

/**
 * Unchecked exception thrown by this application.
 */
public class AppRuntimeException extends RuntimeException{
	/**
	 * Unchecked, so callers need neither catch nor declare it.
	 */
	public AppRuntimeException(String msg){
		super(msg);
	}
}
