/*
 * Unchecked exception that carries only a message and sets no HTTP status.
 */
package in.cropdata.toolsuite.sdk.exceptions;

public class InvalidDataException extends RuntimeException {
    public InvalidDataException(String message) {
        super(message);
    }
}
