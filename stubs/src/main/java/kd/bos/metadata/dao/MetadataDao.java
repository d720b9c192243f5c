/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * Reads forms' metadata. The stand-in keeps each form's toolbars as the host's script declares them (a form's
 * metadata id is its number): the edit form's toolbar "tbmain", its list's toolbar "toolbarap".
 */
public class MetadataDao {
    private static final Map<String, Map<String, List<String>>> TOOLBARS = new LinkedHashMap<>();
    private static final Map<String, List<String>> ATTACHMENT_PANELS = new LinkedHashMap<>();

    private static final Map<String, Map<String, String>> MASKS = new LinkedHashMap<>();

    private static final Map<String, Map<String, String>> LOCKS = new LinkedHashMap<>();

    private static final Map<String, Map<String, String>> GRIDS = new LinkedHashMap<>();

    /** Declares a grid of a form's layout (such as inparamap) with its caption. */
    public static void declareGrid(String formId, String key, String caption) {
        GRIDS.computeIfAbsent(formId, form -> new LinkedHashMap<>()).put(key, caption);
    }

    /** Declares the statuses (e.g. edit) in which a field of a form is locked. */
    public static void declareLock(String formId, String fieldKey, String statuses) {
        LOCKS.computeIfAbsent(formId, key -> new LinkedHashMap<>()).put(fieldKey, statuses);
    }

    /** Declares the display mask (a date pattern) of a field of a form (each field of the form's entity is on its layout). */
    public static void declareMask(String formId, String fieldKey, String mask) {
        MASKS.computeIfAbsent(formId, key -> new LinkedHashMap<>()).put(fieldKey, mask);
    }

    /** Declares a toolbar of a form with its items in order. */
    public static void declareToolbar(String formId, String toolbarKey, List<String> itemKeys) {
        TOOLBARS.computeIfAbsent(formId, key -> new LinkedHashMap<>()).put(toolbarKey, new ArrayList<>(itemKeys));
    }

    /** The declared toolbars of a form, by key. */
    public static Map<String, List<String>> getToolbars(String formId) {
        return TOOLBARS.getOrDefault(formId, Map.of());
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** The edit form's toolbar "tbmain" with its items; its list's toolbar items under a list "_toolbar_"; its fields, an entry as a
     * grid of the entry's key followed by its fields' columns; the grids declared with their captions. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata form = new FormMetadata();
        FormMetadata list = new FormMetadata();
        getToolbars(id).forEach((toolbar, items) -> {
            boolean listToolbar = "toolbarap".equals(toolbar);
            FormMetadata target = listToolbar ? list : form;
            String key = listToolbar ? "_toolbar_" : toolbar;
            target.getItems().add(new ControlAp<>(key, null));
            items.forEach(item -> target.getItems().add(new ControlAp<>(item, key)));
        });
        form.getItems().add(new BasedataFormAp("listap", list));
        host.Store.current().type(id).getProperties().forEach(field -> {
            ControlAp<?> fieldAp = field instanceof EntryProp ? new EntryAp(field.getName(), null) : new FieldAp(field.getName(), MASKS.getOrDefault(id, Map.of()).get(field.getName()));
            fieldAp.setLock(LOCKS.getOrDefault(id, Map.of()).getOrDefault(field.getName(), ""));
            form.getItems().add(fieldAp);
            if (field instanceof EntryProp) {
                ((EntryProp) field).getDynamicCollectionItemPropertyType().getProperties().forEach(entryField -> {
                    EntryFieldAp entryFieldAp = new EntryFieldAp(entryField.getName(), field.getName());
                    entryFieldAp.setLock(LOCKS.getOrDefault(id, Map.of()).getOrDefault(entryField.getName(), ""));
                    form.getItems().add(entryFieldAp);
                });
            }
        });
        GRIDS.getOrDefault(id, Map.of()).forEach((key, caption) -> {
            EntryAp grid = new EntryAp(key, null);
            grid.setName(new LocaleString(caption));
            form.getItems().add(grid);
        });
        return form;
    }

    /** A form's attachment panels (declared as the form's), each named by its key. */
    public static Object readMeta(String id, MetaCategory category) {
        FormMetadata form = new FormMetadata();
        for (String key : getAttachmentPanels(id)) {
            AttachmentPanelAp panel = new AttachmentPanelAp(key);
            panel.setName(new LocaleString(key));
            form.getItems().add(panel);
        }
        return form;
    }

    /** Declares the attachment panels of a form (key, or key:countField). */
    public static void declareAttachmentPanels(String formId, List<String> keys) {
        ATTACHMENT_PANELS.put(formId, new ArrayList<>(keys));
    }

    public static List<String> getAttachmentPanels(String formId) {
        return ATTACHMENT_PANELS.getOrDefault(formId, List.of()).stream().map(key -> key.split(":")[0]).toList();
    }

    /** The field a form's attachment panel counts its files in; null where none is declared. */
    public static String getAttachmentCountField(String formId, String key) {
        return ATTACHMENT_PANELS.getOrDefault(formId, List.of()).stream().filter(panel -> panel.startsWith(key + ":")).map(panel -> panel.split(":")[1]).findFirst().orElse(null);
    }
}
