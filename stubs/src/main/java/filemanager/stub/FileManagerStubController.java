package filemanager.stub;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.InputStreamSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.server.ResponseStatusException;

/**
 * Stand-in for the file-manager REST service that FileManagerUtil calls; not the real service.
 * Directories, files, zip files and search-cache entries are records kept in memory; the bytes
 * are kept on disk under filemanager.root. Errors are answered as {"error", "errorCode", "message"}.
 */
@RestController
@SuppressWarnings("unchecked")
public class FileManagerStubController {

    private final ObjectMapper mapper = new ObjectMapper();
    private final Path root;
    private final Map<String, Map<String, Object>> directories = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> files = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> zipFiles = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> searchCache = new ConcurrentHashMap<>();

    public FileManagerStubController(@Value("${filemanager.root}") String root) {
        this.root = Paths.get(root).toAbsolutePath();
    }

    /** Without metadata the client's POST has no JSON body at all. */
    @PostMapping("/create-directory")
    public ResponseEntity<Map<String, Object>> createDirectory(@RequestParam String dirPath, @RequestParam String moduleName,
            @RequestParam String pathKey) throws IOException {
        return createDirectory(dirPath, moduleName, pathKey, null);
    }

    @PostMapping(value = "/create-directory", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> createDirectory(@RequestParam String dirPath, @RequestParam String moduleName,
            @RequestParam String pathKey, @RequestBody Map<String, Object> metadata) throws IOException {
        if (directories.containsKey(pathKey)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "pathKey " + pathKey + " is taken");
        }
        Path folder = Files.createDirectories(root.resolve(dirPath.replaceFirst("^/+", "")));
        directories.put(pathKey, record(metadata, "pathKey", pathKey, "moduleName", moduleName, "path", folder.toString()));
        return answer(HttpStatus.CREATED, Map.of("message", "Directory " + pathKey + " created at " + folder));
    }

    @GetMapping("/is-path-key-exist")
    public ResponseEntity<Map<String, Object>> isPathKeyExist(@RequestParam String pathKey) {
        return answer(HttpStatus.OK, find(directories, pathKey, "pathKey"));
    }

    @GetMapping("/is-file-exist")
    public ResponseEntity<Map<String, Object>> isFileExist(@RequestParam(required = false) String id,
            @RequestParam(required = false) String fileName) {
        return answer(HttpStatus.OK, lookup(files, id, fileName, null));
    }

    @GetMapping("/is-zip-file-exist")
    public ResponseEntity<Map<String, Object>> isZipFileExist(@RequestParam(required = false) String id,
            @RequestParam(required = false) String fileName, @RequestParam(required = false) String moduleName) {
        return answer(HttpStatus.OK, lookup(zipFiles, id, fileName, moduleName));
    }

    @PostMapping("/upload")
    public ResponseEntity<Map<String, Object>> upload(@RequestParam String pathKey, @RequestParam boolean renameToID,
            @RequestParam boolean overwrite, @RequestParam(required = false) String fileName, @RequestParam MultipartFile file,
            @RequestParam(required = false) String metadata) throws IOException {
        return store(files, pathKey, renameToID, overwrite, fileName, file.getOriginalFilename(), file, metadata);
    }

    @PostMapping("/upload-zip-file")
    public ResponseEntity<Map<String, Object>> uploadZipFile(@RequestParam String pathKey, @RequestParam boolean renameToID,
            @RequestParam boolean overwrite, @RequestParam(required = false) String fileName, @RequestParam MultipartFile file,
            @RequestParam(required = false) String metadata) throws IOException {
        return store(zipFiles, pathKey, renameToID, overwrite, fileName, file.getOriginalFilename(), file, metadata);
    }

    @PostMapping("/upload-zip-file-with-path")
    public ResponseEntity<Map<String, Object>> uploadZipFileWithPath(@RequestParam String pathKey, @RequestParam boolean renameToID,
            @RequestParam boolean overwrite, @RequestParam(required = false) String fileName, @RequestParam String absoluteFilePath,
            @RequestParam(required = false) String metadataJson) throws IOException {
        Path source = Paths.get(absoluteFilePath);
        if (!Files.isRegularFile(source)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No file at " + absoluteFilePath);
        }
        return store(zipFiles, pathKey, renameToID, overwrite, fileName, source.getFileName().toString(), new FileSystemResource(source), metadataJson);
    }

    @PostMapping("/update-directory-metadata")
    public ResponseEntity<Map<String, Object>> updateDirectoryMetadata(@RequestParam String pathKey, @RequestBody Map<String, Object> metadata) {
        return merge(find(directories, pathKey, "pathKey"), metadata);
    }

    @PostMapping("/update-file-metadata")
    public ResponseEntity<Map<String, Object>> updateFileMetadata(@RequestParam String id, @RequestBody Map<String, Object> metadata) {
        return merge(find(files, id, "file id"), metadata);
    }

    @PostMapping("/update-zip-file-metadata")
    public ResponseEntity<Map<String, Object>> updateZipFileMetadata(@RequestParam String id, @RequestBody Map<String, Object> metadata) {
        return merge(find(zipFiles, id, "zip file id"), metadata);
    }

    @PostMapping("/update-search-cache-metadata")
    public ResponseEntity<Map<String, Object>> updateSearchCacheMetadata(@RequestParam String id, @RequestBody Map<String, Object> metadata) {
        return merge(find(searchCache, id, "search cache id"), metadata);
    }

    @PostMapping("/file-search-and-get-file")
    public ResponseEntity<Map<String, Object>> fileSearchAndGetFile(@RequestParam String moduleName, @RequestParam int age,
            @RequestParam String target, @RequestBody Map<String, Object> query) throws IOException {
        return answer(HttpStatus.OK, copyTo(newest(files, moduleName, query, System.currentTimeMillis() - age * 60_000L), target));
    }

    @PostMapping("/search-and-get-zip-file")
    public ResponseEntity<Map<String, Object>> searchAndGetZipFile(@RequestParam String moduleName, @RequestParam long timestamp,
            @RequestParam String target, @RequestBody Map<String, Object> query) throws IOException {
        return answer(HttpStatus.OK, copyTo(newest(zipFiles, moduleName, query, timestamp), target));
    }

    /** Answers again an entry made for the same module and query within age minutes, else keeps a new one. */
    @PostMapping("/search-and-get-file")
    public ResponseEntity<Map<String, Object>> searchAndGetFile(@RequestParam String moduleName, @RequestParam int age,
            @RequestBody Map<String, Object> query) {
        long since = System.currentTimeMillis() - age * 60_000L;
        Map<String, Object> entry = searchCache.values().stream()
                .filter(e -> moduleName.equals(e.get("moduleName")) && query.equals(e.get("query")) && (long) e.get("createdAt") >= since)
                .max(Comparator.comparing(e -> (long) e.get("createdAt"))).orElse(null);
        if (entry == null) {
            Map<String, Object> file = newest(files, moduleName, query, 0);
            String id = UUID.randomUUID().toString();
            entry = record(null, "id", id, "moduleName", moduleName, "query", query, "fileId", file.get("id"),
                    "fileName", file.get("fileName"), "path", file.get("path"), "createdAt", System.currentTimeMillis());
            searchCache.put(id, entry);
        }
        return answer(HttpStatus.OK, entry);
    }

    @ExceptionHandler(ResponseStatusException.class)
    public ResponseEntity<Map<String, Object>> refuse(ResponseStatusException e) {
        return error(e.getStatus(), e.getReason());
    }

    @ExceptionHandler({ HttpMessageNotReadableException.class, ServletRequestBindingException.class, MissingServletRequestPartException.class })
    public ResponseEntity<Map<String, Object>> badRequest(Exception e) {
        return error(HttpStatus.BAD_REQUEST, e.getMessage());
    }

    private ResponseEntity<Map<String, Object>> store(Map<String, Map<String, Object>> records, String pathKey, boolean renameToID,
            boolean overwrite, String fileName, String fallbackName, InputStreamSource content, String metadata) throws IOException {
        Map<String, Object> directory = find(directories, pathKey, "pathKey");
        String given = StringUtils.hasText(fileName) ? fileName : fallbackName;
        String id = UUID.randomUUID().toString();
        int dot = given.lastIndexOf('.');
        String name = renameToID ? id + (dot < 0 ? "" : given.substring(dot)) : given;
        Path target = Paths.get((String) directory.get("path")).resolve(name);
        if (!overwrite && Files.exists(target)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "File " + name + " already exists in " + pathKey);
        }
        Map<String, Object> parsed = StringUtils.hasText(metadata) ? readJson(metadata) : null;
        try (InputStream input = content.getInputStream()) {
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
        records.values().removeIf(r -> target.toString().equals(r.get("path")));
        records.put(id, record(parsed, "id", id, "fileName", name, "pathKey", pathKey, "moduleName", directory.get("moduleName"),
                "path", target.toString(), "uploadedAt", System.currentTimeMillis()));
        return answer(HttpStatus.CREATED, Map.of("id", id, "message", "Stored " + name + " in " + pathKey));
    }

    private Map<String, Object> readJson(String json) {
        try {
            return mapper.readValue(json, Map.class);
        } catch (JsonProcessingException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "metadata is not a JSON object: " + e.getOriginalMessage());
        }
    }

    private static Map<String, Object> find(Map<String, Map<String, Object>> records, String key, String what) {
        Map<String, Object> record = records.get(key);
        if (record == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Unknown " + what + " " + key);
        }
        return record;
    }

    private static Map<String, Object> lookup(Map<String, Map<String, Object>> records, String id, String fileName, String moduleName) {
        if (!StringUtils.hasText(id) && !StringUtils.hasText(fileName)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "id or fileName is required");
        }
        return records.values().stream()
                .filter(r -> matches(r, "id", id) && matches(r, "fileName", fileName) && matches(r, "moduleName", moduleName))
                .findFirst()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "No file with id " + id + " and name " + fileName));
    }

    private static boolean matches(Map<String, Object> record, String key, String value) {
        return !StringUtils.hasText(value) || value.equals(record.get(key));
    }

    /** The newest record of the module, uploaded at or after since, whose metadata holds every entry of the query. */
    private static Map<String, Object> newest(Map<String, Map<String, Object>> records, String moduleName, Map<String, Object> query, long since) {
        return records.values().stream()
                .filter(r -> moduleName.equals(r.get("moduleName")) && (long) r.get("uploadedAt") >= since
                        && ((Map<String, Object>) r.get("metadata")).entrySet().containsAll(query.entrySet()))
                .max(Comparator.comparing(r -> (long) r.get("uploadedAt")))
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "No file of module " + moduleName + " matches " + query));
    }

    private static Map<String, Object> copyTo(Map<String, Object> record, String target) throws IOException {
        Path source = Paths.get((String) record.get("path"));
        Path copy = Files.createDirectories(Paths.get(target)).resolve(source.getFileName());
        Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING);
        Map<String, Object> found = new LinkedHashMap<>(record);
        found.put("path", copy.toString());
        return found;
    }

    private static ResponseEntity<Map<String, Object>> merge(Map<String, Object> record, Map<String, Object> metadata) {
        Map<String, Object> merged = (Map<String, Object>) record.get("metadata");
        merged.putAll(metadata);
        return answer(HttpStatus.OK, Map.of("metadata", merged));
    }

    private static Map<String, Object> record(Map<String, Object> metadata, Object... pairs) {
        Map<String, Object> record = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            record.put((String) pairs[i], pairs[i + 1]);
        }
        record.put("metadata", metadata == null ? new LinkedHashMap<>() : new LinkedHashMap<>(metadata));
        return record;
    }

    private static ResponseEntity<Map<String, Object>> answer(HttpStatus status, Map<String, Object> body) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.putAll(body);
        return ResponseEntity.status(status).body(answer);
    }

    private static ResponseEntity<Map<String, Object>> error(HttpStatus status, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", message);
        body.put("errorCode", status.name());
        body.put("message", status.value() + " " + status.getReasonPhrase());
        return ResponseEntity.status(status).body(body);
    }
}
