/*
 * Stand-in for the host platform's file service: files in a local folder, the one the system
 * property "fileservice.root" names (a folder under the temporary directory by default).
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final Path root = Paths.get(System.getProperty("fileservice.root", System.getProperty("java.io.tmpdir") + "/fileservice"));

    /** Stores the file's content under its path; the path is the stored file's address. */
    public String upload(FileItem item) {
        Path target = file(item.getPath());
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The stored file of a path. */
    public Path file(String path) {
        return root.resolve(path.startsWith("/") ? path.substring(1) : path);
    }
}
