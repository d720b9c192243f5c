/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.url;

import kd.bos.fileservice.FileServiceFactory;

/** Urls of attachments: the full path of the file in the file service's folder. */
public class UrlService {
    public static String getAttachmentFullUrl(String url) {
        return FileServiceFactory.root().resolve(url).toString();
    }

    public static String getAttachmentPreviewUrl(String url) {
        return getAttachmentFullUrl(url) + "&preview=true";
    }
}
