/*
 * Tests FileManagerUtil against a MockRestServiceServer bound to the same RestTemplate the util is
 * built with, so each request is checked for URL, method and body and answered without a network.
 * Each helper registers one expected request, and by default the server wants requests in the
 * order the expectations were registered. The first group of tests pins the URL and query each
 * method builds, including encoding and left-out null parameters. The later group pins how HTTP
 * errors turn into return values, which differ by method: reduced maps, DTOs, raw error objects or
 * null.
 */
package in.cropdata.toolsuite.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.anything;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import in.cropdata.toolsuite.sdk.dto.DirectoryResponseDTO;
import in.cropdata.toolsuite.sdk.dto.FileUploadResponseDTO;
import in.cropdata.toolsuite.sdk.exceptions.RestApiResponseErrorHandler;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

class FileManagerUtilTest {

    /**
     * Error body used with a 404 in the error tests. Its timestamp field survives only where a
     * method hands back the whole parsed body.
     */
    private static final String ERROR = "{\"error\":\"Unknown pathKey\",\"errorCode\":\"NOT_FOUND\",\"message\":\"404 Not Found\",\"timestamp\":1}";
    /**
     * Success reply for expectGet and expectPost; its id 7 is what the exist and search tests read
     * back.
     */
    private static final String FOUND = "{\"success\":true,\"id\":\"7\"}";

    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * bindTo swaps the template's request factory, so the util made in setUp, which shares this
     * template, talks only to this mock. JUnit makes a new instance per test, so each test starts
     * with no expectations.
     */
    private final MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
    private FileManagerUtil fileManager;
    /**
     * A part named file holding the bytes hello; expectUpload looks for exactly these bytes in the
     * multipart body.
     */
    private final MockMultipartFile file = new MockMultipartFile("file", "notes.txt", "text/plain", "hello".getBytes());

    @BeforeEach
    void setUp() {
        fileManager = new FileManagerUtil("http://fm", restTemplate);
    }

    /**
     * One POST whose body must equal the given JSON text exactly, answered 200 with FOUND.
     */
    private void expectPost(String url, String body) {
        server.expect(requestTo(url)).andExpect(method(HttpMethod.POST)).andExpect(content().string(body))
                .andRespond(withSuccess(FOUND, MediaType.APPLICATION_JSON));
    }

    private void expectGet(String url) {
        server.expect(requestTo(url)).andExpect(method(HttpMethod.GET)).andRespond(withSuccess(FOUND, MediaType.APPLICATION_JSON));
    }

    private void failAll(HttpStatus status, String body) {
        // manyTimes with anything lets one expectation answer every request, so a single test can
        // call every method against the same error.
        server.expect(ExpectedCount.manyTimes(), anything()).andRespond(withStatus(status).contentType(MediaType.APPLICATION_JSON).body(body));
    }

    @Test
    void constructorAddsTrailingSlashAndErrorHandler() {
        // The util installs its own error handler on the template it is given, replacing the
        // default one.
        assertTrue(restTemplate.getErrorHandler() instanceof RestApiResponseErrorHandler);
        assertEquals("http://fm/", fileManager.fileManagerUrl);
    }

    @Test
    void createDirectoryPostsMetadata() {
        // A slash in dirPath goes out unencoded, and the query order is dirPath, moduleName,
        // pathKey; a 201 with success and message fills the DTO.
        server.expect(requestTo("http://fm/create-directory?dirPath=/docs/a&moduleName=mod&pathKey=pk"))
                .andExpect(method(HttpMethod.POST)).andExpect(content().string("{\"owner\":\"me\"}"))
                .andRespond(withStatus(HttpStatus.CREATED).contentType(MediaType.APPLICATION_JSON).body("{\"success\":true,\"message\":\"made\"}"));
        // The space in my docs must go out as %20, not as a plus sign.
        expectPost("http://fm/create-directory?dirPath=my%20docs&moduleName=mod&pathKey=pk", "{\"owner\":\"me\"}");

        DirectoryResponseDTO dto = fileManager.createDirectory("mod", "pk", "/docs/a", Map.of("owner", "me"));

        assertTrue(dto.isSuccess());
        assertEquals("made", dto.getMessage());

        // This second call meets the second expectation, since the server matches them in order.
        assertTrue(fileManager.createDirectory("mod", "pk", "my docs", Map.of("owner", "me")).isSuccess());
    }

    @Test
    void isPathKeyExist() {
        expectGet("http://fm/is-path-key-exist?pathKey=pk");
        // The reply JSON comes back as a plain map, with no DTO in between.
        assertEquals(Map.of("success", true, "id", "7"), fileManager.isPathKeyExist("pk"));
    }

    @Test
    void isFileExistLeavesOutNullParameters() {
        // fileName is null, so the query carries only id, with no empty fileName parameter.
        expectGet("http://fm/is-file-exist?id=7");
        assertEquals("7", fileManager.isFileExist("7", null).get("id"));
    }

    @Test
    void isZipFileExistAlwaysSendsModule() {
        // Here the null id is left out while moduleName is sent, after fileName.
        expectGet("http://fm/is-zip-file-exist?fileName=a.zip&moduleName=mod");
        assertEquals("7", fileManager.isZipFileExist(null, "a.zip", "mod").get("id"));
    }

    private void expectUpload(String url, String metadata) {
        // multipartDataContains checks only the named parts. The reply is 201 with no success
        // field, so a true success in the DTO can only come from the status.
        server.expect(requestTo(url)).andExpect(method(HttpMethod.POST))
                .andExpect(content().multipartDataContains(Map.of("file", "hello".getBytes(), "metadata", metadata)))
                .andRespond(withStatus(HttpStatus.CREATED).contentType(MediaType.APPLICATION_JSON).body("{\"id\":\"9\",\"message\":\"stored\"}"));
    }

    @Test
    void uploadFileSendsFileAndMetadata() throws Exception {
        // With fileName null, the query carries the part's original name, notes.txt.
        expectUpload("http://fm/upload?pathKey=pk&renameToID=true&overwrite=false&fileName=notes.txt", "{\"k\":1}");
        // A given name is encoded: & becomes %26 and the space becomes %20, so the name cannot
        // split the query.
        expectUpload("http://fm/upload?pathKey=pk&renameToID=true&overwrite=false&fileName=R%26D%20notes.txt", "{\"k\":1}");

        FileUploadResponseDTO dto = fileManager.uploadFile("pk", true, null, false, file, "{\"k\":1}");

        assertTrue(dto.isSuccess());
        assertEquals("9", dto.getId());

        assertEquals("9", fileManager.uploadFile("pk", true, "R&D notes.txt", false, file, "{\"k\":1}").getId());
    }

    @Test
    void uploadZipFile() throws Exception {
        // Same query shape as upload, with the booleans swapped: renameToID=false, overwrite=true.
        expectUpload("http://fm/upload-zip-file?pathKey=pk&renameToID=false&overwrite=true&fileName=b.zip", "{\"k\":1}");
        assertEquals("9", fileManager.uploadZipFile("pk", false, "b.zip", true, file, "{\"k\":1}").getId());
    }

    @Test
    void uploadZipFileWithPathSendsPathAndMetadataJson() throws Exception {
        // No file part is sent: the multipart body must hold exactly one part, metadataJson, while
        // the file is named by absoluteFilePath in the query.
        server.expect(requestTo("http://fm/upload-zip-file-with-path?pathKey=pk&renameToID=false&overwrite=false&fileName=b.zip&absoluteFilePath=/data/b.zip"))
                .andExpect(content().multipartData(new LinkedMultiValueMap<>(Map.of("metadataJson", List.of("{\"k\":1}")))))
                .andRespond(withStatus(HttpStatus.CREATED).contentType(MediaType.APPLICATION_JSON).body("{\"id\":\"9\"}"));

        FileUploadResponseDTO dto = fileManager.uploadZipFileWithPath("pk", false, "b.zip", false, "/data/b.zip", "{\"k\":1}");

        assertTrue(dto.isSuccess());
        assertEquals("9", dto.getId());
    }

    @Test
    void updateDirectoryMetadata() {
        // The metadata map is sent as the JSON body and the key as a query parameter; the three
        // tests after this one repeat the pattern for ids.
        expectPost("http://fm/update-directory-metadata?pathKey=pk", "{\"a\":1}");
        assertEquals(true, fileManager.updateDirectoryMetadata("pk", Map.of("a", 1)).get("success"));
    }

    @Test
    void updateFileMetadata() {
        expectPost("http://fm/update-file-metadata?id=7", "{\"a\":1}");
        assertEquals(true, fileManager.updateFileMetadata("7", Map.of("a", 1)).get("success"));
    }

    @Test
    void updateZipFileMetadata() {
        expectPost("http://fm/update-zip-file-metadata?id=7", "{\"a\":1}");
        assertEquals(true, fileManager.updateZipFileMetadata("7", Map.of("a", 1)).get("success"));
    }

    @Test
    void updateSearchCacheMetadata() {
        expectPost("http://fm/update-search-cache-metadata?id=7", "{\"a\":1}");
        assertEquals(true, fileManager.updateSearchCacheMetadata("7", Map.of("a", 1)).get("success"));
    }

    @Test
    void searchAndGetFileByAge() {
        // The three-argument searchAndGetFile sends age and no target, to search-and-get-file.
        expectPost("http://fm/search-and-get-file?moduleName=mod&age=5", "{\"q\":\"v\"}");
        assertEquals("7", fileManager.searchAndGetFile("mod", Map.of("q", "v"), 5).get("id"));
    }

    @Test
    void fileSearchAndGetFileSendsTarget() {
        // fileSearchAndGetFile sends the same query plus target, to its own endpoint.
        expectPost("http://fm/file-search-and-get-file?moduleName=mod&age=5&target=/out", "{\"q\":\"v\"}");
        assertEquals("7", fileManager.fileSearchAndGetFile("mod", Map.of("q", "v"), 5, "/out").get("id"));
    }

    @Test
    void searchAndGetZipFileByTimestamp() {
        expectPost("http://fm/search-and-get-zip-file?moduleName=mod&timestamp=1700000000000&target=/out", "{\"q\":\"v\"}");
        // The four-argument searchAndGetFile, taking a long, goes to search-and-get-zip-file and
        // sends that long as timestamp, not as age.
        assertEquals("7", fileManager.searchAndGetFile("mod", Map.of("q", "v"), 1700000000000L, "/out").get("id"));
    }

    @Test
    void getMultipartFileReadsFileFromDisk(@TempDir Path dir) throws Exception {
        // writeString returns the path it wrote, which toFile turns into a File for the second
        // overload.
        File onDisk = Files.writeString(dir.resolve("notes.txt"), "on disk").toFile();

        // The String and File overloads must build the same part: name file, the file's own name
        // and its bytes.
        for (var upload : List.of(fileManager.getMultipartFile(onDisk.getPath()), fileManager.getMultipartFile(onDisk))) {
            assertEquals("file", upload.getName());
            assertEquals("notes.txt", upload.getOriginalFilename());
            assertArrayEquals("on disk".getBytes(), upload.getBytes());
        }
        File missing = dir.resolve("missing.txt").toFile();
        // Both overloads report a missing file as UncheckedIOException, not as a checked
        // IOException.
        assertThrows(UncheckedIOException.class, () -> fileManager.getMultipartFile(missing.getPath()));
        assertThrows(UncheckedIOException.class, () -> fileManager.getMultipartFile(missing));
    }

    @Test
    void httpErrorsWithJsonBodyBecomeReturnValues() throws Exception {
        failAll(HttpStatus.NOT_FOUND, ERROR);
        // Map-returning methods reduce the error body to success false plus error and errorCode,
        // dropping message and timestamp.
        Map<String, Object> failed = Map.of("success", false, "error", "Unknown pathKey", "errorCode", "NOT_FOUND");
        List<Supplier<Map<String, Object>>> mapCalls = List.of(() -> fileManager.isPathKeyExist("pk"), () -> fileManager.isFileExist("7", null),
                () -> fileManager.isZipFileExist("7", null, "mod"), () -> fileManager.updateDirectoryMetadata("pk", Map.of()),
                () -> fileManager.updateFileMetadata("7", Map.of()), () -> fileManager.updateZipFileMetadata("7", Map.of()),
                () -> fileManager.updateSearchCacheMetadata("7", Map.of()));
        for (Supplier<Map<String, Object>> call : mapCalls) {
            assertEquals(failed, call.get());
        }

        DirectoryResponseDTO directory = fileManager.createDirectory("mod", "pk", "/d", Map.of());
        assertFalse(directory.isSuccess());
        // createDirectory puts the body's error text, not its message field, into the DTO's
        // message.
        assertEquals("Unknown pathKey", directory.getMessage());

        // The search methods return the error body whole. The JSON number 1 is read as an Integer,
        // so the expected map uses 1 and not 1L.
        Map<String, Object> errorObject = Map.of("error", "Unknown pathKey", "errorCode", "NOT_FOUND", "message", "404 Not Found", "timestamp", 1);
        assertEquals(errorObject, fileManager.searchAndGetFile("mod", Map.of(), 5));
        assertEquals(errorObject, fileManager.fileSearchAndGetFile("mod", Map.of(), 5, "/out"));
        assertEquals(errorObject, fileManager.searchAndGetFile("mod", Map.of(), 1L, "/out"));

        // Uploads join error, a tab and a space, ErrorCode: with the code, a tab, then the
        // message.
        String message = "Unknown pathKey\t ErrorCode:NOT_FOUND\t404 Not Found";
        for (FileUploadResponseDTO upload : List.of(fileManager.uploadFile("pk", true, null, false, file, null),
                fileManager.uploadZipFile("pk", true, null, false, file, null),
                fileManager.uploadZipFileWithPath("pk", true, null, false, "/data/b.zip", null))) {
            assertFalse(upload.isSuccess());
            assertEquals(message, upload.getMessage());
        }
    }

    @Test
    void errorBodyThatIsNotJsonGivesEmptyResults() throws Exception {
        // A 500 whose body is HTML cannot be read as JSON.
        failAll(HttpStatus.INTERNAL_SERVER_ERROR, "<html>down</html>");

        // Map methods then give an empty map, not null.
        assertTrue(fileManager.isPathKeyExist("pk").isEmpty());
        assertTrue(fileManager.fileSearchAndGetFile("mod", Map.of(), 5, "/out").isEmpty());
        DirectoryResponseDTO directory = fileManager.createDirectory("mod", "pk", "/d", Map.of());
        assertFalse(directory.isSuccess());
        // createDirectory still returns a DTO, with success false and no message.
        assertNull(directory.getMessage());
        // uploadFile returns null instead, which FileManagerExample checks for.
        assertNull(fileManager.uploadFile("pk", true, null, false, file, null));
    }

    @Test
    void uploadSuccessIsSetOnlyFor201() throws Exception {
        // withSuccess answers 200, so the body's success false stays false.
        server.expect(anything()).andRespond(withSuccess("{\"id\":\"9\",\"success\":false}", MediaType.APPLICATION_JSON));
        assertFalse(fileManager.uploadFile("pk", true, null, false, file, null).isSuccess());

        // reset clears the used expectation, because the mock server refuses new expectations once
        // requests have been made.
        server.reset();
        server.expect(anything()).andRespond(withStatus(HttpStatus.CREATED).contentType(MediaType.APPLICATION_JSON).body("{\"id\":\"9\",\"success\":false}"));
        // With 201 the util sets success true even though the body says false.
        assertTrue(fileManager.uploadFile("pk", true, null, false, file, null).isSuccess());
    }

    @Test
    void nullUrlOrTemplateIsRefused() {
        // Only RuntimeException is pinned, so any unchecked exception type from the constructor
        // passes.
        assertThrows(RuntimeException.class, () -> new FileManagerUtil(null, restTemplate));
        assertThrows(RuntimeException.class, () -> new FileManagerUtil("http://fm", null));
    }
}
