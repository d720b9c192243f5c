/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.fileservice;

import java.io.InputStream;

/** The attachment file service: files by url (path). */
public interface FileService {
    InputStream getInputStream(String url);

    /** Stores the item under its path and returns its url. */
    String upload(FileItem item);
}
