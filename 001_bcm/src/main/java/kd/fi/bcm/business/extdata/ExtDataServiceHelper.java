package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * Reads and writes extension data through the query and save services.
 */
public class ExtDataServiceHelper {

    private ExtDataServiceHelper() {
    }

    /**
     * The rows the query service of the info gives (the multi-org one for a query over several
     * organizations), with the selected dimensions and then the selected extension fields as
     * columns.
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
        return new EDResultSet(ExtDataQueryFactory.getQueryService(info).populate(metaData, info), metaData);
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

    /** The columns "prefix1" up to "prefix" + max, e.g. numext1 ... numext30. */
    public static List<String> getSQLFieldArray(String prefix, Integer max) {
        List<String> fields = new ArrayList<>(max);
        for (int i = 1; i <= max; i++) {
            fields.add(prefix + i);
        }
        return fields;
    }

    /**
     * Whether the extension data of the model (by show number) holds a value in a field that one
     * of the extension members maps; the group's type names the data (common: bcm_extenddata,
     * others: bcm_extenddata_bus).
     */
    public static boolean isExistDataOfExt(String modelSNum, List<Long> memberIds, DynamicObject group) {
        String table = group == null || ExtendDimGroupType.COMMON.getIndex().equals(group.getString("grouptype"))
                ? "bcm_extenddata" : "bcm_extenddata_bus";
        for (DynamicObject member : QueryServiceHelper.query("bcm_structofextend", "fieldmapped",
                new QFilter("id", "in", memberIds).toArray())) {
            String field = member.getString("fieldmapped");
            if (field != null && !field.isEmpty() && QueryServiceHelper.exists(table,
                    new QFilter("modelnumber", "=", modelSNum).and(new QFilter(field, "is not null", null)).toArray())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the equity working paper data of the model (by show number; of the extension group
     * unless it is empty) holds rows of the members with the numbers.
     */
    public static boolean isExistDataOfInvestExtMem(String modelSNum, String extGroup, List<String> numbers) {
        QFilter filter = new QFilter("modelnumber", "=", modelSNum).and(new QFilter("account", "in", numbers));
        if (extGroup != null && !extGroup.isEmpty()) {
            filter.and(new QFilter("extendsgroup", "=", extGroup));
        }
        return QueryServiceHelper.exists("bcm_extenddata_inv", filter.toArray());
    }
}
