/*
 * Shared base for services that create a scheme's per-year, per-period import and compare tables
 * and the metadata for those tables. createPlan loads the scheme and resolves the model, year and
 * period numbers. Under a distributed lock named after the scheme, it calls the subclass's
 * doCreate only when getLevelTable reports that the tables do not exist yet. The protected helpers
 * build DDL text: a CREATE TABLE for the compare table, with columns for source dimensions, target
 * dimensions, metric and status fields, plus idempotent primary key and index statements. Other
 * helpers map source column types and collect the mapped dimensions. The fields scheme and
 * modelNum are set by createPlan before doCreate runs, and extendMembers collects mapping targets
 * that are not model dimensions.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

public abstract class DIAbstractDataHandleService implements IDIDataHandleService {

    protected static final Log log = LogFactory.getLog(DIAbstractDataHandleService.class);
    /**
     * Column names are built as "f" + name + suffix. For example metric "amount" gives
     * "famount_s", and its sum column "famount_sum_s".
     */
    protected static final String FILED_SOURCE = "_s";
    protected static final String FILED_TARGET = "_t";
    protected static final String FILED_SUM = "_sum";
    protected static final String VARCHAR_100 = "varchar(100)";
    protected static final String VARCHAR_200 = "varchar(200)";
    protected static final String VARCHAR_1800 = "varchar(1800)";
    protected static final String NVARCHAR_2000 = "nvarchar(2000)";
    protected static final String BIGINT = "bigint";
    protected static final String DATETIME = "datetime";
    protected static final String DECIMAL = "decimal(34,15)";
    protected static final String INT = "int8";
    protected static final String TIMESTAMP = "timestamp";
    protected static final String CHAR = "char(1)";


    /**
     * Set by createPlan before doCreate runs, so subclasses can read it while building tables.
     */
    protected DynamicObject scheme;
    protected String modelNum;
    /**
     * Filled by the four-argument fillDimMap with mapping targets that are not dimension numbers
     * of the model.
     */
    protected Set<String> extendMembers = new HashSet<>(16);
    /**
     * getCopyTableDdl uses this as the SQL type of fimpid, so it must hold a column type before
     * that call.
     */
    protected String impTablePkType;

    /**
     * The lock is keyed by scheme id only, so plan creation for any year and period of one scheme
     * runs one at a time.
     */
    @Override
    public void createPlan(long schemeId, long yearId, long periodId) {
        scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        long modelId = scheme.getLong("model.id");
        modelNum = MemberReader.findModelNumberById(modelId);
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        try (DLock lock = DLock.create("createPlan." + schemeId)) {
            try {
                lock.lock();
                Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNum, periodNum);
                // p1 reports whether the tables already exist. Creation runs only when they do
                // not, so calling again has no effect.
                if (!levelTable.p1) {
                    doCreate(levelTable.p2, scheme, yearNum, periodNum);
                }
                lock.unlock();
            } catch (Exception e) {
                // The failure is logged against the model with the scheme number, year and period,
                // then raised again as a business exception carrying the original message.
                ErrorLogServiceHelper.saveErrorLog(modelId, "createPlan", scheme.getString("number") + "|" + yearNum + periodNum + e.getMessage());
                throw new KDBizException(String.format(ResManager.loadKDString("创建表失败：%s", "DIDataHandleService_15", "fi-bcm-business", new Object[0]), e.getMessage()));
            } finally {
                lock.unlock();
            }
        }
    }

    protected abstract void doCreate(Pair<String, String> tables, DynamicObject scheme, String yearNum, String periodNum);


    /**
     * primary key sql
     */
    protected String buildPkSql(String table, String pk) {
        // The ksql_indexes check makes the statement idempotent: the key pk_<table> is added only
        // if no index of that name exists. For table t_x with key fidnew it adds pk_t_x on
        // (fidnew).
        return "if not exists (select 1 from ksql_indexes where ksql_indname = 'pk_" + table + "') "
            + "alter  table " + table + " add constraint pk_" + table + " primary key(" + pk + ");";
    }


    /**
     * Opens the column list; buildSql appends the columns, and the caller swaps the final comma
     * for the closing parenthesis.
     */
    protected void appendCreate(StringBuilder sb, String tableName) {
        sb.append(" create table ").append(tableName).append(" (");
    }

    /**
     * Each column is appended as " name type," with a trailing comma.
     */
    protected void buildSql(StringBuilder sb, String filed, String filedType) {
        // "f_s" and "f_sum_s" are the names produced when the metric name is empty ("f" + "" +
        // "_s"), so those columns are left out, as are empty names.
        if (StringUtils.isEmpty(filed) || "f_s".equals(filed) || "f_sum_s".equals(filed)) {
            return;
        }
        sb.append(" ").append(filed).append(" ").append(filedType).append(",");
    }


    protected void dropTable(String tableName) {
        DIIntegrationUtil.dropTable(tableName);
    }

    /**
     * 创建导入数据表、比较表的索引
     */
    protected void createIndex(String importTable, String compareTable) {
        // All three index statements check ksql_indexes first, so they can run again without
        // failing: fexecuteid on both tables, and ftraceid on the compare table.
        String importIndexDdl = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_"+ importTable +"') "
            + "create index idx_" + importTable + " on "+ importTable +" (fexecuteid)";
        String compareIndexDdl = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_"+ compareTable +"') "
            + "create index idx_" + compareTable + " on "+ compareTable +" (fexecuteid)";
        String compareIndexDdl2 = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_"+ compareTable +"traceid') "
                + "create index idx_" + compareTable + "traceid on "+ compareTable +" (ftraceid)";

        DB.execute(BCMConstant.DBROUTE, importIndexDdl);
        DB.execute(BCMConstant.DBROUTE, compareIndexDdl);
        DB.execute(BCMConstant.DBROUTE, compareIndexDdl2);

    }

    /**
     * 根据配置的索引创建
     */
    protected void createIndexByApply(Long schemeId, String importTable, String compareTable) {
        // Table type "2" selects the compare table and any other returned type the import table.
        try {
            QFilter schemeQf = new QFilter("scheme", "=", schemeId);
            QFilter typeQf = new QFilter("tabletype", "in", new String[]{"1", "2"});
            DynamicObjectCollection query = QueryServiceHelper.query("di_tableindexapply", "tabletype, indexfields", new QFilter[]{schemeQf, typeQf});

            // The index suffix is the row's position in the query result, and one counter covers
            // both tables. Rows typed [1, 2, 1] give idx_<imp>_0, idx_<cmp>_1 and idx_<imp>_2.
            for (int i = 0; i < query.size(); i++) {
                String tableName = importTable;
                String indexfields = query.get(i).getString("indexfields");
                if ("2".equals(query.get(i).getString("tabletype"))) {
                    tableName = compareTable;
                }
                // indexfields goes into the column list exactly as stored, so it must already be
                // valid column SQL.
                String indexDdl = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_"+ tableName +"_"+ i +"') "
                        + "create index idx_" + tableName + "_" + i + " on "+ tableName +" ("+ indexfields +")";
                DB.execute(BCMConstant.DBROUTE, indexDdl);
            }
        } catch (Throwable e) {
            // The error is only logged, so table creation goes on without the configured indexes.
            // Rows after the failing one are not processed.
            log.error("createIndexByApply error:"+ schemeId + "," + importTable + "," + compareTable, e);
        }
    }


    /**
     * 字段类型转换
     */
    protected String transformFileType(String dataType) {
        // The checks run in order and the first match wins. Zero-scale decimals become bigint; any
        // type containing "varchar", such as nvarchar(50), becomes varchar(200); and "character
        // varying" has its own exact match because it does not contain "varchar".
        if (StringUtils.containsIgnoreCase(dataType, "decimal(19,0)")) {
            dataType = BIGINT;
        } else if (StringUtils.containsIgnoreCase(dataType, "decimal(10,0)")) {
            dataType = BIGINT;
        } else if (StringUtils.containsIgnoreCase(dataType, "varchar")) {
            dataType = VARCHAR_200;
        } else if (StringUtils.equalsIgnoreCase(dataType, "date")) {
            dataType = DATETIME;
        } else if (StringUtils.equalsIgnoreCase(dataType, "decimal")) {
            dataType = DECIMAL;
        } else if (StringUtils.equalsIgnoreCase(dataType, "numeric")) {
            dataType = DECIMAL;
        } else if (StringUtils.equalsIgnoreCase(dataType, "character varying")) {
            dataType = VARCHAR_200;
        } else if (StringUtils.equalsIgnoreCase(dataType, "timestamp without time zone")) {
            dataType = TIMESTAMP;
        } else if (StringUtils.startsWithIgnoreCase(dataType, "int")) {
            dataType = BIGINT;
        } else if (dataType != null && dataType.toLowerCase(Locale.ENGLISH).startsWith("decimal")) {
            //decimal(0,0)
            String[] split = dataType.split(",");
            // A decimal with no comma, such as "decimal(18)", is returned unchanged, as is any
            // type no branch matches.
            if (split.length > 1) {
                String replace = split[1].replace(")", "");
                if ("0".equals(replace.trim())) {
                    dataType = BIGINT;
                } else {
                    dataType = DECIMAL;
                }
            }
        }
        return dataType;
    }

    /**
     * 扩展字段显示名
     */
    protected void addTableLabelObj(List<DynamicObject> objectList, Long schemeId, String tableName, String propName, String propLabel){
        // Each call adds one new label record with a fresh id and the current user's audit fields
        // to the caller's list. Saving the list is left to the caller.
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("di_tablelabel");
        dc.set("id", GlobalIdUtil.genGlobalLongId());
        dc.set("tablename", tableName);
        dc.set("attrname", propName);
        // A null label falls back to the property name, so every record has a display text.
        dc.set("attrlabel", propLabel == null ? propName : propLabel);
        dc.set("scheme", schemeId);
        dc.set("creator", RequestContext.get().getCurrUserId());
        dc.set("createtime", new Date());
        dc.set("modifier", RequestContext.get().getCurrUserId());
        dc.set("modifytime", new Date());
        objectList.add(dc);
    }


    /**
     * Returns the CREATE TABLE text and the primary key DDL for it separately. For source {acc},
     * targets {Entity} and metric "amt", the columns run fidnew, facc_s, fEntity_t, famt_s,
     * famt_sum_s, then the fixed trace, execute, import-id and status columns.
     */
    protected Pair<String, String> getCopyTableDdl(String tableName, String singlemetric, String metricType, String textfield, String textType, Pair<Set<String>, Collection<String>> mappingDim) {
        StringBuilder sbCompare = new StringBuilder();
        appendCreate(sbCompare, tableName);
        buildSql(sbCompare, "fidnew", BIGINT);
        // Source and target dimension columns are both varchar(100), but the suffixes _s and _t
        // keep them apart when one dimension is in both sets.
        for (String srcDim : mappingDim.p1) {
            buildSql(sbCompare, "f" + srcDim + FILED_SOURCE, VARCHAR_100);
        }
        for (String targetDim : mappingDim.p2) {
            buildSql(sbCompare, "f" + targetDim + FILED_TARGET, VARCHAR_100);
        }
        buildSql(sbCompare, "f" + singlemetric + FILED_SOURCE, metricType);
        // The text column and its sum column are added only when a text field is configured.
        if (StringUtils.isNotEmpty(textfield)) {
            buildSql(sbCompare, "f" + textfield + FILED_SOURCE, textType);
        }
        buildSql(sbCompare, "f" + singlemetric + FILED_SUM + FILED_SOURCE, metricType);
        if (StringUtils.isNotEmpty(textfield)) {
            buildSql(sbCompare, "f" + textfield + FILED_SUM + FILED_SOURCE, textType);
        }
        buildSql(sbCompare, "ftraceid", BIGINT);
        buildSql(sbCompare, "fexecuteid", BIGINT);
        buildSql(sbCompare, "fimpid", impTablePkType);
        buildSql(sbCompare, "fmsg", NVARCHAR_2000);
        buildSql(sbCompare, "fmatchingstatus", CHAR);
        buildSql(sbCompare, "folapstatus", CHAR);
        // Replaces the comma left by the last buildSql call with the closing parenthesis. At least
        // fidnew is always appended, so a comma is always there.
        sbCompare.setCharAt(sbCompare.length() - 1, ')');
        sbCompare.append(";");
        // fidnew is the key column of every compare table.
        String pkSql = buildPkSql(tableName, "fidnew");
        return Pair.onePair(sbCompare.toString(), pkSql);
    }


    /**
     * Returns the source dimension numbers, lowercased, from the scheme's simple, combo and
     * special mappings, paired with every dimension number of the model. The target side does not
     * depend on which mappings exist.
     */
    protected Pair<Set<String>, Collection<String>> getMappingDim(long id, long modelId) {
        QFilter schemeQf = new QFilter("scheme", "=", id);
        // Rows are loaded in mappedtype order, but all three types feed the same set, so the order
        // does not change the result.
        QFilter typeQf = new QFilter("mappedtype", "in", new String[]{DimMappTypeEnum.COMBO.getCode(), DimMappTypeEnum.SIMPLE.getCode(), DimMappTypeEnum.SPECIAL.getCode()});
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap"
                ,"number,name,mappedtype,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension", new QFilter[]{schemeQf, typeQf}, "mappedtype asc");
        Set<String> srcDim = new HashSet<>(16);
        for (DynamicObject dynamicObject : load) {
            // Special mappings count only when special mapping is switched on for this scheme;
            // otherwise they add nothing.
            if(DimMappTypeEnum.SIMPLE.getCode().equals(dynamicObject.getString("mappedtype"))){
                // 简单映射
                fillDimMap(dynamicObject.getString("number"), srcDim);
            }else if(DimMappTypeEnum.COMBO.getCode().equals(dynamicObject.getString("mappedtype"))){
                // 组合映射
                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry");
                fillDimMap(entry, srcDim);
            }else if(DimMappTypeEnum.SPECIAL.getCode().equals(dynamicObject.getString("mappedtype"))
                    && DIIntegrationUtil.getSpecialMappingStatus(id)){
                // 特殊映射
                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry");
                fillDimMap(entry, srcDim);
            }
        }
        // The values of the short-number-to-number map are the model's full dimension numbers.
        Map<String, String> dimMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
        return Pair.onePair(srcDim, dimMap.values());
    }

    /**
     * Source dimension ids from the mapping entries are resolved to base-entry numbers in one
     * query, then lowercased.
     */
    private void fillDimMap(DynamicObjectCollection isdimmapsrcentry, Set<String> srcDim) {
        Set<Long> srcdimensionIdSet = new HashSet<>();
        for (DynamicObject targentry :isdimmapsrcentry){
            srcdimensionIdSet.add(targentry.getLong("srcdimension_id"));
        }
        // Duplicate ids are merged by the set, so each base entry is loaded once.
        DynamicObject[] bases = BusinessDataServiceHelper.load("bcm_isbaseentlist", "number,name", new QFilter[]{new QFilter("id", "in", srcdimensionIdSet)});
        for (DynamicObject dim : bases) {
            srcDim.add(dim.getString("number").toLowerCase());
        }
    }

    /**
     * Simple mapping numbers take the form "<target>-<src1>,<src2>". For example "Entity-org,dept"
     * adds "org" and "dept". A number without "-" fails at numbers[1].
     */
    private void fillDimMap(String number, Set<String> srcDim) {
        String[] numbers = number.split("-");
        String[] srcNumbers = numbers[1].split(",");
        for (String srcNumber : srcNumbers) {
            srcDim.add(srcNumber.toLowerCase());
        }
    }

    /**
     * 维度映射组合
     *
     * @param number 账表映射 dimmap
     * @param srcDim 数据库源字段
     * @param targetDim 目标字段
     * @param dimNumMap 模型中维度
     */
    protected void fillDimMap(String number, Set<String> srcDim, Set<String> targetDim, Map<String, String> dimNumMap) {
        String[] numbers = number.split("-");
        String target = numbers[0];
        // A target that is one of the model's dimension numbers records its sources and itself.
        // Any other target goes into extendMembers, and its sources are not recorded.
        if (dimNumMap.containsValue(target)) {
            String[] srcNumbers = numbers[1].split(",");
            for (String srcNumber : srcNumbers) {
                srcDim.add(srcNumber.toLowerCase());
            }
            targetDim.add(target);
        } else {
            // Because extendMembers is an instance field, values add up across calls on the same
            // service instance.
            extendMembers.add(target);
        }
    }


}
