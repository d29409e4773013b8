/*
 * Unchecked exception that Spring turns into a 500 Internal Server Error response when a handler
 * lets it escape.
 */
package in.cropdata.toolsuite.sdk.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class DataInsertionException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String errorCode;
	private String message;
	public DataInsertionException(final String message) {
		// The text goes to RuntimeException, which is where the inherited getMessage reads it.
		super(message);
	}
}
