/*
 * Drives the entity relation form, its field picker, the field rename dialog and the data preview
 * through a ScriptHost loaded from the analysis-object stub script, then checks the text each run
 * returns. PICKER and RELATION_FORM are command sequences replayed to open those forms. Clicking a
 * left or right condition cell asks for the picker, and running PICKER then opens it and returns
 * the tree it shows. Tips and the returned relation JSON are read from the host's output, and each
 * test builds its own host, so no state carries between tests.
 */
package kd.hr.hbp.formplugin.web.labelandreport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ScriptHost;

class SetEntityRelationPluginTest {
    /**
     * Declares the picker's tree and value controls, then opens SelectEntityFieldsPlugin as a
     * child; it only works after a left or right cell click has asked for the picker.
     */
    private static final String[] PICKER = {"control treeviewap TreeView", "control value LargeTextOtherEdit", "control basedataid LargeTextOtherEdit",
        "control basedatavalue TextEdit", "child " + SelectEntityFieldsPlugin.class.getName()};
    /**
     * Passes an inner-join relation between alias t1 (hbp_person) and alias t2 (hbp_job) with no
     * conditions, declares the three join-type containers, the left and right cells and the
     * condition grid, then opens SetEntityRelationPlugin on it.
     */
    private static final String[] RELATION_FORM = {"param relation {\"entityNumber\":\"hbp_person\",\"entityAlias\":\"t1\",\"joinEntityNumber\":\"hbp_job\","
        + "\"joinEntityAlias\":\"t2\",\"joinType\":\"InnerJoin\",\"conditions\":[]}", "control leftjoinflex Container", "control innerjoinflex Container",
        "control rightjoinflex Container", "control left TextEdit", "control right TextEdit", "control relationconditions EntryGrid",
        "form hbp_entityrelation " + SetEntityRelationPlugin.class.getName()};

    @Test
    void conditionRowsAreBuiltFromBothFieldTreesCheckedAndReturnedAsTheRelation() throws Exception {
        ScriptHost host = new ScriptHost("stubs/analysisobject.script");
        host.run(RELATION_FORM);
        // Clicking the right-join container changes the join type, which the final JSON shows as
        // RightJoin; the first condition row is then added and selected before its left cell is
        // clicked.
        host.run("click rightjoinflex", "addrow relationconditions", "gridselect relationconditions 0", "click left");
        String left = host.run(PICKER);
        // With no left field chosen yet, the tree holds fields of both aliases, t1 and t2.
        assertTrue(left.contains("t1 人员, t1.number number") && left.contains("t2.org.id org.ID"), left);
        // The output must hold both the tip asking to choose a field and the display name of
        // t1.org.id, built from the entity caption path and the alias number; "set condition = 0"
        // sets row 0's compare type.
        String picked = host.run("node treeviewap t1.org", "op ok", "node treeviewap t1.org.id", "op ok", "close", "set condition = 0", "click right");
        assertTrue(picked.contains("tip: 请选择字段。") && picked.contains("\"displayName\":\"人员.org.ID | t1.org.id\""), picked);
        String right = host.run(PICKER);
        // Once the left side is a t1 field, the right picker shows only root and t2, leaving out
        // t1 fields such as t1.name.
        assertTrue(right.contains("treeviewap = root all, t2 岗位") && !right.contains("t1.name"), right);
        // In field style, t2.name and then t2.org.id are offered against the left t1.org.id; the
        // output must hold the tip that only fields of the same type can be related, and the final
        // JSON keeps t2.org.id as rightProp.
        String typed = host.run("set style field", "node treeviewap t2.name", "op ok", "node treeviewap t2.org.id", "op ok", "close",
            "addrow relationconditions", "gridselect relationconditions 1", "click left");
        assertTrue(typed.contains("tip: 仅支持同类型字段关联，请更改。"), typed);
        host.run(PICKER);
        // The second row compares t1.age with '>', and its right side is filled by value below.
        host.run("node treeviewap t1.age", "op ok", "close", "set condition > 1", "click right");
        host.run(PICKER);
        // In value style the text 三十 draws the tip asking for a number, while "30" is kept as
        // rightPropVal; ok with row 0 set to != draws the tip that at least one condition must be
        // field equals field, and setting it back to = lets ok return the relation.
        String value = host.run("set style setvalue", "set value_tag 三十", "op ok", "set value_tag \"30\"", "op ok", "close",
            "set condition != 0", "op ok", "set condition = 0", "op ok");
        assertTrue(value.contains("tip: 请输入数字以填充数值类型的值。") && value.contains("tip: 关联条件中，必须有字段等于字段。"), value);
        // The relation comes back as JSON nested inside a string, which is why every quote is
        // escaped.
        assertTrue(value.contains("\\\"joinType\\\":\\\"RightJoin\\\"") && value.contains("\\\"rightProp\\\":\\\"t2.org.id\\\"")
            && value.contains("\\\"rightPropVal\\\":\\\"30\\\""), value);
    }

    @Test
    void theRightFieldPickerOpensWithAllFieldsBeforeTheLeftFieldIsChosen() throws Exception {
        ScriptHost host = new ScriptHost("stubs/analysisobject.script");
        host.run(RELATION_FORM);
        // The right cell of a fresh row is clicked before any left field exists, so no alias
        // narrows the tree.
        host.run("addrow relationconditions", "gridselect relationconditions 0", "click right");
        String right = host.run(PICKER);
        assertTrue(right.contains("t1 人员, t1.number number") && right.contains("t2.org.id org.ID"), right);
    }

    @Test
    void savedConditionsFillTheNewRecordsDefaultRowAndTheRowsAdded() throws Exception {
        ScriptHost host = new ScriptHost("stubs/analysisobject.script");
        // Declares a record entity whose relationconditions entry already holds one row, then
        // passes a left-join relation with four saved conditions: one field-to-field condition,
        // two in-lists and one numeric compare; the form fills the existing row and adds a row for
        // each remaining condition.
        String grid = host.run("entity hbp_relation1 jointype relationconditions:entry=hbp_relcond/1", "param relation {\"entityNumber\":\"hbp_person\","
            + "\"entityAlias\":\"t1\",\"joinEntityNumber\":\"hbp_job\",\"joinEntityAlias\":\"t2\",\"joinType\":\"LeftJoin\",\"conditions\":["
            + "{\"leftProp\":\"t1.org.id\",\"compareType\":\"=\",\"rightPropType\":\"field\",\"rightProp\":\"t2.org.id\"},"
            + "{\"leftProp\":\"t1.gender\",\"compareType\":\"in\",\"rightPropType\":\"value\",\"rightPropVal\":\"'M','F'\"},"
            + "{\"leftProp\":\"t1.org.id\",\"compareType\":\"in\",\"rightPropType\":\"value\",\"rightPropVal\":\"1,2\"},"
            + "{\"leftProp\":\"t1.age\",\"compareType\":\">\",\"rightPropType\":\"value\",\"rightPropVal\":\"30\"}]}",
            "control leftjoinflex Container", "control innerjoinflex Container", "control rightjoinflex Container", "control left TextEdit",
            "control right TextEdit", "form hbp_relation1 " + SetEntityRelationPlugin.class.getName(), "grid relationconditions condition right");
        // Value lists are shown by display name: 'M','F' becomes 男,女 and ids 1,2 become two org
        // names, while 30 stays as typed.
        assertTrue(grid.contains("0: = | 岗位.org.ID | t2.org.id\n  1: in | 男,女\n  2: in | 总部,华南分部\n  3: > | 30\n"), grid);
    }

    @Test
    void theRenameDialogRefusesEmptyAndTakenNamesAndThePreviewShowsTheRows() throws Exception {
        ScriptHost host = new ScriptHost("stubs/analysisobject.script");
        // The rename dialog gets the original name, sibling names in fieldNodes and calculated
        // names in calFieldNames; a null name draws the fill-in tip, 工龄 clashes with a calculated
        // name, and 所属组织 is returned as the title with the number appended.
        String renamed = host.run("param modifyFieldNameParams {\"originalName\":{\"zh_CN\":\"组织\"},\"name\":{\"zh_CN\":\"组织\"},\"number\":\"t1.org.name\","
            + "\"fieldNodes\":[{\"name\":{\"zh_CN\":\"部门\"}}]}", "param calFieldNames [{\"zh_CN\":\"工龄\"}]",
            "form hbp_anobjmodifyfieldname " + AnObjModifyFieldNamePlugin.class.getName(), "set name null", "op ok", "set name 工龄", "op ok",
            "set name 所属组织", "op ok", "close");
        assertTrue(renamed.contains("tip: 请填写显示名称。") && renamed.contains("tip: 字段名称重复，请修改。"), renamed);
        assertTrue(renamed.contains("\"title\":\"所属组织 | t1.org.name\""), renamed);
        // The preview gets a field list and value rows keyed by field id, and the dump of column
        // t1_name shows row 0 filled from the matching key.
        String preview = host.run("show fieldList [{\"id\":\"t1_name\",\"name\":\"姓名\"}]", "show values [{\"t1_name\":\"张三\",\"other\":\"x\"}]",
            "control flexpanelap Container", "form hbp_datapreview " + DataPreviewPlugin.class.getName(), "grid entryentity t1_name");
        assertTrue(preview.contains("0: 张三"), preview);
    }
}
