/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.devportal.common.util;

import java.util.Arrays;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/** The developer portal's clouds (bos_devportal_bizcloud) and apps (bos_devportal_bizapp, with their bizcloud). */
public class AppUtils {
    /**
     * The tree of the given clouds (node data "cloud"), in the order given, under a root (id "0", data "root"). With
     * leafType "app" each cloud holds its apps among the given ones (data "app") and a cloud without any is left
     * out; with "cloud" the clouds are the leaves. The industry and the three display switches are not modelled.
     */
    public static TreeNode getSubsysTree(String[] cloudIds, String[] appIds, String industryId, String leafType,
            boolean showHidden, boolean showDisabled, boolean showRoot) {
        TreeNode root = new TreeNode("", "0", "all", true);
        root.setData("root");
        List<String> apps = Arrays.asList(appIds);
        for (String cloudId : cloudIds) {
            DynamicObject cloud = Store.current().get("bos_devportal_bizcloud", cloudId);
            if (cloud == null) {
                continue;
            }
            TreeNode cloudNode = new TreeNode("0", cloudId, cloud.getString("name"), "app".equals(leafType));
            cloudNode.setData("cloud");
            if ("app".equals(leafType)) {
                for (DynamicObject app : Store.current().query("bos_devportal_bizapp", new QFilter("bizcloud", "=", cloudId))) {
                    if (apps.contains(app.getString("id"))) {
                        TreeNode appNode = new TreeNode(cloudId, app.getString("id"), app.getString("name"), false);
                        appNode.setData("app");
                        cloudNode.addChild(appNode);
                    }
                }
                if (cloudNode.getChildren().isEmpty()) {
                    continue;
                }
            }
            root.addChild(cloudNode);
        }
        return root;
    }
}
