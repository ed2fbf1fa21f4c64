package app.server;

/**
 * Checked exception carrying a message and an optional numeric error code.
 */
public class CodedException extends Exception{
	private int errorCode;
	
	public CodedException( String msg){
		super(msg);
	}
	
	/**
	 * The code given here is returned by getErrorCode; the other constructors leave it at 0.
	 */
	public CodedException( String msg, int _errorCode){
		super(msg);
		errorCode = _errorCode;
	}
	
	public CodedException( String msg, Throwable cause){
		super(msg, cause);
	}
	
	public int getErrorCode() {
		return errorCode;
	}
}
