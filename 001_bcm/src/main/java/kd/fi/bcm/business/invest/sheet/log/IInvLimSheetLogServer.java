/*
 * Contract for recording investment-limit sheet changes during one operation: callers report
 * removals, copies and saves as they happen, then call successLogAsync to write the recorded
 * entries as log rows or failLogAsync to delete log rows sharing their trace ids.
 */
package kd.fi.bcm.business.invest.sheet.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.spread.domain.Cell;

public interface IInvLimSheetLogServer {

    void logSheetDataRemove(String tempNumber,String dataModel, String acc, String shareholderNumber,
                            String investedCompanyNumber, String relationType, String categorized);

    void logSheetDataRemove(String tempNumber,String dataModel,String acc,String relationStr);

    void logSheetDataCopy(DynamicObject newInfo);

    void logSheetDataSave(InvEDSaveComInfo edSaveComInfo, EDColumn saveComInfo, Cell cell);

    void successLogAsync();

    void failLogAsync();

}
