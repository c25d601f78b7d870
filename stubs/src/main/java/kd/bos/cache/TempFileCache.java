// Stand-in for the host platform's temporary file cache.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Temporary files kept in a temp folder; a file's URL is its path.
 */
public class TempFileCache {

    private static final File FOLDER = new File(System.getProperty("java.io.tmpdir"), "kd-tempfiles");

    /**
     * Keeps the stream's content as a file of that name (in a folder of its own) and returns its
     * URL; the timeout does not apply in-process.
     */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) throws IOException {
        File folder = Files.createTempDirectory(mkdirs(FOLDER).toPath(), "file").toFile();
        File file = new File(folder, fileName);
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file.getAbsolutePath();
    }

    /** As saveAsUrl(fileName, InputStream, timeoutSeconds) with the bytes as content. */
    public String saveAsUrl(String fileName, byte[] bytes, int timeoutSeconds) throws IOException {
        return saveAsUrl(fileName, new java.io.ByteArrayInputStream(bytes), timeoutSeconds);
    }

    /** The content of the file at the URL (its path). */
    public InputStream getInputStream(String url) throws IOException {
        return Files.newInputStream(new File(url).toPath());
    }

    private static File mkdirs(File folder) {
        folder.mkdirs();
        return folder;
    }
}
