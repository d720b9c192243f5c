/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.web.actions.utils;

import kd.bos.context.RequestContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The file rights of an attachment panel: the user's permission items on the form's entity. */
public class FilePremissionUtil {
    public static void allPermissionQuery(IPageCache pageCache, String attachKey, long userId, String entity,
        IClientViewProxy proxy, IFormView view) {
        pageCache.put(attachKey + "_filepermission", String.valueOf(hasAttachmentOpPermission(entity, null, view, false, attachKey, proxy)));
    }

    public static boolean hasAttachmentOpPermission(String entity, String permItem, IFormView view, boolean strict,
        String attachKey, IClientViewProxy proxy) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), null, entity, permItem);
    }
}
