/*
 * Builds an entity type in memory and checks ImportEntityMapping on its own, without a host. push
 * converts a column-indexed cell map into JSON by field kind and returns error messages.
 * isEntryRow decides whether a following row continues the bill row above it.
 */
package kd.hr.hbp.formplugin.web.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.impt.SheetHandler.ParsedRow;

class ImportEntityMappingTest {

    /**
     * Columns 1 to 7 map to text, combo, integer, boolean, two sub-properties of one base data
     * field, and an entry field. The asterisk on 编号 makes number required.
     */
    private static ImportEntityMapping mapping() {
        MainEntityType type = new MainEntityType("bill");
        type.addProperty(new TextProp("number"));
        ComboProp gender = new ComboProp("gender");
        gender.getComboItems().add(new ValueMapItem("1", "男"));
        type.addProperty(gender);
        type.addProperty(new IntegerProp("age"));
        type.addProperty(new BooleanProp("manager"));
        type.addProperty(new BasedataProp("dept", "dept"));
        EntryType entry = new EntryType("edu");
        entry.addProperty(new TextProp("school"));
        type.addProperty(new EntryProp("edu", entry));
        Map<Integer, String> keys = Map.of(1, "number", 2, "gender", 3, "age", 4, "manager", 5, "dept.number", 6, "dept.name", 7, "school");
        Map<Integer, String> titles = Map.of(1, "*编号", 2, "性别", 3, "年龄", 4, "管理者", 5, "部门.编码", 6, "部门.名称", 7, "学校");
        return ImportEntityMapping.create(type, keys, titles);
    }

    @Test
    void cellsAreConvertedByFieldKindAndBadOnesAreReported() {
        JSONObject data = new JSONObject();
        // Column 5 is absent, so dept is built from the name column alone and records name as its
        // importprop.
        List<String> errors = mapping().push(Map.of(1, "B1", 2, "男", 3, "30", 4, "是", 6, "研发部", 7, "一中"), data);
        assertTrue(errors.isEmpty(), errors.toString());
        assertEquals("1", data.get("gender"));
        // The text 30 becomes the Integer 30.
        assertEquals(30, data.get("age"));
        assertEquals(Boolean.TRUE, data.get("manager"));
        assertEquals("name", data.getJSONObject("dept").get("importprop"));
        assertEquals("研发部", data.getJSONObject("dept").get("name"));
        // An entry cell goes into the first element of the edu array.
        assertEquals("一中", data.getJSONArray("edu").getJSONObject(0).get("school"));

        errors = mapping().push(Map.of(2, "未知", 3, "x"), new JSONObject());
        // A missing required cell yields its own message first, while the conversion failures are
        // joined with a comma into one message.
        assertEquals(List.of("数据行有必填项未填写:编号", "gender匹配不到下拉选项：未知,数值字段 age格式异常：x"), errors);
    }

    @Test
    void aRowWithBlankBillCellsAndEntryCellsContinuesTheBillAbove() {
        ImportEntityMapping mapping = mapping();
        ParsedRow bill = new ParsedRow("s", 4, Map.of(1, "B1", 7, "一中"), Map.of());
        // A row directly below the bill continues it when its bill cells are blank or repeat the
        // same number. A different number starts a new bill, and a row that does not directly
        // follow the bill row does not continue it.
        assertTrue(mapping.isEntryRow(bill, new ParsedRow("s", 5, Map.of(7, "二中"), Map.of())));
        assertTrue(mapping.isEntryRow(bill, new ParsedRow("s", 5, Map.of(1, "B1", 7, "二中"), Map.of())));
        assertFalse(mapping.isEntryRow(bill, new ParsedRow("s", 5, Map.of(1, "B2", 7, "二中"), Map.of())));
        assertFalse(mapping.isEntryRow(bill, new ParsedRow("s", 6, Map.of(7, "二中"), Map.of())));
    }
}
