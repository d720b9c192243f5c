/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The file services: a local folder (system property host.files, else target/files); a url is a path in it. */
public class FileServiceFactory {
    public static Path root() {
        return Path.of(System.getProperty("host.files", "target/files")).toAbsolutePath();
    }

    public static FileService getAttachmentFileService() {
        return new FileService() {
            @Override
            public InputStream getInputStream(String url) {
                try {
                    return Files.newInputStream(root().resolve(url));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public String upload(FileItem item) {
                try (InputStream in = item.getInputStream()) {
                    Path target = root().resolve(item.getPath());
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    return item.getPath();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
