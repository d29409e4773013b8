/*
 * Unchecked exception that Spring answers with status 204 No Content, so the response carries no
 * body.
 */
package in.cropdata.toolsuite.sdk.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NO_CONTENT)
public class NoRecordFoundException extends RuntimeException {

  public NoRecordFoundException(String message) {
    super(message);
  }
  
}
