package kd.fi.bcm.business.bizrule.extendscript.extendmodel;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;

/**
 * A row of extension data read by a rule script. A row that sums several stored rows keeps their
 * ids and their amounts, position by position.
 */
public class ExtendRow extends EDRow {

    /**
     * Keep both lists the same length. The amount at index i belongs to the stored row whose id is
     * at index i.
     */
    private List<Long> pkIds = new ArrayList<>(1);
    private List<String> moneys = new ArrayList<>(1);

    public ExtendRow(EDResultSetMetaData metaData) {
        super(metaData);
    }

    public List<Long> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }

    public List<String> getMoneys() {
        return moneys;
    }

    public void setMoneys(List<String> moneys) {
        this.moneys = moneys;
    }
}
