/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import host.FormView;
import host.Store;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;

/** The user's session: the app views (an app's page of tabs, "_submaintab_") by page id, made on first use. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return views.computeIfAbsent(pageId, id -> {
            FormView view = new FormView(new MainEntityType(id), Store.current());
            view.getControls().put("_submaintab_", new Tab("_submaintab_"));
            return view;
        });
    }

    /** An open view by its page id. */
    public IFormView getView(String pageId) {
        return FormView.find(pageId);
    }
}
