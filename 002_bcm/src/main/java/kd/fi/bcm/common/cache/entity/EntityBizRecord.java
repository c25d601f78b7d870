/*
 * Holds one business change of an entity member as a serializable value: an id, a change type
 * string and the date range from bizEffDate to bizExpDate. EntityQueryHelper.queryBizChangeRecord
 * builds these from rows of the business-record table, and EntityChangeRecord pairs them with name
 * records.
 */
package kd.fi.bcm.common.cache.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * bcm_entitymembertree 存储业务变更记录
 */
public class EntityBizRecord implements Serializable {

    public static final String CACHE_KEY = "bcm_entitymembertree_biz_change_record";

    private static final long serialVersionUID = -2483161062868823881L;

    /**
     * Filled from the fentityid column by queryBizChangeRecord. The map key it is grouped under
     * comes from the structure row's fid instead.
     */
    private Long id;

    private String changType;

    private Date bizEffDate;

    private Date bizExpDate;

    public EntityBizRecord() {
    }

    public EntityBizRecord(Long id, String changType, Date bizEffDate, Date bizExpDate) {
        this.id = id;
        this.changType = changType;
        this.bizEffDate = bizEffDate;
        this.bizExpDate = bizExpDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChangType() {
        return changType;
    }

    public void setChangType(String changType) {
        this.changType = changType;
    }

    public Date getBizEffDate() {
        return bizEffDate;
    }

    public void setBizEffDate(Date bizEffDate) {
        this.bizEffDate = bizEffDate;
    }

    public Date getBizExpDate() {
        return bizExpDate;
    }

    public void setBizExpDate(Date bizExpDate) {
        this.bizExpDate = bizExpDate;
    }

    @Override
    public String toString() {
        return "EntityBizChangeRecord{" +
                "id=" + id +
                ", changType='" + changType + '\'' +
                ", bizEffDate=" + bizEffDate +
                ", bizExpDate=" + bizExpDate +
                '}';
    }
}
