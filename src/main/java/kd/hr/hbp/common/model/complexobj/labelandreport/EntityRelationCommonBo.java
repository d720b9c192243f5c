/*
 * Describes one join between a left entity and a joined entity, each given by number and alias,
 * with the join type held as text and a list of join conditions that starts empty.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.ArrayList;
import java.util.List;

/**
 * 两个实体（左：entity，右：joinEntity）的关联关系：关联方式（LeftJoin / InnerJoin / RightJoin）与关联条件
 */
public class EntityRelationCommonBo {
    private String entityNumber;
    /**
     * Keeping the alias apart from the number lets the same entity number appear on both sides of
     * a join under different aliases.
     */
    private String entityAlias;
    private String joinEntityNumber;
    private String joinEntityAlias;
    /**
     * The join type is plain text, so it must be spelled exactly as the readers expect, such as
     * LeftJoin, InnerJoin or RightJoin; nothing here checks it.
     */
    private String joinType;
    /**
     * Starts as an empty list; the setter can replace it with any list.
     */
    private List<JoinConditionBo> conditions = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getJoinEntityNumber() {
        return joinEntityNumber;
    }

    public void setJoinEntityNumber(String joinEntityNumber) {
        this.joinEntityNumber = joinEntityNumber;
    }

    public String getJoinEntityAlias() {
        return joinEntityAlias;
    }

    public void setJoinEntityAlias(String joinEntityAlias) {
        this.joinEntityAlias = joinEntityAlias;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public List<JoinConditionBo> getConditions() {
        return conditions;
    }

    public void setConditions(List<JoinConditionBo> conditions) {
        this.conditions = conditions;
    }
}
