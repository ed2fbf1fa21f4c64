package app.server;

/**
 * Checked exception carrying only a message.
 */
public class AppException extends Exception{
	/**
	 * Carries only a message; there is no constructor that takes a cause.
	 */
	public AppException(String msg){
		super(msg);
	}
}
