package filemanager.stub;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Stand-in for the file-manager REST service that FileManagerUtil calls; not the real service.
 */
@SpringBootApplication
public class FileManagerStubApplication {

    public static void main(String[] args) {
        SpringApplication.run(FileManagerStubApplication.class, args);
    }
}
