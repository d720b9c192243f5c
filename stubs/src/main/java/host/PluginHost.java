/*
 * The example start: it plays the host platform's part and no more. It reads a script of what a user does,
 * opens the form with the plug-in classes the script names, feeds the actions to the stand-in view and model,
 * and prints what the user would see.
 */
package host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Script commands, one a line ('#' starts a comment):
 * <pre>
 * entity &lt;entity&gt; &lt;field&gt;[:basedata=&lt;entity&gt;] ...   declare an entity's fields (text unless given); other kinds:
 *        :decimal :integer :date :boolean :combo=&lt;value&gt;/&lt;name&gt;,... :entry=&lt;entity&gt; :creator=&lt;entity&gt; :createdate
 * row &lt;entity&gt; &lt;json&gt;                             put a record into the store ("id" is its key)
 * form &lt;entity&gt; &lt;pluginClass&gt;...                   open a new record of the entity with these plug-ins
 * set &lt;field&gt; &lt;value|null&gt;                         the user edits a field (base data: the record's id)
 * f7 &lt;field&gt;                                      the user opens the selection list of a base data field
 * cells &lt;file&gt; &lt;sheet&gt; &lt;row&gt; &lt;cell&gt;|&lt;cell&gt;|...      write a row of a workbook (an empty cell stays blank)
 * import &lt;pluginClass&gt; &lt;entity&gt; &lt;importtype|-&gt; &lt;file&gt;  import the workbook through the plug-in, print the log and
 *                                                  the failed rows' workbook
 * rows &lt;entity&gt;                                   print the entity's records
 * appcache &lt;app&gt; &lt;key&gt; &lt;value&gt;                    put a value into an HR application cache
 * </pre>
 * After form and set it prints the form's fields with their states; after f7 the list's caption, filter and rows.
 */
public class PluginHost {
    private final PrintStream out;
    private final Store store = new Store();
    private FormView view;

    public PluginHost(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        PluginHost host = new PluginHost(System.out);
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            host.run(line);
        }
    }

    public FormView view() {
        return view;
    }

    public void run(String line) throws ReflectiveOperationException {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        out.println("> " + line.trim());
        switch (words[0]) {
            case "entity":
                declare(store.type(words[1]), Arrays.copyOfRange(words, 2, words.length));
                break;
            case "row":
                row(store.type(words[1]), line.substring(line.indexOf('{')));
                break;
            case "form":
                view = new FormView(store.type(words[1]), store);
                view.open(Arrays.asList(words).subList(2, words.length));
                printForm();
                break;
            case "set":
                view.getModel().setValue(words[1], "null".equals(words[2]) ? null : words[2]);
                printForm();
                break;
            case "f7":
                printF7(words[1]);
                break;
            case "cells":
                ImportRun.cells(words[1], words[2], Integer.parseInt(words[3]), line.trim().split("\\s+", 5)[4]);
                break;
            case "import":
                ImportRun.run(out, words[1], words[2], words[3], words[4]);
                break;
            case "rows":
                store.query(words[1], (QFilter) null).forEach(row -> out.println("  " + ImportRun.text(row)));
                break;
            case "appcache":
                kd.hr.hbp.common.cache.HRAppCache.get(words[1]).put(words[2], words[3]);
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + words[0]);
        }
    }

    private void declare(DynamicObjectType type, String[] fields) {
        for (String field : fields) {
            String[] parts = field.split(":basedata=", 2);
            type.addProperty(parts.length == 2 ? new BasedataProp(parts[0], parts[1])
                    : field.contains(":") ? ImportRun.property(store, field) : new DynamicProperty(field));
        }
    }

    private void row(DynamicObjectType type, String json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> value : JSON.parseObject(json).entrySet()) {
            row.set(value.getKey(), store.reference(type.getProperty(value.getKey()), value.getValue()));
        }
        store.put(row);
    }

    private void printForm() {
        for (Control control : view.getControls().values()) {
            out.println("  " + control.getKey() + " = " + text(view.getModel().getValue(control.getKey()))
                    + (control.isEnable() ? "" : "  [disabled]") + (control.isVisible() ? "" : "  [hidden]")
                    + (control instanceof BasedataEdit && ((BasedataEdit) control).isMustInput() ? "  [must input]" : ""));
        }
    }

    private void printF7(String key) {
        ListShowParameter showParameter = view.showF7(key);
        QFilter filter = showParameter.getListFilterParameter().getFilter();
        String entity = ((BasedataProp) view.getModel().getDataEntity().getDynamicObjectType().getProperty(key)).getBaseEntityId();
        StringJoiner rows = new StringJoiner(", ");
        store.query(entity, filter).forEach(row -> rows.add(text(row)));
        out.println("  F7 '" + showParameter.getCaption() + "'  filter: " + (filter == null ? "none" : filter) + "  rows: " + rows);
    }

    /** A record shows its name, or its id where it has none. */
    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            return row.get("name") != null ? row.getLocaleString("name").getLocaleValue() : String.valueOf(row.get("id"));
        }
        return value == null ? "" : String.valueOf(value);
    }
}
