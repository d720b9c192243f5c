/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

/** Temporary files, kept in the file service's folder under temp/. */
public class TempFileCache {
    public String saveAsUrl(String name, byte[] data, int length) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "temp/" + UUID.randomUUID() + "/" + name,
                new ByteArrayInputStream(data, 0, length)));
    }

    public InputStream getInputStream(String url) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }
}
