/*
 * Validates the data type column of an imported member row. For the enum type the row must name an
 * enum item that BatchImportReadOnlyCache maps to an id within the model, and that id is stored on
 * the row with RowDataExtUtil.addValue. For the date type, an aggregation (aggoprt) from 1 to 4 is
 * rejected. Rows without a datatype key, and rows of other types, pass.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Map;
import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.AccountDataTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 枚举公共校验器
 *
 */
public class EnumAndDataTypeValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> billData = bill.getData();
        if (!billData.containsKey("datatype")) {
            return Optional.empty();
        }
        String dataTypeStr = ImportHelper.getImportBillProp(bill, "datatype").toString();
        // An empty datatype counts as 0; a non-numeric value throws NumberFormatException.
        int dataType = StringUtils.isEmpty(dataTypeStr) ? 0 : Integer.parseInt(dataTypeStr);

        if (AccountDataTypeEnum.ENUM.getIndex() == dataType) {
            // 校验枚举数据
            String enumValueName = ImportHelper.getImportBillProp(bill, "enumitem.name").toString();
            if (StringUtils.isEmpty(enumValueName)) {
                // 类型为枚举但是枚举项为空
                return Optional.of(ImportMsgUtils.enumTypeError());
            }

            // 校验枚举数据合法性
            long modelId = this.getModelId();
            // The lookup is by name within the model id. A name with no matching enum item gives
            // an empty Optional and the invalid-enum message naming it.
            Optional<Long> enumId = BatchImportReadOnlyCache.mapEnumToId(modelId, enumValueName);
            if (enumId.isPresent()) {
                // 合法
                RowDataExtUtil.addValue(bill, enumId.get());
            } else {
                // 非法数据
                return Optional.of(ImportMsgUtils.invalidEnumError(enumValueName));
            }
        } else if (AccountDataTypeEnum.DATE.getIndex() == dataType) {
            // 校验当前是否可以选择该类型
            Object aggObj = bill.getData().get("aggoprt");
            if (aggObj != null && StringUtils.isNotEmpty(aggObj.toString())) {
                int newAgg = Integer.parseInt(aggObj.toString());
                // Example: aggoprt 3 is rejected for a date member, while 0 or 5 passes. An empty
                // or missing aggoprt skips the check, and a non-numeric one throws
                // NumberFormatException.
                if (newAgg >= 1 && newAgg <= 4) {
                    // 日期类型不允许这些汇总方式
                    return Optional.of(ImportMsgUtils.dateTypeError());
                }
            }
        }

        return Optional.empty();
    }
}
