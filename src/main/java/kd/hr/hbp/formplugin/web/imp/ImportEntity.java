/*
 * Mutable bean describing how one import column maps to an entity. It holds the column key, the id
 * of the related base data and the display property of the column and its foreign key. Two flags
 * mark whether the column references base data and whether it belongs to the main entity. Setters
 * store values as given, with no checks.
 */
package kd.hr.hbp.formplugin.web.imp;

public class ImportEntity {
	
	/**
	 *  列标识
	 */
	private String entityName;
	/**
	 *  关联基础资料id
	 */
	private String entityRelationId;
	/**
	 *  列显示
	 */
	private String property;
	/**
	 *  fk列显示
	 */
	private String fkProperty;
	/**
	 *  是否引用基础资料
	 */
	private boolean baseRef;
	/**
	 *  是否主实体
	 */
	private boolean mainEntity;

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public boolean isMainEntity() {
		return mainEntity;
	}

	public void setMainEntity(boolean isMainEntity) {
		this.mainEntity = isMainEntity;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getFkProperty() {
		return fkProperty;
	}

	public void setFkProperty(String fkProperty) {
		this.fkProperty = fkProperty;
	}

	public boolean isBaseRef() {
		return baseRef;
	}

	public void setBaseRef(boolean isBaseRef) {
		this.baseRef = isBaseRef;
	}

	public String getEntityRelationId() {
		return entityRelationId;
	}

	public void setEntityRelationId(String entityRelationId) {
		this.entityRelationId = entityRelationId;
	}
}
