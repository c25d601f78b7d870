package kd.fi.bcm.business.invest.extdim.model;

import kd.fi.bcm.business.extdata.sql.EDComInfo;

/**
 * A save of extension data of an equity (investment) working paper model.
 */
public class InvEDSaveComInfo extends EDComInfo {

    public InvEDSaveComInfo(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }
}
