/*
 * A plain bean for the upload reply. The id is what later calls such as isFileExist and
 * updateFileMetadata take. The tests expect success to be true only when the answer's status is
 * 201, whatever the body says.
 */
package in.cropdata.toolsuite.sdk.dto;

/**
 * The service's answer to an upload: the stored file's id.
 */
public class FileUploadResponseDTO {

    private String id;
    private boolean success;
    private String message;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
