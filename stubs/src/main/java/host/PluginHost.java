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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.MapControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.ext.hr.metadata.edit.HisModelBasedataEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Script commands, one a line ('#' starts a comment):
 * <pre>
 * entity &lt;entity&gt; &lt;field&gt;[:basedata=&lt;entity&gt;[:mainorg|:org=&lt;field&gt;]] ...   declare an entity's fields (text unless given;
 *        name* must be input; :mainorg the entity's main org, :org= the field of the org whose use of the base data is checked); other kinds:
 *        :decimal :integer :long :date :boolean :combo=&lt;value&gt;/&lt;name&gt;,... :entry=&lt;entity&gt;[/&lt;rows&gt;] (rows: the default rows a new
 *        record's entry starts with, as the form's entry has them; none unless given) :creator=&lt;entity&gt; :createdate
 *        :billstatus (A/B/C) :locale (a multi-language text) :text (empty, not null, on a new record) :datetime[=1] (1: in the user's
 *        time zone)
 * row &lt;entity&gt; &lt;json&gt;                             put a record into the store ("id" is its key, 0 too: a preset record)
 * form &lt;entity&gt; &lt;pluginClass&gt;...                   open a new record of the entity with these plug-ins
 * set &lt;field&gt; &lt;value|null&gt; [&lt;row&gt;]                 the user edits a field (base data: the record's id), of an
 *                                                  entry's row where a row index is given
 * cells &lt;file&gt; &lt;sheet&gt; &lt;row&gt; &lt;cell&gt;|&lt;cell&gt;|...      write a row of a workbook (an empty cell stays blank)
 * import &lt;pluginClass&gt; &lt;entity&gt; &lt;importtype|-&gt; &lt;file&gt;  import the workbook through the plug-in, print the log and
 *                                                  the failed rows' workbook
 * rows &lt;entity&gt;                                   print the entity's records
 * appcache &lt;app&gt; &lt;key&gt; &lt;value&gt;                    put a value into an HR application cache
 * template &lt;entity&gt; &lt;id&gt;                          download a multi-sheet import template (a record of the entity):
 *                                                  print its file name and each sheet's header, keys and titles
 * f7 &lt;field&gt; [&lt;prop&gt; &lt;cp&gt; &lt;value&gt;]            the user opens the selection list of a base data field
 *                                                (the calling form may give the list a condition)
 * controller &lt;entity&gt; &lt;class&gt;                     register the base data controller of an entity
 * bar &lt;itemKey&gt; &lt;operationKey&gt;                   the user clicks a toolbar item that runs that operation
 * custom &lt;key&gt; &lt;eventName&gt; [&lt;json|text&gt;]         a custom control of the form sends an event (the rest of the line)
 * columns                                         print the list's columns and each row's cells as the plug-ins show them
 * link &lt;id&gt; &lt;field&gt; [&lt;key&gt;]                       the user clicks the link of a row's cell in the list; with a key, on a
 *                                                  form: in a list control (the row's id) or an entry grid (the row's index)
 * opservice &lt;entity&gt; &lt;operationKey&gt; &lt;class&gt;       bind an operation service plug-in to an entity's operation
 * toolbar &lt;formId&gt; &lt;tbmain|toolbarap&gt; &lt;item&gt;...      a form's (tbmain) or its list's (toolbarap) toolbar items
 * param &lt;key&gt; &lt;text&gt;                              a custom parameter (text; 12L a Long) for the next form, list or F7 opened
 * panels &lt;form&gt; &lt;key&gt;[:&lt;countField&gt;]...            the attachment panels of a form (with the field counting a panel's files)
 * removefile &lt;panel&gt; &lt;name&gt;                      the user removes a file from an attachment panel; prints the panel's files and
 *                                                  the page's temp files (uploaded to a page not saved yet)
 * rowclick &lt;grid&gt; &lt;row&gt;                          the user clicks a row of an entry grid (click &lt;key&gt; on a form: a control)
 * listcells &lt;key&gt;                                print a list control on the form: its visible columns, cells and colours
 * grid &lt;entry&gt; &lt;field&gt;...                         print the entry's rows (those fields) and its grid's cell colours
 * list &lt;entity&gt; &lt;pluginClass&gt;...                   open a list of the entity's records with these plug-ins
 * queryentity &lt;entity&gt; &lt;mainEntity&gt; [name=&lt;field&gt;] [number=&lt;field&gt;]   declare a query entity reading the main entity
 *        [join=&lt;entity&gt;:&lt;fkProperty&gt;:&lt;property&gt;]... [select=&lt;field&gt;,...]   its joined entities and selected fields
 * provider &lt;class&gt;                                the data provider the next list's metadata names
 * search &lt;fields&gt; [&lt;term&gt;...]                     the user's fast search in the list (fields comma separated)
 * order &lt;field&gt;[,&lt;field&gt; desc...]                   the user sorts the list
 * page &lt;start&gt; &lt;size&gt;                             the user turns the list's page
 * select &lt;id&gt;...                                  the user selects rows of the list
 * dblclick &lt;id&gt;                                   the user double-clicks a row of the list
 * op &lt;key&gt; [&lt;permItem&gt;]                           the user runs an operation (delete, save, a custom key ...); one
 *                                                  asking for a permission item has the data permission checked first
 * entry &lt;entry&gt; &lt;json&gt;                            add a row to an entry (declared :entry=) of the open form
 * app &lt;number&gt; [&lt;permItem&gt;]                        the app (and permission item) the next form or list is opened in (its
 *                                                  entity belongs to that app unless it belongs to one)
 * filterf7 &lt;field&gt;                                the user opens a field's selection list from the list's filter panel
 * filtercolumn &lt;field&gt;                            a filter column of the list (e.g. org.name) lists its values
 * filtersearch &lt;filtergridview|schemefilterview&gt; &lt;field&gt; &lt;value&gt;...   the user searches the list with the filter
 *                                                  panel or a scheme for these values of the field (e.g. position.id)
 * cache &lt;key&gt; [&lt;value&gt;]                            the open page's cache gets the value (as a child form writes it);
 *                                                  without a value: print the entry
 * parentcache &lt;key&gt;                               print an entry of the parent page's cache
 * user &lt;id&gt;                                       the current user
 * table &lt;table&gt; &lt;entity&gt; &lt;column&gt;=&lt;fieldPath&gt;...   the database table of an entity, for the code's own SQL
 * show &lt;key&gt; &lt;value&gt;                              the next form's show parameter: status, billstatus, pkid, parentformid,
 *                                                  showtype, lookup, exportall (a list's export with no row selected
 *                                                  exports all); any other key is a custom parameter (typed value,
 *                                                  a {json} object a map)
 * control &lt;key&gt; &lt;kind&gt; [&lt;lock&gt;]                    a control of the next form (TreeView, Label, MapControl, ...;
 *                                                  a CustomControl's lock, e.g. submit,audit; a HisModelBasedataEdit's selData bd/bdversion;
 *                                                  a BillList's entity)
 * upload &lt;key&gt; &lt;file&gt;                            the user uploads the workbook (made with cells) with an upload button
 * progress &lt;key&gt;                                  time passes: the next waiting background task runs, then the form's
 *                                                  progress bar ticks; prints the form and the percent
 * downloaded                                      print the workbook the form downloaded last
 * caption &lt;entity&gt;[.&lt;field&gt;] &lt;text&gt;                the entity's display name (a form's caption), or a field's; a key that
 *                                                  names no field: a grid of the form's layout (e.g. inparamap) with its caption
 * inherit &lt;entity&gt; &lt;entity&gt;,...                     the entities the entity inherits from (templates)
 * permitem &lt;entity&gt; &lt;id&gt;                           bind a permission item to the entity
 * permcontrol &lt;entity&gt; &lt;true|false&gt;               whether the entity controls permissions by function (true unless given)
 * click &lt;key&gt;                                     on a form: the user clicks a button or field (a label made at run
 *                                                  time too); prints the hidden controls
 * addrow &lt;entry&gt;                                  the user adds a row to an entry; set &lt;field&gt; &lt;value&gt; &lt;row&gt; edits it
 * close                                           the user closes the form; a closed child form gives way to its parent
 * answer &lt;Yes|Cancel&gt;                             the user answers the open confirm
 * child &lt;pluginClass&gt;...                           the form the open form showed last opens, as its child
 * returns &lt;value&gt;...                               the open form returns these values to its parent (close then answers it)
 * childlist &lt;pluginClass&gt;...                       the list the open form showed last opens, as its child
 * billlist &lt;key&gt; [&lt;id&gt;...]                        a list control on the form: the user selects these rows; prints
 *                                                  its columns, rows and selection
 * mask &lt;entity&gt; &lt;field&gt; &lt;pattern&gt;                  the display mask of a date field of the entity's form
 * lock &lt;entity&gt; &lt;field&gt; &lt;statuses&gt;                 the statuses (e.g. edit) in which a field of the entity's form is locked
 * pick &lt;mapKey&gt; &lt;json&gt;                            the user picks a point on a map control
 * node &lt;treeKey&gt; &lt;id&gt;                             the user clicks a tree node
 * flag &lt;key&gt; &lt;true|false&gt;                        a custom parameter (Boolean) for the next form or list opened
 * treelist &lt;entity&gt; &lt;groupField|-&gt; &lt;pluginClass&gt;...  open a tree list; clicking a node selects the rows whose
 *                                                  group field holds the node's id, unless a plug-in cancels
 * expand &lt;nodeId&gt; / click &lt;nodeId&gt;                the user expands / clicks a node of the tree
 * treesearch [&lt;text&gt;]                             the user searches the tree (no text: clears the search)
 * item &lt;key&gt;                                      the user clicks a toolbar item (tblrefresh refreshes the list; on a
 *                                                  form its operation runs unless beforeItemClick cancels)
 * taskclick &lt;class&gt; &lt;taskId&gt;                      the user clicks a background task started from the open form: the
 *                                                  host calls that task click handler; prints the task's row after
 * fields                                          print the open form's fields with their states (a combo: its items)
 * dblnode &lt;tree&gt; &lt;nodeId&gt;                          the user double-clicks a node of a form's tree
 * find &lt;searchKey&gt; [&lt;text&gt;]                       the user searches with a form's search box
 * tree &lt;key&gt; / print &lt;key&gt;                        print a form's tree / an HTML control's content, a field or an entry's rows
 * lookup &lt;field&gt; [&lt;text&gt;] / setid &lt;field&gt; &lt;key&gt; / detail &lt;field&gt;   the user types into a base data field's
 *                                                  drop-down / enters a key / opens the record's detail
 * button &lt;key&gt;                                    the user clicks a button of the open form or list
 * request                                         a new request of the open page: its plug-ins (and its parents') are made anew, as
 *                                                  before each user action (set, click, op, answer, rowclick, ...)
 * gridselect &lt;grid&gt; &lt;row&gt;...                    the user selects rows of an entry grid (the first focused)
 * delrow &lt;entry&gt; &lt;row&gt;                          the user deletes a row of an entry (plug-ins may refuse)
 * lookuppick &lt;id&gt;...                             the user picks these rows in the lookup list the form showed last
 * designer &lt;key&gt;                                  the form's workflow designer draws its graph: nodes and edges
 * wait                                            time passes: the tasks waiting in the host's thread pools run
 * rowdbl &lt;grid&gt; &lt;row&gt;                            the user double-clicks a row of an entry grid
 * parent                                          the user goes back to the parent page (a child shown in its container stays open)
 * </pre>
 * After form and set it prints the form's fields with their states; after f7 the list's caption, filter and rows;
 * after list, select and op the list's filter, rows and selection; after treelist, expand and treesearch the tree; after list also the filter columns whose values
 * the plug-ins set; after filterf7 and filtercolumn the conditions and the rows offered. A form opened while another
 * is open is its child. Forms that the plug-ins show, the notifications, and the dialogs, titles, tabs, data returned
 * and forms closed are printed after each command; after form, also the form's status, bill status and caption. A value
 * written yyyy-MM-dd is a date, one in quotes a text.
 */
public class PluginHost {
    /**
     * The commands that are a user's action on the open page: a request, run on the page's plug-ins made anew. A close
     * is not: it ends the request before (as the platform closes a form after the operation that returned its data).
     */
    private static final java.util.Set<String> REQUESTS = java.util.Set.of("set", "click", "button", "op", "bar", "item", "custom",
            "answer", "addrow", "delrow", "f7", "pick", "upload", "progress", "billlist", "link", "search", "order", "page",
            "select", "dblclick", "filterf7", "filtercolumn", "filtersearch", "expand", "treesearch", "node", "dblnode", "find",
            "lookup", "setid", "detail", "gridselect", "rowclick", "rowdbl", "lookuppick", "designer", "removefile");
    private final PrintStream out;
    private final Store store = new Store();
    private FormView view;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private String appNumber;
    private String permItem;
    private ListDataProvider provider;
    private final Map<String, Object> show = new LinkedHashMap<>();
    private final Map<String, String[]> controls = new LinkedHashMap<>();
    private int shownDialogs = FormView.shown().size();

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
        FormView before = view;
        Map<String, String> metadataBefore = new LinkedHashMap<>();
        if (view != null) {
            view.getControlMetadata().forEach((key, metadata) -> metadataBefore.put(key, metadata.toString()));
        }
        if (view != null && !view.isClosed() && REQUESTS.contains(words[0])) {
            view.renewPlugins();
        }
        switch (words[0]) {
            case "entity":
                declare(store.type(words[1]), Arrays.copyOfRange(words, 2, words.length));
                break;
            case "row":
                row(store.type(words[1]), line.substring(line.indexOf('{')));
                break;
            case "form":
                open(new FormView(store.type(words[1]), store), words);
                printForm();
                break;
            case "billlist":
                kd.bos.list.BillList billList = view.getControl(words[1]);
                billList.select(Arrays.stream(words).skip(2).map(PluginHost::value).toArray());
                StringJoiner listColumns = new StringJoiner(", ");
                billList.getListColumns().forEach(column -> listColumns.add(column.getListFieldKey()));
                StringJoiner listed = new StringJoiner(", ");
                billList.getCurrentListAllRowCollection().forEach(row -> listed.add(row.getPrimaryKeyValue() + " " + row.getNumber()));
                StringJoiner picked = new StringJoiner(", ");
                billList.getSelectedRows().forEach(row -> picked.add(String.valueOf(row.getPrimaryKeyValue())));
                out.println("  " + words[1] + " of " + billList.getBillFormId() + "  columns: " + listColumns + "  rows: " + listed + "  selected: [" + picked + "]");
                break;
            case "upload":
                ((kd.bos.form.control.Image) view.getControl(words[1])).getUploadListeners()
                        .forEach(listener -> listener.upload(new kd.bos.form.control.events.UploadEvent(view.getControl(words[1]), new Object[] {ImportRun.save(words[2])})));
                break;
            case "progress":
                kd.bos.threads.ThreadPools.runNext();
                if (view.getControl(words[1]) instanceof kd.bos.form.control.ProgressBar) {
                    ((kd.bos.form.control.ProgressBar) view.getControl(words[1])).tick();
                    printForm();
                    out.println("  " + words[1] + ": " + ((kd.bos.form.control.ProgressBar) view.getControl(words[1])).getPercent() + "%");
                }
                break;
            case "downloaded":
                String download = view.getMessages().stream().filter(message -> message.matches("(download: |action download ).*")).reduce((a, b) -> b).orElse("download: " + FormView.lastDownload());
                ImportRun.printWorkbook(out, kd.bos.fileservice.FileServiceFactory.root().resolve(download.replaceFirst("^(download: |action download )\"?", "").replaceFirst("(&a=t)?\"?$", "")));
                break;
            case "mask":
                kd.bos.metadata.dao.MetadataDao.declareMask(words[1], words[2], words[3]);
                break;
            case "lock":
                kd.bos.metadata.dao.MetadataDao.declareLock(words[1], words[2], words[3]);
                break;
            case "child":
                FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
                // Custom parameters travel as JSON: an object of the code's own class arrives as a JSON object, a date as text.
                shown.getCustomParams().replaceAll((key, given) -> given instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd").format(given)
                        : given == null || given.getClass().getName().startsWith("java.") || given instanceof Map || given instanceof Enum ? given : JSON.toJSON(given));
                open(new FormView(store.type(shown.getFormId()), store, shown), ("child - " + line.trim().substring(5)).split("\\s+"));
                printForm();
                break;
            case "set":
                if (words.length > 3) {
                    view.getModel().setValue(words[1], value(words[2]), Integer.parseInt(words[3]));
                } else {
                    view.getModel().setValue(words[1], value(words[2]));
                }
                printForm();
                break;
            case "show":
                show.put(words[1], words[2].startsWith("{") ? JSON.parseObject(line.substring(line.indexOf('{')))
                        : words[2].startsWith("[") ? JSON.parseArray(line.substring(line.indexOf('['))) : value(words[2]));
                break;
            case "control":
                controls.put(words[1], Arrays.copyOfRange(words, 2, words.length));
                break;
            case "caption":
                if (words[1].contains(".") && store.type(words[1].split("\\.")[0]).findProperty(words[1].split("\\.")[1]) == null) {
                    kd.bos.metadata.dao.MetadataDao.declareGrid(words[1].split("\\.")[0], words[1].split("\\.")[1], line.trim().split("\\s+", 3)[2]);
                    break;
                }
                if (words[1].contains(".")) {
                    ((DynamicProperty) store.type(words[1].split("\\.")[0]).findProperty(words[1].split("\\.")[1])).setDisplayName(new LocaleString(line.trim().split("\\s+", 3)[2]));
                    break;
                }
                ((MainEntityType) store.type(words[1])).setDisplayName(new LocaleString(line.trim().split("\\s+", 3)[2]));
                break;
            case "inherit":
                ((MainEntityType) store.type(words[1])).setInheritPath(words[2]);
                break;
            case "permitem":
                EntityMetadataCache.getPermissionItems(words[1]).add(words[2]);
                break;
            case "permcontrol":
                ((MainEntityType) store.type(words[1])).getPermissionControlType().setControlFunction(Boolean.parseBoolean(words[2]));
                break;
            case "addrow":
                view.getModel().createNewEntryRow(words[1]);
                break;
            case "close":
                view.close();
                break;
            case "parent":
                view = (FormView) view.getParentView();
                break;
            case "returns":
                view.returnDataToParent(Arrays.stream(words).skip(1).map(PluginHost::value).toArray());
                break;
            case "answer":
                view.answer(MessageBoxResult.valueOf(words[1]));
                break;
            case "pick":
                ((MapControl) view.getControl(words[1])).select(JSON.parseObject(line.substring(line.indexOf('{'))));
                break;
            case "f7":
                printF7(words[1], words.length > 4 ? new QFilter(words[2], words[3], value(words[4])) : null);
                break;
            case "controller":
                store.setController(words[1], words[2]);
                break;
            case "bar":
                OperationResult clicked = view.clickToolbarItem(words[1], words[2]);
                out.println("  " + words[1] + (clicked.isSuccess() ? ": done" : ": " + clicked.getMessage()));
                break;
            case "custom":
                view.customEvent(words[1], words[2], words.length > 3 ? line.trim().split("\\s+", 4)[3] : null);
                break;
            case "columns":
                ListView shownList = (ListView) view;
                StringJoiner columnKeys = new StringJoiner(" ");
                shownList.getShowListColumns().forEach(column -> columnKeys.add(column.getListFieldKey()));
                out.println("  columns: " + columnKeys);
                shownList.beforePackageData();
                shownList.getRows().forEach(row -> out.println("  " + String.join("  ", shownList.cells(row))));
                break;
            case "link":
                if (words.length > 3 && view.getControl(words[3]) instanceof kd.bos.list.BillList) {
                    ((kd.bos.list.BillList) view.getControl(words[3])).select(value(words[1]));
                    ((kd.bos.list.BillList) view.getControl(words[3])).fireHyperLinkClick(words[2]);
                } else if (words.length > 3) {
                    ((kd.bos.form.control.EntryGrid) view.getControl(words[3])).hyperLinkClick(words[2], Integer.parseInt(words[1]));
                } else {
                    ((ListView) view).clickHyperLink(value(words[1]), words[2]);
                }
                break;
            case "opservice":
                store.addOperationService(words[1], words[2], words[3]);
                break;
            case "toolbar":
                kd.bos.metadata.dao.MetadataDao.declareToolbar(words[1], words[2], Arrays.asList(words).subList(3, words.length));
                break;
            case "param":
                params.put(words[1], words[2].matches("\\d+L") ? (Object) Long.valueOf(words[2].replace("L", "")) : words[2]);
                break;
            case "childlist":
                ListShowParameter shownListParameter = (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
                ListView childList = new ListView(shownListParameter.getBillFormId(), store);
                ((ListShowParameter) childList.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(shownListParameter.getListFilterParameter().getQFilters());
                childList.getFormShowParameter().getCustomParams().putAll(shownListParameter.getCustomParams());
                childList.getFormShowParameter().setCloseCallBack(shownListParameter.getCloseCallBack());
                open(childList, ("childlist - " + line.trim().substring(9)).split("\\s+"));
                printList();
                break;
            case "list":
                ListView list = new ListView(words[1], store);
                if (provider != null) {
                    list.setDefaultProvider(provider);
                    provider = null;
                }
                open(list, words);
                printList();
                ((ListView) view).getFilterColumns().stream().filter(column -> !((CommonFilterColumn) column).getComboItems().isEmpty())
                        .forEach(column -> out.println("  filter column " + column.getFieldName() + ": " + ((CommonFilterColumn) column).getComboItems()));
                break;
            case "queryentity":
                QueryEntityType queryType = store.queryType(words[1], words[2]);
                Arrays.stream(words, 3, words.length).filter(word -> word.startsWith("name=")).forEach(word -> queryType.setNameProperty(word.substring(5)));
                Arrays.stream(words, 3, words.length).filter(word -> word.startsWith("number=")).forEach(word -> queryType.setNumberProperty(word.substring(7)));
                Arrays.stream(words, 3, words.length).filter(word -> word.startsWith("join=")).map(word -> word.substring(5).split(":"))
                        .forEach(join -> queryType.getJoinEntitys().add(new kd.bos.entity.list.JoinEntity(join[0], join[1], join[2])));
                Arrays.stream(words, 3, words.length).filter(word -> word.startsWith("select=")).flatMap(word -> Arrays.stream(word.substring(7).split(",")))
                        .forEach(field -> queryType.getSelectFields().add(selectField(queryType, field)));
                break;
            case "provider":
                provider = (ListDataProvider) Class.forName(words[1]).getConstructor().newInstance();
                break;
            case "search":
                ((ListView) view).fastSearch(words[1], Arrays.copyOfRange(words, 2, words.length));
                printList();
                break;
            case "order":
                ((ListView) view).order(line.trim().substring(6));
                printList();
                break;
            case "page":
                ((ListView) view).page(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                printList();
                break;
            case "select":
                ((ListView) view).select(Arrays.stream(words).skip(1).map(PluginHost::value).toArray());
                if (view instanceof TreeListView) {
                    printTree();
                }
                printList();
                break;
            case "dblclick":
                ((ListView) view).doubleClick(value(words[1]));
                break;
            case "op":
                OperationResult result = words.length > 2 ? view.invokeOperation(words[1], words[2]) : view.invokeOperation(words[1]);
                out.println("  " + words[1] + (result.isSuccess() ? ": done" : ": failed, " + result.getMessage())
                        + (view.getLastOperate().getParameter().isEmpty() ? "" : "  parameters: " + view.getLastOperate().getParameter()));
                if (view instanceof ListView) {
                    printList();
                }
                break;
            case "app":
                appNumber = words[1];
                permItem = words.length > 2 ? words[2] : null;
                break;
            case "filterf7":
            case "filtercolumn":
                ListView filterList = (ListView) view;
                List<QFilter> filters = "filterf7".equals(words[0]) ? filterList.filterF7(words[1]) : filterList.filterColumnValues(words[1]);
                String refEntity = ((BasedataProp) store.type(filterList.getBillFormId()).getProperty(words[1].split("\\.")[0])).getBaseEntityId();
                StringJoiner offered = new StringJoiner(", ");
                store.query(refEntity, filters).forEach(row -> offered.add(text(row)));
                out.println("  " + words[0] + " " + words[1] + "  filter: " + filters + "  rows: " + offered);
                break;
            case "filtersearch":
                ((ListView) view).filterSearch(words[1], words[2], Arrays.stream(words).skip(3).map(PluginHost::value).toArray());
                printList();
                break;
            case "cache":
                if (words.length > 2) {
                    view.getPageCache().put(words[1], words[2]);
                } else {
                    out.println("  page cache " + words[1] + " = " + view.getPageCache().get(words[1]));
                }
                break;
            case "removefile":
                kd.bos.form.control.AttachmentPanel panel = view.getControl(words[1]);
                panel.remove(panel.getAttachmentData().stream().filter(file -> words[2].equals(file.get("name"))).findFirst().orElseThrow());
                String temp = view.getPageCache().get("TampAttCache" + view.getPageId());
                com.alibaba.fastjson.JSONArray temps = temp == null ? null : JSON.parseObject(temp).getJSONArray(words[1]);
                out.println("  " + words[1] + ": " + panel.getAttachmentData().stream().map(file -> file.get("name")).toList() + "  the page's temp files: "
                        + (temps == null ? "none" : temps.stream().map(file -> ((Map<?, ?>) file).get("name")).toList()));
                break;
            case "panels":
                kd.bos.metadata.dao.MetadataDao.declareAttachmentPanels(words[1], Arrays.asList(words).subList(2, words.length));
                break;
            case "listcells":
                printBillList(words[1]);
                break;
            case "grid":
                printGrid(words[1], Arrays.copyOfRange(words, 2, words.length));
                break;
            case "entry":
                DynamicObjectCollection entryRows = view.getModel().getEntryEntity(words[1]);
                entryRows.add(record(entryRows.getDynamicObjectType(), line.substring(line.indexOf('{'))));
                break;
            case "parentcache":
                String parentPageId = view.getFormShowParameter().getParentPageId();
                out.println("  parent page cache " + words[1] + " = " + view.getViewNoPlugin(parentPageId).getPageCache().get(words[1]));
                break;
            case "user":
                RequestContext.get().setUserId(Long.parseLong(words[1]));
                break;
            case "table":
                Map<String, String> columns = new LinkedHashMap<>();
                Arrays.stream(words, 3, words.length).forEach(column -> columns.put(column.split("=")[0], column.split("=")[1]));
                Database.table(words[1], words[2], columns);
                break;
            case "flag":
                params.put(words[1], Boolean.valueOf(words[2]));
                break;
            case "treelist":
                open(new TreeListView(words[1], "-".equals(words[2]) ? null : words[2], store), Arrays.copyOfRange(words, 1, words.length));
                printTree();
                printList();
                break;
            case "expand":
                ((TreeListView) view).expand(words[1]);
                printTree();
                break;
            case "click":
                if (view instanceof TreeListView) {
                    ((TreeListView) view).click(null, words[1]);
                    printList();
                } else {
                    view.click(words[1]);
                    StringJoiner hidden = new StringJoiner(", ");
                    view.getControls().values().stream().filter(control -> !control.isVisible()).forEach(control -> hidden.add(control.getKey()));
                    out.println("  hidden: [" + hidden + "]");
                }
                break;
            case "request":
                view.renewPlugins();
                break;
            case "button":
                view.click(words[1]);
                break;
            case "treesearch":
                ((TreeListView) view).search(words.length > 1 ? words[1] : "");
                printTree();
                break;
            case "item":
                if (!(view instanceof TreeListView)) {
                    out.println("  " + words[1] + (view.clickToolbarItem(words[1]).isSuccess() ? ": done" : ": failed"));
                    break;
                }
                ((TreeListView) view).itemClick(words[1]);
                printList();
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
            case "template":
                ImportRun.template(out, store.get(words[1], value(words[2])));
                break;
            case "taskclick":
                kd.bos.schedule.form.AbstractTaskClick task = (kd.bos.schedule.form.AbstractTaskClick) Class.forName(words[1]).getConstructor().newInstance();
                task.init(words[2], view, view.getMainView());
                kd.bos.schedule.form.event.ClickEventArgs click = new kd.bos.schedule.form.event.ClickEventArgs();
                task.click(click);
                out.println("  task " + ImportRun.text(store.get("sch_task", words[2])) + "  clear task: " + click.isClearTask());
                break;
            case "fields":
                printForm();
                break;
            case "wait":
                while (kd.bos.threads.ThreadPools.runNext()) {
                    out.println("  a waiting task ran");
                }
                break;
            case "appcache":
                kd.hr.hbp.common.cache.HRAppCache.get(words[1]).put(words[2], words[3]);
                break;
            default:
                if (!ControlRun.run(view, line, words, out)) {
                    throw new IllegalArgumentException("unknown command: " + words[0]);
                }
        }
        printShownForms();
        if (view != null) {
            view.getControlMetadata().forEach((key, metadata) -> {
                if (view != before || !metadata.toString().equals(metadataBefore.get(key))) {
                    out.println("  " + key + " metadata: " + metadata);
                }
            });
        }
        printMessages();
        if (view != null && view.isClosed() && (words[0].equals("close") || view.getViewNoPlugin(view.getFormShowParameter().getParentPageId()) != null)) {
            view = (FormView) view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            printMessages();
            if (view != null && (words[0].equals("op") || words[0].equals("click"))) {
                printForm();
            } else if (view instanceof ListView && words[0].equals("close")) {
                printList();
            }
        }
        List<String> dialogs = FormView.shown();
        dialogs.subList(Math.min(shownDialogs, dialogs.size()), dialogs.size()).forEach(dialog -> out.println("  " + dialog));
        shownDialogs = dialogs.size();
    }

    /** Opens the view with the plug-ins named after the entity; the open view, if any, is its parent. */
    private void open(FormView newView, String[] words) throws ReflectiveOperationException {
        newView.getFormShowParameter().getCustomParams().putAll(params);
        newView.getFormShowParameter().setAppId(appNumber);
        if (appNumber != null && store.type(newView.getEntityId()) instanceof MainEntityType entity && entity.getAppId() == null) {
            entity.setAppId(appNumber);
        }
        newView.getFormShowParameter().setPermissionItemId(permItem);
        params.clear();
        FormShowParameter parameter = newView.getFormShowParameter();
        show.forEach((key, given) -> {
            switch (key) {
                case "status" -> parameter.setStatus(OperationStatus.valueOf((String) given));
                case "billstatus" -> ((BillShowParameter) parameter).setBillStatus(BillOperationStatus.valueOf((String) given));
                case "pkid" -> ((BillShowParameter) parameter).setPkId(given);
                case "parentformid" -> parameter.setParentFormId((String) given);
                case "showtype" -> parameter.getOpenStyle().setShowType(ShowType.valueOf((String) given));
                case "lookup" -> ((ListShowParameter) parameter).setLookUp((Boolean) given);
                case "exportall" -> ((ListShowParameter) parameter).setListUserOption(new kd.bos.entity.list.option.ListUserOption((Boolean) given));
                default -> parameter.setCustomParam(key, given);
            }
        });
        newView.setFormShowParameter(parameter);
        show.clear();
        for (Map.Entry<String, String[]> control : controls.entrySet()) {
            newView.declareControl(control.getKey(), control.getValue()[0]);
            if (control.getValue().length > 1 && newView.getControl(control.getKey()) instanceof HisModelBasedataEdit) {
                ((HisModelBasedataEdit) newView.getControl(control.getKey())).setSelData(control.getValue()[1]);
            } else if (control.getValue().length > 1 && newView.getControl(control.getKey()) instanceof kd.bos.list.BillList) {
                ((kd.bos.list.BillList) newView.getControl(control.getKey())).setBillFormId(control.getValue()[1]);
            } else if (control.getValue().length > 1) {
                ((CustomControl) newView.getControl(control.getKey())).setLock(control.getValue()[1]);
            }
        }
        controls.clear();
        if (view != null && !view.isClosed() && newView.getFormShowParameter().getParentPageId() == null) {
            newView.getFormShowParameter().setParentPageId(view.getPageId());
        }
        view = newView;
        view.open(Arrays.asList(words).subList(2, words.length));
    }

    private void printBillList(String key) {
        kd.bos.list.BillList list = view.getControl(key);
        List<kd.bos.list.IListColumn> columns = new ArrayList<>(list.getListColumns());
        columns.removeIf(column -> column.getVisible() == 0);
        StringJoiner captions = new StringJoiner(" | ");
        columns.forEach(column -> captions.add(column.getCaption() == null ? column.getListFieldKey() : column.getCaption().getLocaleValue()));
        out.println("  columns: " + captions);
        List<DynamicObject> rows = list.getRows();
        for (int i = 0; i < rows.size(); i++) {
            StringJoiner cells = new StringJoiner(" | ");
            for (kd.bos.list.IListColumn column : columns) {
                cells.add(text(list.getCellValue(rows.get(i), column)));
            }
            out.println("  " + i + ": " + cells + colours(list.getCellStyles(), i));
        }
    }

    private void printGrid(String entry, String[] fields) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        StringJoiner rowFields = new StringJoiner(", ");
        rows.getDynamicObjectType().getProperties().forEach(property -> rowFields.add(property.getName() + " (" + property.getDisplayName() + ")"));
        StringJoiner gridColumns = new StringJoiner(", ");
        if (view.getControl(entry) instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) view.getControl(entry)).getItems().forEach(item -> gridColumns.add(item.getKey()));
        }
        out.println("  row fields: " + rowFields + "  grid columns: " + gridColumns);
        for (int i = 0; i < rows.size(); i++) {
            StringJoiner cells = new StringJoiner(" | ");
            for (String field : fields) {
                cells.add(text(rows.get(i).get(field)));
            }
            Control grid = view.getControl(entry);
            List<String> locked = view.lockedInRow(i);
            out.println("  " + i + ": " + cells + (grid instanceof kd.bos.form.control.EntryGrid ? colours(((kd.bos.form.control.EntryGrid) grid).getCellStyles(), i) : "")
                    + (locked.isEmpty() ? "" : "   locked: " + locked));
        }
    }

    /** The fore colours of a grid row's cells, "   [field=colour ...]"; nothing where none is set. */
    private static String colours(List<kd.bos.entity.report.CellStyle> styles, int row) {
        StringJoiner colours = new StringJoiner(" ");
        styles.stream().filter(style -> style.getRow() == row).forEach(style -> colours.add(style.getFieldKey() + "=" + style.getForeColor()));
        return colours.length() == 0 ? "" : "   [" + colours + "]";
    }

    /** A selected field of the query entity, captioned as the field it selects (a main or joined entity's field). */
    private static kd.bos.entity.mulentities.QuerySelectField selectField(QueryEntityType queryType, String alias) {
        kd.bos.entity.mulentities.QuerySelectField field = new kd.bos.entity.mulentities.QuerySelectField(alias);
        IDataEntityProperty property = queryType.getAllFields().get(alias);
        field.setDisplayName(property == null ? null : property.getDisplayName().getLocaleValue());
        return field;
    }

    /** A script's word: null, true/false, a whole number (a key is a Long), or the text itself. */
    private static Object value(String word) {
        if ("null".equals(word) || "true".equals(word) || "false".equals(word)) {
            return "null".equals(word) ? null : Boolean.valueOf(word);
        }
        if (word.matches("\\d{4}-\\d{2}-\\d{2}") || word.matches("\".*\"")) {
            return word.startsWith("\"") ? word.substring(1, word.length() - 1) : java.sql.Date.valueOf(word);
        }
        return word.matches("-?\\d{1,18}") ? (Object) Long.valueOf(word) : word;
    }

    private final Map<FormView, Integer> shownForms = new java.util.HashMap<>();
    /** How many of each view's messages were printed (a parent's go on where they stopped when its child closes). */
    private final Map<FormView, Integer> shownMessages = new java.util.HashMap<>();

    private void printMessages() {
        List<String> messages = view == null ? List.of() : view.getMessages();
        messages.subList(Math.min(shownMessages.getOrDefault(view, 0), messages.size()), messages.size()).forEach(message -> out.println("  " + message));
        shownMessages.put(view, messages.size());
    }

    private void printShownForms() {
        List<FormShowParameter> shown = view == null ? List.of() : view.getShownForms();
        for (FormShowParameter form : shown.subList(Math.min(shownForms.getOrDefault(view, 0), shown.size()), shown.size())) {
            out.println("  shows form " + form.getFormId() + (form instanceof ListShowParameter ? " (list of " + ((ListShowParameter) form).getBillFormId() + ")" : "")
                    + "  " + form.getOpenStyle().getShowType() + (form.getOpenStyle().getTargetKey() == null ? "" : " in " + form.getOpenStyle().getTargetKey())
                    + (form instanceof BillShowParameter ? "  pk=" + ((BillShowParameter) form).getPkId() : "") + "  status=" + form.getStatus()
                    + (form instanceof ListShowParameter && ((ListShowParameter) form).getListFilterParameter().getFilter() != null
                    ? "  filter: " + ((ListShowParameter) form).getListFilterParameter().getFilter() : "")
                    + (form.getCaption() == null ? "" : "  caption " + form.getCaption())
                    + (form.getCustomParams().isEmpty() ? "" : "  params: " + new java.util.TreeMap<>(form.getCustomParams())));
        }
        shownForms.put(view, shown.size());
    }

    private void printList() {
        if (view.isClosed()) {
            return;
        }
        ListView list = (ListView) view;
        StringJoiner rows = new StringJoiner(", ");
        list.getRows().forEach(row -> rows.add(text(row)));
        StringJoiner selected = new StringJoiner(", ");
        list.getSelectedRows().forEach(row -> selected.add(row.getPrimaryKeyValue() + " " + row.getNumber() + " " + row.getName()));
        String provider = list.getDataProvider().getClass() == ListDataProvider.class ? "" : "  (" + list.getDataProvider().getClass().getSimpleName() + ")";
        kd.bos.entity.list.QueryResult counted = list.getDataProvider().getQueryResult();
        out.println("  list " + list.getBillFormId() + provider + "  filter: " + list.getFilters() + "  rows: " + rows + "  selected: [" + selected + "]"
                + (counted.getCollection() == null ? "" : "  count: " + counted.getDataCount()));
        for (Control control : view.getControls().values()) {
            if (!control.isVisible()) {
                out.println("  " + control.getKey() + "  [hidden]");
            }
        }
        view.getControls().values().stream().filter(kd.bos.form.control.Toolbar.class::isInstance)
                .forEach(toolbar -> out.println("  " + toolbar.getKey() + " = " + shows(toolbar)));
    }

    /** The tree as shown: each node under its parent, a leaf marked. */
    private void printTree() {
        Map<String, TreeNode> nodes = ((TreeListView) view).getTreeView().getNodes();
        nodes.values().stream().filter(node -> !nodes.containsKey(node.getParentid())).forEach(node -> printNode(nodes, node, 1));
        if (nodes.isEmpty()) {
            out.println("  (no nodes)");
        }
        TreeNode focused = ((TreeListView) view).getTreeView().getFocused();
        if (focused != null) {
            out.println("  focused: " + focused.getText() + " (" + focused.getId() + ")");
        }
    }

    private void printNode(Map<String, TreeNode> nodes, TreeNode node, int depth) {
        out.println("  ".repeat(depth) + node.getText() + " (" + node.getId() + ")" + (node.getChildren() == null ? "  [leaf]" : "")
                + (node.getLabelPara() == null ? "" : "  " + String.join("", node.getLabelPara().stream().map(label -> "[" + label.getText() + "]").toList()))
                + (node.getIcon() == null ? "" : "  icon " + node.getIcon()));
        nodes.values().stream().filter(child -> node.getId().equals(child.getParentid())).forEach(child -> printNode(nodes, child, depth + 1));
    }

    private void declare(DynamicObjectType type, String[] fields) {
        for (String given : fields) {
            String field = given.replace("*", "");
            String[] parts = field.split(":basedata=", 2);
            type.addProperty(parts.length == 2 ? new BasedataProp(parts[0], parts[1].split(":")[0])
                    : field.contains(":") ? ImportRun.property(store, field) : new DynamicProperty(field));
            IDataEntityProperty added = type.getProperties().get(type.getProperties().size() - 1);
            if (parts.length == 2 && parts[1].endsWith(":mainorg")) {
                ((MainEntityType) type).setMainOrg(parts[0]);
            } else if (parts.length == 2 && parts[1].contains(":org=")) {
                ((BasedataProp) added).setOrgProp(parts[1].split(":org=")[1]);
            }
            if (given.contains("*") && added instanceof BasedataProp) {
                ((BasedataProp) added).setMustInput(true);
            } else if (given.contains("*")) {
                ((kd.bos.entity.property.FieldProp) added).setMustInput(true);
            }
        }
    }

    private void row(DynamicObjectType type, String json) {
        DynamicObject record = record(type, json);
        if (Long.valueOf(0).equals(record.get("id"))) {
            store.keep(record);
        } else {
            store.put(record);
        }
    }

    private DynamicObject record(DynamicObjectType type, String json) {
        return record(type, JSON.parseObject(json));
    }

    /** A record from its values; an entry's value (declared :entry=) is an array of its rows. */
    private DynamicObject record(DynamicObjectType type, Map<String, Object> values) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            Object given = value.getValue() instanceof Integer ? (Object) ((Integer) value.getValue()).longValue() : value.getValue();
            given = given instanceof String && ((String) given).matches("\\d{4}-\\d{2}-\\d{2}") ? java.sql.Date.valueOf((String) given) : given;
            if (type.getProperty(value.getKey()) instanceof kd.bos.entity.property.EntryProp && given instanceof List) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(value.getKey());
                ((List<?>) given).forEach(item -> rows.add(record(rows.getDynamicObjectType(), JSON.parseObject(JSON.toJSONString(item)))));
                continue;
            }
            row.set(value.getKey(), store.reference(type.getProperty(value.getKey()), given));
        }
        return row;
    }

    private void printForm() {
        out.println("  [" + view.getEntityId() + " status " + view.getFormShowParameter().getStatus() + ", bill status "
                + view.getBillStatus() + ", caption " + view.getFormShowParameter().getCaption() + "]");
        if (view.isClosed()) {
            return;
        }
        for (Control control : view.getControls().values()) {
            out.println("  " + control.getKey() + " = " + text(shows(control))
                    + (control.isEnable() ? "" : "  [disabled]") + (control.isVisible() ? "" : "  [hidden]")
                    + (control instanceof BasedataEdit && ((BasedataEdit) control).isMustInput() ? "  [must input]" : "")
                    + (control instanceof kd.bos.form.field.ComboEdit ? "  items " + ((kd.bos.form.field.ComboEdit) control).getComboItems().stream()
                    .map(item -> item.getValue() + " " + item).toList() : "")
                    + (control instanceof kd.bos.form.field.DateEdit && ((kd.bos.form.field.DateEdit) control).getMaxDate() != null
                    ? "  [latest " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(((kd.bos.form.field.DateEdit) control).getMaxDate()) + "]" : ""));
        }
    }

    /** What a control shows: a label its text, a panel its background, a custom control the data last sent, a tree
     * its nodes; a field its value. */
    private Object shows(Control control) {
        if (control instanceof kd.bos.form.control.Toolbar) {
            StringJoiner items = new StringJoiner(" ");
            ((Container) control).getItems().stream().filter(item -> view.getControls().getOrDefault(item.getKey(), item).isVisible())
                    .forEach(item -> items.add(item.getKey()));
            return items;
        }
        if (control instanceof Label || control instanceof Container || control instanceof CustomControl) {
            return control instanceof Label ? ((Label) control).getText() : control instanceof Container
                    ? ((Container) control).getBackgroundImg() : ((CustomControl) control).getSent();
        }
        if (control instanceof TreeView) {
            StringJoiner nodes = new StringJoiner(", ");
            ((TreeView) control).getNodes().values().forEach(node -> nodes.add(node.getId() + " " + node.getText()));
            return (((TreeView) control).isRootVisible() ? "" : "(root hidden) ") + nodes;
        }
        Object value = view.getModel().getValue(control.getKey());
        return value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).size() + " rows" : value;
    }

    private void printF7(String key, QFilter given) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getCustomParams().putAll(params);
        java.util.Set<String> scriptParams = new java.util.HashSet<>(params.keySet());
        params.clear();
        if (given != null) {
            showParameter.getListFilterParameter().getQFilters().add(given);
        }
        view.showF7(key, showParameter);
        List<QFilter> filters = new ArrayList<>(showParameter.getListFilterParameter().getQFilters());
        QFilter filter = showParameter.getListFilterParameter().getFilter();
        if (filter != null) {
            filters.add(0, filter);
        }
        StringJoiner rows = new StringJoiner(", ");
        store.query(showParameter.getBillFormId(), filters).forEach(row -> rows.add(text(row)));
        StringJoiner shownFilters = new StringJoiner(" and ");
        filters.forEach(item -> shownFilters.add(item.toString()));
        out.println("  F7 '" + showParameter.getCaption() + "'  filter: " + (filters.isEmpty() ? "none" : shownFilters) + "  rows: " + rows);
        showParameter.getCustomParams().entrySet().stream().filter(param -> !scriptParams.contains(param.getKey()))
                .forEach(param -> out.println("  F7 parameter " + param.getKey() + " = " + param.getValue()));
    }

    /** A record shows its name, or its id where it has none. */
    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            return row.get("name") != null ? row.getLocaleString("name").getLocaleValue() : String.valueOf(row.get("id"));
        }
        if (value instanceof DynamicObjectCollection) {
            return "(" + ((DynamicObjectCollection) value).size() + " rows)";
        }
        return value == null ? "" : String.valueOf(value);
    }
}
