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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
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
 * entity &lt;entity&gt; &lt;field&gt;[:basedata=&lt;entity&gt;] ...   declare an entity's fields (text unless given)
 * row &lt;entity&gt; &lt;json&gt;                             put a record into the store ("id" is its key)
 * form &lt;entity&gt; &lt;pluginClass&gt;...                   open a new record of the entity with these plug-ins
 * set &lt;field&gt; &lt;value|null&gt;                         the user edits a field (base data: the record's id)
 * f7 &lt;field&gt;                                      the user opens the selection list of a base data field
 * entry &lt;entry&gt; &lt;json&gt;                            add a row to an entry of the open form
 * op &lt;operationKey&gt;                               run an operation of the form (save, or a custom key)
 * user &lt;id&gt;                                       the current user
 * table &lt;table&gt; &lt;entity&gt; &lt;column&gt;=&lt;fieldPath&gt;...   the database table of an entity, for the code's own SQL
 * </pre>
 * A text value written yyyy-MM-dd is a date.
 * After op it prints the notifications shown. After form and set it prints the form's fields with their states; after f7 the list's caption, filter and rows.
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
                view.getModel().setValue(words[1], "null".equals(words[2]) ? null : date(words[2]));
                printForm();
                break;
            case "f7":
                printF7(words[1]);
                break;
            case "entry":
                view.getModel().getEntryEntity(words[1]).add(record(new DynamicObjectType(words[1]), line.substring(line.indexOf('{'))));
                break;
            case "op":
                int shown = view.getMessages().size();
                out.println("  " + words[1] + (view.invokeOperation(words[1]) ? " done" : " cancelled"));
                view.getMessages().subList(shown, view.getMessages().size()).forEach(message -> out.println("  " + message));
                break;
            case "user":
                RequestContext.get().setUserId(Long.parseLong(words[1]));
                break;
            case "table":
                Map<String, String> columns = new LinkedHashMap<>();
                Arrays.stream(words, 3, words.length).forEach(column -> columns.put(column.split("=")[0], column.split("=")[1]));
                Database.table(words[1], words[2], columns);
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + words[0]);
        }
    }

    private static void declare(DynamicObjectType type, String[] fields) {
        for (String field : fields) {
            String[] parts = field.split(":basedata=", 2);
            type.addProperty(parts.length == 2 ? new BasedataProp(parts[0], parts[1]) : new DynamicProperty(field));
        }
    }

    private void row(DynamicObjectType type, String json) {
        store.put(record(type, json));
    }

    private DynamicObject record(DynamicObjectType type, String json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> value : JSON.parseObject(json).entrySet()) {
            row.set(value.getKey(), store.reference(type.getProperty(value.getKey()), date(value.getValue())));
        }
        return row;
    }

    /** A text written yyyy-MM-dd is read as that date. */
    static Object date(Object value) {
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
            return java.sql.Date.valueOf((String) value);
        }
        return value;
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
