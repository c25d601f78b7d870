package kd.fi.bcm.business.invest.extdim;

import java.util.List;

import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * Where the value of an equity working paper row is stored, and storing the rows.
 */
public class InvExtDataSaveService {

    public InvExtDataSaveService() {
    }

    /**
     * The value column of a data type: dates in dateext, text and enum values in txtext, every
     * number (default, currency, numeric, proportion) in numext.
     */
    public static String getValueField(String dataType) {
        // A null or unknown data type matches nothing here and goes to numext.
        if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
            return "dateext";
        }
        if (DataTypeEnum.TXT.getOIndex().equals(dataType) || DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
            return "txtext";
        }
        return "numext";
    }

    /**
     * Stores the rows of the saves (InvExtDataServiceHelper.saveData).
     */
    public void saveData(List<InvEDSaveComInfo> saveInfos) {
        // The instance method delegates to the static one. The service holds no state.
        InvExtDataServiceHelper.saveData(saveInfos);
    }
}
