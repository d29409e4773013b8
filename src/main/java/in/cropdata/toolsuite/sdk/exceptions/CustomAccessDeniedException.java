/*
 * Unchecked exception that carries only a message; if it escapes a Spring MVC handler, the
 * response status becomes 403 Forbidden.
 */
package in.cropdata.toolsuite.sdk.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
public class CustomAccessDeniedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CustomAccessDeniedException(String exception) {
		super(exception);
	}
}
