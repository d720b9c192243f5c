/*
 * Decides which fields, entries, sub-entries, entry fields and attachment panels on a new-data
 * page for a multi-version record are locked or hidden, and fills those controls with stored
 * values. The public methods first sort each form layout item into maps keyed by MODIFY_LOCK_NUMS
 * and MODIFY_NOT_VISIBLE_NUMS. The sorting uses one of three sources: caller update and share
 * flags, the layout's own lock and visible settings, or the user's field permission rules.
 * setVisibleOrLock then queries the record named by the page's boid parameter for just those
 * properties, splits sub-entries out of the entry maps, and locks, hides and copies values for
 * each kind of control. A separate path copies a non-current version that covers a change date
 * into every field the caller does not allow to be updated. The shared instance has no fields of
 * its own, and all working state lives in the maps passed between the methods.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentFiledService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionSource;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 新增灵活多版本单据信息页布局管控的工具类
 */
public class HisNewDataPageFieldsHandler {

    /**
     * 待锁定属性集合的键
     */
    private static final String MODIFY_LOCK_NUMS = "modifyLockNums";
    /**
     * 待设为不可见属性集合的键
     */
    private static final String MODIFY_NOT_VISIBLE_NUMS = "modifyNotVisibleNums";
    /**
     * Single shared instance, created lazily by getInstance; volatile so that a thread reading it
     * outside the lock sees a fully built object once the reference is non-null.
     */
    private static  volatile HisNewDataPageFieldsHandler handler=null;

    /**
     * 采用单例模式
     */
    public static HisNewDataPageFieldsHandler getInstance(){
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both passed the outer test from each creating an
        // instance. The monitor is DynamicObjectCommonService.class, so this block also waits on
        // any other code that locks that class.
        if(handler==null){
            synchronized(DynamicObjectCommonService.class) {
                if(handler==null){
                    handler = new HisNewDataPageFieldsHandler();
                }
            }
        }
        // Every caller gets the same object; since it keeps no per-call state, concurrent use only
        // shares the maps each call builds for itself.
        return handler;
    }

    /**
     * 设置新增异动异动时间所在的版本数据（个性化管控属性信息）
     */
    public void handlePersonalizedFieldsForChangeBsed(IDataModel model, IFormView view, Date effStartDate,Map<String, Boolean> mapUpdate) {
        // Helper bound to the page's main entity name, used only to load the matching version
        // record below.
        final HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getDataEntityType().getName());
        // 获取当前界面的数据id
        Long currentDataId = HRLongValueParseService.getInstance().getLongValueFromMap(
                view.getFormShowParameter().getCustomParams(), "boid");
        // 获取依据异动起始日期寻找的版本
        QFilter boIdQFilter = new QFilter("boid", "=", currentDataId);
        // Only non-current version rows are considered, and the date filters keep the version
        // whose bsed to bsled range contains effStartDate, both ends inclusive; e.g. a version
        // running from 1 March to 31 March matches a change date of 31 March.
        QFilter versionQFilter = new QFilter("iscurrentversion", "=", false);
        QFilter dateQFilter = new QFilter("bsed", "<=", effStartDate)
                .and(new QFilter("bsled", ">=", effStartDate));
        // Versions that are in effect, waiting to take effect or invalidated qualify; any other
        // data status is excluded from the lookup.
        QFilter dataStatusQFilter = new QFilter("datastatus", "in",
                Stream.of(EnumHisDataVersionStatus.EFFECTING.getStatus(),
                        EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                        EnumHisDataVersionStatus.INVALIDED.getStatus()).collect(Collectors.toSet()));
        // Loads a single matching version; when none exists the method returns and the page keeps
        // the values it already shows.
        DynamicObject versionDy = helper.loadDynamicObject(
                new QFilter[]{boIdQFilter,versionQFilter,dateQFilter,dataStatusQFilter});
        if (versionDy == null) {
            return;
        }
        // 若依据生效日期所在的版本为初始录入版本，直接返回
        String versionSource = versionDy.getString("versionsource");
        // A version that came from the original data entry is never copied onto the page, so the
        // page keeps its current values in that case.
        if (versionSource != null && versionSource.equals(EnumHisVersionSource.ORIGIN_DATA_SINK.getType())) {
            return;
        }

        // 清空界面上原有值，重新设新的版本值
        setNewData(model, mapUpdate, versionDy,view);

    }

    /**
     * 设置新增页面的个性化字段信息
     */
    public void handlePersonalizedFields(IDataModel model, IFormView view, Map<String, Boolean> mapShare,Map<String, Boolean> mapUpdate) {

        MainEntityType mainType = model.getDataEntityType();
        // Reads the runtime form layout of the entity so that every layout item can be sorted by
        // control kind.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(),
                MetaCategory.Form), MetaCategory.Form);

        // Each map holds at most two sets, one under MODIFY_LOCK_NUMS and one under
        // MODIFY_NOT_VISIBLE_NUMS, both filled by collectLockAndVisibleNums.
        Map<String, Set<String>> fieldMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Set<String>> entryMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Set<String>> attachmentMap = Maps.newHashMapWithExpectedSize(16);

        formMeta.getItems().forEach(item -> {
            // Only field, entry and attachment panel items are managed here; every other layout
            // item is ignored.
            if (!(item instanceof FieldAp || item instanceof EntryAp || item instanceof AttachmentPanelAp)) {
                return;
            }
            String propKey = item.getKey();
            String lock = "";
            String visible = "edit";
            // A missing or false update flag locks the item: lock becomes "edit", which
            // collectLockAndVisibleNums reads as locked.
            Boolean allowToUpdate = mapUpdate.get(propKey);
            if (allowToUpdate == null || !allowToUpdate) {
                lock = "edit";
            }
            // Only an explicit false share flag hides the item, while a missing flag leaves
            // visible at "edit", which counts as visible. E.g. update {name:true} and share
            // {name:false} give name hidden but not locked.
            Boolean allowToShare = mapShare.get(propKey);
            if (allowToShare != null && !allowToShare) {
                visible = "";
            }
            // Entry field items are tested ahead of the FieldAp branch and dropped, so on this
            // path no entry field is locked or hidden on its own, and setVisibleOrLock receives an
            // empty entry field map.
            if (item instanceof EntryFieldAp){//分录字段等到分录的时候再处理
                return;
            } else if (item instanceof FieldAp) {
                collectLockAndVisibleNums(fieldMap, visible, lock, propKey);
            } else if (item instanceof AttachmentPanelAp) {
                // Attachment panels are passed an empty lock value, so on this path they can be
                // hidden but never locked.
                collectLockAndVisibleNums(attachmentMap, visible, "", propKey);
            } else {
                // Items left at this point are EntryAp, and each is collected as a whole entry.
                collectLockAndVisibleNums(entryMap, visible, lock, propKey);
            }


        });
        // 添加完成处理是否存在集合中
        Map<String ,IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
        // Drops locked keys that are not fields of the entity, so such layout keys are neither
        // disabled nor added to the stored-record query.
        Set<String> modifyLockNums = fieldMap.get(MODIFY_LOCK_NUMS);
        if(modifyLockNums!=null){
            modifyLockNums.removeIf(num->!allFields.containsKey(num));
        }
        // Runs before bsed, bsled and changedescription are re-enabled, so that re-enable
        // overrides any lock applied to those three here.
        setVisibleOrLock(model, view, fieldMap, entryMap,Collections.emptyMap(), attachmentMap);
        // 生效日期、失效日期和变更说明保持可编辑
        view.setEnable(Boolean.TRUE, new String[]{
                "bsed", "bsled",
                "changedescription"});
    }

    /**
     * 设置插入新增或复制页面的个性化字段信息
     */
    public void handleInsertNewDataPageFields(IDataModel model, IFormView view) {

        MainEntityType mainType = model.getDataEntityType();
        // Same layout read as in handlePersonalizedFields, but here lock and visible come from
        // each item's own layout settings rather than from caller flags.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(),
                MetaCategory.Form), MetaCategory.Form);
        // 待修改的个性化管控属性记录
        Map<String, Set<String>> entryFieldMap = Maps.newHashMapWithExpectedSize(16);
        // Four maps, one per control kind, each keyed by the two constant set names; they stay
        // empty when no item of that kind is locked or hidden.
        Map<String, Set<String>> fieldMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Set<String>> attachmentMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Set<String>> entryMap = Maps.newHashMapWithExpectedSize(16);
        formMeta.getItems().forEach(item -> {
            // 收集是否锁定属性值，和是否可见属性值
            String propKey = item.getKey();
            // The layout's lock and visible strings are passed on unchanged: a lock containing
            // "edit" locks the item, and a non-null visible without "edit" hides it.
            String visible = item.getVisible();
            String lock = item.getLock();
            // Entry field items go to their own map and return at once, ahead of the FieldAp test;
            // items of none of the four kinds fall through untouched.
            if(item instanceof EntryFieldAp){
                collectLockAndVisibleNums(entryFieldMap, visible, lock, propKey);
                return;
            }
            if(item instanceof FieldAp) {
                collectLockAndVisibleNums(fieldMap, visible, lock, propKey);
                return;
            }
            else if (item instanceof AttachmentPanelAp){
                collectLockAndVisibleNums(attachmentMap, visible, lock, propKey);
                return;
            }
            else if (item instanceof EntryAp){
                collectLockAndVisibleNums(entryMap, visible, lock, propKey);
                return;
            }

        });
        // 处理字段权限
        handleFieldPermission(model,fieldMap,entryFieldMap);

        // Permission rules have already been merged into fieldMap and entryFieldMap, so a field
        // locked or hidden by permission is handled exactly like one locked or hidden in the
        // layout.
        setVisibleOrLock(model, view, fieldMap, entryMap, entryFieldMap,  attachmentMap);

    }

    /**
     * 设置数据
     */
    private void setNewData(IDataModel model, Map<String,Boolean> mapUpdate,
                            DynamicObject versionDy,IFormView view) {
        MainEntityType mainType = model.getDataEntityType();

        // Field and entity lookups used to skip layout keys without a data property and to tell
        // sub-entries from plain entries.
        Map<String ,IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
        Map<String ,EntityType> allEntities = mainType.getAllEntities();
        // 获取界面布局对象
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(),
                MetaCategory.Form), MetaCategory.Form);
        // Walks the layout once, so that each field or entry the caller does not allow to update
        // receives the version's value.
        formMeta.getItems().forEach(item -> {
            if (!(item instanceof FieldAp || item instanceof EntryAp )) {
                return;
            }
            String propKey = item.getKey();
            Boolean allowToUpdate = mapUpdate.get(propKey);
            // Items with an explicit true update flag keep whatever the user entered; missing or
            // false flags are overwritten from the version.
            if (allowToUpdate!=null && allowToUpdate){
                return;
            }
            // Entry fields are not copied one at a time; their values arrive with their whole
            // entry in the EntryAp branch.
            if (item instanceof EntryFieldAp){// 分录字段,等到分录时统一处理
                return;
            }
            else if (item instanceof FieldAp){
                if(!allFields.containsKey(propKey)){
                    return;
                }
                if(HRStringUtils.equals(propKey,"bsed")
                        || HRStringUtils.equals(propKey,"bsled")){
                    // 生效日期和失效日期以异动时间为准
                    return;
                }
                // setValue skips system control properties such as boid and datastatus, so only
                // business values are moved across from the version.
                if(versionDy!=null){
                    setValue(model, propKey, versionDy.get(propKey));
                }else{
                    // 清空字段值
                    setValue(model, propKey, null);
                }
            }
            else{
                if(versionDy!=null){
                    // A sub-entry is refilled under each parent row via setSubEntryFieldValue; a
                    // plain entry gets every field of its entity type copied through
                    // setEntryValue, not only fields named in mapUpdate.
                    if(allEntities.get(propKey) instanceof SubEntryType){
                        setSubEntryFieldValue(model, allEntities, versionDy, propKey);
                    }else{
                        Map<String, IDataEntityProperty> entryFields = ((EntityType) model.getDataEntityType()
                            .getAllEntities().get(propKey))
                            .getFields();
                        setEntryValue(model, propKey, versionDy.getDynamicObjectCollection(propKey),
                                entryFields.keySet(),view.getPageId());
                    }
                }else{
                    // With no version to copy, all rows of the entry are removed.
                    model.getEntryEntity(propKey).clear();
                }
                // 重新加载该字段的视图
                view.updateView(propKey);
            }
        });
    }

    /**
     * 设置控件是否锁定或可见
     */
    private void setVisibleOrLock(IDataModel model, IFormView view, Map<String, Set<String>> fieldMap,
                                  Map<String, Set<String>> entryMap,Map<String, Set<String>> entryFieldMap,
                                  Map<String, Set<String>> attachmentMap) {
        // 获取当前界面的数据id
        Long currentDataId = HRLongValueParseService.getInstance().getLongValueFromMap(
            view.getFormShowParameter().getCustomParams(), "boid");
        // 处理附件
        setAttachmentPanelAp(model, view, currentDataId, attachmentMap);
        // 当前数据
        DynamicObject currentDy = null;
        // 是否打开复制历史数据页
        String copyHisPage = view.getPageCache().get("open_copy_his_data_page");
        // When the copy-history page flag is "1", no record is queried and currentDy stays null,
        // so controls below are still locked or hidden but no stored values are written onto them.
        if(!HRStringUtils.equals(copyHisPage, "1")){
            String selectedProp = getAllSelectedProp(model, entryFieldMap, fieldMap, entryMap);
            // An empty property list makes the method return here, after attachments are handled
            // but before any field, entry or sub-entry is locked or hidden.
            if (!HRStringUtils.isNotEmpty(selectedProp)) {
                return;
            }
            // 获取当前数据
            currentDy = HisCommonEntityRepository.queryHisLineDy(
                    model.getDataEntity().getDataEntityType().getName(), currentDataId, selectedProp);
        }
        // 处理字段
        setFieldAp(model, view, currentDy, fieldMap);
        // 将分录和子分录区分处理
        Map<String, Set<String>> subEntryMap = apartEntryAndSubEntry(model, entryMap);
        // Both apart calls remove sub-entry keys from the sets inside entryMap and entryFieldMap,
        // so they must run before setEntryAp and setEntryFieldAp, or sub-entries would be handled
        // as plain entries. getAllSelectedProp ran earlier, so the query above still selected
        // sub-entry properties.
        Map<String, Set<String>> subEntryFieldMap = apartEntryAndSubEntryFields(model, entryFieldMap);
        // 处理分录
        setEntryAp(model, view, currentDy, entryMap);
        // 处理分录字段
        setEntryFieldAp(model, view, currentDy, entryFieldMap);
        // 处理子分录
        setSubEntryAp(model, view, currentDy, subEntryMap);
        // 处理子分录字段
        setSubEntryFieldMap(model, view, currentDy, subEntryFieldMap);
    }

    /**
     * 字段权限处理
     */
    private void handleFieldPermission(IDataModel model,
                                       Map<String, Set<String>> fieldMap,Map<String, Set<String>> entryFieldMap) {
        // The entity number, the application id and the current user identify which field control
        // rules the permission service returns.
        String entityNum = model.getDataEntityType().getName();
        // 获取app的id
        String appNum = model.getDataEntityType().getAppId();
        // The entity's app number is turned into the application id through the metadata cache
        // before the permission service is called.
        String appId = EntityMetadataCache.getAppInfo(appNum).getId();
        // 字段权限对象
        FieldControlRules fieldControlRules = (FieldControlRules)HRMServiceHelper.invokeHRMPService("hrcs","IHRCSDataPermissionService", "getFieldControlRules", new Object[]{
            RequestContext.get().getCurrUserId(), appId, entityNum, Collections.emptyMap()});
        // 获取规则
        List<FieldControlRuleDto> fieldControlRuleDtos = fieldControlRules.getFieldControlRuleDtos();
        // 获取所有字段
        Map<String ,IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();

        // Each rule is applied on its own; a field named by several rules still ends up once in
        // each set, since the sets drop duplicates.
        fieldControlRuleDtos.forEach(rule -> {
            // 判断是否是当前创建组织可以允许的字段
            String mainOrg = model.getDataEntityType().getMainOrg();
            // Only entities with a main organization field are filtered by organization; without
            // one, every rule applies to the record.
            if(HRStringUtils.isNotEmpty(mainOrg)){
                // createOrg stays 0 when the organization value is neither a DynamicObject nor a
                // Long, for instance when it is empty, and then only a rule whose organization set
                // contains 0 applies.
                long createOrg = 0L;
                Object createOrgObj = model.getDataEntity().get(mainOrg);
                if(createOrgObj instanceof DynamicObject){
                    createOrg = ((DynamicObject) createOrgObj).getLong("id");
                }else if(createOrgObj instanceof Long){
                    createOrg = (Long) createOrgObj;
                }
                Set<Long> orgs = Sets.newHashSetWithExpectedSize(16);
                // A rule covers its main organization, plus its sub-organizations when
                // includeSubOrg is set; a record whose organization lies outside that set skips
                // the rule.
                Long mainOrgId = rule.getMainOrgId();
                orgs.add(mainOrgId);
                if(rule.getIncludeSubOrg()){
                    orgs.addAll(rule.getSubOrgId());
                }
                if(!orgs.contains(createOrg)){
                    return;
                }
            }
            // Unreadable fields become hidden and unwritable fields become locked, each sorted
            // into the header or entry field map by collectFieldPermissionFieldNums.
            Set<String> canNotReadFields = rule.getFieldControlRule().getCanNotReadFields();
            // 将不可读的字段收集为不可见字段
            collectFieldPermissionFieldNums(MODIFY_NOT_VISIBLE_NUMS, allFields, canNotReadFields, fieldMap,entryFieldMap);
            // 处理不可编辑字段
            Set<String> canNotWriteFields = rule.getFieldControlRule().getCanNotWriteFields();
            collectFieldPermissionFieldNums(MODIFY_LOCK_NUMS, allFields, canNotWriteFields, fieldMap,entryFieldMap);
        });

    }

    /**
     * 添加字段权限管控字段
     */
    private void collectFieldPermissionFieldNums(String mapKey, Map<String, IDataEntityProperty> allFields,
                                                 Set<String> notPermFields, Map<String, Set<String>> fieldMap,
                                                 Map<String, Set<String>> entryFieldMap) {
        // Names that are not fields of the entity are skipped, so stray rule entries cause no
        // lookups later.
        for(String notPermField:notPermFields){
            IDataEntityProperty property = allFields.get(notPermField);
            if(property==null){
                continue;
            }
            // A property whose parent is an EntryType is filed as an entry field, and all others
            // go to fieldMap. put stores the set, so a fresh set from getOrDefault is kept for
            // later names.
            if(property.getParent() instanceof EntryType){
                 Set<String> notVisibleNums = entryFieldMap.getOrDefault(mapKey, Sets.newHashSetWithExpectedSize(16));
                 notVisibleNums.add(notPermField);
                 entryFieldMap.put(mapKey,notVisibleNums);
            }else{
                 Set<String> notVisibleNums = fieldMap.getOrDefault(mapKey, Sets.newHashSetWithExpectedSize(16));
                 notVisibleNums.add(notPermField);
                 fieldMap.put(mapKey,notVisibleNums);
            }

        }
    }


    /**
     * 获取当前界面的所有属性，这些属性需要去历史数据表里查询
     */
    private String getAllSelectedProp(IDataModel model, Map<String, Set<String>> entryFieldMap, Map<String, Set<String>> fieldMap, Map<String, Set<String>> entryMap) {
        // Builds the select text: header fields by name and entry fields as entry.field, comma
        // separated in no fixed order. E.g. fieldMap lock {name} and entryMap lock {entryA}, whose
        // fields are f1 and f2, gives name,entryA.f1,entryA.f2.
        StringBuilder allSelectedProps = new StringBuilder();
        // 处理字段
        Set<String> allFieldNums = Sets.newHashSetWithExpectedSize(16);
        // Locked and hidden sets are merged first, so a field that is both locked and hidden is
        // selected once.
        allFieldNums.addAll(fieldMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
        allFieldNums.forEach(fieldNum->allSelectedProps.append(fieldNum).append(','));
        //处理分录
        Set<String> allEntryNums = entryMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // 获取分录字段
        getEntryQueryFieldNums(allEntryNums, model, allSelectedProps);
        //处理分录字段
        Set<String> entryFields = entryFieldMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
        // An entry field whose whole entry is already selected is skipped so that it is not listed
        // twice.
        for (String entryField : entryFields) {
            String entryNum = allFields.get(entryField).getParent().getName();
            if(allEntryNums.contains(entryNum)){
                continue;
            }
            allSelectedProps.append(entryNum).append('.').append(entryField).append(',');
        }
        // Drops the trailing comma; an empty builder gives an empty string, which makes
        // setVisibleOrLock return early.
        if(allSelectedProps.length()>1){
            return allSelectedProps.substring(0,allSelectedProps.length()-1);
        }
        return "";
    }

    /**
     * 将待修改的属性放入collectMap中
     */
    private void collectLockAndVisibleNums(Map<String, Set<String>> collectMap, String visible, String lock, String propKey) {
        // A lock string containing "edit" marks the key as locked; a null lock never locks.
        if (lock != null && lock.contains("edit")) {
            // putIfAbsent stores a fresh set on first use; later calls get the stored set back and
            // add to it in place.
            Set<String> modifyLockNums = collectMap.getOrDefault(MODIFY_LOCK_NUMS,Sets.newHashSetWithExpectedSize(16));
            modifyLockNums.add(propKey);
            collectMap.putIfAbsent(MODIFY_LOCK_NUMS, modifyLockNums);
        }

        // A non-null visible string without "edit" marks the key as hidden, so an empty string
        // hides while null never does.
        if (visible != null && !visible.contains("edit")) {
            Set<String> modifyNotVisibleNums = collectMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS,Sets.newHashSetWithExpectedSize(16));
            modifyNotVisibleNums.add(propKey);
            collectMap.putIfAbsent(MODIFY_NOT_VISIBLE_NUMS, modifyNotVisibleNums);
        }
    }

    /**
     * 将分录和子分录属性字段管控信息作区别
     */
    private Map<String, Set<String>> apartEntryAndSubEntry(IDataModel model, Map<String, Set<String>> entryMap) {
        // These are the live sets inside entryMap, and pickSubEntry removes sub-entries from them
        // in place.
        Set<String> modifyLockEntryNums = entryMap.getOrDefault(MODIFY_LOCK_NUMS,Collections.emptySet());
        Set<String> modifyNotVisibleEntryNums = entryMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS,Collections.emptySet());
        // 所有分录对象
        Map<String,EntityType> allEntities = model.getDataEntityType().getAllEntities();
        Map<String, Set<String>> subEntryMap = Maps.newHashMapWithExpectedSize(2);
        // 判断是锁定还是可见
        pickSubEntry(MODIFY_LOCK_NUMS, modifyLockEntryNums, allEntities, subEntryMap);
        pickSubEntry(MODIFY_NOT_VISIBLE_NUMS, modifyNotVisibleEntryNums, allEntities, subEntryMap);
        return subEntryMap;
    }

    /**
     * 将分录和子分录的字段属性字段管控信息作区别
     */
    private Map<String, Set<String>> apartEntryAndSubEntryFields(IDataModel model, Map<String, Set<String>> entryFieldMap) {
        Map<String, Set<String>> subEntryFieldMap = Maps.newHashMapWithExpectedSize(2);
        Set<String> modifyLockEntryFieldNums = entryFieldMap.getOrDefault(MODIFY_LOCK_NUMS,Collections.emptySet());
        Set<String> modifyNotVisibleEntryFieldNums = entryFieldMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS,Collections.emptySet());
        // 所有字段
        Map<String,IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
        // 区分子分录和可锁定和可见的字段
        pickSubEntryFields(MODIFY_LOCK_NUMS, modifyLockEntryFieldNums, allFields, subEntryFieldMap);
        pickSubEntryFields(MODIFY_NOT_VISIBLE_NUMS, modifyNotVisibleEntryFieldNums, allFields, subEntryFieldMap);
        return subEntryFieldMap;
    }

    /**
     * 从entryNums中挑选出subEntry
     */
    private void pickSubEntry(String key, Set<String> entryNums, Map<String, EntityType> allEntities,
                              Map<String, Set<String>> subEntryMap) {
        // An absent key yields the immutable empty set, whose loop has no elements, so remove is
        // never called on it.
        Iterator<String> iterator = entryNums.iterator();
        while (iterator.hasNext()){
            String next = iterator.next();
            // Entries whose entity type is a SubEntryType are added to subEntryMap and then
            // removed through the iterator, which avoids a ConcurrentModificationException while
            // looping.
            if(allEntities.get(next) instanceof SubEntryType){
                Set<String> subEntryNumSet = subEntryMap.getOrDefault(key, Sets.newHashSetWithExpectedSize(16));
                subEntryNumSet.add(next);
                subEntryMap.putIfAbsent(key, subEntryNumSet);
                iterator.remove();
            }
        }
    }

    /**
     * 从entryFieldNums中挑出子分录字段
     */
    private void pickSubEntryFields(String key, Set<String> entryFieldNums, Map<String, IDataEntityProperty> allFields,
                                    Map<String, Set<String>> subEntryFieldMap) {
        Iterator<String> iterator = entryFieldNums.iterator();
        while (iterator.hasNext()){
            String next = iterator.next();
            IDataEntityProperty property = allFields.get(next);
            // Fields whose parent is a SubEntryType move to subEntryFieldMap and leave the entry
            // field set. Every name here must be a field of the entity, since its property is read
            // directly.
            if(property.getParent() instanceof SubEntryType){
                Set<String> subEntryNumSet = subEntryFieldMap.getOrDefault(key, Sets.newHashSetWithExpectedSize(16));
                subEntryNumSet.add(next);
                subEntryFieldMap.putIfAbsent(key, subEntryNumSet);
                iterator.remove();
            }
        }
    }

    /**
     * 设置字段
     */
    private void setFieldAp(IDataModel model, IFormView view, DynamicObject currentDy, Map<String, Set<String>> fieldMap) {

        Set<String> modifyLockFields = fieldMap.getOrDefault(MODIFY_LOCK_NUMS,Collections.emptySet());
        Set<String> modifyNotVisibleFields = fieldMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS,Collections.emptySet());

        // Locked fields are disabled and, when a stored record was loaded, refilled from it, so
        // the page shows the stored value the user cannot change.
        if (modifyLockFields.size() > 0) {
            for(String fieldNum:modifyLockFields){
                view.setEnable(Boolean.FALSE, new String[]{fieldNum});
                if(currentDy!=null){
                    setValue(model, fieldNum, currentDy.get(fieldNum));
                }
            }
        }
        // Hidden fields also receive the stored value, so an unseen field carries the stored value
        // rather than whatever the page held; a field both locked and hidden is set twice.
        if (modifyNotVisibleFields.size() > 0) {
            for(String fieldNum:modifyNotVisibleFields){
                 view.setVisible(Boolean.FALSE, new String[]{fieldNum});
                 if(currentDy!=null){
                     setValue(model, fieldNum, currentDy.get(fieldNum));
                 }
            }
        }
    }

    /**
     * 设置附件
     */
    private void setAttachmentPanelAp(IDataModel model, IFormView view, Object currentDataId, Map<String, Set<String>> fieldMap) {

        Set<String> modifyLockAttachments = fieldMap.getOrDefault(MODIFY_LOCK_NUMS,Collections.emptySet());
        Set<String> modifyNotVisibleAttachments = fieldMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS,Collections.emptySet());
        String entityId = model.getDataEntityType().getName();
        // Each locked panel gets the attachments stored for the boid under its key and is
        // disabled, and all collected lists reach the view in one HisAttachmentTool call.
        if (modifyLockAttachments.size() > 0) {
            Map<String, List<Map<String, Object>>> attachmentMap = Maps.newHashMapWithExpectedSize(modifyLockAttachments.size());
            for (String fieldNum : modifyLockAttachments) {
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityId, currentDataId, fieldNum);
                attachmentMap.put(fieldNum,attachments);
                view.setEnable(Boolean.FALSE, new String[]{fieldNum});
            }
            HisAttachmentTool.setAttachments(view, attachmentMap);
        }

        if (modifyNotVisibleAttachments.size() > 0) {
            Map<String, List<Map<String, Object>>> attachmentMap = Maps.newHashMapWithExpectedSize(modifyNotVisibleAttachments.size());
            for(String fieldNum:modifyNotVisibleAttachments){
                // A panel already filled in the lock branch is not fetched again, but every hidden
                // panel is still hidden.
                if(!modifyLockAttachments.contains(fieldNum)){
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityId, currentDataId, fieldNum);
                    attachmentMap.put(fieldNum, attachments);
                }
                view.setVisible(Boolean.FALSE, new String[]{fieldNum});
            }
            HisAttachmentTool.setAttachments(view, attachmentMap);
        }

    }

    /**
     * 设置分录
     */
    private void setEntryAp(IDataModel model, IFormView view, DynamicObject currentDy,
                            Map<String, Set<String>> fieldMap) {
        Set<String> modifyLockEntryNums = fieldMap.getOrDefault(MODIFY_LOCK_NUMS,Collections.emptySet());
        Set<String> modifyNotVisibleEntryNums = fieldMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS,Collections.emptySet());

        // The union of locked and hidden entries, mapped to every field name of each entry; the
        // new builder only collects select text that is not used here.
        Set<String> allEntryNums = fieldMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // 获取这些分录的信息的字段集合
        Map<String, Set<String>> allEntryFieldNumMap = getEntryQueryFieldNums(allEntryNums, model, new StringBuilder());

        if (modifyLockEntryNums.size() > 0) {
            for(String fieldNum:modifyLockEntryNums){
                view.setEnable(Boolean.FALSE, new String[]{fieldNum});
                if(currentDy!=null){
                    // setEntryFieldsValue copies every entry in allEntryFieldNumMap from
                    // currentDy, not only fieldNum, on each pass.
                    setEntryFieldsValue(model, allEntryFieldNumMap, currentDy, view.getPageId());
                }
            }
        }
        if (modifyNotVisibleEntryNums.size() > 0) {
            for(String fieldNum:modifyNotVisibleEntryNums){
                view.setVisible(Boolean.FALSE, new String[]{fieldNum});
                if(currentDy!=null){
                    setEntryFieldsValue(model, allEntryFieldNumMap, currentDy, view.getPageId());
                }
            }
        }

    }

    /**
     * 设置子分录
     */
    private void setSubEntryAp(IDataModel model, IFormView view, DynamicObject currentDy,
                               Map<String, Set<String>> fieldMap) {
        Set<String> modifyLockSubEntryNums = fieldMap.getOrDefault(MODIFY_LOCK_NUMS,Collections.emptySet());
        Set<String> modifyNotVisibleSubEntryNums = fieldMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS,Collections.emptySet());
        Map<String,EntityType> allEntities = model.getDataEntityType().getAllEntities();

        if (modifyLockSubEntryNums.size() > 0) {
           for(String fieldNum:modifyLockSubEntryNums){
               // Each locked or hidden sub-entry is disabled or hidden as a whole and, when a
               // stored record exists, refilled under each stored parent row by
               // setSubEntryFieldValue.
               view.setEnable(Boolean.FALSE, new String[]{fieldNum});
               if(currentDy!=null){
                   setSubEntryFieldValue(model, allEntities, currentDy, fieldNum);
               }
           }
        }
        if (modifyNotVisibleSubEntryNums.size() > 0) {
            for(String fieldNum:modifyNotVisibleSubEntryNums){
                view.setVisible(Boolean.FALSE, new String[]{fieldNum});
                if(currentDy!=null){
                    setSubEntryFieldValue(model, allEntities, currentDy, fieldNum);
                }
            }
        }

    }

    /**
     * 设置分录字段
     */
    private void setEntryFieldAp(IDataModel model, IFormView view, DynamicObject currentDy, Map<String, Set<String>> fieldMap) {
        Set<String> modifyLockEntryFieldNums = fieldMap.getOrDefault(MODIFY_LOCK_NUMS,Collections.emptySet());
        Set<String> modifyNotVisibleEntryFieldNums = fieldMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS,Collections.emptySet());
        Set<String> allEntryFieldNums = fieldMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        Map<String ,IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();

        // 这些字段的分录
        Map<String, Set<String>> entryNumMap = Maps.newHashMapWithExpectedSize(16);
        // Groups the entry fields by parent entry name; e.g. f1 and f2 of entryA plus g1 of entryB
        // become entryA→{f1,f2} and entryB→{g1}.
        allEntryFieldNums.forEach(entryField -> {
            String entryNum = allFields.get(entryField).getParent().getName();
            Set<String> entryFields = entryNumMap.getOrDefault(entryNum, Sets.newHashSetWithExpectedSize(16));
            entryFields.add(entryField);
            entryNumMap.putIfAbsent(entryNum, entryFields);
        });

        // 设置这些分录的值
        if(currentDy!=null){
            // Only the grouped fields are copied, so other columns of existing page rows keep
            // their values.
            setEntryFieldsValue(model, entryNumMap, currentDy, view.getPageId());
        }

        entryNumMap.forEach((entryNum,entryFieldNums)-> {
            DynamicObjectCollection entryEntity = model.getEntryEntity(entryNum);
            // Locking is applied cell by cell for each row the page entry holds at this point,
            // while hiding works on the whole column without a row index.
            for(int i=0;i<entryEntity.size();i++){
                for(String entryFieldNum:entryFieldNums){
                     if(modifyLockEntryFieldNums.contains(entryFieldNum)){
                        view.setEnable(Boolean.FALSE,i,new String[]{entryFieldNum});
                    }
                    if(modifyNotVisibleEntryFieldNums.contains(entryFieldNum)){
                        view.setVisible(Boolean.FALSE,new String[]{entryFieldNum});
                    }
                }
            }

        });
    }

    /**
     * 获取分录相关的字段集合
     */
    private Map<String, Set<String>> getEntryQueryFieldNums(Set<String> allEntryNums, IDataModel model, StringBuilder selectedProps) {
        // 需要获取的分录字段集合
        Map<String, Set<String>> allEntryFieldNumMap = Maps.newHashMapWithExpectedSize(16);
        for(String entryNum:allEntryNums){
            // 获取分录的所有字段
            Map<String, IDataEntityProperty> entryFields = ((EntityType) model.getDataEntityType()
                    .getAllEntities().get(entryNum)).getFields();
            // For each entry, every field of its entity type is appended as entry.field to
            // selectedProps and recorded in the map, so callers can use either the select text or
            // the map.
            entryFields.forEach((num, prop)-> selectedProps.append(entryNum).append('.').append(num).append(','));

            allEntryFieldNumMap.put(entryNum, entryFields.keySet());
        }
        return allEntryFieldNumMap;
    }

    /**
     * 设置分录的数值
     */
    private void setEntryFieldsValue(IDataModel model, Map<String, Set<String>> allEntryFieldNumMap, DynamicObject currentDy, String pageId) {
        allEntryFieldNumMap.forEach((entryNum,entryFields)-> {
            // The stored rows of currentDy are written into the page's entry by position, limited
            // to the listed fields.
            DynamicObjectCollection entry = currentDy.getDynamicObjectCollection(entryNum);
            setEntryValue(model, entryNum, entry, entryFields,pageId);
        });
    }

    /**
     * 设置子分录字段
     */
    private void setSubEntryFieldMap(IDataModel model, IFormView view, DynamicObject currentDy, Map<String,
            Set<String>> fieldMap) {
            Set<String> modifyLockSubEntryFieldNums = fieldMap.getOrDefault(MODIFY_LOCK_NUMS,Collections.emptySet());
            Set<String> modifyNotVisibleSubEntryFieldNums = fieldMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS,Collections.emptySet());
            // All locked and hidden sub-entry fields, grouped first by sub-entry and then by the
            // sub-entry's parent entry, into entry→sub-entry→fields.
            Set<String> allSubEntryFieldNums = fieldMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            Map<String ,IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
            Map<String ,EntityType> allEntities = model.getDataEntityType().getAllEntities();
            // 这些字段的子分录
            Map<String, Set<String>> subEntryNumMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, Map<String, Set<String>>> entryNumMap = Maps.newHashMapWithExpectedSize(16);
            // 先将子分录的字段包含好
            allSubEntryFieldNums.forEach(entryField -> {
                String subEntryNum = allFields.get(entryField).getParent().getName();
                Set<String> entryFields = subEntryNumMap.getOrDefault(subEntryNum, Sets.newHashSetWithExpectedSize(16));
                entryFields.add(entryField);
                subEntryNumMap.putIfAbsent(subEntryNum, entryFields);
            });
            subEntryNumMap.forEach((subEntryNum,entryFields)->{
                // 子分录的父分录
                String entryNum = allEntities.get(subEntryNum).getParent().getName();
                Map<String, Set<String>> subEntryNumMap1 = entryNumMap.getOrDefault(entryNum, Maps.newHashMapWithExpectedSize(16));
                Set<String> subEntryFields = subEntryNumMap1.getOrDefault(subEntryNum, Sets.newHashSetWithExpectedSize(16));
                subEntryFields.addAll(entryFields);
                subEntryNumMap1.putIfAbsent(subEntryNum, subEntryFields);
                entryNumMap.putIfAbsent(entryNum, subEntryNumMap1);
            });
            // 赋值
            if(currentDy!=null){
               setSubEntryFieldsValue(model, entryNumMap, currentDy);
            }

            // For each parent row on the page, sub-entry cells are disabled by sub-row index j and
            // sub-entry columns are hidden.
            entryNumMap.forEach((entryNum,subEntryNumsMap)-> {
                DynamicObjectCollection entryEntity = model.getEntryEntity(entryNum);
                for(DynamicObject dynamicObject:entryEntity){
                    for(Map.Entry<String, Set<String>> subEntryNumsEntry : subEntryNumsMap.entrySet()){
                        DynamicObjectCollection subEntry = dynamicObject.getDynamicObjectCollection(subEntryNumsEntry.getKey());
                        Set<String> subEntryFields = subEntryNumsEntry.getValue();
                        for(String subEntryField:subEntryFields){
                            for(int j=0;j<subEntry.size();j++){
                                if(modifyLockSubEntryFieldNums.contains(subEntryField)){
                                    view.setEnable(Boolean.FALSE,j,
                                            new String[]{subEntryField});
                                }
                                if(modifyNotVisibleSubEntryFieldNums.contains(subEntryField)){
                                    view.setVisible(Boolean.FALSE,
                                            new String[]{subEntryField});
                                }
                            }
                        }

                    }
                }
            });
    }

    /**
     * 将子分录的数值从历史数据中赋值到现在的数据中
     */
    private void setSubEntryFieldsValue(IDataModel model, Map<String, Map<String, Set<String>>> entryNumMap, DynamicObject currentDy) {
        entryNumMap.forEach((entryNum,subEntryNumMap)-> {
            DynamicObjectCollection entry = currentDy.getDynamicObjectCollection(entryNum);
            // index is the parent row's position in the stored record and is used as the page row
            // index, so stored and page parent rows are paired by position.
            int index = 0;
            for(DynamicObject entryDy:entry){
               for(Map.Entry<String, Set<String>> subEntryNumEntry : subEntryNumMap.entrySet()){

                   DynamicObjectCollection subEntry = entryDy.getDynamicObjectCollection(subEntryNumEntry.getKey());
                   DynamicObjectCollection subCol = (DynamicObjectCollection)model.getValue(subEntryNumEntry.getKey(), index);
                   // A page parent row with no sub-entry collection at that index is skipped,
                   // though index still advances.
                   if(subCol ==null) {
                       continue;
                   }
                   // The page's sub-entry rows are replaced: cleared, then one new row per stored
                   // row, copying only the listed fields; other fields stay as addNew creates
                   // them.
                   subCol.clear();
                   for(DynamicObject subEntryDy:subEntry){
                       DataEntityPropertyCollection properties = subEntryDy.getDynamicObjectType().getProperties();
                       DynamicObject subEntryObj = subCol.addNew();
                       properties.forEach(prop->{
                           if(subEntryNumEntry.getValue().contains(prop.getName())){
                               subEntryObj.set(prop.getName(), subEntryDy.get(prop.getName()));
                           }
                       });
                   }

               }

               index++;
            }
        });
    }

    /**
     * 将子分录的数值赋值
     */
    private void setSubEntryFieldValue(IDataModel model, Map<String, EntityType> allEntities,
                                       DynamicObject currentDy, String subEntryNum) {
        SubEntryType subEntryType = (SubEntryType) allEntities.get(subEntryNum);
        // The parent entry comes from the sub-entry type, and its stored rows drive the loop.
        String entryNum = subEntryType.getParent().getName();
        // 现在的数据赋值成历史数据的值
        DynamicObjectCollection currentEntry = currentDy.getDynamicObjectCollection(entryNum);
        int i=0;
        for(DynamicObject currentEntryDy:currentEntry){
            DynamicObjectCollection currentSubEntry = currentEntryDy.getDynamicObjectCollection(subEntryNum);
            DynamicObjectCollection subCol = (DynamicObjectCollection)model.getValue(subEntryNum, i);
            // i advances before the null check, so a skipped page row keeps later stored rows
            // paired with the right page rows.
            i++;
            if(subCol == null){
                continue;
            }
            subCol.clear();
            for(DynamicObject currentSubEntryDy:currentSubEntry){
                DataEntityPropertyCollection properties = currentSubEntry.getDynamicObjectType().getProperties();
                DynamicObject subEntryObj = subCol.addNew();
                properties.forEach(prop->{
                    // Every property of the stored sub-entry row is copied except id, seq,
                    // masterid and multilanguagetext, so new rows do not take over the stored
                    // rows' id or sequence.
                    if(HRStringUtils.equals("id", prop.getName())
                            || HRStringUtils.equals("seq", prop.getName())
                            || HRStringUtils.equals("masterid", prop.getName())
                            || HRStringUtils.equals("multilanguagetext", prop.getName())){
                        return;
                    }
                    subEntryObj.set(prop.getName(), currentSubEntryDy.get(prop.getName()));
                });
            }
        }

    }

    /**
     * 数据赋值
     */
    private void setValue(IDataModel model, String propertyName, Object propVal) {

        // A multi-select base data value becomes an array of the referenced primary keys read from
        // fbasedataid, dropping null rows and null references. This branch does not consult the
        // control property list below.
        if (propVal instanceof MulBasedataDynamicObjectCollection){
            model.setValue(propertyName, ((MulBasedataDynamicObjectCollection) propVal).stream().filter(data ->data!=null && data.getDynamicObject("fbasedataid")!=null)
                    .map(data -> data.getDynamicObject("fbasedataid").getPkValue())
                    .toArray());
        }else{
            // 管控属性不处理
            if(HRStringUtils.equals(propertyName,"id")
                    || HRStringUtils.equals(propertyName,"masterid")
                    || HRStringUtils.equals(propertyName,"datastatus")
                    || HRStringUtils.equals(propertyName,"versionsource")
                    || HRStringUtils.equals(propertyName,"modifier")
                    || HRStringUtils.equals(propertyName,"modifytime")
                    || HRStringUtils.equals(propertyName,"status")
                    || HRStringUtils.equals(propertyName,"boid")
                    || HRStringUtils.equals(propertyName,"iscurrentversion")
                    || HRStringUtils.equals(propertyName,"ismodify")
                    || HRStringUtils.equals(propertyName,"changebsed")
                    || HRStringUtils.equals(propertyName,"hisversion")
                    || HRStringUtils.equals(propertyName,"firstbsed")
            ){
                return;
            }
            // Any property outside that control list is written through model.setValue as given,
            // including null.
            model.setValue(propertyName, propVal);
        }
    }

    /**
     * 设置分录及分录字段值
     */
    private void setEntryValue(IDataModel model, String entryNum, DynamicObjectCollection entry, Set<String> entryFields, String pageId) {
        // Rows are created only when the page entry holds exactly its default rows: e.g.
        // defaultRows 1, one page row and three stored rows give createRowCount 2 and three page
        // rows. A page that already has extra rows gets none added.
        int defaultRows = ((EntryProp)model.getDataEntityType().getProperty(entryNum)).getDefaultRows();
        int createRowCount = 0;
        int entryCount = model.getEntryEntity(entryNum).size() - defaultRows;
        if (entryCount == 0) {
            createRowCount = entry.size() - defaultRows;
        }
        // A stored entry with no more rows than the default gives zero or less, and nothing is
        // created.
        if (createRowCount > 0) {
            model.batchCreateNewEntryRow(entryNum,createRowCount);
        }
        int i=0;
        // Values are written into the page's own entry collection, which is set back on the entry
        // at the end.
        DynamicObjectCollection newDynamicObjectCollection = (DynamicObjectCollection)model.getValue(entryNum);
        for(DynamicObject entryDy:entry){
            // Stored rows beyond the page's row count are dropped.
            if(i >= newDynamicObjectCollection.size()){
                break;
            }
            DynamicObject dyNewRow = (DynamicObject) newDynamicObjectCollection.get(i);
            // A null stored or page row is skipped without advancing i, so the next stored row is
            // written to the same page row.
            if(entryDy==null || dyNewRow==null){
                continue;
            }
            for(String entryField:entryFields){
                if(model.getEntryEntity(entryNum).size()> i){
                    Object value = entryDy.get(entryField);
                    // Null stored values are skipped, leaving the page row's existing value
                    // unchanged.
                    if(value == null){
                        continue;
                    }
                    // Multi-select base data is rebuilt through copyNewMulBaseData with the page
                    // id rather than assigned directly; every other value is set as read from the
                    // stored row.
                    if(value instanceof MulBasedataDynamicObjectCollection){
                        // 多选基础资料需要新创建
                        MulBasedataDynamicObjectCollection newMulBaseData = HisAttachmentFiledService
                                .getInstance().copyNewMulBaseData((MulBasedataDynamicObjectCollection) value,pageId);
                        dyNewRow.set(entryField, newMulBaseData);
                    }else{
                        dyNewRow.set(entryField, entryDy.get(entryField));
                    }
                }

            }
            i++;
        }
        // Sets the filled collection back on the entry property once all rows are written.
        model.setValue(entryNum, newDynamicObjectCollection);
    }

}
