package kd.fi.bcm.business.integration.di.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;

/**
 * 数据集成（DI）的表名与方案设置。
 */
public class DIIntegrationUtil {

    /** Table level of a scheme: one pair of tables for the scheme, per year, or per year and period. */
    private static final String LEVEL_YEAR = "2";
    private static final String LEVEL_PERIOD = "3";

    /**
     * The scheme's import and compare tables for the year and period (p2), and whether the import
     * table exists already (p1). The scheme's tablelevel splits them by year (2) or by year and
     * period (3); otherwise there is one pair for the scheme.
     */
    public static Pair<Boolean, Pair<String, String>> getLevelTable(long schemeId, String yearNum, String periodNum) {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "tablelevel",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        // A missing scheme or tablelevel gives no suffix, i.e. one pair of tables for the scheme.
        String level = scheme == null ? null : scheme.getString("tablelevel");
        String suffix = "";
        if (LEVEL_YEAR.equals(level)) {
            suffix = "_" + yearNum;
        } else if (LEVEL_PERIOD.equals(level)) {
            // Year and period are joined without a separator, e.g. "Y1" and "M01" give "_y1m01".
            suffix = "_" + yearNum + periodNum;
        }
        // The English locale keeps lowercasing independent of the server's default locale.
        suffix = suffix.toLowerCase(java.util.Locale.ENGLISH);
        String importTable = "t_di_imp" + schemeId + suffix;
        String compareTable = "t_di_cmp" + schemeId + suffix;
        // Only the import table's existence is checked. The compare table is taken to exist along
        // with it.
        return Pair.onePair(DB.exitsTable(BCMConstant.DBROUTE, importTable), Pair.onePair(importTable, compareTable));
    }

    /**
     * The source table of the year and period: the table split off for them ("table_year_period")
     * when it exists, else the table itself.
     */
    public static String getExtendsTable(String srcTable, String srcYear, String srcPeriod) {
        // With either value null, no split table is looked for.
        if (srcYear == null || srcPeriod == null) {
            return srcTable;
        }
        // For example "src", "Y1", "M01" give "src_y1_m01".
        String split = (srcTable + "_" + srcYear + "_" + srcPeriod).toLowerCase(java.util.Locale.ENGLISH);
        return DB.exitsTable(BCMConstant.DBROUTE, split) ? split : srcTable;
    }

    public static void dropTable(String tableName) {
        // Dropping only an existing table lets repeated calls pass without error.
        if (DB.exitsTable(BCMConstant.DBROUTE, tableName)) {
            DB.execute(BCMConstant.DBROUTE, "drop table " + tableName);
        }
    }

    /** Whether the scheme takes its special mappings into the tables. */
    public static boolean getSpecialMappingStatus(long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "specialmapping",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        // A scheme that is not found counts as false.
        return scheme != null && scheme.getBoolean("specialmapping");
    }
}
