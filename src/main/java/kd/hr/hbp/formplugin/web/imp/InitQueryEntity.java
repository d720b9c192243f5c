/*
 * Builds the list of entities an import covers, and a matching query config, from the import
 * form's entity type. Only a query entity type adds entries and replaces the config. For any other
 * type the list is unchanged and the queryConfig argument is returned as passed.
 */
package kd.hr.hbp.formplugin.web.imp;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.MetadataServiceHelper;

public class InitQueryEntity {

  /**
   * Only a QueryEntityType fills entitiesList: the main entity first, then one entry per join
   * entity. The query config made here is returned to the caller.
   */
  public static MultiEntityQueryConfig initImportMainEntityType(final ImportContext conf, MultiEntityQueryConfig queryConfig,List<ImportEntity> entitiesList,  List<String> fields) {
    MainEntityType mainType = MetadataServiceHelper.getDataEntityType(conf.getBillFormId());
    List<JoinEntity> joinEntities = null;
    String parentEntityName = null;
    ImportEntity mainEntity = new ImportEntity();
    if (mainType instanceof QueryEntityType) {
      QueryEntityType queryEntityType = (QueryEntityType) mainType;
      queryEntityType.getSelectFields();
      // Replaces the argument, so callers must use the returned config.
      queryConfig = new MultiEntityQueryConfig(queryEntityType, fields);
      joinEntities = ((QueryEntityType) mainType).getJoinEntitys();
      parentEntityName = ((QueryEntityType) mainType).getEntityName();
      mainEntity.setMainEntity(true);
      mainEntity.setEntityName(parentEntityName);
      entitiesList.add(mainEntity);
    }

    //查询导入的实体是否有子实体
    if(null != joinEntities && joinEntities.size() >0) {
      int size = joinEntities.size();
      for(int i = 0; i< size; i++){
        // Each join entity's metadata is loaded to record its entity name from the type itself.
        MainEntityType subType = MetadataServiceHelper.getDataEntityType(joinEntities.get(i).getEntityName());
        ImportEntity subImportEntity = new ImportEntity();
        subImportEntity.setMainEntity(false);
        // Every join entry points back to the main entity's name as its relation.
        subImportEntity.setEntityRelationId(parentEntityName);
        subImportEntity.setFkProperty(joinEntities.get(i).getFKProperty());
        subImportEntity.setProperty(joinEntities.get(i).getProperty());
        // A join whose foreign-key property equals its property is flagged as a base reference.
        subImportEntity.setBaseRef(subImportEntity.getFkProperty().equals(subImportEntity.getProperty())?true:false);
        subImportEntity.setEntityName(subType.getName());
        entitiesList.add(subImportEntity);
      }
    }
    return queryConfig;

  }
}
