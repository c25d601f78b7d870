/*
 * Runs an extended-data query described by EdQueryComInfo, returning either EDRow values shaped by
 * EDResultSetMetaData or a platform DataSet.
 */
package kd.fi.bcm.business.extdata;

import kd.bos.algo.DataSet;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

public interface IExtQueryService {

    EDRow[] populate(EDResultSetMetaData dsmd, EdQueryComInfo queryComInfo);

    /**
     * data set
     * @param queryComInfo
     * @return
     */
    DataSet queryNewDataSet(EdQueryComInfo queryComInfo);

}
