/*
 * Runs the SDK's calls in one chain against a live service. It makes a directory, reads a local
 * file into a multipart part and uploads it into that directory. It then checks, tags and searches
 * for the stored file by its returned id and metadata. The pathKey example-docs ties the upload to
 * the directory made first. The search query repeats the kind entry sent with the upload and the
 * reviewed entry added after it.
 */
package in.cropdata.toolsuite.example;

import in.cropdata.toolsuite.sdk.FileManagerUtil;
import in.cropdata.toolsuite.sdk.dto.DirectoryResponseDTO;
import in.cropdata.toolsuite.sdk.dto.FileUploadResponseDTO;

import java.io.File;
import java.util.Map;

import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * Uses the SDK against a running file-manager service (or the stand-in in stubs/):
 * arguments are the service's URL, a file to upload and, optionally, the folder on the
 * service's disk that the found file is copied into.
 */
public class FileManagerExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: FileManagerExample <service url> <file> [target folder]");
            return;
        }
        // Without a third argument, the found file is copied into file-manager-example under the
        // JVM's temp folder.
        String target = args.length > 2 ? args[2] : new File(System.getProperty("java.io.tmpdir"), "file-manager-example").getPath();
        FileManagerUtil fileManager = new FileManagerUtil(args[0], new RestTemplate());

        DirectoryResponseDTO directory = fileManager.createDirectory("example", "example-docs", "example/docs",
                Map.of("owner", "example"));
        System.out.println("create directory: success=" + directory.isSuccess() + ", message=" + directory.getMessage());

        MultipartFile file = fileManager.getMultipartFile(args[1]);
        System.out.println("upload item: " + file.getOriginalFilename() + ", " + file.getSize() + " bytes, " + file.getContentType());

        // fileName is null, so the local file's own name is used; the stored file is renamed to
        // its id and never overwrites.
        FileUploadResponseDTO upload = fileManager.uploadFile("example-docs", true, null, false, file, "{\"kind\":\"example\"}");
        // Null means the error answer had no readable JSON body; other errors come back as a DTO
        // with success false.
        if (upload == null) {
            System.out.println("upload: the service's error could not be read");
            return;
        }
        System.out.println("upload: success=" + upload.isSuccess() + ", id=" + upload.getId() + ", message=" + upload.getMessage());

        System.out.println("file exists: " + fileManager.isFileExist(upload.getId(), null));
        System.out.println("update metadata: " + fileManager.updateFileMetadata(upload.getId(), Map.of("reviewed", true)));
        System.out.println("search: " + fileManager.fileSearchAndGetFile("example", Map.of("kind", "example", "reviewed", true), 10, target));
    }
}
