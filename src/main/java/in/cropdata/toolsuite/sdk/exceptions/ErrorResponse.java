/*
 * A plain bean for the error body's three fields. The tests expect upload errors to report them
 * joined as error, tab, space, ErrorCode:errorCode, tab, message, such as Unknown pathKey\t
 * ErrorCode:NOT_FOUND\t404 Not Found.
 */
package in.cropdata.toolsuite.sdk.exceptions;

/**
 * The JSON body the service sends with an HTTP error status.
 */
public class ErrorResponse {

    private String error;
    private String errorCode;
    private String message;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
