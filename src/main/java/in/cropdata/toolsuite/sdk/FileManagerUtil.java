/*
 * Wraps a file-manager REST service in one object that holds a base URL and a RestTemplate, both
 * set by the constructor. Each call appends an endpoint name to the base URL, adds query
 * parameters through UriComponentsBuilder, then sends a GET or POST with a JSON or multipart body
 * and returns the decoded reply. When the template throws HttpStatusCodeException, the error body
 * is parsed with a lenient Jackson ObjectMapper into ErrorResponse or a plain Map, and that data
 * is copied into a new DTO or map. The getMultipartFile helpers read a disk file into a
 * MultipartFile of the kind uploadFile and uploadZipFile send.
 */
package in.cropdata.toolsuite.sdk;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import in.cropdata.toolsuite.sdk.dto.DirectoryResponseDTO;
import in.cropdata.toolsuite.sdk.dto.FileUploadResponseDTO;
import in.cropdata.toolsuite.sdk.exceptions.ErrorResponse;
import in.cropdata.toolsuite.sdk.exceptions.RestApiResponseErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Client for the file-manager REST service. Every call turns an HTTP error status into a return
 * value (an empty DTO, a map or null) instead of throwing, so callers must inspect what comes
 * back. Only the upload methods that read a MultipartFile throw, and only an IOException from
 * reading it; getMultipartFile throws UncheckedIOException when the file cannot be read.
 */
public class FileManagerUtil {
    private static final Logger logger = LoggerFactory.getLogger(FileManagerUtil.class);
    public String fileManagerUrl;
    /**
     * Shared by every call on this instance; it is the caller's own object, so the error handler
     * installed by the constructor also applies to any other code using the same RestTemplate.
     */
    private RestTemplate restTemplate;

    /**
     * Validates restTemplate before the URL, so when both are null the exception names the
     * RestTemplate; either null argument ends construction with a RuntimeException and no usable
     * instance.
     */
    public FileManagerUtil(String fileManagerUrl, RestTemplate restTemplate) {

        if (restTemplate != null) {
            // Replaces whatever error handler the template had; which HTTP statuses surface as
            // HttpStatusCodeException, and so reach the catch blocks below, is decided by this
            // handler.
            restTemplate.setErrorHandler(new RestApiResponseErrorHandler());
            this.restTemplate = restTemplate;
            if (fileManagerUrl != null) {
                if (!fileManagerUrl.endsWith("/")) {
                    fileManagerUrl = fileManagerUrl + "/";
                }
                this.fileManagerUrl = fileManagerUrl;

            } else {
                throw new RuntimeException("file manager instatiation faild, fileManager Url can`t be null");

            }

        } else {
            throw new RuntimeException(" file manager instatiation faild , restTemaplete can`t be null");
        }
    }

    /**
     * POSTs the metadata map as the JSON body to create-directory, with dirPath, moduleName and
     * pathKey as query parameters. On success the server's DTO is returned unchanged; on an HTTP
     * error a new DTO is returned whose message holds the server's error text, or whose message
     * stays unset when the error body cannot be parsed.
     */
    public DirectoryResponseDTO createDirectory(String moduleName, String pathKey, String dirPath, Map<String, Object> metadata) {

        String url = fileManagerUrl + "create-directory";
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        DirectoryResponseDTO responseDTO = new DirectoryResponseDTO();

        UriComponentsBuilder uriBuilder = UriComponentsBuilder
                .fromHttpUrl(url)
                .queryParam("dirPath", dirPath)
                .queryParam("moduleName", moduleName)
                .queryParam("pathKey", pathKey);

        try {
            logger.debug("Directory create URL: " + uriBuilder.toUriString());

            // build().encode() percent-encodes the query values once; passing the finished URI
            // object means RestTemplate does no template expansion or second encoding, so a value
            // such as "a b" is sent as "a%20b" rather than double-encoded.
            DirectoryResponseDTO responseDir = restTemplate.postForObject(uriBuilder.build().encode().toUri(), metadata, DirectoryResponseDTO.class);
            logger.debug("Dir create Response: " + responseDir);

            return responseDir;

        } catch (HttpStatusCodeException e) {
            int statusCode = e.getStatusCode().value();
            String respBody = e.getResponseBodyAsString();
            logger.error("Error Body: " + respBody);

            // A fresh mapper per failure, with unknown-property failure turned off so extra fields
            // in the server's error JSON are ignored instead of making the whole parse fail.
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            ErrorResponse respObj;

            try {
                // An empty or non-JSON error body makes readValue throw an IOException, which
                // lands in the catch below and leaves the DTO's message unset.
                respObj = mapper.readValue(respBody, ErrorResponse.class);
                responseDTO.setMessage(respObj.getError());
                logger.error("Directory Create Failed : " + statusCode + "\t Message:" + respObj.getError());
            } catch (IOException e1) {
                logger.error("Failed to Parse ErrorResponse : " + e1.getMessage());
            }
            return responseDTO;
        }
    }

    /**
     * GETs is-path-key-exist for one pathKey and returns the server's JSON map as is. On an HTTP
     * error the returned map holds success=false, error and errorCode from the parsed body; if
     * that body cannot be parsed the map is empty, so callers cannot rely on a "success" key being
     * present.
     */
    public Map<String, Object> isPathKeyExist(String pathKey) {

        String url = fileManagerUrl + "is-path-key-exist";
        Map<String, Object> map = new HashMap<>();

        UriComponentsBuilder uriBuilder = UriComponentsBuilder
                .fromHttpUrl(url)
                .queryParam("pathKey", pathKey);

        try {
            logger.debug("PathKey exist URL: " + uriBuilder.toUriString());

            // Map.class is a raw type, so the result is an unchecked Map whose value types are
            // whatever Jackson chose for the JSON (String, Integer, Boolean, nested Map or List).
            Map<String, Object> response = restTemplate.getForObject(uriBuilder.build().encode().toUri(), Map.class);
            logger.debug("Path Key check Response: " + response);

            return response;

        } catch (HttpStatusCodeException e) {

            int statusCode = e.getStatusCode().value();
            String respBody = e.getResponseBodyAsString();
            logger.error("Error Code: " + statusCode + "\t  Error Body: " + respBody);

            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            ErrorResponse respObj;

            try {
                respObj = mapper.readValue(respBody, ErrorResponse.class);
                map.put("success", false);
                map.put("error", respObj.getError());
                map.put("errorCode", respObj.getErrorCode());
                logger.error("Paht Key check failed : " + statusCode + "\t Message:" + respObj.getError());
            } catch (IOException e1) {
                logger.error("Failed to Parse ErrorResponse : " + e1.getMessage());
            }
            return map;
        }
    }

    /**
     * GETs is-file-exist, looking a file up by id, by fileName, or both; the error path builds the
     * same success/error/errorCode map as isPathKeyExist.
     */
    public Map<String, Object> isFileExist(String id, String fileName) {

        String url = fileManagerUrl + "is-file-exist";
        Map<String, Object> map = new HashMap<>();

        UriComponentsBuilder uriBuilder = UriComponentsBuilder
                .fromHttpUrl(url);
        // Each parameter is left out of the URL when null, so isFileExist("a1", null) asks for
        // "is-file-exist?id=a1" and the server sees no fileName at all; with both null the URL has
        // no query string.
        if (id != null) {
            uriBuilder.queryParam("id", id);
        }
        if (fileName != null) {
            uriBuilder.queryParam("fileName", fileName);
        }

        try {
            logger.debug("File exist URL: " + uriBuilder.toUriString());

            Map<String, Object> response = restTemplate.getForObject(uriBuilder.build().encode().toUri(), Map.class);
            logger.debug("File exist check Response: " + response);

            return response;

        } catch (HttpStatusCodeException e) {

            int statusCode = e.getStatusCode().value();
            String respBody = e.getResponseBodyAsString();
            logger.error("Error Code: " + statusCode + "\t  Error Body: " + respBody);

            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            ErrorResponse respObj;

            try {
                respObj = mapper.readValue(respBody, ErrorResponse.class);
                map.put("success", false);
                map.put("error", respObj.getError());
                map.put("errorCode", respObj.getErrorCode());
                logger.error("Paht Key check failed : " + statusCode + "\t Message:" + respObj.getError());
            } catch (IOException e1) {
                logger.error("Failed to Parse ErrorResponse : " + e1.getMessage());
            }
            return map;
        }
    }

    /**
     * Same lookup as isFileExist against is-zip-file-exist, with a moduleName added; id and
     * fileName are optional in the same way, and the error path fills the same three-key map.
     */
    public Map<String, Object> isZipFileExist(String id, String fileName, String moduleName) {

        String url = fileManagerUrl + "is-zip-file-exist";
        Map<String, Object> map = new HashMap<>();

        UriComponentsBuilder uriBuilder = UriComponentsBuilder
                .fromHttpUrl(url);

        if (id != null) {
            uriBuilder.queryParam("id", id);
        }
        if (fileName != null) {
            uriBuilder.queryParam("fileName", fileName);
        }
        // Unlike id and fileName, moduleName is added without a null check.
        uriBuilder.queryParam("moduleName", moduleName);

        try {
            logger.debug("File exist URL: {} ", uriBuilder.toUriString());

            Map<String, Object> response = restTemplate.getForObject(uriBuilder.build().encode().toUri(), Map.class);
            logger.debug("File exist check Response: " + response);

            return response;

        } catch (HttpStatusCodeException e) {

            int statusCode = e.getStatusCode().value();
            String respBody = e.getResponseBodyAsString();
            logger.error("Error Code: " + statusCode + "\t  Error Body: " + respBody);

            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            ErrorResponse respObj;

            try {
                respObj = mapper.readValue(respBody, ErrorResponse.class);
                map.put("success", false);
                map.put("error", respObj.getError());
                map.put("errorCode", respObj.getErrorCode());
                logger.error("Paht Key check failed : " + statusCode + "\t Message:" + respObj.getError());
            } catch (IOException e1) {
                logger.error("Failed to Parse ErrorResponse : " + e1.getMessage());
            }
            return map;
        }
    }

    /**
     * Uploads the given file to the upload endpoint as multipart/form-data: one "file" part
     * carrying the bytes and, when present, a "metadata" text part, with pathKey, renameToID,
     * overwrite and fileName as query parameters. Returns the server's FileUploadResponseDTO with
     * success forced to true on 201, a failure DTO built from the parsed error body on an HTTP
     * error, or null when that error body cannot be parsed.
     */
    public FileUploadResponseDTO uploadFile(String pathKey, boolean renameToId, String fileName, boolean overwrite, MultipartFile file, String metadata) throws IOException {

        String url = fileManagerUrl + "upload";
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        LinkedMultiValueMap<String, String> imageHeaderMap = new LinkedMultiValueMap<String, String>();
        // With no explicit name the client-side original name is used, e.g. uploading "report.pdf"
        // with fileName null sends filename=report.pdf and fileName=report.pdf in the query.
        if (fileName == null) {
            fileName = file.getOriginalFilename();
        }
        // These two entries become the headers of the file part itself, not of the whole request;
        // the part is named "file" and carries the chosen filename.
        imageHeaderMap.add("Content-disposition", "form-data; name=file; filename=" + fileName);
        imageHeaderMap.add("Content-type", file.getContentType());
        // Placeholder with status ACCEPTED and no body; it survives only when exchange throws, and
        // if the error body then fails to parse it is still the placeholder, so the method returns
        // its null body.
        ResponseEntity<FileUploadResponseDTO> responseEntity = new ResponseEntity<FileUploadResponseDTO>(HttpStatus.ACCEPTED);

        try {
            // getBytes reads the whole file into memory; if it fails, the IOException skips the
            // request and goes to the last catch, which logs and rethrows it.
            HttpEntity<byte[]> imageFile = new HttpEntity<byte[]>(file.getBytes(), imageHeaderMap);
            LinkedMultiValueMap<String, Object> multipartReqMap = new LinkedMultiValueMap<String, Object>();
            if (imageFile != null) {
                multipartReqMap.add("file", imageFile);
            }
            // An empty metadata string is treated like null and sends no metadata part.
            if (metadata != null && !metadata.isEmpty()) {
                multipartReqMap.add("metadata", metadata);
            }

            Map<String, String> params = new HashMap<String, String>();

            // The params map is empty, so buildAndExpand leaves the URL as it is; the second
            // builder then adds the query values and encodes them. Note the wire name "renameToID"
            // differs in case from the Java parameter.
            URI uri = UriComponentsBuilder.fromUriString(url).buildAndExpand(params).toUri();
            uri = UriComponentsBuilder.fromUri(uri).queryParam("pathKey", pathKey).queryParam("renameToID", renameToId)
                    .queryParam("overwrite", overwrite).queryParam("fileName", fileName).build().encode().toUri();

            HttpEntity<LinkedMultiValueMap<String, Object>> reqEntity = new HttpEntity<LinkedMultiValueMap<String, Object>>(multipartReqMap, headers);
            logger.info("File Upload URI: " + uri);
            // The outer headers set multipart/form-data, which makes RestTemplate's form converter
            // write the map as a multipart body with one part per entry.
            responseEntity = this.restTemplate.exchange(uri, HttpMethod.POST, reqEntity, FileUploadResponseDTO.class);

            // The success flag is set only for 201 CREATED; any other 2xx reply returns the
            // server's body with success left as the server sent it.
            if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.CREATED) {
                String _id = responseEntity.getBody().getId();
                responseEntity.getBody().setSuccess(true);
                logger.info("File uploaded with id : " + _id);
            }
        } catch (HttpStatusCodeException e) {
            int statusCode = e.getStatusCode().value();
            String respBody = e.getResponseBodyAsString();
            logger.error("Error Code: " + statusCode + "\t  Error Body: " + respBody);

            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            ErrorResponse respObj;

            try {
                respObj = mapper.readValue(respBody, ErrorResponse.class);
                // exchange threw before assigning, so responseEntity is still the body-less
                // placeholder; it is swapped for a new empty DTO so the setters below have an
                // object to write to. Only the body is returned, so the METHOD_FAILURE status is
                // never read.
                if (responseEntity == null || responseEntity.getBody() == null) {
                    responseEntity = new ResponseEntity<FileUploadResponseDTO>(new FileUploadResponseDTO(), HttpStatus.METHOD_FAILURE);
                }
                responseEntity.getBody().setSuccess(false);
                // Joins the three error fields with tabs, e.g. error "Bad Request", errorCode 400
                // and message "pathKey missing" give "Bad Request\t ErrorCode:400\tpathKey
                // missing"; a missing field appears as "null".
                responseEntity.getBody().setMessage(respObj.getError() + "\t ErrorCode:" + respObj.getErrorCode() + "\t" + respObj.getMessage());
                logger.error("File Upload failed : " + statusCode + "\t Message:" + respObj.getError());
            } catch (IOException e1) {
                logger.error("Failed to Parse ErrorResponse : " + e1.getMessage());
            }

        } catch (IOException e) {
            logger.error("File Read Error : " + e.getMessage());
            throw e;
        }
        return responseEntity.getBody();

    }
    
    
    /**
     * Asks upload-zip-file-with-path to take a file from absoluteFilePath, sending only the
     * optional metadata as a multipart part and the rest as query parameters. Result handling
     * matches uploadFile: success forced on 201, a failure DTO from a parsed error body, or null
     * when that body cannot be parsed.
     */
    public FileUploadResponseDTO uploadZipFileWithPath(String pathKey, boolean renameToId, String fileName, boolean overwrite, String absoluteFilePath, String metadataJson) throws IOException {

        String url = fileManagerUrl + "upload-zip-file-with-path";
        
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        LinkedMultiValueMap<String, String> imageHeaderMap = new LinkedMultiValueMap<String, String>();
        imageHeaderMap.add("Content-disposition", "form-data; name=file; filename=" + fileName);
        ResponseEntity<FileUploadResponseDTO> responseEntity = new ResponseEntity<FileUploadResponseDTO>(HttpStatus.ACCEPTED);

        try {
            // the file itself is not sent; the server reads it from absoluteFilePath
            LinkedMultiValueMap<String, Object> multipartReqMap = new LinkedMultiValueMap<String, Object>();
            // The metadata part is named "metadataJson" here, not "metadata" as in uploadFile and
            // uploadZipFile.
            if (metadataJson != null && !metadataJson.isEmpty()) {
                multipartReqMap.add("metadataJson", metadataJson);
            }

            Map<String, String> params = new HashMap<String, String>();

            URI uri = UriComponentsBuilder.fromUriString(url).buildAndExpand(params).toUri();
            // fileName is not defaulted in this method, since there is no MultipartFile to take a
            // name from.
            uri = UriComponentsBuilder.fromUri(uri).queryParam("pathKey", pathKey).queryParam("renameToID", renameToId)
                    .queryParam("overwrite", overwrite).queryParam("fileName", fileName)
                    .queryParam("absoluteFilePath", absoluteFilePath).build().encode().toUri();

            HttpEntity<LinkedMultiValueMap<String, Object>> reqEntity = new HttpEntity<LinkedMultiValueMap<String, Object>>(multipartReqMap, headers);
            logger.info("File Upload URI: " + uri);
            responseEntity = this.restTemplate.exchange(uri, HttpMethod.POST, reqEntity, FileUploadResponseDTO.class);

            if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.CREATED) {
                String _id = responseEntity.getBody().getId();
                responseEntity.getBody().setSuccess(true);
                logger.info("File uploaded with id : " + _id);
            }
        } catch (HttpStatusCodeException e) {
            int statusCode = e.getStatusCode().value();
            String respBody = e.getResponseBodyAsString();
            logger.error("Error Code: " + statusCode + "\t  Error Body: " + respBody);

            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            ErrorResponse respObj;

            try {
                respObj = mapper.readValue(respBody, ErrorResponse.class);
                if (responseEntity == null || responseEntity.getBody() == null) {
                    responseEntity = new ResponseEntity<FileUploadResponseDTO>(new FileUploadResponseDTO(), HttpStatus.METHOD_FAILURE);
                }
                responseEntity.getBody().setSuccess(false);
                responseEntity.getBody().setMessage(respObj.getError() + "\t ErrorCode:" + respObj.getErrorCode() + "\t" + respObj.getMessage());
                logger.error("File Upload failed : " + statusCode + "\t Message:" + respObj.getError());
            } catch (IOException e1) {
                logger.error("Failed to Parse ErrorResponse : " + e1.getMessage());
            }

        } 
        // Still the placeholder's null body when the error body could not be parsed.
        return responseEntity.getBody();

    }
    
    
    
    
     /**
      * Same flow as uploadFile, including the fileName fallback, the 201 success rule, the error
      * DTO and rethrowing a file read failure, but it posts to upload-zip-file.
      */
     public FileUploadResponseDTO uploadZipFile(String pathKey, boolean renameToId, String fileName, boolean overwrite, MultipartFile file, String metadata) throws IOException {

        String url = fileManagerUrl + "upload-zip-file";
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        LinkedMultiValueMap<String, String> imageHeaderMap = new LinkedMultiValueMap<String, String>();
        if (fileName == null) {
            fileName = file.getOriginalFilename();
        }
        imageHeaderMap.add("Content-disposition", "form-data; name=file; filename=" + fileName);
        imageHeaderMap.add("Content-type", file.getContentType());
        ResponseEntity<FileUploadResponseDTO> responseEntity = new ResponseEntity<FileUploadResponseDTO>(HttpStatus.ACCEPTED);

        try {
            // The whole file is loaded into memory before the request is built; a read failure
            // skips the request and is rethrown by the last catch.
            HttpEntity<byte[]> imageFile = new HttpEntity<byte[]>(file.getBytes(), imageHeaderMap);
            LinkedMultiValueMap<String, Object> multipartReqMap = new LinkedMultiValueMap<String, Object>();
            if (imageFile != null) {
                multipartReqMap.add("file", imageFile);
            }
            if (metadata != null && !metadata.isEmpty()) {
                multipartReqMap.add("metadata", metadata);
            }

            Map<String, String> params = new HashMap<String, String>();

            URI uri = UriComponentsBuilder.fromUriString(url).buildAndExpand(params).toUri();
            uri = UriComponentsBuilder.fromUri(uri).queryParam("pathKey", pathKey).queryParam("renameToID", renameToId)
                    .queryParam("overwrite", overwrite).queryParam("fileName", fileName).build().encode().toUri();

            HttpEntity<LinkedMultiValueMap<String, Object>> reqEntity = new HttpEntity<LinkedMultiValueMap<String, Object>>(multipartReqMap, headers);
            logger.info("Zip File Upload URI: " + uri);
            responseEntity = this.restTemplate.exchange(uri, HttpMethod.POST, reqEntity, FileUploadResponseDTO.class);

            // As in uploadFile, only 201 CREATED marks the returned DTO successful.
            if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.CREATED) {
                String _id = responseEntity.getBody().getId();
                responseEntity.getBody().setSuccess(true);
                logger.info("File uploaded with id : " + _id);
            }
        } catch (HttpStatusCodeException e) {
            int statusCode = e.getStatusCode().value();
            String respBody = e.getResponseBodyAsString();
            logger.error("Error Code: " + statusCode + "\t  Error Body: " + respBody);

            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            ErrorResponse respObj;

            try {
                respObj = mapper.readValue(respBody, ErrorResponse.class);
                if (responseEntity == null || responseEntity.getBody() == null) {
                    responseEntity = new ResponseEntity<FileUploadResponseDTO>(new FileUploadResponseDTO(), HttpStatus.METHOD_FAILURE);
                }
                responseEntity.getBody().setSuccess(false);
                responseEntity.getBody().setMessage(respObj.getError() + "\t ErrorCode:" + respObj.getErrorCode() + "\t" + respObj.getMessage());
                logger.error("File Upload failed : " + statusCode + "\t Message:" + respObj.getError());
            } catch (IOException e1) {
                logger.error("Failed to Parse ErrorResponse : " + e1.getMessage());
            }

        } catch (IOException e) {
            logger.error("File Read Error : " + e.getMessage());
            throw e;
        }
        // Null when the request failed and its error body could not be parsed.
        return responseEntity.getBody();

    }
     
    
    
    /**
     * POSTs the metadata map as JSON to update-directory-metadata for the directory named by
     * pathKey and returns the server's map; on an HTTP error it returns the
     * success/error/errorCode map, or an empty map when the body cannot be parsed.
     */
    public Map<String, Object> updateDirectoryMetadata(String pathKey, Map<String, Object> metadata) {

        String url = fileManagerUrl + "update-directory-metadata";
        Map<String, Object> map = new HashMap<>();

        UriComponentsBuilder uriBuilder = UriComponentsBuilder
                .fromHttpUrl(url)
                .queryParam("pathKey", pathKey);

        try {
            logger.debug("Update Directory metadata URL: " + uriBuilder.toUriString());

            Map<String, Object> response = restTemplate.postForObject(uriBuilder.build().encode().toUri(), metadata, Map.class);
            logger.debug("Update Directory metadata Response: " + response);

            return response;

        } catch (HttpStatusCodeException e) {
            int statusCode = e.getStatusCode().value();
            String respBody = e.getResponseBodyAsString();
            logger.error("Error Code: " + statusCode + "\t  Error Body: " + respBody);

            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            ErrorResponse respObj;

            try {
                respObj = mapper.readValue(respBody, ErrorResponse.class);
                map.put("success", false);
                map.put("error", respObj.getError());
                map.put("errorCode", respObj.getErrorCode());
                logger.error("UpdateDirectory metadata failed : " + statusCode + "\t Message:" + respObj.getError());
            } catch (IOException e1) {
                logger.error("Failed to Parse ErrorResponse : " + e1.getMessage());
            }
            return map;
        }
    }

    /**
     * Same request shape as updateDirectoryMetadata, but targets one file by id through
     * update-file-metadata.
     */
    public Map<String, Object> updateFileMetadata(String id, Map<String, Object> metadata) {

        String url = fileManagerUrl + "update-file-metadata";
        Map<String, Object> map = new HashMap<>();

        UriComponentsBuilder uriBuilder = UriComponentsBuilder
                .fromHttpUrl(url)
                .queryParam("id", id);

        try {
            logger.debug("Update File metadata URL: " + uriBuilder.toUriString());

            Map<String, Object> response = restTemplate.postForObject(uriBuilder.build().encode().toUri(), metadata, Map.class);
            logger.debug("Update File metadata Response: " + response);

            return response;

        } catch (HttpStatusCodeException e) {
            int statusCode = e.getStatusCode().value();
            String respBody = e.getResponseBodyAsString();
            logger.error("Error Code: " + statusCode + "\t  Error Body: " + respBody);

            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            ErrorResponse respObj;

            try {
                respObj = mapper.readValue(respBody, ErrorResponse.class);
                map.put("success", false);
                map.put("error", respObj.getError());
                map.put("errorCode", respObj.getErrorCode());
                logger.error("Update File metadata failed : " + statusCode + "\t Message:" + respObj.getError());
            } catch (IOException e1) {
                logger.error("Failed to Parse ErrorResponse : " + e1.getMessage());
            }
            return map;
        }
    }
    
    
    /**
     * Posts metadata for the record named by id to update-search-cache-metadata; the debug log
     * lines reuse the file-metadata wording, so the error log line is the one that names this
     * endpoint.
     */
    public Map<String, Object> updateSearchCacheMetadata(String id, Map<String, Object> metadata) {

        String url = fileManagerUrl + "update-search-cache-metadata";
        Map<String, Object> map = new HashMap<>();

        UriComponentsBuilder uriBuilder = UriComponentsBuilder
                .fromHttpUrl(url)
                .queryParam("id", id);

        try {
            logger.debug("Update File metadata URL: " + uriBuilder.toUriString());

            Map<String, Object> response = restTemplate.postForObject(uriBuilder.build().encode().toUri(), metadata, Map.class);
            logger.debug("Update File metadata Response: " + response);

            return response;

        } catch (HttpStatusCodeException e) {
            int statusCode = e.getStatusCode().value();
            String respBody = e.getResponseBodyAsString();
            logger.error("Error Code: " + statusCode + "\t  Error Body: " + respBody);

            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            ErrorResponse respObj;

            try {
                respObj = mapper.readValue(respBody, ErrorResponse.class);
                map.put("success", false);
                map.put("error", respObj.getError());
                map.put("errorCode", respObj.getErrorCode());
                logger.error("Update Search Cache metadata failed : " + statusCode + "\t Message:" + respObj.getError());
            } catch (IOException e1) {
                logger.error("Failed to Parse ErrorResponse : " + e1.getMessage());
            }
            return map;
        }
    }
    
    
     /**
      * Posts metadata for the entry named by id to update-zip-file-metadata; its log lines reuse
      * the text of the other metadata updates, so only the URL in the debug output tells the two
      * apart.
      */
     public Map<String, Object> updateZipFileMetadata(String id, Map<String, Object> metadata) {

        String url = fileManagerUrl + "update-zip-file-metadata";
        Map<String, Object> map = new HashMap<>();

        UriComponentsBuilder uriBuilder = UriComponentsBuilder
                .fromHttpUrl(url)
                .queryParam("id", id);

        try {
            logger.debug("Update File metadata URL: " + uriBuilder.toUriString());

            Map<String, Object> response = restTemplate.postForObject(uriBuilder.build().encode().toUri(), metadata, Map.class);
            logger.debug("Update File metadata Response: " + response);

            return response;

        } catch (HttpStatusCodeException e) {
            int statusCode = e.getStatusCode().value();
            String respBody = e.getResponseBodyAsString();
            logger.error("Error Code: " + statusCode + "\t  Error Body: " + respBody);

            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            ErrorResponse respObj;

            try {
                respObj = mapper.readValue(respBody, ErrorResponse.class);
                map.put("success", false);
                map.put("error", respObj.getError());
                map.put("errorCode", respObj.getErrorCode());
                logger.error("Update Search Cache metadata failed : " + statusCode + "\t Message:" + respObj.getError());
            } catch (IOException e1) {
                logger.error("Failed to Parse ErrorResponse : " + e1.getMessage());
            }
            return map;
        }
    }
     
    
    /**
     * POSTs searchQuery as JSON to search-and-get-file with moduleName and age as query parameters
     * and returns the server's map. On an HTTP error, unlike the lookup methods, the whole error
     * body is copied into the returned map with the server's own keys, not reduced to
     * success/error/errorCode.
     */
    public Map<String, Object> searchAndGetFile(String moduleName, Map<String, Object> searchQuery, int age) {

        String url = fileManagerUrl + "search-and-get-file";
        UriComponentsBuilder builderSearch = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("moduleName", moduleName)
                .queryParam("age", age);

        // Starts as an empty map; postForObject throws before reassigning it, so on the error path
        // this same empty map receives the parsed error fields, or is returned empty if parsing
        // fails.
        Map<String, Object> responseSearch = new HashMap<>();
        try {
            logger.debug("Search URL: " + builderSearch.toUriString());

            responseSearch = restTemplate.postForObject(builderSearch.build().encode().toUri(), searchQuery, Map.class);
            logger.debug("Search Response: " + responseSearch);

            return responseSearch;

        } catch (HttpStatusCodeException e) {

            // Passing the exception as the last argument logs its stack trace as well as the
            // message.
            logger.error("Unable to retrive Data ", e);

            int statusCode = e.getStatusCode().value();
            String respBody = e.getResponseBodyAsString();
            logger.error("Error Body: " + respBody);

            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            Map<String, Object> respObj;
            try {
                respObj = mapper.readValue(respBody, Map.class);
                // putAll copies every top-level key of the error JSON, e.g.
                // {"error":"x","errorCode":5} yields a map with exactly those two entries.
                responseSearch.putAll(respObj);
                logger.error("Error Occured : " + statusCode + "\t Message:" + e.getMessage());
            } catch (IOException e1) {
                logger.error("Failed to Parse ErrorResponse : " + e1.getMessage());
            }
            return responseSearch;
        }
    }
    
    
    
    
    /**
     * Same request and error handling as searchAndGetFile, posting to file-search-and-get-file and
     * adding a target query parameter.
     */
    public Map<String, Object> fileSearchAndGetFile(String moduleName, Map<String, Object> searchQuery, int age, String target) {

        String url = fileManagerUrl + "file-search-and-get-file";
        UriComponentsBuilder builderSearch = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("moduleName", moduleName)
                .queryParam("age", age)
                .queryParam("target", target);

        Map<String, Object> responseSearch = new HashMap<>();
        try {
            logger.debug("Search URL: " + builderSearch.toUriString());

            responseSearch = restTemplate.postForObject(builderSearch.build().encode().toUri(), searchQuery, Map.class);
            logger.debug("Search Response: " + responseSearch);

            return responseSearch;

        } catch (HttpStatusCodeException e) {

            logger.error("Unable to retrive Data ", e);

            int statusCode = e.getStatusCode().value();
            String respBody = e.getResponseBodyAsString();
            logger.error("Error Body: " + respBody);

            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            Map<String, Object> respObj;
            try {
                respObj = mapper.readValue(respBody, Map.class);
                responseSearch.putAll(respObj);
                logger.error("Error Occured : " + statusCode + "\t Message:" + e.getMessage());
            } catch (IOException e1) {
                logger.error("Failed to Parse ErrorResponse : " + e1.getMessage());
            }
            return responseSearch;
        }
    }
    
    
    /**
     * Overload of searchAndGetFile with four parameters, so calls are told apart by argument
     * count; it sends a long timestamp instead of age, adds target, and calls
     * search-and-get-zip-file rather than search-and-get-file.
     */
    public Map<String, Object> searchAndGetFile(String moduleName, Map<String, Object> searchQuery, long timestamp, String target) {

        String url = fileManagerUrl + "search-and-get-zip-file";
        UriComponentsBuilder builderSearch = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("moduleName", moduleName)
                .queryParam("timestamp", timestamp)
                .queryParam("target", target);

        // As in the other search methods, this empty map is what gets filled from the error body
        // when the request fails.
        Map<String, Object> responseSearch = new HashMap<>();
        try {
            logger.debug("Search URL: " + builderSearch.toUriString());

            responseSearch = restTemplate.postForObject(builderSearch.build().encode().toUri(), searchQuery, Map.class);
            logger.debug("Search Response: " + responseSearch);

            return responseSearch;

        } catch (HttpStatusCodeException e) {

            logger.error("Unable to retrive Data ", e);

            int statusCode = e.getStatusCode().value();
            String respBody = e.getResponseBodyAsString();
            logger.error("Error Body: " + respBody);

            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            Map<String, Object> respObj;
            try {
                respObj = mapper.readValue(respBody, Map.class);
                responseSearch.putAll(respObj);
                logger.error("Error Occured : " + statusCode + "\t Message:" + e.getMessage());
            } catch (IOException e1) {
                logger.error("Failed to Parse ErrorResponse : " + e1.getMessage());
            }
            return responseSearch;
        }
    }
   
   /**
    * Builds an upload item from a file on disk, for the upload methods. The content type comes
    * from Files.probeContentType and may be null. An IOException is logged and rethrown as
    * UncheckedIOException.
    */
   public MultipartFile getMultipartFile(String filePath) {
        // The item is created with field name "file", isFormField false, the file's own name, a
        // size threshold equal to the file's length and the parent directory as repository. The
        // (int) cast wraps for files of 2 GB or more, turning the threshold negative.
        File file = new File(filePath);
        FileItem fileItem = null;
    try {
        fileItem = new DiskFileItem("file", Files.probeContentType(file.toPath()), false, file.getName(),
            (int) file.length(), file.getParentFile());
        // try-with-resources closes both streams once the copy ends, so the item's content is
        // complete before it is wrapped below; a failure in either stream goes to the outer catch.
        try (InputStream input = new FileInputStream(file);
                OutputStream os = fileItem.getOutputStream()) {
            IOUtils.copy(input, os);
        }
       
    } catch (final IOException ex) {
        logger.error("Failed convert Multipart file : "+ ex.getMessage());
        throw new UncheckedIOException(ex);
    }
     // The returned file reports the name and content type given to the DiskFileItem above, which
     // is what uploadFile and uploadZipFile use when they build the file part.
     MultipartFile multipartFile = new CommonsMultipartFile(fileItem);
        return multipartFile;
    }
   
   /**
    * Same conversion as the String overload, starting from a File the caller already has; a null
    * file fails with NullPointerException at file.toPath(), which the IOException catch does not
    * handle.
    */
   public MultipartFile getMultipartFile(File file) {
      
        FileItem fileItem = null;
    try {
        // Same item settings as the String overload, so the size threshold is again the file
        // length cast to int.
        fileItem = new DiskFileItem("file", Files.probeContentType(file.toPath()), false, file.getName(),
            (int) file.length(), file.getParentFile());
        try (InputStream input = new FileInputStream(file);
                OutputStream os = fileItem.getOutputStream()) {
            // Copies the whole file into the item's output stream; a read or write failure is
            // logged and rethrown as UncheckedIOException.
            IOUtils.copy(input, os);
        }
       
    } catch (final IOException ex) {
        logger.error("Failed convert Multipart file : "+ ex.getMessage());
        throw new UncheckedIOException(ex);
    }
     MultipartFile multipartFile = new CommonsMultipartFile(fileItem);
        return multipartFile;
    }
   
}
