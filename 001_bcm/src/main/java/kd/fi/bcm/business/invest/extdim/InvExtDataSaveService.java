package kd.fi.bcm.business.invest.extdim;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * Where the value of an equity working paper row is stored.
 */
public class InvExtDataSaveService {

    private InvExtDataSaveService() {
    }

    /**
     * The value column of a data type: dates in dateext, text and enum values in txtext, every
     * number (default, currency, numeric, proportion) in numext.
     */
    public static String getValueField(String dataType) {
        if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
            return "dateext";
        }
        if (DataTypeEnum.TXT.getOIndex().equals(dataType) || DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
            return "txtext";
        }
        return "numext";
    }
}
