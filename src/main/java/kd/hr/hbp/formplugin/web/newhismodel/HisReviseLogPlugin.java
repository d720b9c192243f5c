/*
 * Shows, in one tree entry grid, the field-by-field differences between a revised history version
 * and the version that follows it. The user can drill from the top level into the rows of an
 * entry, the fields of one entry row, a nested entry list, and the fields of one nested row.
 * setBillData fetches the difference through assembleDifferenceBo, caches its JSON text in the
 * page cache and fills the top level together with attachment additions and deletions. Every
 * deeper level re-parses that cached JSON and walks it with the dot-separated key cached under
 * entrykey; the key's segment count, one to four, decides which builder runs. Drilling and
 * breadcrumb clicks both end in delSame, which hides rows whose old and new values are equal,
 * while the shared op field carries the status label from the flags read into the rows being
 * filled. entryGridBindData colours those labels, and cellClick downloads changed attachments.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionContrastService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.model.hismodel.AttachmentInfoBo;
import kd.hr.hbp.common.model.hismodel.HisVersionDifferenceBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 历史修订详情
 **/
public class HisReviseLogPlugin extends HRDataBaseEdit implements RowClickEventListener, EntryGridBindDataListener, CellClickListener {
    private static final Log LOGGER = LogFactory.getLog(HisReviseLogPlugin.class);

    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final String HBSS_LOG_VIEW = "hbss_logview";
    private static final String MODIFYCONTENT = "modifycontent";
    private static final String PKID = "pkId";
    private static final String BIZOBJ = "bizobj";
    /**
     * Keys inside each node of the difference JSON: c holds the display name copied to the
     * property column, f holds the flag ("+" or DEL), n the new value copied to av and o the old
     * value copied to bv; every builder that walks a node's keys skips k.
     */
    private static final String NAME_FIELD = "c";
    private static final String KEY_FIELD = "k";
    private static final String FLAG_FIELD = "f";
    private static final String NEW_VALUE_FIELD = "n";
    private static final String OLD_VALUE_FIELD = "o";
    /**
     * Separates the segments of a drill key, and every split escapes it because String.split takes
     * a regular expression. A segment may end in "+" or DEL; that suffix is removed before the
     * segment is used as a JSON key, and for row segments it is also compared with the row's own
     * flag.
     */
    private static final String POINT = ".";
    private static final String DEL = "-";
    private static final String PROPERTY = "property";
    private static final String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";
    private static final String MODIFY_CONTENT = "modifyContent";
    private static final String HIS_REVISE_LOG_PLUGIN_0 = "HisReviseLogPlugin_0";
    private static final String HIS_REVISE_LOG_PLUGIN_1 = "HisReviseLogPlugin_1";
    private static final String HIS_REVISE_LOG_PLUGIN_2 ="HisReviseLogPlugin_2";
    /**
     * Grid field that holds SEP on rows that lead to a deeper level; its column is hidden when no
     * bound row has it.
     */
    public static final String NEXT = "next";
    /**
     * Full-width colon that separates the downLoadUrl marker from the url in an attachment row's
     * key; cellClick cuts the url at this character.
     */
    public static final String COLON = "：";
    public static final String downLoadUrl = "downLoadUrl";


    /**
     * Current status label, shared by all row builders. The builders of the top level, an entry row
     * and a nested element start it as revised; each flag that is read overwrites it, rows built
     * without a flag take whatever was set last, and delSame resets it from the last kept row.
     */
    private String op = ResManager.loadKDString("● 修订",HIS_REVISE_LOG_PLUGIN_0,HRMP_HBP_FORMPLUGIN);

    private final String namePrefix = "● ";

    /**
     * L1 to L4 are shown and hidden together with the labels ENTRYENTITY, ENTRYENTITYLINE,
     * SUBENTRYENTITY and SUBENTRYENTITYLINE respectively, as the drill handlers pair them.
     */
    private static final String L1 = "l1";
    private static final String L2 = "l2";
    private static final String L3 = "l3";
    private static final String L4 = "l4";
    /**
     * BILL and the four keys after it are clickable breadcrumb labels; each one's text is set to
     * the name of the level it opens, and BILL's text is set to the entity name.
     */
    private static final String BILL = "bill";
    private static final String ENTRYENTITY = "entryentity";
    private static final String SUBENTRYENTITY = "subentryentity";
    private static final String ENTRYENTITYLINE = "entryentityline";
    private static final String SUBENTRYENTITYLINE = "subentryentityline";
    /**
     * Used both as the grid field holding each row's drill key and as the page cache key under
     * which the key of the level now shown is kept.
     */
    private static final String ENTRYKEY = "entrykey";
    private static final String TEXT = "text";
    private static final String STATUS = "status";
    /**
     * Written into the next column of rows that lead to a deeper level; every click and filter
     * checks for exactly this value.
     */
    private static final String SEP = ">";
    /**
     * bv and av are the grid's old-value and new-value fields.
     */
    private static final String BV = "bv";
    private static final String AV = "av";
    /**
     * Status colours: green for added, red for deleted, blue for revised rows and for the names of
     * added attachments.
     */
    private static final String RED_COLOR = "#E1453E";
    private static final String GREEN_COLOR = "#26B175";
    private static final String BLUE_COLOR = "#55A0F5";
    private static final String ENTITY_LOCAL_NAME = "entityLocaleName";

    @Override
    public void afterCreateNewData(EventObject e) {
        // setBillData builds the top level from the form's custom parameters, and delSame then
        // hides fields whose values did not change.
        setBillData();
        delSame();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void addItemClickListeners(String... keys) {
        super.addItemClickListeners(keys);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // Only rows whose next column holds SEP can be drilled into; clicks on plain value rows
        // and attachment rows do nothing here.
        int row = evt.getRow();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        String next = entryEntity.get(row).getString(NEXT);
        if (next != null && next.equals(SEP)){
            this.getView().setVisible(Boolean.TRUE, L1, ENTRYENTITY);
            Map<String, Object> text = new HashMap<>();
            String name = entryEntity.get(row).getString(PROPERTY);
            String key = entryEntity.get(row).getString(ENTRYKEY);
            // The clicked row's key becomes the current level. The breadcrumb handlers and
            // propertyChanged read it back to know which level to rebuild and how many segments to
            // keep.
            getPageCache().put(ENTRYKEY,key);
            text.put(TEXT, new LocaleString(name));
            // The entity number cached by setBillData; its metadata decides whether a one-segment
            // key names an entry property.
            String entityId = getPageCache().get("entityId");
            //获取需要点击的实体
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            // Dispatch by segment count, e.g. edu goes to handleMainEntity, edu.2+ to
            // handleSubEntity, edu.2+.sub to handlThreeEntity and edu.2+.sub.5- to
            // handleFourEntity. A key with more segments builds nothing new.
            if (!key.contains(POINT)){
                IDataEntityProperty currentKeyEntity = dataEntityType.findProperty(key);
                // A top-level key that is not an entry property stops here, after the first
                // breadcrumb has been shown and the key cached.
                if(!(currentKeyEntity instanceof EntryProp)){
                    return;
                }
                handleMainEntity(text,key);
            } else if (key.split("\\" + POINT).length == 2){
                handleSubEntity(text,key);
            } else if (key.split("\\" + POINT).length == 3){
                handlThreeEntity(text,key);
            } else if (key.split("\\" + POINT).length == 4){
                handleFourEntity(text,key);
            }
            // The view is refreshed before delSame, which rebuilds the rows once more without
            // unchanged values and refreshes again.
            this.getView().updateView(TREEENTRYENTITY);
            delSame();
        }
    }
    /**
     * Shows the fields of one nested entry row. Its four-segment key names the top-level entry,
     * the row in it, the nested list and the nested row. getJsonObject finds that row's JSON, and
     * each of its plain fields becomes one grid row with old and new values; nothing deeper
     * exists, so no row here is marked for drilling.
     */
    private void handleFourEntity(Map<String, Object> text, String key) {
        this.getView().setVisible(Boolean.TRUE, L4, SUBENTRYENTITYLINE);
        this.getView().updateControlMetadata(SUBENTRYENTITYLINE,text);
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,new TypeReference<LinkedHashMap<String, Object>>() {});
        Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet().iterator();
        JSONObject subEntryEntityLine = getJsonObject(key, modifyContentEntrySet);
        Iterator<Map.Entry<String, Object>> modifySubEntryEntityLineIt = subEntryEntityLine.entrySet().iterator();
        List<Map<String,Object>> list = Lists.newArrayListWithExpectedSize(subEntryEntityLine.entrySet().size());
        // Reset so that a nested row without a flag is labelled revised rather than with the label
        // left over from the previous level.
        op = ResManager.loadKDString("● 修订",HIS_REVISE_LOG_PLUGIN_0,HRMP_HBP_FORMPLUGIN);
        while (modifySubEntryEntityLineIt.hasNext()){
            Map<String,Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifySubEntryEntityLineIt.next();
            String k = next.getKey();
            Object value = next.getValue();
            // The flag sets the label of every row built below, because the rows are filled only
            // after this loop ends, wherever f falls among the keys.
            if (FLAG_FIELD.equals(k) && "+".equals(value)){
                op = ResManager.loadKDString("● 新增",HIS_REVISE_LOG_PLUGIN_1,HRMP_HBP_FORMPLUGIN);
            } else if (FLAG_FIELD.equals(k) && DEL.equals(value)){
                op = ResManager.loadKDString("● 删除",HIS_REVISE_LOG_PLUGIN_2,HRMP_HBP_FORMPLUGIN);
            }
            // Flag, name and key entries describe the nested row itself; every other entry is one
            // changed field and becomes its own single-entry map.
            if (!(FLAG_FIELD.equals(k) || NAME_FIELD.equals(k) || KEY_FIELD.equals(k))) {
                map.put(k,value);
                list.add(map);
            }
        }
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY,list.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < list.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            // Each field value is read as a JSON object that carries c, o and n.
            JSONObject j = (JSONObject)list.get(i).entrySet().iterator().next().getValue();
            target.set(PROPERTY,j.get(NAME_FIELD));
            target.set(STATUS,op);
            // Old and new values are written only when present; a missing o leaves bv, and a
            // missing n leaves av, as the new row holds them.
            if (j.get(OLD_VALUE_FIELD) != null){
                target.set(BV,j.get(OLD_VALUE_FIELD));
            }
            if (j.get(NEW_VALUE_FIELD) != null){
                target.set(AV,j.get(NEW_VALUE_FIELD));
            }
        }
    }

    /**
     * 获取需要点击4级实体的子数据
     */
    private JSONObject getJsonObject(String key, Iterator<Map.Entry<String, Object>> modifyContentEntrySet) {
        // Scans every top-level entry of the cached JSON. Only the entry named by the key's first
        // segment is searched, and subEntryEntity checks each of its rows, so the nested row found
        // last wins. An empty object comes back when nothing matches.
        JSONObject subEntryEntityLine = new JSONObject();
        while (modifyContentEntrySet.hasNext()) {
            Map.Entry<String, Object> next = modifyContentEntrySet.next();
            // The top-level segment is compared with its flag removed.
            String str0 = key.split("\\" + POINT)[0];
            if (str0.endsWith("+") || str0.endsWith(DEL)) {
                str0 = str0.substring(0, str0.length() - 1);
            }
            if (next.getKey().equals(str0)){
                List<JSONObject> list1 = (List<JSONObject>)next.getValue();
                for (JSONObject jo : list1){
                    subEntryEntityLine = subEntryEntity(key, subEntryEntityLine, jo);
                }
            }
        }
        return subEntryEntityLine;
    }

    /**
     * Matches one top-level entry row jo against key segments 1 and 3 and returns the nested row
     * found; it returns the object passed in when jo does not match or holds no matching nested
     * row. For the key edu.2+.sub.5-, jo's name must have 2 as its part after the first dot and +
     * as its flag, and its list under sub is then searched for name part 5 with flag -.
     */
    private JSONObject subEntryEntity(String key, JSONObject subEntryEntityLine, JSONObject jo) {
        String str1 = key.split("\\" + POINT)[1];
        String fStr1 = "";
        if (str1.endsWith("+") || str1.endsWith(DEL)) {
            fStr1 = str1.substring(str1.length() - 1);
            str1 = str1.substring(0, str1.length() - 1);
        }
        // A missing flag becomes an empty string, which matches a key segment that carries no
        // flag.
        String joF1 = jo.get(FLAG_FIELD) == null ? "" : jo.get(FLAG_FIELD).toString();
        // Segments 1 and 3 are matched on the name's second dot part together with the flag.
        if (jo.get(NAME_FIELD).toString().split("\\" + POINT)[1].equals(str1) && HRStringUtils.equals(joF1, fStr1)){
            // Segment 2 names the nested list inside the row and is used as a plain JSON key once
            // its flag is removed.
            String str2 = key.split("\\" + POINT)[2];
            if (str2.endsWith("+") || str2.endsWith(DEL)) {
                str2 = str2.substring(0, str2.length() - 1);
            }
            List<JSONObject> subEntryEntity = (List<JSONObject>)jo.get(str2);
            for (JSONObject j : subEntryEntity){
                String str = key.split("\\" + POINT)[3];
                String fStr = "";
                if (str.endsWith("+") || str.endsWith(DEL)) {
                    fStr = str.substring(str.length() - 1);
                    str = str.substring(0, str.length() - 1);
                }
                String joF = j.get(FLAG_FIELD) == null ? "" :j.get(FLAG_FIELD).toString();
                if (j.get(NAME_FIELD).toString().split("\\" + POINT)[1].equals(str) && HRStringUtils.equals(joF,fStr)) {
                    // When several nested rows match, the last one wins.
                    subEntryEntityLine = j;
                }
            }

        }
        return subEntryEntityLine;
    }
    /**
     * Shows the rows of one nested entry list. getSubEntryEntity finds the list named by key
     * segment 2 inside the top-level entry row named by segments 0 and 1. Every element of that
     * list becomes one drillable row whose key gains a fourth segment.
     */
    private void handlThreeEntity(Map<String, Object> text, String key) {
        this.getView().setVisible(Boolean.TRUE, L3, SUBENTRYENTITY);
        this.getView().updateControlMetadata(SUBENTRYENTITY, text);
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {});
        Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet().iterator();
        List subEntryEntity = new ArrayList<>();
        // Each call consumes exactly one top-level entry from the iterator, so the loop runs once
        // per entry and keeps the list found last. With no match, the empty list yields no rows.
        while (modifyContentEntrySet.hasNext()){
            subEntryEntity = getSubEntryEntity(key, modifyContentEntrySet, subEntryEntity);
        }
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY,subEntryEntity.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < subEntryEntity.size();i++){
            DynamicObject target = currentEntryEntity.get(i);
            Iterator<Map.Entry<String, Object>> it = ((JSONObject)subEntryEntity.get(i)).entrySet().iterator();
            // setThreeTarget advances the iterator by one entry per call and writes the row only
            // when it reaches the name entry, so each element fills its row once.
            while (it.hasNext()) {
                setThreeTarget(key, subEntryEntity, i, target, it);
            }
        }
    }

    /**
     * Handles one entry of a nested element. Entries other than c are passed over, and the c entry
     * writes the whole row, including a label taken from the element's own flag.
     */
    private void setThreeTarget(String key, List subEntryEntity, int i, DynamicObject target, Iterator<Map.Entry<String, Object>> it) {
        Map.Entry<String, Object> next = it.next();
        String k = next.getKey();
        Object v = next.getValue();
        if (NAME_FIELD.equals(k)) {
            // Each nested element carries its own flag. A missing or other flag sets the label to
            // revised.
            op = (String)((JSONObject)subEntryEntity.get(i)).get(FLAG_FIELD);
            if ("+".equals(op)) {
                op = ResManager.loadKDString("● 新增",HIS_REVISE_LOG_PLUGIN_1,HRMP_HBP_FORMPLUGIN);
            } else if (DEL.equals(op)){
                op = ResManager.loadKDString("● 删除",HIS_REVISE_LOG_PLUGIN_2,HRMP_HBP_FORMPLUGIN);
            } else {
                op = ResManager.loadKDString("● 修订",HIS_REVISE_LOG_PLUGIN_0,HRMP_HBP_FORMPLUGIN);
            }
            String fo = ((JSONObject)subEntryEntity.get(i)).get(FLAG_FIELD) == null ? "" : ((JSONObject)subEntryEntity.get(i)).get(FLAG_FIELD).toString();
            // For the key edu.2+.sub and an element named X.5 with flag -, the row's key becomes
            // edu.2+.sub.5-, which a click routes to handleFourEntity.
            target.set(ENTRYKEY, key+POINT+v.toString().split("\\" + POINT)[1]+fo);
            target.set(PROPERTY, v);
            target.set(STATUS, op);
            target.set(NEXT,SEP);
        }
    }

    /**
     * Consumes one top-level entry. When its key equals the first key segment with the flag
     * removed, the row matching segment 1 by name part and flag supplies the list stored under
     * segment 2. Otherwise the list passed in is returned unchanged.
     */
    private List getSubEntryEntity(String key, Iterator<Map.Entry<String, Object>> modifyContentEntrySet, List subEntryEntity) {
        Map.Entry<String, Object> next = modifyContentEntrySet.next();
        String str0 = key.split("\\" + POINT)[0];
        if (str0.endsWith("+") || str0.endsWith(DEL)) {
            str0 = str0.substring(0, str0.length() - 1);
        }
        if (next.getKey().equals(str0)){
            List<JSONObject> list1 = (List<JSONObject>)next.getValue();
            for (JSONObject jo : list1){
                String str = key.split("\\" + POINT)[1];
                String fStr = "";
                if (str.endsWith("+") || str.endsWith(DEL)) {
                    fStr = str.substring(str.length() - 1);
                    str = str.substring(0,str.length() - 1);
                }

                String joF = jo.get(FLAG_FIELD) == null ? "" :jo.get(FLAG_FIELD).toString();

                if (jo.get(NAME_FIELD).toString().split("\\" + POINT)[1].equals(str) && HRStringUtils.equals(joF,fStr)){
                    String str2 = key.split("\\" + POINT)[2];
                    if (str2.endsWith("+") || str2.endsWith(DEL)) {
                        str2 = str2.substring(0, str2.length() - 1);
                    }
                    subEntryEntity = (List<JSONObject>)jo.get(str2);
                }
            }
        }
        return subEntryEntity;
    }
    /**
     * Shows the contents of one top-level entry row named by a two-segment key. Plain fields
     * become value rows, and nested lists become drillable rows keyed by appending the list's JSON
     * key.
     */
    private void handleSubEntity(Map<String, Object> text, String key) {
        this.getView().setVisible(Boolean.TRUE, L2, ENTRYENTITYLINE);
        this.getView().updateControlMetadata(ENTRYENTITYLINE, text);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {});
        Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet().iterator();
        JSONObject modifyEntryEntityLine = new JSONObject();
        // getJsonObject consumes one top-level entry per call and hands back its previous result
        // when nothing matches, so the last matching row is kept.
        while (modifyContentEntrySet.hasNext()){
            modifyEntryEntityLine = getJsonObject(key, modifyContentEntrySet, modifyEntryEntityLine);
        }
        Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine.entrySet().iterator();
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        List<Map<String,Object>> list = Lists.newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        List<Map<String,Object>> containsSubEntryEntityList = Lists.newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        // Start from revised so that an unflagged row does not inherit the previous level's label.
        op = ResManager.loadKDString("● 修订",HIS_REVISE_LOG_PLUGIN_0,HRMP_HBP_FORMPLUGIN);
        while (modifyEntryEntityLineSet.hasNext()){
            Map<String,Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifyEntryEntityLineSet.next();
            String k = next.getKey();
            Object value = next.getValue();
            // A flag on the row object sets the label for every row built from it.
            if (FLAG_FIELD.equals(k) && "+".equals(value)){
                op = ResManager.loadKDString("● 新增",HIS_REVISE_LOG_PLUGIN_1,HRMP_HBP_FORMPLUGIN);
            } else if (FLAG_FIELD.equals(k) && DEL.equals(value)){
                op = ResManager.loadKDString("● 删除",HIS_REVISE_LOG_PLUGIN_2,HRMP_HBP_FORMPLUGIN);
            }
            if (!(FLAG_FIELD.equals(k) || NAME_FIELD.equals(k) || KEY_FIELD.equals(k))) {
                // List values are nested entries; they are held apart so they can be appended
                // after the plain fields.
                if (value instanceof List){
                    map.put(k,value);
                    containsSubEntryEntityList.add(map);
                } else {
                    map.put(k,value);
                    list.add(map);
                }
            }
        }
        // Plain fields must come first. Rows are filled in order, and each nested-list row
        // overwrites op with its first element's flag, so a field placed after one would show that
        // label instead of the entry row's.
        list.addAll(containsSubEntryEntityList);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY,list.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < list.size(); i++) {
            setSubEntryTarget(key, list, currentEntryEntity, i);
        }
    }

    /**
     * Consumes one top-level entry. When it is the entry named by the first key segment, this
     * returns the element whose name part after the first dot equals segment 1 and whose flag
     * equals segment 1's flag; otherwise it returns the object passed in. With the key edu.2+, the
     * element of edu named X.2 with flag + is chosen, while an unflagged X.2 is not.
     */
    private JSONObject getJsonObject(String key, Iterator<Map.Entry<String, Object>> modifyContentEntrySet, JSONObject modifyEntryEntityLine) {
        Map.Entry<String, Object> next = modifyContentEntrySet.next();
        String str0 = key.split("\\" + POINT)[0];
        if (str0.endsWith("+") || str0.endsWith(DEL)) {
            str0 = str0.substring(0, str0.length() - 1);
        }
        if (next.getKey().equals(str0)){
            List<JSONObject> list1 = (List<JSONObject>)next.getValue();
            for (JSONObject jo : list1){
                String str = key.split("\\" + POINT)[1];
                String fStr = "";
                if (str.endsWith("+") || str.endsWith(DEL)) {
                    fStr = str.substring(str.length() - 1);
                    str = str.substring(0,str.length() - 1);
                }

                String joF = jo.get(FLAG_FIELD) == null ? "" :jo.get(FLAG_FIELD).toString();

                if (jo.get(NAME_FIELD).toString().split("\\" + POINT)[1].equals(str) && HRStringUtils.equals(joF,fStr)){
                    modifyEntryEntityLine = jo;
                }
            }

        }
        return modifyEntryEntityLine;
    }

    /**
     * Breadcrumb labels lead back to an upper level: BILL rebuilds the top level, ENTRYENTITY the
     * rows of a top-level entry, ENTRYENTITYLINE the fields of an entry row and SUBENTRYENTITY a
     * nested list. Each works from the key cached on the way down.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        switch (source.getKey()) {
            case BILL:
                // With the cached key gone, propertyChanged treats the view as the top level and
                // rebuilds it through setBillData.
                this.getPageCache().remove(ENTRYKEY);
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
                break;
        }
        // Runs after every case, so even a click on SUBENTRYENTITYLINE, which has no case,
        // re-filters the grid.
        delSame();
    }

    /**
     * Lists the rows of the top-level entry whose JSON key equals the one-segment key, each as a
     * drillable row labelled by its own flag.
     */
    private void handleMainEntity(Map<String, Object> text, String key) {
        this.getView().updateControlMetadata(ENTRYENTITY, text);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {});
        Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet().iterator();
        List<JSONObject> list = new ArrayList<>();
        while (modifyContentEntrySet.hasNext()){
            Map.Entry<String, Object> next = modifyContentEntrySet.next();
            // A one-segment key is the raw top-level key, so it is compared without removing a
            // flag.
            if (next.getKey().equals(key)){
                list = (List<JSONObject>)next.getValue();
            }
        }
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY,list.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < list.size();i++){
            DynamicObject target = currentEntryEntity.get(i);
            if ("+".equals(list.get(i).get(FLAG_FIELD))){
                op = ResManager.loadKDString("● 新增",HIS_REVISE_LOG_PLUGIN_1,HRMP_HBP_FORMPLUGIN);
            } else if (DEL.equals(list.get(i).get(FLAG_FIELD))){
                op = ResManager.loadKDString("● 删除",HIS_REVISE_LOG_PLUGIN_2,HRMP_HBP_FORMPLUGIN);
            } else {
                op = ResManager.loadKDString("● 修订",HIS_REVISE_LOG_PLUGIN_0,HRMP_HBP_FORMPLUGIN);
            }
            String fo = list.get(i).get(FLAG_FIELD) == null ? "" : list.get(i).get(FLAG_FIELD).toString();
            // For the key edu and an element named X.2 with flag +, the row key becomes edu.2+;
            // without a flag it is edu.2.
            target.set(ENTRYKEY, key+POINT+list.get(i).getString(NAME_FIELD).split("\\" + POINT)[1]+fo);
            target.set(PROPERTY, list.get(i).get(NAME_FIELD));
            target.set(STATUS, op);
            target.set(NEXT,SEP);
        }
    }
    /**
     * Climbs back to the rows of the top-level entry named by the first segment of the cached key.
     * It hides every deeper breadcrumb and rebuilds the rows the same way handleMainEntity does.
     */
    private void updateEntryEntity() {
        String key = this.getPageCache().get(ENTRYKEY);
        this.getView().setVisible(Boolean.FALSE,L2,ENTRYENTITYLINE,L3,SUBENTRYENTITYLINE,L4,SUBENTRYENTITY);
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {});
        Iterator<Map.Entry<String, Object>> modifyContentIt = modifyContentMap.entrySet().iterator();
        List<JSONObject> list = new ArrayList<>();
        while (modifyContentIt.hasNext()){
            Map.Entry<String, Object> next = modifyContentIt.next();
            // The first segment is the top-level key, and any flag on it is removed before
            // comparing.
            String str0 = key.split("\\" + POINT)[0];
            if (str0.endsWith("+") || str0.endsWith(DEL)) {
                str0 = str0.substring(0, str0.length() - 1);
            }
            if (next.getKey().equals(str0)){
                list = (List<JSONObject>)next.getValue();
            }
        }
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY,list.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < list.size();i++){
            DynamicObject target = currentEntryEntity.get(i);
            if ("+".equals(list.get(i).get(FLAG_FIELD))){
                op = ResManager.loadKDString("● 新增",HIS_REVISE_LOG_PLUGIN_1,HRMP_HBP_FORMPLUGIN);
            } else if (DEL.equals(list.get(i).get(FLAG_FIELD))){
                op = ResManager.loadKDString("● 删除",HIS_REVISE_LOG_PLUGIN_2,HRMP_HBP_FORMPLUGIN);
            } else {
                op = ResManager.loadKDString("● 修订",HIS_REVISE_LOG_PLUGIN_0,HRMP_HBP_FORMPLUGIN);
            }
            String[] keyArr = key.split("\\" + POINT);
            // The cached key is cut to its first segment inside the row loop, so an entry with no
            // rows leaves the cached key as it was.
            this.getPageCache().put(ENTRYKEY, keyArr[0]);
            String fo = list.get(i).get(FLAG_FIELD) == null ? "" : list.get(i).get(FLAG_FIELD).toString();
            target.set(ENTRYKEY, keyArr[0]+POINT+list.get(i).get(NAME_FIELD).toString().split("\\" + POINT)[1]+fo);
            Object beforeAndAfter =    list.get(i).get(NAME_FIELD);
            target.set(PROPERTY, beforeAndAfter);
            target.set(STATUS, op);
            target.set(NEXT,SEP);
        }
        this.getView().updateView(TREEENTRYENTITY);
    }
    @ExcludeFromJacocoGeneratedReport
    private void updateEntryEntityLine() {
        String key = this.getPageCache().get(ENTRYKEY);
        // A two-segment key means this level is already shown, so nothing is rebuilt.
        if (key.split("\\" + POINT).length == 2){
            return;
        }
        this.getView().setVisible(Boolean.FALSE, L3, SUBENTRYENTITYLINE,L4,SUBENTRYENTITY);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {});
        Iterator<Map.Entry<String, Object>> modifyContenIt = modifyContentMap.entrySet().iterator();
        JSONObject modifyEntryEntityLine = new JSONObject();
        while (modifyContenIt.hasNext()){
            modifyEntryEntityLine = getJsonObject(key, modifyContenIt, modifyEntryEntityLine);
        }
        Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine.entrySet().iterator();
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        List<Map<String,Object>> modifyEntryEntityLineList = Lists.newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        List<Map<String,Object>> containsSubEntryEntityList = Lists.newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        // op is not reset here, so unless the row carries a flag, its plain fields take the label
        // op last held from the deeper level.
        while (modifyEntryEntityLineSet.hasNext()){
            Map<String,Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifyEntryEntityLineSet.next();
            String k = next.getKey();
            Object value = next.getValue();
            if (FLAG_FIELD.equals(k) && "+".equals(value)){
                op = ResManager.loadKDString("● 新增",HIS_REVISE_LOG_PLUGIN_1,HRMP_HBP_FORMPLUGIN);
            } else if (FLAG_FIELD.equals(k) && DEL.equals(value)){
                op = ResManager.loadKDString("● 删除",HIS_REVISE_LOG_PLUGIN_2,HRMP_HBP_FORMPLUGIN);
            }
            if (!(FLAG_FIELD.equals(k) || NAME_FIELD.equals(k) || KEY_FIELD.equals(k))) {
                if (value instanceof List) {
                    map.put(k,value);
                    containsSubEntryEntityList.add(map);
                }else {
                    map.put(k,value);
                    modifyEntryEntityLineList.add(map);
                }
            }
        }
        // Plain fields go first for the same reason as in handleSubEntity.
        modifyEntryEntityLineList.addAll(containsSubEntryEntityList);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY,modifyEntryEntityLineList.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < modifyEntryEntityLineList.size();i++){
            DynamicObject target = currentEntryEntity.get(i);
            Map.Entry<String, Object> next = modifyEntryEntityLineList.get(i).entrySet().iterator().next();
            setLineTarget(key, target, next);
        }
        this.getView().updateView(TREEENTRYENTITY);
    }

    @ExcludeFromJacocoGeneratedReport
    private void setLineTarget(String key, DynamicObject target, Map.Entry<String, Object> next) {
        if (next.getValue() instanceof List){
            List<Map<String, Object>> v = (List<Map<String, Object>>)next.getValue();
            if ("+".equals(v.get(0).get(FLAG_FIELD))){
                op = ResManager.loadKDString("● 新增",HIS_REVISE_LOG_PLUGIN_1,HRMP_HBP_FORMPLUGIN);
            } else if (DEL.equals(v.get(0).get(FLAG_FIELD))){
                op = ResManager.loadKDString("● 删除",HIS_REVISE_LOG_PLUGIN_2,HRMP_HBP_FORMPLUGIN);
            } else {
                op = ResManager.loadKDString("● 修订",HIS_REVISE_LOG_PLUGIN_0,HRMP_HBP_FORMPLUGIN);
            }
            String[] keyArr = key.split("\\" + POINT);
            // Trims the cached key back to its first two segments, matching the entry-row level
            // now shown.
            this.getPageCache().put(ENTRYKEY, keyArr[0]+POINT+keyArr[1]);
            String fo = v.get(0).get(FLAG_FIELD) == null ? "" : v.get(0).get(FLAG_FIELD).toString();
            target.set(ENTRYKEY, keyArr[0]+POINT+keyArr[1]+POINT+next.getKey()+fo);
            // The label shown is the part of the first element's name before its first dot.
            target.set(PROPERTY, v.get(0).get(NAME_FIELD).toString().split("\\" + POINT)[0]);
            target.set(NEXT, SEP);
        }else {
            Map<String, Object> v = (Map<String, Object>)next.getValue();
            target.set(PROPERTY, v.get(NAME_FIELD));
            if (v.get(OLD_VALUE_FIELD) != null){
                target.set(BV,v.get(OLD_VALUE_FIELD));
            }
            if (v.get(NEW_VALUE_FIELD) != null){
                target.set(AV,v.get(NEW_VALUE_FIELD));
            }
        }
        target.set(STATUS, op);
    }

    /**
     * Climbs back from a nested row to its nested list. The local key still holds all four
     * segments, and getSubEntryEntity uses only the first three, so the rows match what
     * handlThreeEntity built.
     */
    private void updateSubEntryEntity() {
        this.getView().setVisible(Boolean.FALSE, L4, SUBENTRYENTITYLINE);
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        String key = this.getPageCache().get(ENTRYKEY);
        // The cached key keeps its first three segments, matching the nested-list level now shown.
        this.getPageCache().put(ENTRYKEY, key.split("\\" + POINT)[0]+POINT+key.split("\\" + POINT)[1]+POINT+key.split("\\" + POINT)[2]);

        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {});
        Iterator<Map.Entry<String, Object>> modifyContentIt = modifyContentMap.entrySet().iterator();
        // The expected size is only a capacity hint, because the list is replaced by the one
        // found.
        List subEntryEntity = Lists.newArrayListWithExpectedSize(modifyContentMap.entrySet().size());
        while (modifyContentIt.hasNext()){
            subEntryEntity = getSubEntryEntity(key, modifyContentIt, subEntryEntity);
        }
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY,subEntryEntity.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < subEntryEntity.size();i++){
            DynamicObject target = currentEntryEntity.get(i);
            Iterator<Map.Entry<String, Object>> it = ((JSONObject)subEntryEntity.get(i)).entrySet().iterator();
            while (it.hasNext()) {
                setTarget(key, subEntryEntity, i, target, it);
            }
        }
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * Works like setThreeTarget, except that the row key is rebuilt from the first three segments
     * of the four-segment key rather than from the whole key.
     */
    private void setTarget(String key, List subEntryEntity, int i, DynamicObject target, Iterator<Map.Entry<String, Object>> it) {
        Map.Entry<String, Object> next = it.next();
        String k = next.getKey();
        Object v = next.getValue();
        if (NAME_FIELD.equals(k)) {
            op = (String)((JSONObject)subEntryEntity.get(i)).get(FLAG_FIELD);
            if ("+".equals(op)) {
                op = ResManager.loadKDString("● 新增",HIS_REVISE_LOG_PLUGIN_1,HRMP_HBP_FORMPLUGIN);
            } else if (DEL.equals(op)){
                op = ResManager.loadKDString("● 删除",HIS_REVISE_LOG_PLUGIN_2,HRMP_HBP_FORMPLUGIN);
            } else {
                op = ResManager.loadKDString("● 修订",HIS_REVISE_LOG_PLUGIN_0,HRMP_HBP_FORMPLUGIN);
            }
            String fo = ((JSONObject)subEntryEntity.get(i)).get(FLAG_FIELD) == null ? "" : ((JSONObject)subEntryEntity.get(i)).get(FLAG_FIELD).toString();
            // For the cached key edu.2+.sub.5- and an element named X.7 without a flag, the row
            // key is edu.2+.sub.7.
            target.set(ENTRYKEY, key.split("\\" + POINT)[0]+POINT+ key.split("\\" + POINT)[1] +POINT+key.split("\\" + POINT)[2]+POINT+v.toString().split("\\" + POINT)[1]+fo);
            target.set(PROPERTY, v);
            target.set(STATUS, op);
            target.set(NEXT,SEP);
        }
    }
    /**
     * Drops value rows whose old and new values are equal and rebuilds the grid from the rest,
     * keeping every drillable row. It runs after each level is built, so unchanged fields are
     * hidden by default.
     */
    private void delSame() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        // An empty grid is left as it is, with no refresh.
        if (entryEntity.size() < 1) {
            return;
        }
        DynamicObjectCollection filtered = new DynamicObjectCollection();
        for (int i = 0; i < entryEntity.size(); i++) {
            Object  before = entryEntity.get(i).get(BV);
            Object  after  = entryEntity.get(i).get(AV);
            Object  next   = entryEntity.get(i).getString(NEXT);
            if (SEP.equals(next)) {
                filtered.add(entryEntity.get(i));
            } else if (!before.equals(after) || String.valueOf(before).contains("*")) {
                filtered.add(entryEntity.get(i));
            }
        }
        // The kept row objects are still read after the grid is cleared, so their values are
        // copied field by field into new rows.
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY,filtered.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < filtered.size();i++){
            DynamicObject target = currentEntryEntity.get(i);
            // op ends up holding the status of the last kept row, which later builders that do not
            // reset it will use.
            op = (String)filtered.get(i).get(STATUS);
            target.set(STATUS,op);
            target.set(ENTRYKEY,filtered.get(i).get(ENTRYKEY));
            target.set(PROPERTY,filtered.get(i).get(PROPERTY));
            target.set(BV,filtered.get(i).get(BV));
            target.set(AV,filtered.get(i).get(AV));
            target.set(NEXT,filtered.get(i).get(NEXT));
        }
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * Builds the top level: one row per top-level field or entry of the difference, followed by
     * one row per attachment added or deleted. All of these rows share the label set by the
     * top-level object's single flag.
     */
    private void setBillData() {
        HisVersionDifferenceBo differenceBo = assembleDifferenceBo();
        if (differenceBo != null && differenceBo.isSuccess()) {//获取数据成功
            //保存待跳转的实体编码
            getPageCache().put("entityId", differenceBo.getEntityNumber());
            Map<String,Object> name = new HashMap<>();
            ILocaleString localeString = differenceBo.getEntityName();
            name.put(TEXT, localeString);
            // The BILL breadcrumb shows the entity's name; the localised value is also cached for
            // the download permission message.
            this.getView().updateControlMetadata(BILL, name);
            if(localeString != null){
                this.getView().getPageCache().put(ENTITY_LOCAL_NAME, localeString.getLocaleValue());
            }
            // Only the top-level breadcrumb stays visible; the deeper labels and their L
            // companions are hidden.
            this.getView().setVisible(Boolean.FALSE, L1, L2, L3, L4, ENTRYENTITY, SUBENTRYENTITY, ENTRYENTITYLINE, SUBENTRYENTITYLINE);
            String modifyContent = differenceBo.getDifferenceInfo();
            //获取附件信息
            List<AttachmentInfoBo> infoBoList = getAttachmentInfo(differenceBo);
            // Every deeper level re-parses this cached text, so it is stored before any drilling
            // can happen.
            this.getPageCache().put(MODIFY_CONTENT, modifyContent);
            // Parsed into a LinkedHashMap so that the rows follow the order of the top-level keys
            // in the text.
            LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {});
            Iterator<Map.Entry<String, Object>> modifyContentIt = modifyContentMap.entrySet().iterator();
            List<Map<String,Object>> list = Lists.newArrayListWithExpectedSize(modifyContentMap.entrySet().size());
            op = ResManager.loadKDString("● 修订",HIS_REVISE_LOG_PLUGIN_0,HRMP_HBP_FORMPLUGIN);
            while (modifyContentIt.hasNext()) {
                Map<String,Object> map = Maps.newHashMapWithExpectedSize(modifyContentMap.entrySet().size());
                Map.Entry<String, Object> next = modifyContentIt.next();
                String key = next.getKey();
                Object value = next.getValue();
                // c and k describe the object itself. f sets the label, where + means added and
                // any other flag value means deleted. Each remaining key becomes a one-entry map
                // and, later, one grid row.
                if (NAME_FIELD.equals(key) || KEY_FIELD.equals(key)){
                    continue;
                } else if (FLAG_FIELD.equals(key)){
                    if ("+".equals(value)){
                        op = ResManager.loadKDString("● 新增",HIS_REVISE_LOG_PLUGIN_1,HRMP_HBP_FORMPLUGIN);
                    } else {
                        op = ResManager.loadKDString("● 删除",HIS_REVISE_LOG_PLUGIN_2,HRMP_HBP_FORMPLUGIN);
                    }
                }else {
                    map.put(key,value);
                    list.add(map);
                }
            }
            this.getModel().deleteEntryData(TREEENTRYENTITY);
            // Field rows come first, then attachment rows; e.g. 3 fields and 2 attachments make 5
            // rows, with rows 3 and 4 reading attachments 0 and 1.
            int size = list.size() + infoBoList.size();
            // With nothing to show, the grid stays empty and no view refresh is made here.
            if (size < 1) {
                return;
            } else {
                this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY,size);
            }
            DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
            for (int i = 0; i < size;i++){
                setBillDataTarget(list, currentEntryEntity, i, infoBoList);
            }
            this.getView().updateView(TREEENTRYENTITY);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private List<AttachmentInfoBo> getAttachmentInfo(HisVersionDifferenceBo differenceBo) {
        //获取附件名称，key：附件标签
        Map<String,String> nameMap = getAttachmentApName(differenceBo.getEntityNumber());
        //原始数据的附件list
        List<Map<String, Object>> oldAttachments = differenceBo.getOldAttachments();
        //历史数据的附件list
        List<Map<String, Object>> newAttachments = differenceBo.getNewAttachments();
        List<String> urlList = new ArrayList<>(16);
        List<AttachmentInfoBo> infoBos = new ArrayList<>();
        Map<String, Map<String, Object>> oldAttachmentsMap = new HashMap<>();
        Map<String, Map<String, Object>> newAttachmentsMap = new HashMap<>();
        if (oldAttachments != null) {
            for (Map<String, Object> attachment : oldAttachments) {
                if (attachment.containsKey("url") && attachment.containsKey("name")) {
                    String url = (String)attachment.get("url");
                    // Each url toggles its presence, so a url seen in both lists cancels out; e.g.
                    // old a,b and new b,c leave a and c. A url seen an odd number of times in all
                    // stays, and if it is in both maps it yields both a delete and an add entry.
                    if (urlList.contains(url)) {
                        urlList.remove(url);
                    } else {
                        urlList.add(url);
                    }
                    oldAttachmentsMap.put(url, attachment);
                }
            }
        }
        if (newAttachments != null) {
            for (Map<String, Object> attachment : newAttachments) {
                if (attachment.containsKey("url") && attachment.containsKey("name")) {
                    String url = (String)attachment.get("url");
                    if (urlList.contains(url)) {
                        urlList.remove(url);
                    } else {
                        urlList.add(url);
                    }
                    newAttachmentsMap.put(url, attachment);
                }
            }
        }
        for (String url : urlList) {
            //如果原始数据不为空，证明此附件被删除
            if (oldAttachmentsMap.containsKey(url)) {
                Map<String, Object> map = oldAttachmentsMap.get(url);
                AttachmentInfoBo bo = new AttachmentInfoBo();
                bo.setOperate("delete");
                // An attachment without a panel key falls back to attachmentpanelap. Its panel
                // name comes from getAttachmentApName and is null when the panel is unknown.
                bo.setAttachmentpanel((String)map.getOrDefault("fattachmentpanel","attachmentpanelap"));
                bo.setName((String)map.get("name"));
                bo.setUrl((String)map.get("url"));
                bo.setAttachmentpanelName(nameMap.get((String)map.getOrDefault("fattachmentpanel","attachmentpanelap")));
                try {
                    // The stored url is URL-encoded as UTF-8, expanded to a full attachment url
                    // and passed through getEncreptURL. If the encoding fails, the error is logged
                    // and the entry keeps no download url.
                    bo.setDownLoadUrl(AttachmentServiceHelper.getEncreptURL(UrlService.getAttachmentFullUrl(URLEncoder.encode((String)map.get("url"), "UTF-8"))));
                } catch (UnsupportedEncodingException e) {
                    LOGGER.error(e.getMessage());
                }
                bo.setEntity(differenceBo.getEntityNumber());
                infoBos.add(bo);
            }
            //如果历史数据不为空，证明此附件被新增
            if (newAttachmentsMap.containsKey(url)) {
                Map<String, Object> map = newAttachmentsMap.get(url);
                AttachmentInfoBo bo = new AttachmentInfoBo();
                bo.setOperate("add");
                bo.setAttachmentpanel((String)map.getOrDefault("fattachmentpanel","attachmentpanelap"));
                bo.setName((String)map.get("name"));
                bo.setUrl((String)map.get("url"));
                bo.setAttachmentpanelName(nameMap.get((String)map.getOrDefault("fattachmentpanel","attachmentpanelap")));
                try {
                    bo.setDownLoadUrl(AttachmentServiceHelper.getEncreptURL(UrlService.getAttachmentFullUrl(URLEncoder.encode((String)map.get("url"), "UTF-8"))));
                } catch (UnsupportedEncodingException e) {
                    LOGGER.error(e.getMessage());
                }
                bo.setEntity(differenceBo.getEntityNumber());
                infoBos.add(bo);
            }

        }
        return infoBos;
    }
    /**
     * 获取附件页签名称
     * @param entityNumber 实体编码
     * @return 附件页签名称
     */
    private Map<String,String> getAttachmentApName(String entityNumber){
        Map<String,String> result = new HashMap<>(8);
        String entityId = "";
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_entitymeta");
        QFilter qFilter = new QFilter("number", "=", entityNumber);
        DynamicObject dy = helper.queryOriginalOne("id" ,qFilter.toArray());
        if(dy != null){
            entityId = dy.getString("id");
        }
        if(StringUtils.isNotBlank(entityId)){
            FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(entityId , MetaCategory.Form);
            for(ControlAp<?> controlAp : metadata.getItems()){
                if(controlAp instanceof AttachmentPanelAp){
                    result.put(controlAp.getKey(),controlAp.getName().getLocaleValue());
                }
            }
        }
        return result;
    }
    /**
     * 获取变更记录信息
     */
    private HisVersionDifferenceBo assembleDifferenceBo() {
        if (!getView().getFormShowParameter().getCustomParams().containsKey("logId")
                || !getView().getFormShowParameter().getCustomParams().containsKey("entityNumber")) {
            return null;
        }
        Long oldId = (Long)getView().getFormShowParameter().getCustomParam("logId");
        String entity = (String)getView().getFormShowParameter().getCustomParam("entityNumber");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        QFilter qFilter = new QFilter("id","=",oldId);
        DynamicObject dy = helper.queryOriginalOne("id,sourcevid", qFilter.toArray());
        if (dy == null) {
            return null;
        }
        long sourceVid = dy.getLong("sourcevid");
        //取同一来源下已修订的版本
        QFilter sourceVidFilter = new QFilter("sourcevid","=",sourceVid)
                .and("datastatus","=", EnumHisDataVersionStatus.REVISED.getStatus());
        // Revised versions of the same source, oldest first, so the element after logId is the
        // next revision.
        DynamicObject[] dys = helper.queryOriginalArray("id",sourceVidFilter.toArray(),"createtime asc");
        // If logId is not among them, the index stays 0, so the second revision is used, or the
        // source when there are fewer than two.
        int index = 0;
        //获取索引
        for (int i = 0; i < dys.length; i++) {
            if (dys[i].getLong("id") == oldId){
                index = i;
                break;
            }
        }
        long newId;
        // E.g. for revisions 101, 102 and 103 of source 50, logId 102 is compared with 103, and
        // logId 103, the last, is compared with 50.
        if (index < dys.length-1){
            newId = dys[index + 1].getLong("id");
        }else {
            newId = sourceVid;
        }
        // Attachment search permission defaults to granted when the caller does not pass it.
        Boolean hasAttachSearchPerm = (Boolean)getView().getFormShowParameter().getCustomParam("hasAttachSearchPerm");
        if(hasAttachSearchPerm == null){
            hasAttachSearchPerm = Boolean.TRUE;
        }
        HisVersionDifferenceBo hisVersionDifferenceBo = null;
        try {
            // The later version is passed first, then the logged one.
            hisVersionDifferenceBo = HisVersionContrastService.getInstance().contrast(entity, newId, oldId,
                    hasAttachSearchPerm);
        } catch (Exception ex){
            LOGGER.info("assembleDifferenceBo error :" + ex.getMessage());
            this.getView().showTipNotification(ResManager.loadKDString("解析数据错误，请联系管理员。",
                    "HisReviseLogPlugin_4", HRMP_HBP_FORMPLUGIN));
        }
        return hisVersionDifferenceBo;
    }

    @ExcludeFromJacocoGeneratedReport
    private void setBillDataTarget(List<Map<String, Object>> list, DynamicObjectCollection currentEntryEntity, int i, List<AttachmentInfoBo> infoBoList) {
        DynamicObject target = currentEntryEntity.get(i);
        if (i < list.size()){
            Map<String, Object> map = list.get(i);
            Map.Entry<String, Object> next = map.entrySet().iterator().next();
            String nextKey = next.getKey();
            target.set(STATUS, op);
            // A map value is a plain field, copied with its name and whatever old and new values
            // it has; the row key is the field's JSON key.
            if (next.getValue() instanceof Map) {
                Map<String, Object> v = (Map<String, Object>)next.getValue();
                target.set(ENTRYKEY, nextKey);
                target.set(PROPERTY, v.get(NAME_FIELD));
                if (v.get(OLD_VALUE_FIELD) != null){
                    target.set(BV,v.get(OLD_VALUE_FIELD));
                }
                if (v.get(NEW_VALUE_FIELD) != null){
                    target.set(AV,v.get(NEW_VALUE_FIELD));
                }
            } else {
                // Any other value is the list of entry rows. The row shows the part of the first
                // element's name before its first dot, keeps the entry's JSON key and is marked
                // for drilling.
                List<Map<String, Object>> v = (List<Map<String, Object>>) ((Map.Entry)list.get(i).entrySet().iterator().next()).getValue();
                target.set(ENTRYKEY, nextKey);
                String beforeAndAfter = v.get(0).get(NAME_FIELD).toString().split("\\" + POINT)[0];
                target.set(PROPERTY, beforeAndAfter);
                target.set(NEXT, SEP);
            }
        }else {
            int index = i - list.size();
            target.set(STATUS, op);
            // The downLoadUrl prefix plus the full-width colon marks this as an attachment row,
            // and cellClick takes the url back from after the colon.
            target.set(ENTRYKEY, "downLoadUrl："+infoBoList.get(index).getDownLoadUrl());
            target.set(PROPERTY, infoBoList.get(index).getAttachmentpanelName());
            // A deleted attachment shows its name as the old value with an empty new value, and an
            // added one the other way round.
            boolean delete = infoBoList.get(index).getOperate().equals("delete");
            if (delete) {
                target.set(BV, infoBoList.get(index).getName());
                target.set(AV, "");
            } else {
                target.set(BV, "");
                target.set(AV, infoBoList.get(index).getName());
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void updateSubEntryEntityLine() {
        String key = this.getPageCache().get(ENTRYKEY);
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        this.getView().setVisible(Boolean.TRUE, L4, SUBENTRYENTITYLINE);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {});
        Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet().iterator();
        JSONObject subEntryEntityLine = getJsonObject(key, modifyContentEntrySet);
        Iterator<Map.Entry<String, Object>> modifySubEntryEntityLineIt = subEntryEntityLine.entrySet().iterator();
        List<Map<String,Object>> list = Lists.newArrayListWithExpectedSize(subEntryEntityLine.entrySet().size());
        while (modifySubEntryEntityLineIt.hasNext()){
            Map<String,Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifySubEntryEntityLineIt.next();
            String k = next.getKey();
            Object value = next.getValue();
            if (!(FLAG_FIELD.equals(k) || NAME_FIELD.equals(k) || KEY_FIELD.equals(k))) {
                map.put(k,value);
                list.add(map);
            }
        }
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY,list.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0;i < list.size();i++){
            DynamicObject target = currentEntryEntity.get(i);
            JSONObject j = (JSONObject)list.get(i).entrySet().iterator().next().getValue();
            target.set(PROPERTY,j.get(NAME_FIELD));
            target.set(STATUS,op);
            if (j.get(OLD_VALUE_FIELD) != null){
                target.set(BV,j.get(OLD_VALUE_FIELD));
            }
            if (j.get(NEW_VALUE_FIELD) != null){
                target.set(AV,j.get(NEW_VALUE_FIELD));
            }
        }
    }






    @Override
    @ExcludeFromJacocoGeneratedReport
    public void propertyChanged(PropertyChangedArgs e) {
        boolean newValue = (boolean)e.getChangeSet()[0].getNewValue();
        if (newValue) {
            change();
        } else {
            String key = this.getPageCache().get(ENTRYKEY);
            // No cached key means the top level. A one-segment key returns at once without a
            // refresh, and a three-segment key rebuilds nothing, so in both cases the rows already
            // shown stay.
            if (key == null) {
                setBillData();
            } else if (!key.contains(POINT)) {
                return;
            } else if (key.split("\\" + POINT).length == 2) {
                updateSubEntry(key);
            } else if (key.split("\\" + POINT).length == 4) {
                updateSubEntryEntityLine();
            }
            this.getView().updateView(TREEENTRYENTITY);
        }
    }



    @ExcludeFromJacocoGeneratedReport
    private void updateSubEntry(String key) {
        String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
        LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {});
        Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet().iterator();
        JSONObject modifyEntryEntityLine = new JSONObject();
        while (modifyContentEntrySet.hasNext()){
            modifyEntryEntityLine = getJsonObject(key, modifyContentEntrySet, modifyEntryEntityLine);
        }
        Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine.entrySet().iterator();
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        List<Map<String,Object>> list = Lists.newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        List<Map<String,Object>> containsSubEntryEntityList = Lists.newArrayListWithExpectedSize(modifyEntryEntityLine.entrySet().size());
        // op is not reset first, so when the row carries no flag its plain fields show the label
        // op last held.
        while (modifyEntryEntityLineSet.hasNext()){
            Map<String,Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifyEntryEntityLineSet.next();
            String k = next.getKey();
            Object value = next.getValue();
            if (FLAG_FIELD.equals(k) && "+".equals(value)){
                op = ResManager.loadKDString("● 新增",HIS_REVISE_LOG_PLUGIN_1,HRMP_HBP_FORMPLUGIN);
            } else if (FLAG_FIELD.equals(k) && DEL.equals(value)){
                op = ResManager.loadKDString("● 删除",HIS_REVISE_LOG_PLUGIN_2,HRMP_HBP_FORMPLUGIN);
            }
            if (!(FLAG_FIELD.equals(k) || NAME_FIELD.equals(k) || KEY_FIELD.equals(k))) {
                map.put(k,value);
                if (value instanceof List){
                    containsSubEntryEntityList.add(map);
                } else {
                    list.add(map);
                }
            }
        }
        // As when the level was first shown: plain fields first, so none takes a sub-entry's status.
        list.addAll(containsSubEntryEntityList);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY,list.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < list.size();i++) {
            setSubEntryTarget(key, list, currentEntryEntity, i);
        }
    }

    /**
     * Fills row i of the entry-row level. A nested list gives a drillable row labelled by its
     * first element's flag and keyed by appending the list's JSON key with no flag; e.g. edu.2+
     * and sub give edu.2+.sub. A plain field copies its name and its old and new values, and keeps
     * the current op.
     */
    private void setSubEntryTarget(String key, List<Map<String, Object>> list, DynamicObjectCollection currentEntryEntity, int i) {
        DynamicObject target = currentEntryEntity.get(i);
        Map.Entry<String, Object> next = list.get(i).entrySet().iterator().next();
        if (next.getValue() instanceof List){
            List<Map<String, Object>> v = (List<Map<String, Object>>)next.getValue();
            if ("+".equals(v.get(0).get(FLAG_FIELD))){
                op = ResManager.loadKDString("● 新增",HIS_REVISE_LOG_PLUGIN_1,HRMP_HBP_FORMPLUGIN);
            } else if (DEL.equals(v.get(0).get(FLAG_FIELD))){
                op = ResManager.loadKDString("● 删除",HIS_REVISE_LOG_PLUGIN_2,HRMP_HBP_FORMPLUGIN);
            } else {
                op = ResManager.loadKDString("● 修订",HIS_REVISE_LOG_PLUGIN_0,HRMP_HBP_FORMPLUGIN);
            }
            target.set(ENTRYKEY, key+POINT+next.getKey());
            target.set(PROPERTY, v.get(0).get(NAME_FIELD).toString().split("\\" + POINT)[0]);
            target.set(NEXT, SEP);
        }else {
            Map<String, Object> v = (Map<String, Object>)next.getValue();
            target.set(PROPERTY, v.get(NAME_FIELD));
            if (v.get(OLD_VALUE_FIELD) != null){
                target.set(BV,v.get(OLD_VALUE_FIELD));
            }
            if (v.get(NEW_VALUE_FIELD) != null){
                target.set(AV,v.get(NEW_VALUE_FIELD));
            }
        }
        target.set(STATUS, op);
    }


    @ExcludeFromJacocoGeneratedReport
    private void change() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        DynamicObjectCollection filtered = new DynamicObjectCollection();
        for (int i = 0; i < entryEntity.size(); i++) {
            Object  before = entryEntity.get(i).get(BV);
            Object  after  = entryEntity.get(i).get(AV);
            Object  next   = entryEntity.get(i).getString(NEXT);
            if (SEP.equals(next)) {
                filtered.add(entryEntity.get(i));
            } else if (!before.equals(after)) {
                filtered.add(entryEntity.get(i));
            }
        }
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY,filtered.size());
        DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < filtered.size();i++){
            DynamicObject target = currentEntryEntity.get(i);
            target.set(ENTRYKEY,filtered.get(i).get(ENTRYKEY));
            target.set(PROPERTY,filtered.get(i).get(PROPERTY));
            target.set(STATUS,filtered.get(i).get(STATUS));
            target.set(BV,filtered.get(i).get(BV));
            target.set(AV,filtered.get(i).get(AV));
            target.set(NEXT,filtered.get(i).get(NEXT));
        }
        this.getView().updateView(TREEENTRYENTITY);
    }


    @ExcludeFromJacocoGeneratedReport
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        List<RowDataEntity> row = e.getRows();
        List<CellStyle> cellStyleList = Lists.newArrayListWithExpectedSize(row.size());
        //判断是否存在可下钻的行
        boolean isExistNext = Boolean.FALSE;
        for(int i = 0;i < row.size();i++){
            if(SEP.equals(row.get(i).getDataEntity().get(NEXT))){
                isExistNext = Boolean.TRUE;
                break;
            }
        }
        for(int i = 0;i < row.size();i++) {
            // Labels are compared with freshly loaded localised strings that use the same resource
            // keys as the ones that set them.
            if (ResManager.loadKDString("● 新增",HIS_REVISE_LOG_PLUGIN_1,HRMP_HBP_FORMPLUGIN).equals(row.get(i).getDataEntity().get(STATUS))) {

                CellStyle cellStyle = new CellStyle();
                //行。
                cellStyle.setRow(i);
                cellStyle.setForeColor(GREEN_COLOR);
                cellStyle.setFieldKey(STATUS);
                cellStyle.setStyles();

                cellStyleList.add(cellStyle);
            } else if (ResManager.loadKDString("● 删除",HIS_REVISE_LOG_PLUGIN_2,HRMP_HBP_FORMPLUGIN).equals(row.get(i).getDataEntity().get(STATUS))){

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
            //附件行变更后的附件名显示为蓝色
            DynamicObject rowDyn = row.get(i).getDataEntity();
            if(rowDyn != null){
                String entryKey = rowDyn.getString("entrykey");
                // An attachment row with a new name is an added attachment, and its name cell is
                // the one cellClick downloads from.
                if(HRStringUtils.isNotEmpty(entryKey) && entryKey.contains(downLoadUrl) && HRStringUtils.isNotEmpty(rowDyn.getString(AV))){
                    CellStyle cellStyle = new CellStyle();
                    //行。
                    cellStyle.setRow(i);
                    cellStyle.setForeColor(BLUE_COLOR);
                    cellStyle.setFieldKey(AV);
                    cellStyle.setStyles();
                    cellStyleList.add(cellStyle);
                }
            }
        }
        treeEntryGrid.setCellStyle(cellStyleList);
        //处理单据是否含有下钻
        if(!isExistNext){
            this.getView().setVisible(Boolean.FALSE,NEXT);
        } else {
            this.getView().setVisible(Boolean.TRUE,NEXT);
        }
    }
    @Override
    public void initialize() {
        TreeEntryGrid treeentryentity = this.getControl(TREEENTRYENTITY);
        treeentryentity.addRowClickListener(this);
        treeentryentity.addCellClickListener(this);
        addClickListeners(new String[]{BILL, ENTRYENTITY, ENTRYENTITYLINE, SUBENTRYENTITY, SUBENTRYENTITYLINE});
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        treeEntryGrid.addDataBindListener(this);
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        if(HRStringUtils.equals(cellClickEvent.getFieldKey(),BV)){
            // Read without a row index, so the value comes from the model's current row.
            String entryKey = (String)this.getModel().getValue(ENTRYKEY);
            //点击已删除的附件时提示附件不存在
            if(HRStringUtils.isNotEmpty(entryKey) && entryKey.contains(downLoadUrl) && HRStringUtils.isNotEmpty((String)this.getModel().getValue(BV))){
                this.getView().showTipNotification(ResManager.loadKDString("附件不存在",
                        "HisReviseLogPlugin_3", HRMP_HBP_FORMPLUGIN));
                return;
            }
        }

        if(HRStringUtils.equals(cellClickEvent.getFieldKey(),AV)){
            String entryKey = (String)this.getModel().getValue(ENTRYKEY);

            if(HRStringUtils.isNotEmpty(entryKey) && entryKey.contains(downLoadUrl) && HRStringUtils.isNotEmpty((String)this.getModel().getValue(AV))){
                //获取附件下载权限
                Boolean hasAttachDownloadPerm = (Boolean)getView().getFormShowParameter().getCustomParam("hasAttachDownloadPerm");
                if(hasAttachDownloadPerm == null){
                    hasAttachDownloadPerm = Boolean.TRUE;
                }
                if(!hasAttachDownloadPerm){
                    //提示没有下载权限
                    String entityLocaleName = getView().getPageCache().get(ENTITY_LOCAL_NAME);
                    if(entityLocaleName == null){
                        entityLocaleName = "";
                    }
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有“%s”的“下载文件”操作的功能权限。",
                            "HisReviseLogPlugin_5", HRMP_HBP_FORMPLUGIN),entityLocaleName));
                    return;
                }
                // E.g. the key downLoadUrl：abc gives abc, which is the encrypted url built in
                // getAttachmentInfo.
                String url = entryKey.substring(entryKey.indexOf(COLON)+1);
                this.getView().download(url);
            }
        }
    }
    @Override
    public void cellDoubleClick(CellClickEvent event) {
    }
}
