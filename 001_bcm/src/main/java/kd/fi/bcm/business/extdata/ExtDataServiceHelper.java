package kd.fi.bcm.business.extdata;

import java.util.Collection;
import java.util.List;

import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * Reads and writes extension data through the query and save services.
 */
public class ExtDataServiceHelper {

    private ExtDataServiceHelper() {
    }

    /**
     * The rows the query service gives, with the selected dimensions and then the selected
     * extension fields as columns.
     */
    public static EDResultSet queryData(EdQueryComInfo info) {
        EDResultSetMetaData metaData = new EDResultSetMetaData();
        if (info.getDimselects() != null) {
            for (String dim : info.getDimselects()) {
                metaData.addColumnMeta(dim);
            }
        }
        if (info.getExtselects() != null) {
            for (String col : info.getExtselects()) {
                metaData.addColumnMeta(col);
            }
        }
        return new EDResultSet(new ExtDataQueryService().populate(metaData, info));
    }

    /**
     * Saves the new rows and the update rows; the ids given to the new rows.
     */
    public static long[] saveData(EDSaveComInfo saveComInfo) {
        return new ExtDataSaveService().saveData(saveComInfo);
    }

    /**
     * Deletes the stored records with these ids.
     */
    public static int deleteDataBySaveInfo(Collection<Long> pkIds, EDSaveComInfo saveComInfo) {
        return new ExtDataSaveService().deleteDataBySaveInfo(pkIds, saveComInfo);
    }

    /**
     * Deletes the records with the ids of the pair and saves the rows of the command in one
     * transaction.
     */
    public static void overwrite(IOutline outline, Pair<List<Long>, SaveCommand> delParms, SaveCommand saveCommand) {
        new ExtDataSaveService().overwrite(outline, delParms, saveCommand);
    }
}
