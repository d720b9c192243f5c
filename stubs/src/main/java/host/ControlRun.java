/* Stand-in of the host platform: the script commands that drive a form's controls (tree nodes, search boxes, a field's or
 * HTML control's content, base data drop-downs, entry grid rows, the lookup list's picks, the workflow designer). */
package host;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;

final class ControlRun {
    private ControlRun() {
    }

    /** Runs the command if it is one of these; false for any other. */
    static boolean run(FormView view, String line, String[] words, PrintStream out) {
        switch (words[0]) {
            case "node":
            case "dblnode":
                TreeView tree = view.getControl(words[1]);
                TreeNode node = tree.getNodes().get(words[2]);
                tree.fireClick(new TreeNodeEvent(tree, node == null ? null : node.getParentid(), words[2]), "dblnode".equals(words[0]));
                return true;
            case "find":
                ((Search) view.getControl(words[1])).fireEnter(words.length > 2 ? rest(line, 2) : "");
                view.getControls().values().stream().filter(control -> control instanceof TreeView && ((TreeView) control).getFocused() != null)
                        .forEach(focused -> out.println("  " + focused.getKey() + " focus: " + ((TreeView) focused).getFocused().getText()));
                return true;
            case "tree":
                TreeView shown = view.getControl(words[1]);
                shown.getNodes().values().stream().filter(root -> !shown.getNodes().containsKey(root.getParentid()))
                        .forEach(root -> printNode(root, "  ", out));
                return true;
            case "print":
                Control control = view.getControl(words[1]);
                if (view.getModel().getValue(words[1]) instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                    view.getModel().getEntryEntity(words[1]).forEach(row -> out.println("  " + words[1] + " row: "
                            + row.getDynamicObjectType().getProperties().stream().map(p -> p.getName() + "=" + text(row.get(p.getName())))
                            .collect(java.util.stream.Collectors.joining(", "))));
                    return true;
                }
                out.println("  " + words[1] + " = " + (control instanceof Html ? ((Html) control).getConent() : view.getModel().getValue(words[1]))
                        + (control != null && !control.isVisible() ? "  [hidden]" : ""));
                return true;
            case "lookup":
                ((BasedataEdit) view.getControl(words[1])).getLookUpList(Arrays.asList(words[1], words.length > 2 ? words[2] : "", null, 0));
                return true;
            case "setid":
                ((BasedataEdit) view.getControl(words[1])).fireSetItemValueByID(words[2]);
                out.println("  " + words[1] + " = " + text(view.getModel().getValue(words[1])));
                return true;
            case "detail":
                ((BasedataEdit) view.getControl(words[1])).viewDetail(Map.of("rowKey", 0));
                return true;
            case "gridselect":
                int[] rows = Arrays.stream(words).skip(2).mapToInt(Integer::parseInt).toArray();
                ((kd.bos.form.control.EntryGrid) view.getControl(words[1])).selectRows(rows, rows.length > 0 ? rows[0] : -1);
                return true;
            case "rowclick":
            case "rowdbl":
                kd.bos.form.control.EntryGrid grid = view.getControl(words[1]);
                kd.bos.form.control.events.RowClickEvent rowClick = new kd.bos.form.control.events.RowClickEvent(grid, Integer.parseInt(words[2]));
                grid.selectRows(Integer.parseInt(words[2]));
                grid.getRowClickListeners().forEach(listener -> {
                    if ("rowdbl".equals(words[0])) {
                        listener.entryRowDoubleClick(rowClick);
                    } else {
                        listener.entryRowClick(rowClick);
                    }
                });
                return true;
            case "delrow":
                out.println("  " + words[1] + " row " + words[2] + (view.deleteEntryRow(words[1], Integer.parseInt(words[2])) ? ": deleted" : ": kept"));
                return true;
            case "lookuppick":
                kd.bos.list.ListShowParameter lookup = (kd.bos.list.ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
                kd.bos.entity.datamodel.ListSelectedRowCollection picked = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                Arrays.stream(words).skip(1).forEach(id -> {
                    kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(id);
                    row.setName(Store.current().get(lookup.getBillFormId(), id).getString("name"));
                    picked.add(row);
                });
                ((kd.bos.form.plugin.AbstractFormPlugin) view.plugin(lookup.getCloseCallBack().getPlugin()))
                        .closedCallBack(new kd.bos.form.events.ClosedCallBackEvent(view, lookup.getCloseCallBack().getActionId(), picked));
                return true;
            case "designer":
                view.getPlugins().stream().filter(kd.bos.workflow.design.plugin.IWorkflowDesigner.class::isInstance).forEach(plugin -> {
                    String xml = (String) ((kd.bos.workflow.design.plugin.IWorkflowDesigner) plugin).getDesignerInitData(new java.util.HashMap<>()).get("graph_xml");
                    java.util.regex.Matcher cell = java.util.regex.Pattern.compile("id=\"(\\w+)\" value=\"([^\"]*)\" style=\"shape=ierp\\.bpmn\\.(\\w+);.*?x=\"([-\\d.]+)\" y=\"([-\\d.]+)\"").matcher(xml);
                    while (cell.find()) {
                        out.println("  node " + cell.group(1) + " '" + cell.group(2) + "' " + cell.group(3) + " at (" + cell.group(4) + ", " + cell.group(5) + ")");
                    }
                    java.util.regex.Matcher edge = java.util.regex.Pattern.compile("id=\"(\\w+)\" style=\"[^\"]*\" type=\"SequenceFlow\" parent=\"\\w+\" edge=\"1\" source=\"(\\w+)\" target=\"(\\w+)\"").matcher(xml);
                    while (edge.find()) {
                        out.println("  edge " + edge.group(2) + " -> " + edge.group(3));
                    }
                });
                return true;
            default:
                return false;
        }
    }

    private static String rest(String line, int skipWords) {
        return line.trim().split("\\s+", skipWords + 1)[skipWords];
    }

    private static void printNode(TreeNode node, String indent, PrintStream out) {
        out.println(indent + node.getText() + "  (" + node.getId() + ")");
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            children.forEach(child -> printNode(child, indent + "  ", out));
        }
    }

    private static String text(Object value) {
        return value instanceof kd.bos.dataentity.entity.DynamicObject
                ? ((kd.bos.dataentity.entity.DynamicObject) value).getString("uniquecode") : String.valueOf(value);
    }
}
