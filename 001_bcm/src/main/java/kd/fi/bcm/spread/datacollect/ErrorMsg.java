package kd.fi.bcm.spread.datacollect;

import kd.fi.bcm.common.enums.DataCollectLogEnum;

/**
 * A message about one formula cell of a calculated sheet: the cell axis ("B3"), its formula, the
 * message, the cell id and the kind of message (DataCollectLogEnum index, an error by default).
 */
public class ErrorMsg {

    private final String dims;
    private final String formula;
    private final String error;
    private final int cid;
    /**
     * Only type can change after construction. The rest is fixed by the constructor.
     */
    private String type = DataCollectLogEnum.ERROR.index;

    public ErrorMsg(String dims, String formula, String error, int cid) {
        this.dims = dims;
        this.formula = formula;
        this.error = error;
        this.cid = cid;
    }

    public String getDims() {
        return dims;
    }

    public String getFormula() {
        return formula;
    }

    public String getError() {
        return error;
    }

    /**
     * This replaces the default ERROR index with another DataCollectLogEnum index.
     */
    public void setType(String type) {
        this.type = type;
    }
}
