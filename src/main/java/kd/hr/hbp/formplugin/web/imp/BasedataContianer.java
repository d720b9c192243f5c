/*
 * Bulk-loads the basedata rows that imported values refer to, and the id sets the import later
 * checks those values against. Callers register descriptors with addBasedataQuery, then call
 * queryBaseDataRef or queryBasedataFromStore to fill the caches. The getters only read the caches
 * and return a new empty collection for a key that was never filled. Four Guava tables hold the
 * results: loaded rows, ids the user may reference, strategy-filtered ids per use org, and the
 * main-org permission scope.
 */
package kd.hr.hbp.formplugin.web.imp;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.ObjectArrays;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.formplugin.web.multisheet.helper.MultiSheetHelper;

import org.apache.commons.lang3.StringUtils;

public class BasedataContianer {

  private static final Log LOG = LogFactory.getLog(BasedataContianer.class);

  /**
   * Rows keyed by base entity id, then import value. A key is written only when the load returned
   * rows, so an empty result stays absent and is queried again on the next pass.
   */
  private Table<String, String, List<DynamicObject>> basedataTable = HashBasedTable.create();
  /**
   * Permitted ids keyed by parent entity number, then base entity id. Queries that share both keys
   * merge their ids into one set.
   */
  private Table<String, String, Set<Long>> hasPermBasedataTable = HashBasedTable.create();
  /**
   * Ids returned by the base data service filter, keyed by base entity id, then use-org value.
   */
  private Table<String, String, List<Long>> hasStrategyPermBasedataTable = HashBasedTable.create();
  private List<BasedataQueryDesc> basedataList = Lists.newArrayList();
  /**
   * Org ids the current user may use, keyed by parent entity number, then main-org field name.
   */
  private Table<String, String, List<Long>> orgPermScope = HashBasedTable.create();

  /**
   * Each registered query can trigger several service loads: its rows unless cached, its permitted
   * ids, and at most one org permission lookup per parent entity. Use-org strategy ids are
   * resolved in a second loop, so every row load has finished before any strategy lookup reads the
   * row cache.
   */
  public void queryBaseDataRef() {
    for (BasedataQueryDesc query : basedataList) {
      String fieldName = query.getProp().getName();
      String baseEntityId = query.getProp().getBaseEntityId();


      // The owner is read through the concrete property class. For a field on an entry, the owner
      // is the EntryType, and the main entity one level above it supplies the number and main-org
      // field.
      IDataEntityType parent =
          (query.getProp() instanceof MulBasedataProp) ? ((MulBasedataProp) query.getProp())
              .getParent() : ((BasedataProp) query.getProp()).getParent();
      String parentEntityNumber;
      MainEntityType mainEntityType;
      if (parent instanceof EntryType) {
        parentEntityNumber = parent.getParent().getName();
        mainEntityType = (MainEntityType) parent.getParent();
      } else {
        parentEntityNumber = parent.getName();
        mainEntityType = (MainEntityType) parent;
      }
      String importValue = query.getImportValue();
      String useOrgValue = query.getUseOrg();
      // Rows are loaded with getHisQFiltrs, so they are limited to enabled and current-version
      // records when the base entity has those.
      if (CollectionUtils.isEmpty(getBasedata(baseEntityId, importValue))) {
        // 批量查询基础资料所有数据
        Set<String> selectProp = query.getSelectProp();
        if (StringUtils.isNoneEmpty(useOrgValue)) {
          // This adds to the descriptor's own select set, so the loaded rows also carry the
          // use-org field.
          selectProp.add(query.getUseOrgJson().getString("useorgfieldkey"));
        }
        DynamicObject[] basedataArr =
            BusinessDataServiceHelper.load(baseEntityId, String.join(",", selectProp),
                query.getHisQFiltrs());
        if (basedataArr.length > 0) {
          basedataTable.put(query.getProp().getBaseEntityId(), importValue,
              Lists.newArrayList(basedataArr));
        }
      }
      // 保存有引用一样数据的基础资料权限
      QFilter[] concatQfilter = ObjectArrays.concat(query.getHisQFiltrs(),
          new QFilter[]{MultiSheetHelper.handlePermBaseDataReference(parentEntityNumber, fieldName)},
          QFilter.class);
      // The same conditions plus the reference-permission filter for this field on the parent
      // entity are loaded as ids only.
      DynamicObject[] ids = BusinessDataServiceHelper.load(baseEntityId, "id", concatQfilter);
      if (ids.length > 0) {
        // If the set already exists, it is changed in place. Example: an earlier query gave {1,2},
        // and this one gives {2,3}, so the set becomes {1,2,3}.
        Set<Long> tempIds = hasPermBasedataTable.get(parentEntityNumber, baseEntityId);
        if (Objects.isNull(tempIds)) {
          tempIds = Arrays.stream(ids).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        } else {
          for (DynamicObject dy : ids) {
            tempIds.add(dy.getLong("id"));
          }
        }
        hasPermBasedataTable.put(parentEntityNumber, baseEntityId, tempIds);
      }
      // 保存主组织范围权限数据
      String mainOrg = mainEntityType.getMainOrg();
      // 避免重复查询，这里只会查一次
      if (fieldName.equals(mainOrg) && Objects.isNull(orgPermScope.get(parentEntityNumber, mainOrg))) {
        // Only the field that is the main entity's main org reaches here. Its app id is resolved
        // through the app metadata cache.
        String appId = AppMetadataCache.getAppInfo(mainEntityType.getAppId()).getId();
        String orgViewType = PermCommonUtil.getPermOrgViewScheme(parentEntityNumber);
        LOG.info(
            "BasedataContianer--queryBaseDataRef(),orgViewType:{},appId:{},parentEntityNumber:{}",
            orgViewType, appId, parentEntityNumber);
        // Asks for every org the current user holds for this entity under the entity's org view
        // scheme.
        HasPermOrgResult result = PermissionServiceHelper
            .getAllPermOrgs(RequestContext.get().getCurrUserId(), orgViewType, appId,
                parentEntityNumber, "47150e89000000ac");
        // A value is written on every branch, so the null check above stops later queries from
        // repeating this lookup.
        if (result.hasAllOrgPerm()) {
          orgPermScope.put(parentEntityNumber, mainOrg, OrgUnitServiceHelper.getAllOrg("11"));
        } else {
          // -1表示无组织权限
          orgPermScope.put(parentEntityNumber, mainOrg,
              (Objects.isNull(result.getHasPermOrgs()) || result.getHasPermOrgs().size()
                  == 0) ? Collections.singletonList(-1L)
                  : result.getHasPermOrgs());
        }
      }
    }
    // 保存通过策略函数过滤后权限基础资料数据
    for (BasedataQueryDesc query : basedataList) {
      // Only queries with a non-empty use-org value get a strategy lookup.
      String baseEntityId = query.getProp().getBaseEntityId();
      String useOrgValue = query.getUseOrg();
      if (StringUtils.isNotEmpty(useOrgValue)) {
        queryStrategyPerm(query, baseEntityId, useOrgValue);
      }
    }
    LOG.info(
        "BasedataContianer--queryBaseDataRef(),hasPermBasedataTable:{},hasStrategyPermBasedataTable:{},orgPermScope:{}",
        hasPermBasedataTable.toString(), hasStrategyPermBasedataTable.toString(),
        orgPermScope.toString());
  }

  /**
   * Finds the use-org row in the row cache under the use-org entity number and use-org value. It
   * passes that row's id and the base entity id to the base data service to get a filter, then
   * stores the ids that filter selects. A stored empty list counts as empty at the top check, so
   * it is fetched again next time.
   */
  private void queryStrategyPerm(BasedataQueryDesc query, String baseEntityId,
      String useOrgValue) {
    if (CollectionUtils
        .isEmpty(hasStrategyPermBasedataTable.get(baseEntityId, useOrgValue))) {
      String useOrgEntityNum = query.getUseOrgJson().getString("useorgentitynum");
      if (getBasedata(useOrgEntityNum, useOrgValue).size() == 0) {
        // 没有使用组织，结果集为空，终止后续逻辑
        LOG.info(
            "BasedataContianer--queryStrategyPerm(),useOrgEntityNum:{},useOrgValue:{} is not exists",
            useOrgEntityNum, useOrgValue);
        return;
      }
      // If several rows match the use-org value, the first cached row's id is used.
      QFilter baseDataQFilter =
          (QFilter) DispatchServiceHelper.invokeBOSService("bos", "IBaseDataService",
              "getBaseDataFilter", new Object[]{baseEntityId,
                  getBasedata(useOrgEntityNum, useOrgValue).get(0).getLong("id")});
      DynamicObject[] ids =
          BusinessDataServiceHelper.load(baseEntityId, "id", new QFilter[]{baseDataQFilter});
      hasStrategyPermBasedataTable.put(baseEntityId, useOrgValue,
          Arrays.stream(ids).map(dy -> dy.getLong("id")).collect(Collectors.toList()));

    }
  }

  /**
   * Fills only the row cache, using getQFiltrs. That skips the current-version condition and the
   * use-org column and computes no permission data.
   */
  public void queryBasedataFromStore() {
    basedataList.forEach(query -> {
      List<DynamicObject> basedataCol =
          getBasedata(query.getProp().getBaseEntityId(), query.getImportValue());
      if (CollectionUtils.isEmpty(basedataCol)) {
        // 批量查询基础资料所有数据
        DynamicObject[] basedataArr =
            BusinessDataServiceHelper.load(query.getProp().getBaseEntityId(),
                String.join(",", query.getSelectProp()), query.getQFiltrs());
        if (basedataArr.length > 0) {
          basedataTable.put(query.getProp().getBaseEntityId(), query.getImportValue(),
              Lists.newArrayList(basedataArr));
        }
      }
    });
  }

  /**
   * A query is ignored when a registered one has the same field name, parent entity, import key,
   * import value and use-org value. The first registration is kept.
   */
  public void addBasedataQuery(BasedataQueryDesc query) {
    Optional<BasedataQueryDesc> any = basedataList.stream().filter(
            basedata -> basedata.getProp().getName().equals(query.getProp().getName())
                && basedata.getParentEntity().equals(query.getParentEntity())
                && basedata.getImportKey().equals(query.getImportKey())
                && basedata.getImportValue().equals(query.getImportValue())
                && basedata.getUseOrg().equals(query.getUseOrg()))
        .findAny();
    if (!any.isPresent()) {
      basedataList.add(query);
    }
  }

  /**
   * Returns the cached list itself, so changes by a caller alter the cache. A missing key yields a
   * new empty list that is not stored.
   */
  public List<DynamicObject> getBasedata(String baseEntityId, String importValue) {
    List<DynamicObject> dynamicObjectList = basedataTable.get(baseEntityId, importValue);
    if (Objects.nonNull(dynamicObjectList)) {
      return dynamicObjectList;
    }
    return Lists.newArrayListWithExpectedSize(0);
  }

  public Set<Long> getPermBasedata(String parentEntityNum, String baseEntityId) {
    Set<Long> dynamicObjectList = hasPermBasedataTable.get(parentEntityNum, baseEntityId);
    if (Objects.nonNull(dynamicObjectList)) {
      return dynamicObjectList;
    }
    return Sets.newHashSetWithExpectedSize(0);
  }

  public List<Long> getPermScopeBasedata(String parentEntityNum, String fieldKey) {
    List<Long> dynamicObjectList = orgPermScope.get(parentEntityNum, fieldKey);
    if (Objects.nonNull(dynamicObjectList)) {
      return dynamicObjectList;
    }
    return Lists.newArrayListWithExpectedSize(0);
  }

  public List<Long> getStrategyPermBasedata(String baseEntityId, String useOrgValue) {
    List<Long> dynamicObjectList = hasStrategyPermBasedataTable.get(baseEntityId, useOrgValue);
    if (Objects.nonNull(dynamicObjectList)) {
      return dynamicObjectList;
    }
    return Lists.newArrayListWithExpectedSize(0);
  }

  /**
   * findAny picks one of the descriptors with this field name, or returns null when none match.
   */
  public BasedataQueryDesc getBasedataProperty(String fieldKey) {
    Optional<BasedataQueryDesc> mulbasedatafield =
        basedataList.stream().filter(field -> field.getProp().getName().equals(fieldKey)).findAny();
    return mulbasedatafield.orElse(null);
  }

  /**
   * The match also needs the use-org value, which separates descriptors of one field imported
   * under different use orgs.
   */
  public BasedataQueryDesc getBasedataProperty(String fieldKey, String useOrgValue) {
    Optional<BasedataQueryDesc> mulbasedatafield =
        basedataList.stream().filter(
                field -> field.getProp().getName().equals(fieldKey) && field.getUseOrg()
                    .equals(useOrgValue))
            .findAny();
    return mulbasedatafield.orElse(null);
  }
}
