/*
 * Builds the import table's create statement column by column from the mid table's own columns and
 * runs it. It then runs the two statements that the compare table helper returns, indexes both
 * tables and saves the column labels last. The steps run in sequence with no catch, so when any
 * statement fails the later ones, including the label save, are not reached.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;

/**
 * 数据集成（DI）的建表：导入表取方案中间表（extendstable）的每一列（加前缀 f），外加执行号与数据来源；
 * 比较表取映射的源、目标维度与度量列。两张表都建执行号索引，并按方案的索引配置建索引；导入表各列的显示名记入 di_tablelabel。
 */
public class DIDataHandleService extends DIAbstractDataHandleService {

    @Override
    protected void doCreate(Pair<String, String> tables, DynamicObject scheme, String yearNum, String periodNum) {
        long schemeId = scheme.getLong("id");
        long modelId = scheme.getLong("model.id");
        String singlemetric = scheme.getString("singlemetric");
        String textfield = scheme.getString("textfield");
        impTablePkType = BIGINT;
        // These are the default types of the compare table's metric and text columns. Each is
        // replaced by the mid table column's type when singlemetric or textfield names that
        // column, matched without regard to case.
        String metricType = DECIMAL;
        String textType = VARCHAR_200;
        List<DynamicObject> labels = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        appendCreate(sb, tables.p1);
        buildSql(sb, "fexecuteid", BIGINT);
        buildSql(sb, "fdatafrom", CHAR);
        // Each mid table column becomes a prefixed column here, e.g. AMOUNT gives column famount
        // and a label row whose text is the bare name amount.
        for (FieldInfo field : DB.getFieldInfo(BCMConstant.DBROUTE, scheme.getString("extendstable"))) {
            String name = field.getFieldName().toLowerCase(Locale.ENGLISH);
            String type = transformFileType(field.getDataType());
            buildSql(sb, "f" + name, type);
            addTableLabelObj(labels, schemeId, tables.p1, "f" + name, name);
            // Because of the else, a column named by both settings only sets the metric type.
            if (name.equalsIgnoreCase(singlemetric)) {
                metricType = type;
            } else if (name.equalsIgnoreCase(textfield)) {
                textType = type;
            }
        }
        // Overwrites the builder's last character with the parenthesis that closes the column
        // list.
        sb.setCharAt(sb.length() - 1, ')');
        DB.execute(BCMConstant.DBROUTE, sb.toString());
        Pair<String, String> compare = getCopyTableDdl(tables.p2, singlemetric, metricType, textfield, textType,
                getMappingDim(schemeId, modelId));
        DB.execute(BCMConstant.DBROUTE, compare.p1);
        DB.execute(BCMConstant.DBROUTE, compare.p2);
        createIndex(tables.p1, tables.p2);
        createIndexByApply(schemeId, tables.p1, tables.p2);
        SaveServiceHelper.save(labels.toArray(new DynamicObject[0]));
    }
}
