package protocol;

/**
 * A response of type 1: the server refused or failed the request.
 */
public class ErrorResponse extends ServerResponse {

	public ErrorResponse(String errorMessage) {
		// The error text is held as the response message, so getMessage returns it too.
		super(ERROR, errorMessage);
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
