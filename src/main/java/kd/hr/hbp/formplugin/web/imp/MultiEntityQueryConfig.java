/*
 * Derives a comma-separated field list to query from a query entity type, along with a map from
 * each entity name to its primary-key property. init runs only in the constructor, so a later
 * setQuery does not rebuild either result.
 */
package kd.hr.hbp.formplugin.web.imp;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class MultiEntityQueryConfig {

  private QueryEntityType query;

  /**
   * Comma-joined, de-duplicated field names built by init.
   */
  private String queryFileds;

  /**
   * 实体ID、ID属性名集合
   */
  private Map<String, String> entityPKProMap = Maps.newHashMapWithExpectedSize(16);

  public MultiEntityQueryConfig(QueryEntityType query,List<String> customSelectProps){
    this.query = query;
    init(customSelectProps);
  }

  /**
   * 构造子实体数据集字段
   */
  private void init(List<String> customSelectProps) {
    List<JoinEntity> joinEntities = getQuery().getJoinEntitys();
    // Field aliases containing 'leadername' are dropped.
    List<String> fieldList = query.getSelectFields().stream().map(QuerySelectField::getAlias).filter(field -> !field.contains("leadername"))
        .collect(Collectors.toList());
    // 放入主实体查询字段
    MainEntityType mainType = MetadataServiceHelper.getDataEntityType(this.getQuery().getEntityName());
    if (fieldList.stream().noneMatch(field -> HRStringUtils.equals(field, mainType.getPrimaryKey().getName()))) {
      // The main primary key is added unqualified, while join keys below are qualified with their
      // entity name, for example 'id' versus 'sub.id'.
      fieldList.add(mainType.getPrimaryKey().getName());
    }
    entityPKProMap.put(getQuery().getEntityName(), mainType.getPrimaryKey().getName());
    // 放入子实体查询字段
    joinEntities.stream().forEach(joinEntity -> {
      // 实体别名.ID
      MainEntityType subType = MetadataServiceHelper.getDataEntityType(joinEntity.getEntityName());
      String pk = getDataSetIdKey(joinEntity.getEntityName(), subType.getPrimaryKey().getName());
      if (fieldList.stream().noneMatch(field -> HRStringUtils.equals(field, pk))) {
        fieldList.add(pk);
      }
      entityPKProMap.put(joinEntity.getEntityName(), subType.getPrimaryKey().getName());
    });
    // 添加自定义查询字段
    if(!CollectionUtils.isEmpty(customSelectProps)){
      // Custom fields are appended without a presence check; the set below removes repeats.
      fieldList.addAll(customSelectProps);
    }
    // The HashSet removes repeats but keeps no order, so field order in the string is unspecified.
    this.queryFileds = String.join(",", Sets.newHashSet(fieldList));
  }

  public String getDataSetIdKey(String entityName, String idProp) {
    return entityName + "." + idProp;
  }

  /**
   * Returns null for an entity that is neither the main entity nor one of its joins.
   */
  public String getIdProp(String entityName){
    return entityPKProMap.get(entityName);
  }

  public QueryEntityType getQuery() {
    return query;
  }

  /**
   * Setter method for property query.
   * @param query
   */
  public void setQuery(QueryEntityType query) {
    this.query = query;
  }

  /**
   * Getter method for property queryFileds.
   * @return property value of queryFileds
   */
  public String getQueryFileds() {
    return queryFileds;
  }

  /**
   * Setter method for property queryFileds.
   * @param queryFileds
   */
  public void setQueryFileds(String queryFileds) {
    this.queryFileds = queryFileds;
  }
}
