/*
 * Shows the recorded changes of one HR log in a tree grid and lets the user drill from the bill's
 * fields into entry rows, their fields, sub-entry lists and a sub-entry row's fields. setBillData
 * loads the log by the pkId form parameter and caches its modify-content JSON, the entity number
 * and the user's time zone in the page cache; every later handler re-parses that cached JSON and
 * rebuilds all grid rows from it. A drillable row carries SEP in its next column and a
 * dot-separated path in entrykey, and the path's segment count picks the level. The path of the
 * current level is kept in the page cache under entrykey, so label clicks and the checkbox can
 * rebuild that level. The shared op field holds the status text written into rows; handlers
 * overwrite it before or while filling rows, so each row takes whatever op holds when it is
 * written.
 */
package kd.hr.hbp.formplugin.web.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.annotation.PluginEvent;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.ReportTimeZoneUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 日志明细：按修改内容逐级展示分录，最多展示到第四级；
 * 日期、时间字段根据类型及时区属性格式化后展示
 *
 */
@ExcludeFromJacocoGeneratedReport
public class HRLogDetailPlugin extends HRDataBaseEdit implements RowClickEventListener, EntryGridBindDataListener {

    // 平台参数 下一级标识
    public static final String NEXT = "next";
    //  页面treeEntryEntity控件标识
    private static final String TREEENTRYENTITY = "treeentryentity";
    // hbss_日志表标识
    private static final String HBSS_LOG_VIEW = "hbss_logview";
    // 修改内容
    private static final String MODIFYCONTENT = "modifycontent";
    // 日志主键ID
    private static final String PKID = "pkId";
    // 业务对象
    private static final String BIZOBJ = "bizobj";
    // 日志修改信息中的标识：c 名称，k 键，f 操作
    private static final String CHANGE_KEY = "c";
    /**
     * Inside a change map, k is skipped wherever rows are built, and f holds "+" for an added and
     * "-" for a deleted row or object.
     */
    private static final String KEY_FLAG = "k";
    private static final String OPERATION_FLAG = "f";
    // 日志修改信息中的新值
    private static final String NEW_VALUE = "n";
    // 日志修改信息中的旧值
    private static final String OLD_VALUE = "o";
    /**
     * Path separator in entrykey values; every split escapes it as "\\." because a bare dot in a
     * regex matches any character.
     */
    private static final String POINT = ".";
    /**
     * A row's flag ("+" or "-") is appended to its id in entrykey paths, and every lookup strips
     * one trailing flag character before comparing keys, e.g. segment "2-" stands for row id "2"
     * whose f is "-".
     */
    private static final String DEL = "-";
    // 属性名称列
    private static final String PROPERTY = "property";
    // 多语言资源标识
    private static final String LOGDETAILPLUGIN_0 = "HRLogDetailPlugin_0";
    /**
     * Module passed with every status text; entryGridBindData loads the same texts to compare, so
     * status colouring depends on both places using identical ids and defaults.
     */
    private static final String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";
    // 页面缓存修改信息标识
    private static final String MODIFY_CONTENT = "modifyContent";
    // 多语言资源标识
    private static final String LOGDETAILPLUGIN_1 = "HRLogDetailPlugin_1";
    // 多语言资源标识
    private static final String LOGDETAILPLUGIN_2 = "HRLogDetailPlugin_2";
    // 标识第一级分录
    private static final String L1 = "l1";
    // 标识第二级分录
    private static final String L2 = "l2";
    // 标识第三级分录
    private static final String L3 = "l3";
    // 标识第四级分录
    private static final String L4 = "l4";
    // 标识单据信息
    private static final String BILL = "bill";
    // 标识第一级分录实体
    private static final String ENTRYENTITY = "entryentity";
    // 标识第三级分录实体
    private static final String SUBENTRYENTITY = "subentryentity";
    // 标识第二级分录行
    private static final String ENTRYENTITYLINE = "entryentityline";
    /**
     * Level-four label, made visible by handleFourEntity and updateSubEntryEntityLine; initialize
     * registers a click listener on it.
     */
    private static final String SUBENTRYENTITYLINE = "subentryentityline";
    // 标识分录Key
    private static final String ENTRYKEY = "entrykey";
    // 标识页面文本
    private static final String TEXT = "text";
    // 标识操作类型
    private static final String STATUS = "status";
    // 标识多级分录
    private static final String SEP = ">";
    // 标识旧值
    private static final String BV = "bv";
    // 标识新值
    private static final String AV = "av";
    // 删除用红色标识
    private static final String RED_COLOR = "#E1453E";
    // 新增用绿色标识
    private static final String GREEN_COLOR = "#26B175";
    // 修改用蓝色标识
    private static final String BLUE_COLOR = "#55A0F5";
    // 当前操作类型
    private String op = ResManager.loadKDString("● 修改", LOGDETAILPLUGIN_0, HRMP_HBP_FORMPLUGIN);

	/**
	 * Used only by handleTimeZone, to record a parse failure before it falls back to the raw
	 * value.
	 */
	private static final Log LOGGER = LogFactory.getLog(HRLogDetailPlugin.class);

	/**
	 * On first display the bill level is built, then delSame drops rows whose old and new values
	 * are equal, except rows whose old value contains an asterisk and drillable rows.
	 */
	@PluginEvent(enableOverride = true)
    @Override
    public void afterCreateNewData(EventObject e) {
        setBillData();
        delSame();
    }

    /**
     * 根据是否存在下一级标识，确定分录显示分录
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int row = evt.getRow();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        // Only rows built for entries or sub-entries carry SEP in next; plain field rows leave it
        // unset, so clicking them does nothing.
        String nextFlag = entryEntity.get(row).getString(NEXT);
        // 是否存在下一级分录的标识
        if (nextFlag != null && nextFlag.equals(SEP)) {
            String name;
            String key;
            // 获取对应的name
            this.getView().setVisible(Boolean.TRUE, L1, ENTRYENTITY);
            Map<String, Object> text = new HashMap<>(10);
            name = entryEntity.get(row).getString(PROPERTY);
            key = entryEntity.get(row).getString(ENTRYKEY);
            // The clicked row's path becomes the current level's path before any handler runs;
            // label clicks and propertyChanged read it back on later requests.
            this.getPageCache().put(ENTRYKEY, key);
            text.put(TEXT, new LocaleString(name));
            String entityId = this.getPageCache().get("entityId");
            MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityId);
            // 第一级分录
            if (!key.contains(POINT)) {
                IDataEntityProperty currentKeyEntity = dataEntityType.findProperty(key);
                if (!(currentKeyEntity instanceof EntryProp)) {
                    return;
                }
                // 处理主实体
                handleMainEntity(text, key);
                // 第二级分录
            } else if (key.split("\\" + POINT).length == 2) {
                handleSubEntity(text, key);
                // 第三级分录
            } else if (key.split("\\" + POINT).length == 3) {
                handlThreeEntity(text, key);
                // 第四级分录
            } else if (key.split("\\" + POINT).length == 4) {
                handleFourEntity(text, key);
            }
            // Refresh, then delSame, so every drill hides field rows whose old and new values
            // match.
            this.getView().updateView(TREEENTRYENTITY);
            delSame();
        }
    }

    /**
     * 处理第四级分录数据
     *
     * @param text
     * @param key
     */
    private void handleFourEntity(Map<String, Object> text, String key) {
        // Opens one sub-entry row: its fields become grid rows with old and new values, located in
        // the cached JSON by all four path segments.
        this.getView().setVisible(Boolean.TRUE, L4, SUBENTRYENTITYLINE);
        this.getView().updateControlMetadata(SUBENTRYENTITYLINE, text);
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Set<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet();
        Iterator<Map.Entry<String, Object>> modifyContentEntrySetIt = modifyContentEntrySet.iterator();
        // The lookup walks the whole top-level map and returns the matching sub-row object, or an
        // empty object that yields no grid rows.
        JSONObject subEntryEntityLine = getJsonObject(key, modifyContentEntrySetIt);
        Iterator<Map.Entry<String, Object>> modifySubEntryEntityLineSetIt = subEntryEntityLine.entrySet().iterator();
        String nextKey;
        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(subEntryEntityLine.entrySet().size());
        while (modifySubEntryEntityLineSetIt.hasNext()) {
            Map<String, Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifySubEntryEntityLineSetIt.next();
            String k = next.getKey();
            Object value = next.getValue();
            // The sub-row's flag sets op for all its field rows, because rows are written after
            // this loop; without an f entry op keeps the value it already held.
            if (OPERATION_FLAG.equals(k) && "+".equals(value)) {
                op = ResManager.loadKDString("● 新增", LOGDETAILPLUGIN_1, HRMP_HBP_FORMPLUGIN);
            } else if (OPERATION_FLAG.equals(k) && DEL.equals(value)) {
                op = ResManager.loadKDString("● 删除", LOGDETAILPLUGIN_2, HRMP_HBP_FORMPLUGIN);
            }
            // Every remaining entry is a field change holding c, o and n, wrapped in a
            // single-entry map so the field key stays paired with its change.
            if (!(OPERATION_FLAG.equals(k) || CHANGE_KEY.equals(k) || KEY_FLAG.equals(k))) {
                map.put(k, value);
                list.add(map);
            }
        }
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        String entityId = this.getPageCache().get("entityId");
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityId);
        for (int i = 0; i < list.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            // Each map holds exactly one entry, so its first entry is the field; its key picks the
            // property type used for formatting.
            JSONObject j = (JSONObject) list.get(i).entrySet().iterator().next().getValue();
            nextKey = list.get(i).entrySet().iterator().next().getKey();
            target.set(PROPERTY, j.get(CHANGE_KEY));
            target.set(STATUS, op);
            if (j.get(OLD_VALUE) != null) {
				Object value = j.get(OLD_VALUE);
				value = handleTimeZone(nextKey, value, dataEntityType);
                target.set(BV, value);
            }
            if (j.get(NEW_VALUE) != null) {
				Object value = j.get(NEW_VALUE);
				value = handleTimeZone(nextKey, value, dataEntityType);
                target.set(AV, value);
            }
        }
    }

    /**
     * Finds the sub-row for a four-segment path: the first segment, flag stripped, selects the
     * top-level entry list and subEntryEntity searches each of its rows. Every top-level entry is
     * examined and the result is carried along, so with several matches the last one is returned;
     * with none it stays an empty object.
     */
    private JSONObject getJsonObject(String key, Iterator<Map.Entry<String, Object>> modifyContentEntrySetIt) {
        String entryKey;
        List<JSONObject> entryRows;
        JSONObject subEntryEntityLine = new JSONObject();
        while (modifyContentEntrySetIt.hasNext()) {
            Map.Entry<String, Object> next = modifyContentEntrySetIt.next();
            // Recomputed for each entry from the same path; only the trailing flag is dropped,
            // since top-level map keys carry none.
            entryKey = key.split("\\" + POINT)[0];
            if (entryKey.endsWith("+") || entryKey.endsWith(DEL)) {
                entryKey = entryKey.substring(0, entryKey.length() - 1);
            }
            if (next.getKey().equals(entryKey)) {
				entryRows = (List<JSONObject>) next.getValue();
                for (JSONObject jo : entryRows) {
                    subEntryEntityLine = subEntryEntity(key, subEntryEntityLine, jo);
                }
            }
        }
		return subEntryEntityLine;
    }

    /**
     * Narrows one level-one row to the sub-row named by the path: segment 1, flag stripped, must
     * equal the id after the first dot of the row's c, compared by id alone; segment 2 names the
     * sub-entry list, and segment 3 must match a sub-row's id and f. The incoming object is
     * returned when nothing matches, so earlier matches survive.
     */
    private JSONObject subEntryEntity(String key, JSONObject subEntryEntityLine, JSONObject jo) {
        String rowId;
        String subEntryKey;
        String str;
        String fStr;
        String joF;
        List<JSONObject> subEntryEntity;
        rowId = key.split("\\" + POINT)[1];
        if (rowId.endsWith("+") || rowId.endsWith(DEL)) {
            rowId = rowId.substring(0, rowId.length() - 1);
        }
        if (jo.get(CHANGE_KEY).toString().split("\\" + POINT)[1].equals(rowId)) {
            subEntryKey = key.split("\\" + POINT)[2];
            if (subEntryKey.endsWith("+") || subEntryKey.endsWith(DEL)) {
                subEntryKey = subEntryKey.substring(0, subEntryKey.length() - 1);
            }
			subEntryEntity = (List<JSONObject>) jo.get(subEntryKey);
            for (JSONObject j : subEntryEntity) {
                str = key.split("\\" + POINT)[3];
                fStr = "";
                // A flagged segment such as "5-" splits into id "5" and flag "-"; an unflagged
                // segment matches only a sub-row without f, because a missing f is read as an
                // empty string.
                if (str.endsWith("+") || str.endsWith(DEL)) {
                    fStr = str.substring(str.length() - 1);
                    str = str.substring(0, str.length() - 1);
                }
                joF = j.get(OPERATION_FLAG) == null ? "" : j.get(OPERATION_FLAG).toString();
                if (j.get(CHANGE_KEY).toString().split("\\" + POINT)[1].equals(str)
                        && HRStringUtils.equals(joF, fStr)) {
                    subEntryEntityLine = j;
                }
            }
        }
        return subEntryEntityLine;
    }

    /**
     * 处理第三级分录数据
     *
     * @param text
     * @param key
     */
    private void handlThreeEntity(Map<String, Object> text, String key) {
        // Opens one sub-entry list of an entry row: each sub-row becomes a drillable grid row, the
        // list being found by the first three path segments.
        this.getView().setVisible(Boolean.TRUE, L3, SUBENTRYENTITY);
        this.getView().updateControlMetadata(SUBENTRYENTITY, text);
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Set<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet();
        Iterator<Map.Entry<String, Object>> modifyContentEntrySetIt = modifyContentEntrySet.iterator();
        List subEntryEntity = new ArrayList<>();
        // Each getSubEntryEntity call consumes one top-level entry and returns either the list it
        // found or the one passed in, so the loop ends holding the last match, or an empty list
        // that produces no rows.
        while (modifyContentEntrySetIt.hasNext()) {
            subEntryEntity = getSubEntryEntity(key, modifyContentEntrySetIt, subEntryEntity);
        }
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, subEntryEntity.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < subEntryEntity.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
			Iterator<Map.Entry<String, Object>> it = ((JSONObject) subEntryEntity.get(i)).entrySet().iterator();
            // setThreeTarget reads one entry per call and writes only when it meets the c entry,
            // so each row is filled once however many fields the sub-row has.
            while (it.hasNext()) {
                setThreeTarget(key, subEntryEntity, i, target, it);
            }
        }
    }

    /**
     * Fills a level-three row when the iterator yields the sub-row's c entry: status from f ("+"
     * added, "-" deleted, anything else modified), path extended by the id after c's first dot
     * plus the flag, and the full c text as property. Example: key "edu.2+.sub", c "x.5", f "-"
     * gives entrykey "edu.2+.sub.5-".
     */
    private void setThreeTarget(String key, List subEntryEntity, int i, DynamicObject target, Iterator<Map.Entry<String, Object>> it) {
        Map.Entry<String, Object> next;
        String k;
        Object v;
        String fo;
        next = it.next();
        k = next.getKey();
        v = next.getValue();
        if (CHANGE_KEY.equals(k)) {
            // op is first read raw from f, which may be null, then replaced by the localised
            // status text; the cast expects f to be a string.
            op = (String) ((JSONObject) subEntryEntity.get(i)).get(OPERATION_FLAG);
            if ("+".equals(op)) {
                op = ResManager.loadKDString("● 新增", LOGDETAILPLUGIN_1, HRMP_HBP_FORMPLUGIN);
            } else if (DEL.equals(op)) {
                op = ResManager.loadKDString("● 删除", LOGDETAILPLUGIN_2, HRMP_HBP_FORMPLUGIN);
            } else {
                op = ResManager.loadKDString("● 修改", LOGDETAILPLUGIN_0, HRMP_HBP_FORMPLUGIN);
            }
            fo = ((JSONObject) subEntryEntity.get(i)).get(OPERATION_FLAG) == null ? "" : ((JSONObject) subEntryEntity.get(i)).get(OPERATION_FLAG).toString();
            target.set(ENTRYKEY, key + POINT + v.toString().split("\\" + POINT)[1] + fo);
            target.set(PROPERTY, v);
            target.set(STATUS, op);
            target.set(NEXT, SEP);
        }
    }

    /**
     * Advances the iterator by one top-level entry; if its key equals the path's first segment
     * without flag, the level-one row whose id and f match segment 1 supplies its list under
     * segment 2, flag stripped. Otherwise the incoming list comes back unchanged, so callers loop
     * over every entry and keep the last match.
     */
    private List getSubEntryEntity(String key, Iterator<Map.Entry<String, Object>> modifyContentEntrySetIt, List subEntryEntity) {
        String entryKey;
        String str;
        String fStr;
        String joF;
        Map.Entry<String, Object> next = modifyContentEntrySetIt.next();
        entryKey = key.split("\\" + POINT)[0];
        if (entryKey.endsWith("+") || entryKey.endsWith(DEL)) {
            entryKey = entryKey.substring(0, entryKey.length() - 1);
        }
        if (next.getKey().equals(entryKey)) {
			List<JSONObject> entryRows = (List<JSONObject>) next.getValue();
            for (JSONObject jo : entryRows) {
                str = key.split("\\" + POINT)[1];
                fStr = "";
                if (str.endsWith("+") || str.endsWith(DEL)) {
                    fStr = str.substring(str.length() - 1);
                    str = str.substring(0, str.length() - 1);
                }
                joF = jo.get(OPERATION_FLAG) == null ? "" : jo.get(OPERATION_FLAG).toString();
                if (jo.get(CHANGE_KEY).toString().split("\\" + POINT)[1].equals(str)
                        && HRStringUtils.equals(joF, fStr)) {
                    String subEntryKey = key.split("\\" + POINT)[2];
                    if (subEntryKey.endsWith("+") || subEntryKey.endsWith(DEL)) {
                        subEntryKey = subEntryKey.substring(0, subEntryKey.length() - 1);
                    }
					subEntryEntity = (List<JSONObject>) jo.get(subEntryKey);
                }
            }
        }
        return subEntryEntity;
    }

    /**
     * 处理第二级分录
     * @param text
     * @param key
     */
    private void handleSubEntity(Map<String, Object> text, String key) {
        // Opens one entry row: its plain field changes and its sub-entry lists become grid rows,
        // the row being located by the first two path segments.
        this.getView().setVisible(Boolean.TRUE, L2, ENTRYENTITYLINE);
        this.getView().updateControlMetadata(ENTRYENTITYLINE, text);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Set<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet();
        Iterator<Map.Entry<String, Object>> modifyContentEntrySetIt = modifyContentEntrySet.iterator();
        JSONObject modifyEntryEntityLine = new JSONObject();
        // Each call consumes one top-level entry and keeps the previous result when that entry
        // does not match, so the loop ends with the matching row or an empty object.
        while (modifyContentEntrySetIt.hasNext()) {
            modifyEntryEntityLine = getJsonObject(key, modifyContentEntrySetIt, modifyEntryEntityLine);
        }
        Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine.entrySet().iterator();
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        List<Map<String, Object>> containsSubEntryEntityList = Lists.newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        while (modifyEntryEntityLineSet.hasNext()) {
            Map<String, Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifyEntryEntityLineSet.next();
            String k = next.getKey();
            Object value = next.getValue();
            // The row's flag sets op for the plain field rows written later; a row without f
            // leaves op at the value it already held.
            if (OPERATION_FLAG.equals(k) && "+".equals(value)) {
                op = ResManager.loadKDString("● 新增", LOGDETAILPLUGIN_1, HRMP_HBP_FORMPLUGIN);
            } else if (OPERATION_FLAG.equals(k) && DEL.equals(value)) {
                op = ResManager.loadKDString("● 删除", LOGDETAILPLUGIN_2, HRMP_HBP_FORMPLUGIN);
            }
            if (!OPERATION_FLAG.equals(k) && !CHANGE_KEY.equals(k) && !KEY_FLAG.equals(k)) {
                // A list value is a sub-entry, queued separately so it is appended after the plain
                // fields.
                if (value instanceof List) {
                    map.put(k, value);
                    containsSubEntryEntityList.add(map);
                } else {
                    map.put(k, value);
                    list.add(map);
                }
            }
        }
        // Sub-entry rows end the list; each of them resets op from its first sub-row's flag inside
        // setSubEntryTarget.
        list.addAll(containsSubEntryEntityList);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        String entityId = this.getPageCache().get("entityId");
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityId);
        for (int i = 0; i < list.size(); i++) {
            setSubEntryTarget(key, list, currentEntryEntity, i, dataEntityType);
        }
    }

    /**
     * Consumes one top-level entry and, when its key equals the path's first segment without flag,
     * returns the level-one row whose c id and f match segment 1 and its flag; otherwise returns
     * the incoming object. Example: path "edu.2-" matches key "edu" and a row with c "x.2" and f
     * "-", not a row "x.2" without f.
     */
    private JSONObject getJsonObject(String key, Iterator<Map.Entry<String, Object>> modifyContentEntrySetIt, JSONObject modifyEntryEntityLine) {
        String str;
        String fStr;
        String joF;
        List<JSONObject> entryRows;
        Map.Entry<String, Object> next = modifyContentEntrySetIt.next();
        // str is reused: first the entry key, then inside the loop the row segment with its flag
        // split off.
        str = key.split("\\" + POINT)[0];
        if (str.endsWith("+") || str.endsWith(DEL)) {
            str = str.substring(0, str.length() - 1);
        }
        if (next.getKey().equals(str)) {
			entryRows = (List<JSONObject>) next.getValue();
            for (JSONObject jo : entryRows) {
                str = key.split("\\" + POINT)[1];
                fStr = "";
                if (str.endsWith("+") || str.endsWith(DEL)) {
                    fStr = str.substring(str.length() - 1);
                    str = str.substring(0, str.length() - 1);
                }
                joF = jo.get(OPERATION_FLAG) == null ? "" : jo.get(OPERATION_FLAG).toString();
                if (jo.get(CHANGE_KEY).toString().split("\\" + POINT)[1].equals(str)
                        && HRStringUtils.equals(joF, fStr)) {
                    modifyEntryEntityLine = jo;
                }
            }
        }
        return modifyEntryEntityLine;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // The labels form a path back up the tree; each one rebuilds its level from the cached
        // path, and any key without a case only reaches the delSame filter.
        switch (source.getKey()) {
            case BILL:
                setBillData();
                break;
            case ENTRYENTITY:
                updateEntryEntity();
                break;
            case SUBENTRYENTITY:
                updateSubEntryEntity();
                break;
            case ENTRYENTITYLINE:
                updateEntryEntityLine();
                break;
            default:
        }
        // Runs after every label click, so going back always hides rows with equal old and new
        // values, whatever the checkbox shows.
        delSame();
    }

    /**
     * 处理主实体数据
     * @param text
     * @param key
     */
    private void handleMainEntity(Map<String, Object> text, String key) {
        // Opens a top-level entry: each of its rows becomes a drillable grid row labelled by its
        // full c text, with a status taken from its own flag.
        this.getView().updateControlMetadata(ENTRYENTITY, text);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Set<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet();
        Iterator<Map.Entry<String, Object>> modifyContentEntrySetIt = modifyContentEntrySet.iterator();
        List<JSONObject> list = new ArrayList<>();
        while (modifyContentEntrySetIt.hasNext()) {
            Map.Entry<String, Object> next = modifyContentEntrySetIt.next();
            // Top-level keys are matched exactly; an absent key leaves the list, and so the grid,
            // empty.
            if (next.getKey().equals(key)) {
				list = (List<JSONObject>) next.getValue();
            }
        }
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < list.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            if ("+".equals(list.get(i).get(OPERATION_FLAG))) {
                op = ResManager.loadKDString("● 新增", LOGDETAILPLUGIN_1, HRMP_HBP_FORMPLUGIN);
            } else if (DEL.equals(list.get(i).get(OPERATION_FLAG))) {
                op = ResManager.loadKDString("● 删除", LOGDETAILPLUGIN_2, HRMP_HBP_FORMPLUGIN);
            } else {
                op = ResManager.loadKDString("● 修改", LOGDETAILPLUGIN_0, HRMP_HBP_FORMPLUGIN);
            }
            // The flag is appended to the row id so an added and a deleted row sharing an id get
            // distinct paths, e.g. "edu.2+" and "edu.2-".
            String fo = list.get(i).get(OPERATION_FLAG) == null ? "" : list.get(i).get(OPERATION_FLAG).toString();
            target.set(ENTRYKEY, key + POINT + list.get(i).getString(CHANGE_KEY).split("\\" + POINT)[1] + fo);
            target.set(PROPERTY, list.get(i).get(CHANGE_KEY));
            target.set(STATUS, op);
            target.set(NEXT, SEP);
        }
    }

    /**
     * 更新第一级实体
     */
    private void updateEntryEntity() {
        String str;
        String[] keyArr;
        String fo;
        Object beforeAndAfter;
        List<JSONObject> list;
        String key = this.getPageCache().get(ENTRYKEY);
        // Going back to level one hides every deeper label; the level-one label itself stays
        // visible.
        this.getView().setVisible(Boolean.FALSE, L2, ENTRYENTITYLINE, L3, SUBENTRYENTITYLINE, L4, SUBENTRYENTITY);
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Set<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet();
        Iterator<Map.Entry<String, Object>> modifyContentIt = modifyContentEntrySet.iterator();
        list = new ArrayList<>();
        while (modifyContentIt.hasNext()) {
            Map.Entry<String, Object> next = modifyContentIt.next();
            // Only the first path segment, flag stripped, is used, so this rebuilds level one from
            // a path of any depth.
            str = key.split("\\" + POINT)[0];
            if (str.endsWith("+") || str.endsWith(DEL)) {
                str = str.substring(0, str.length() - 1);
            }
            if (next.getKey().equals(str)) {
				list = (List<JSONObject>) next.getValue();
            }
        }
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < list.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            if ("+".equals(list.get(i).get(OPERATION_FLAG))) {
                op = ResManager.loadKDString("● 新增", LOGDETAILPLUGIN_1, HRMP_HBP_FORMPLUGIN);
            } else if (DEL.equals(list.get(i).get(OPERATION_FLAG))) {
                op = ResManager.loadKDString("● 删除", LOGDETAILPLUGIN_2, HRMP_HBP_FORMPLUGIN);
            } else {
                op = ResManager.loadKDString("● 修改", LOGDETAILPLUGIN_0, HRMP_HBP_FORMPLUGIN);
            }
            keyArr = key.split("\\" + POINT);
            // The cache holds the one-segment entry path, so the level-one view stays current.
            this.getPageCache().put(ENTRYKEY, keyArr[0]);
            fo = list.get(i).get(OPERATION_FLAG) == null ? "" : list.get(i).get(OPERATION_FLAG).toString();
            // Rows get the same paths handleMainEntity builds, so a later drill resolves them the
            // same way.
            target.set(ENTRYKEY, keyArr[0] + POINT + list.get(i).get(CHANGE_KEY).toString().split("\\" + POINT)[1] + fo);
            beforeAndAfter = list.get(i).get(CHANGE_KEY);
            target.set(PROPERTY, beforeAndAfter);
            target.set(STATUS, op);
            target.set(NEXT, SEP);
        }
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * 更新第二级实体的行
     */
    private void updateEntryEntityLine() {
        String k;
        Object v;
        List<Map<String, Object>> containsSubEntryEntityList;
        String key = this.getPageCache().get(ENTRYKEY);
        // At level two the grid already shows this row, so nothing is rebuilt; from deeper levels
        // the first two segments of the cached path locate the row again.
        if (key.split("\\" + POINT).length == 2) {
            return;
        }
        // Labels of levels three and four are hidden; levels one and two stay visible.
        this.getView().setVisible(Boolean.FALSE, L3, SUBENTRYENTITYLINE, L4, SUBENTRYENTITY);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Set<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet();
        Iterator<Map.Entry<String, Object>> modifyContenIt = modifyContentEntrySet.iterator();
        JSONObject modifyEntryEntityLine = new JSONObject();
        while (modifyContenIt.hasNext()) {
            modifyEntryEntityLine = getJsonObject(key, modifyContenIt, modifyEntryEntityLine);
        }
        Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine.entrySet().iterator();
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        List<Map<String, Object>> modifyEntryEntityLineList = Lists.newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
		containsSubEntryEntityList = Lists.newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        while (modifyEntryEntityLineSet.hasNext()) {
            Map<String, Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifyEntryEntityLineSet.next();
            k = next.getKey();
            v = next.getValue();
            if (OPERATION_FLAG.equals(k) && "+".equals(v)) {
                op = ResManager.loadKDString("● 新增", LOGDETAILPLUGIN_1, HRMP_HBP_FORMPLUGIN);
            } else if (OPERATION_FLAG.equals(k) && DEL.equals(v)) {
                op = ResManager.loadKDString("● 删除", LOGDETAILPLUGIN_2, HRMP_HBP_FORMPLUGIN);
            }
            if (!OPERATION_FLAG.equals(k) && !CHANGE_KEY.equals(k) && !KEY_FLAG.equals(k)) {
                if (v instanceof List) {
                    map.put(k, v);
                    containsSubEntryEntityList.add(map);
                } else {
                    map.put(k, v);
                    modifyEntryEntityLineList.add(map);
                }
            }
        }
        // Plain fields first, sub-entry lists last, the same order handleSubEntity uses.
        modifyEntryEntityLineList.addAll(containsSubEntryEntityList);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, modifyEntryEntityLineList.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        String entityId = this.getPageCache().get("entityId");
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityId);
        for (int i = 0; i < modifyEntryEntityLineList.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            Map.Entry<String, Object> next = modifyEntryEntityLineList.get(i).entrySet().iterator().next();
            setLineTarget(key, target, next, dataEntityType);
        }
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * Fills one level-two row when returning from a deeper level. A list value gives a drillable
     * sub-entry row whose status comes from its first sub-row's f and whose path is the first two
     * key segments plus the field key and that flag; a map value gives a field row with formatted
     * old and new values. Both kinds take op as it stands after this step.
     */
    private void setLineTarget(String key, DynamicObject target, Map.Entry<String, Object> next, MainEntityType dataEntityType) {
        String endKey;
        Object value;
        if (next.getValue() instanceof List) {
			List<Map<String, Object>> v = (List<Map<String, Object>>) next.getValue();
            if ("+".equals(v.get(0).get(OPERATION_FLAG))) {
                op = ResManager.loadKDString("● 新增", LOGDETAILPLUGIN_1, HRMP_HBP_FORMPLUGIN);
            } else if (DEL.equals(v.get(0).get(OPERATION_FLAG))) {
                op = ResManager.loadKDString("● 删除", LOGDETAILPLUGIN_2, HRMP_HBP_FORMPLUGIN);
            } else {
                op = ResManager.loadKDString("● 修改", LOGDETAILPLUGIN_0, HRMP_HBP_FORMPLUGIN);
            }
            String[] keyArr = key.split("\\" + POINT);
            this.getPageCache().put(ENTRYKEY, keyArr[0] + POINT + keyArr[1] + POINT + keyArr[2]);
            String fo = v.get(0).get(OPERATION_FLAG) == null ? "" : v.get(0).get(OPERATION_FLAG).toString();
            target.set(ENTRYKEY, keyArr[0] + POINT + keyArr[1] + POINT + next.getKey() + fo);
            // The label is the part of the first sub-row's c before its first dot.
            target.set(PROPERTY, v.get(0).get(CHANGE_KEY).toString().split("\\" + POINT)[0]);
            target.set(NEXT, SEP);
        } else {
			Map<String, Object> v = (Map<String, Object>) next.getValue();
            target.set(PROPERTY, v.get(CHANGE_KEY));
            if (v.get(OLD_VALUE) != null) {
                endKey = next.getKey();
				value = v.get(OLD_VALUE);
				value = handleTimeZone(endKey, value, dataEntityType);
                target.set(BV, value);
            }
            if (v.get(NEW_VALUE) != null) {
                endKey = next.getKey();
				value = v.get(NEW_VALUE);
				value = handleTimeZone(endKey, value, dataEntityType);
                target.set(AV, value);
            }
        }
        target.set(STATUS, op);
    }

    /**
     * 更新第三级实体
     */
    private void updateSubEntryEntity() {
        // Returning to level three: the level-four label is hidden and the sub-rows are rebuilt
        // from the first three path segments.
        this.getView().setVisible(Boolean.FALSE, L4, SUBENTRYENTITYLINE);
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        String key = this.getPageCache().get(ENTRYKEY);
        // The cache holds the three-segment sub-entry path, so the level-three view stays current.
        this.getPageCache().put(ENTRYKEY, key.split("\\" + POINT)[0] + POINT + key.split("\\" + POINT)[1] + POINT + key.split("\\" + POINT)[2]);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Set<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet();
        Iterator<Map.Entry<String, Object>> modifyContentIt = modifyContentEntrySet.iterator();
        List subEntryEntity = Lists.newArrayListWithExpectedSize(modifyContentMap.entrySet().size());
        while (modifyContentIt.hasNext()) {
            // getSubEntryEntity reads only segments 0 to 2 of key, so a four-segment path from
            // level four still selects the same list.
            subEntryEntity = getSubEntryEntity(key, modifyContentIt, subEntryEntity);
        }
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, subEntryEntity.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < subEntryEntity.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
			Iterator<Map.Entry<String, Object>> it = ((JSONObject) subEntryEntity.get(i)).entrySet().iterator();
            while (it.hasNext()) {
                setTarget(key, subEntryEntity, i, target, it);
            }
        }
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * Same as setThreeTarget except the path is rebuilt from the first three segments of key, so a
     * row's entrykey has four segments whether key came from level three or level four.
     */
    private void setTarget(String key, List subEntryEntity, int i, DynamicObject target, Iterator<Map.Entry<String, Object>> it) {
        Map.Entry<String, Object> next;
        String k;
        Object v;
        String fo;
        next = it.next();
        k = next.getKey();
        v = next.getValue();
        if (CHANGE_KEY.equals(k)) {
            op = (String) ((JSONObject) subEntryEntity.get(i)).get(OPERATION_FLAG);
            if ("+".equals(op)) {
                op = ResManager.loadKDString("● 新增", LOGDETAILPLUGIN_1, HRMP_HBP_FORMPLUGIN);
            } else if (DEL.equals(op)) {
                op = ResManager.loadKDString("● 删除", LOGDETAILPLUGIN_2, HRMP_HBP_FORMPLUGIN);
            } else {
                op = ResManager.loadKDString("● 修改", LOGDETAILPLUGIN_0, HRMP_HBP_FORMPLUGIN);
            }
            fo = ((JSONObject) subEntryEntity.get(i)).get(OPERATION_FLAG) == null ? "" : ((JSONObject) subEntryEntity.get(i)).get(OPERATION_FLAG).toString();
            target.set(ENTRYKEY, key.split("\\" + POINT)[0] + POINT + key.split("\\" + POINT)[1] + POINT
                    + key.split("\\" + POINT)[2] + POINT + v.toString().split("\\" + POINT)[1] + fo);
            target.set(PROPERTY, v);
            target.set(STATUS, op);
            target.set(NEXT, SEP);
        }
    }

    /**
     * Keeps every drillable row and every field row whose old and new values differ or whose old
     * value's text contains an asterisk, then deletes all grid rows and recreates the kept ones in
     * their original order. op ends holding the last kept row's status.
     */
    private void delSame() {
        Object before;
        Object after;
        Object next;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        DynamicObjectCollection filtered = new DynamicObjectCollection();
        for (int i = 0; i < entryEntity.size(); i++) {
            before = entryEntity.get(i).get(BV);
            after = entryEntity.get(i).get(AV);
            next = entryEntity.get(i).getString(NEXT);
            if (SEP.equals(next)) {
                filtered.add(entryEntity.get(i));
            } else if (!before.equals(after) || String.valueOf(before).contains("*")) {
                filtered.add(entryEntity.get(i));
            }
        }
        // Rows are deleted and recreated rather than removed one by one; each kept row is copied
        // column by column into a fresh row.
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, filtered.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < filtered.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            op = (String) filtered.get(i).get(STATUS);
            target.set(STATUS, op);
            target.set(ENTRYKEY, filtered.get(i).get(ENTRYKEY));
            target.set(PROPERTY, filtered.get(i).get(PROPERTY));
            target.set(BV, filtered.get(i).get(BV));
            target.set(AV, filtered.get(i).get(AV));
            target.set(NEXT, filtered.get(i).get(NEXT));
        }
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * 设置单据数据
     */
    private void setBillData() {
        List<Map<String, Object>> list;
        // No cached path marks the bill level, which propertyChanged checks to decide to reload
        // the bill.
        this.getPageCache().remove(ENTRYKEY);
        // 顶级分录
        Object pkId = this.getView().getFormShowParameter().getCustomParam(PKID);
        // pkId comes from the form's show parameters; the log's bizobj supplies the number of the
        // entity whose metadata is used for property lookups and value formatting.
        DynamicObject logObject = BusinessDataServiceHelper.loadSingle(pkId, HBSS_LOG_VIEW);
        DynamicObject bizobj = logObject.getDynamicObject(BIZOBJ);
        String entityId = bizobj.getString(((BasedataEntityType) bizobj.getDataEntityType()).getNumberProperty());
        // Cached because the drill handlers need the entity metadata again on later requests.
        this.getPageCache().put("entityId", entityId);
        Map<String, Object> name = new HashMap<>(10);
        name.put(TEXT, bizobj.getLocaleString("name"));
        this.getView().updateControlMetadata(BILL, name);
        // All level labels are hidden, leaving the bill label as the root of the path.
        this.getView().setVisible(Boolean.FALSE, L1, L2, L3, L4, ENTRYENTITY, SUBENTRYENTITY, ENTRYENTITYLINE, SUBENTRYENTITYLINE);
        String modifyContent = logObject.getString(MODIFYCONTENT);
        // The raw JSON is cached so every later handler re-parses it instead of reloading the log.
        this.getPageCache().put(MODIFY_CONTENT, modifyContent);
        // A LinkedHashMap keeps the JSON key order, so grid rows follow the order in which the
        // fields were logged.
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Set<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet();
        Iterator<Map.Entry<String, Object>> modifyContentIt = modifyContentEntrySet.iterator();
        list = Lists.newArrayListWithExpectedSize(modifyContentMap.entrySet().size());
        while (modifyContentIt.hasNext()) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(modifyContentMap.entrySet().size());
            Map.Entry<String, Object> next = modifyContentIt.next();
            String key = next.getKey();
            Object value = next.getValue();
            // At the top level c and k are skipped; f sets op, which every bill row takes because
            // rows are written after this loop, and any f other than "+" counts as deleted.
            if (CHANGE_KEY.equals(key) || KEY_FLAG.equals(key)) {
                continue;
            }
            if (OPERATION_FLAG.equals(key)) {
                if ("+".equals(value)) {
                    op = ResManager.loadKDString("● 新增", LOGDETAILPLUGIN_1, HRMP_HBP_FORMPLUGIN);
                } else {
                    op = ResManager.loadKDString("● 删除", LOGDETAILPLUGIN_2, HRMP_HBP_FORMPLUGIN);
                }
            } else {
                map.put(key, value);
                list.add(map);
            }
        }
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        IInteService service = ServiceFactory.getService(IInteService.class);
        // The current user's time-zone number is cached for handleTimeZone, which reads it on this
        // and later requests; it must be stored before the rows below are formatted.
        DynamicObject dyo = service.getUserTimezone(RequestContext.get().getCurrUserId());
        String userTimeZone = dyo.getString("number");
        this.getPageCache().put("userTimeZone", userTimeZone);
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityId);
        for (int i = 0; i < list.size(); i++) {
            setBillDataTarget(list, entryEntity, i, dataEntityType);
        }
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * Writes one bill-level row from a single-entry map. A map value is a plain field change keyed
     * by field; otherwise the value is taken as the entry's row list and gives a drillable row
     * labelled by the part of its first row's c before the first dot. Example: key "edu" with
     * first row c "Edu.2" gives property "Edu", entrykey "edu", next SEP.
     */
    private void setBillDataTarget(List<Map<String, Object>> list, DynamicObjectCollection entryEntity, int i, MainEntityType entityType) {
        DynamicObject target = entryEntity.get(i);
        Map<String, Object> map = list.get(i);
        Map.Entry<String, Object> next = map.entrySet().iterator().next();
        String nextKey = next.getKey();
        target.set(STATUS, op);
        String endKey;
        Object value;
        if (next.getValue() instanceof Map) {
			Map<String, Object> v = (Map<String, Object>) next.getValue();
            target.set(ENTRYKEY, nextKey);
            target.set(PROPERTY, v.get(CHANGE_KEY));
            if (v.get(OLD_VALUE) != null) {
                endKey = next.getKey();
				value = v.get(OLD_VALUE);
				value = handleTimeZone(endKey, value, entityType);
                target.set(BV, value);
            }
            if (v.get(NEW_VALUE) != null) {
                endKey = next.getKey();
				value = v.get(NEW_VALUE);
				value = handleTimeZone(endKey, value, entityType);
                target.set(AV, value);
            }
        } else {
			List<Map<String, Object>> v = (List<Map<String, Object>>) map.entrySet().iterator().next().getValue();
            target.set(ENTRYKEY, nextKey);
            String beforeAndAfter = v.get(0).get(CHANGE_KEY).toString().split("\\" + POINT)[0];
            target.set(PROPERTY, beforeAndAfter);
            target.set(NEXT, SEP);
        }
	}

	/**
	 * 日期和时间类型字段，添加处理时区的逻辑，日期类型按用户日期格式展示，时间类型，根据字段的时区属性来格式化展示
	 * @param field
	 * @param value
	 * @param entityType
	 * @return
	 */
	private Object handleTimeZone(String field, Object value, MainEntityType entityType) {

		// Empty values skip the metadata lookup and are shown as logged.
		if (value == null || HRStringUtils.isEmpty(value.toString())) {
			return value;
		}
		String userTimeZone = this.getPageCache().get("userTimeZone");
		// The field is looked up by key among all fields of the bill's entity type; a key not
		// found gives null, which matches neither branch and leaves the value unchanged.
		IDataEntityProperty property = entityType.getAllFields().get(field);
		// 日期类型字段
		if (property instanceof DateProp) {
			try {
				Date date = HRDateTimeUtils.parseDate(value.toString());
				// Date fields ignore the time zone and use the user's date format.
				return ReportTimeZoneUtil.getUserDateFormat().format(date);
			} catch (ParseException ex) {
				LOGGER.error("HRLogDetailPlugin handleTimeZone error: ", ex);
			}
			// 时间类型字段
		} else if (property instanceof DateTimeProp) {
			//  有时区属性的字段
			if (((DateTimeProp) property).getTimeZoneTransType() == 1) {
				try {
					Date date = HRDateTimeUtils.parseDate(value.toString());
					return ReportTimeZoneUtil.getUserDateTimeFormat(TimeZone.getTimeZone(userTimeZone)).format(date);
				} catch (Exception ex) {
					LOGGER.error("HRLogDetailPlugin handleTimeZone error: ", ex);
				}
				// 没有时区属性的字段
			} else {
				try {
					Date date = HRDateTimeUtils.parseDate(value.toString());
					return ReportTimeZoneUtil.getUserDateTimeFormat().format(date);
				} catch (ParseException ex) {
					LOGGER.error("HRLogDetailPlugin handleTimeZone error: ", ex);
				}
			}
		}
		// Reached by non-date fields and by every parse failure, so the logged text is shown as
		// stored.
		return value;
	}

    /**
     * Rebuilds the level-four field rows for the cached four-segment path when the checkbox is
     * cleared; unlike handleFourEntity it neither changes the label text nor sets op from the
     * sub-row's flag, so rows take the status op already holds.
     */
    private void updateSubEntryEntityLine() {
        String key = this.getPageCache().get(ENTRYKEY);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        this.getView().setVisible(Boolean.TRUE, L4, SUBENTRYENTITYLINE);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Set<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet();
        Iterator<Map.Entry<String, Object>> modifyContentEntrySetIt = modifyContentEntrySet.iterator();
        JSONObject subEntryEntityLine = getJsonObject(key, modifyContentEntrySetIt);
        Iterator<Map.Entry<String, Object>> modifySubEntryEntityLineSetIt = subEntryEntityLine.entrySet().iterator();
        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(subEntryEntityLine.entrySet().size());
        while (modifySubEntryEntityLineSetIt.hasNext()) {
            Map<String, Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifySubEntryEntityLineSetIt.next();
            String k = next.getKey();
            Object value = next.getValue();
            // Flag, name and k entries are not fields; every remaining entry is a field change.
            if (OPERATION_FLAG.equals(k) || CHANGE_KEY.equals(k) || KEY_FLAG.equals(k)) {
                continue;
            }
            map.put(k, value);
            list.add(map);
        }
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        String entityId = this.getPageCache().get("entityId");
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityId);
        for (int i = 0; i < list.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            // Values at this level are formatted by field type and time zone, as on first display.
            JSONObject j = (JSONObject) list.get(i).entrySet().iterator().next().getValue();
            String fieldKey = list.get(i).entrySet().iterator().next().getKey();
            target.set(PROPERTY, j.get(CHANGE_KEY));
            target.set(STATUS, op);
            if (j.get(OLD_VALUE) != null) {
                target.set(BV, handleTimeZone(fieldKey, j.get(OLD_VALUE), dataEntityType));
            }
            if (j.get(NEW_VALUE) != null) {
                target.set(AV, handleTimeZone(fieldKey, j.get(NEW_VALUE), dataEntityType));
            }
        }
    }

    /**
     * 当checkbox为true时，只显示修改的值
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Treats the change as the checkbox and reads its new value as a Boolean. Ticking filters
        // the current rows with change; clearing rebuilds the current level from the cached JSON
        // without any filter, so rows with equal values reappear.
        if ((Boolean) e.getChangeSet()[0].getNewValue()) {
            change();
        } else {
            // 判断分录是哪一级
            String key = this.getPageCache().get(ENTRYKEY);
            // 未进入分录时重新加载单据数据
            if (key == null) {
                setBillData();
            } else {
                // Levels one and three hold only drillable rows, which change never removes, so
                // paths with one or three segments have nothing to restore.
                if (!key.contains(POINT)) {
                    return;
                }
                if (key.split("\\" + POINT).length == 2) {
                    updateSubEntry(key);
                } else if (key.split("\\" + POINT).length == 4) {
                    updateSubEntryEntityLine();
                }
            }
            this.getView().updateView(TREEENTRYENTITY);
        }
    }

    /**
     * Builds the level-two rows for a two-segment path exactly as handleSubEntity does, without
     * touching label visibility or text.
     */
    private void updateSubEntry(String key) {
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Set<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet();
        Iterator<Map.Entry<String, Object>> modifyContentEntrySetIt = modifyContentEntrySet.iterator();
        JSONObject modifyEntryEntityLine = new JSONObject();
        while (modifyContentEntrySetIt.hasNext()) {
            modifyEntryEntityLine = getJsonObject(key, modifyContentEntrySetIt, modifyEntryEntityLine);
        }
        Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine.entrySet().iterator();
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        List<Map<String, Object>> containsSubEntryEntityList = Lists.newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        while (modifyEntryEntityLineSet.hasNext()) {
            Map<String, Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifyEntryEntityLineSet.next();
            String k = next.getKey();
            Object value = next.getValue();
            if (OPERATION_FLAG.equals(k) && "+".equals(value)) {
                op = ResManager.loadKDString("● 新增", LOGDETAILPLUGIN_1, HRMP_HBP_FORMPLUGIN);
            } else if (OPERATION_FLAG.equals(k) && DEL.equals(value)) {
                op = ResManager.loadKDString("● 删除", LOGDETAILPLUGIN_2, HRMP_HBP_FORMPLUGIN);
            }
            if (OPERATION_FLAG.equals(k) || CHANGE_KEY.equals(k) || KEY_FLAG.equals(k)) {
                continue;
            }
            map.put(k, value);
            if (value instanceof List) {
                containsSubEntryEntityList.add(map);
            } else {
                list.add(map);
            }
        }
        // As when the level was first shown: plain fields first, so none takes a sub-entry's status.
        list.addAll(containsSubEntryEntityList);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        String entityId = this.getPageCache().get("entityId");
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityId);
        for (int i = 0; i < list.size(); i++) {
            setSubEntryTarget(key, list, currentEntryEntity, i, dataEntityType);
        }
    }

    /**
     * Writes row i of a level-two list. A list value is a sub-entry: op comes from its first
     * sub-row's f, its path is key plus the field key without any flag, and its label is that
     * sub-row's c before the first dot; a map value is a field change with formatted old and new
     * values. Example: key "edu.2+" and field "sub" give entrykey "edu.2+.sub".
     */
    private void setSubEntryTarget(String key, List<Map<String, Object>> list, DynamicObjectCollection currentEntryEntity, int i, MainEntityType dataEntityType) {
        String endKey;
        Object value;
        DynamicObject target = currentEntryEntity.get(i);
        Map.Entry<String, Object> next = list.get(i).entrySet().iterator().next();
        if (next.getValue() instanceof List) {
			List<Map<String, Object>> v = (List<Map<String, Object>>) next.getValue();
            if ("+".equals(v.get(0).get(OPERATION_FLAG))) {
                op = ResManager.loadKDString("● 新增", LOGDETAILPLUGIN_1, HRMP_HBP_FORMPLUGIN);
            } else if (DEL.equals(v.get(0).get(OPERATION_FLAG))) {
                op = ResManager.loadKDString("● 删除", LOGDETAILPLUGIN_2, HRMP_HBP_FORMPLUGIN);
            } else {
                op = ResManager.loadKDString("● 修改", LOGDETAILPLUGIN_0, HRMP_HBP_FORMPLUGIN);
            }
            target.set(ENTRYKEY, key + POINT + next.getKey());
            target.set(PROPERTY, v.get(0).get(CHANGE_KEY).toString().split("\\" + POINT)[0]);
            target.set(NEXT, SEP);
        } else {
			Map<String, Object> v = (Map<String, Object>) next.getValue();
            target.set(PROPERTY, v.get(CHANGE_KEY));
            if (v.get(OLD_VALUE) != null) {
                endKey = next.getKey();
				value = v.get(OLD_VALUE);
				value = handleTimeZone(endKey, value, dataEntityType);
                target.set(BV, value);
            }
            if (v.get(NEW_VALUE) != null) {
                endKey = next.getKey();
				value = v.get(NEW_VALUE);
				value = handleTimeZone(endKey, value, dataEntityType);
                target.set(AV, value);
            }
        }
        target.set(STATUS, op);
	}

	/**
	 * Keeps drillable rows and rows whose old and new values differ, then rebuilds the grid from
	 * them; unlike delSame it keeps no asterisk rows and leaves op untouched.
	 */
	private void change() {
        DynamicObjectCollection filtered;
        Object before;
        Object after;
        Object next;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        filtered = new DynamicObjectCollection();
        for (int i = 0; i < entryEntity.size(); i++) {
            before = entryEntity.get(i).get(BV);
            after = entryEntity.get(i).get(AV);
            next = entryEntity.get(i).getString(NEXT);
            if (SEP.equals(next)) {
                filtered.add(entryEntity.get(i));
            } else if (!before.equals(after)) {
                filtered.add(entryEntity.get(i));
            }
        }
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, filtered.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < filtered.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            target.set(ENTRYKEY, filtered.get(i).get(ENTRYKEY));
            target.set(PROPERTY, filtered.get(i).get(PROPERTY));
            target.set(STATUS, filtered.get(i).get(STATUS));
            target.set(BV, filtered.get(i).get(BV));
            target.set(AV, filtered.get(i).get(AV));
            target.set(NEXT, filtered.get(i).get(NEXT));
        }
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * 日志明细中分录列表的颜色
     *
     * @param e
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        List<RowDataEntity> row = e.getRows();
        List<CellStyle> cellStyleList = Lists.newArrayListWithExpectedSize(row.size());
        // First pass: the next column is shown only when at least one bound row is drillable.
        boolean isExistNext = Boolean.FALSE;
        for (int i = 0; i < row.size(); i++) {
            if (SEP.equals(row.get(i).getDataEntity().get(NEXT))) {
                isExistNext = Boolean.TRUE;
                break;
            }
        }
        for (int i = 0; i < row.size(); i++) {
            // Status texts are compared with the same localised strings the handlers write: added
            // is green, deleted red, and anything else, modified included, blue.
            if (ResManager.loadKDString("● 新增", LOGDETAILPLUGIN_1, HRMP_HBP_FORMPLUGIN)
                    .equals(row.get(i).getDataEntity().get(STATUS))) {
                CellStyle cellStyle = new CellStyle();
                // The row index is the position within this bind event's rows, and only the status
                // cell is coloured.
                cellStyle.setRow(i);
                cellStyle.setForeColor(GREEN_COLOR);
                cellStyle.setFieldKey(STATUS);
                cellStyle.setStyles();
                cellStyleList.add(cellStyle);
            } else if (ResManager.loadKDString("● 删除", LOGDETAILPLUGIN_2, HRMP_HBP_FORMPLUGIN)
                    .equals(row.get(i).getDataEntity().get(STATUS))) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(i);
                cellStyle.setForeColor(RED_COLOR);
                cellStyle.setFieldKey(STATUS);
                cellStyle.setStyles();
                cellStyleList.add(cellStyle);
            } else {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(i);

                cellStyle.setForeColor(BLUE_COLOR);
                cellStyle.setFieldKey(STATUS);
                cellStyle.setStyles();
                cellStyleList.add(cellStyle);
            }
        }
        treeEntryGrid.setCellStyle(cellStyleList);
        if (!isExistNext) {
            this.getView().setVisible(Boolean.FALSE, NEXT);
        } else {
            this.getView().setVisible(Boolean.TRUE, NEXT);
        }
    }

    /**
     * Registers this plugin for grid row clicks, for grid data binding, which sets status colours
     * and the next column, and for clicks on the bill label and the four level labels.
     */
    @Override
    public void initialize() {
        TreeEntryGrid treeentryentity = this.getControl(TREEENTRYENTITY);
        treeentryentity.addRowClickListener(this);
        addClickListeners(BILL, ENTRYENTITY, ENTRYENTITYLINE, SUBENTRYENTITY, SUBENTRYENTITYLINE);
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        treeEntryGrid.addDataBindListener(this);
    }

}
