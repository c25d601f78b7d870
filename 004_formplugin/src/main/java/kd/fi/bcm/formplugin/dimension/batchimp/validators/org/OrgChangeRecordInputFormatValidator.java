/*
 * Checks the format and order of the three change-record text fields on an imported organization
 * row: business changes, name changes and currency changes. Each field holds records separated by
 * ";\n", with columns separated by "|". The final character of the field is dropped before it is
 * split. validate runs the business, name and currency checks in that order and returns the first
 * error. An existing member must also have name change records. Business change types are checked
 * against the model's change-type dictionary, and checkChangeType then checks the order of
 * adjacent types.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportText2DateUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * description: 组织变更记录导入格式校验
 */
public class OrgChangeRecordInputFormatValidator extends AbstractDimensionImportValidator {
    @Override
    public int getWeight() {
        return 500;
    }

    /**
     * Each check returns as soon as it finds an error, so a row with several faults shows only the
     * first, in the order business, name, currency, then the existing-member rule.
     */
    @Override
    public Optional<String> validate(ImportBillData bill) {
        // 获取该成员的导入行数据
        Map<String, Object> data = bill.getData();
        String bizChangeRdsFromExcel = (String) data.get("bizchangerds");
        String nameChangeRdsFromExcel = (String) data.get("namechangerds");
        String currChangeRdsFromExcel = (String) data.get("currencychangerds");
        // 业务变更记录校验
        Optional<String> ans = bizChangeCheck(data, bizChangeRdsFromExcel);
        if (ans.isPresent()) return ans;
        Optional<String> ans1 = nameChangeCheck(data, nameChangeRdsFromExcel);
        if (ans1.isPresent()) return ans1;
        Optional<String> ans2 = currChangeCheck(data, currChangeRdsFromExcel);
        if (ans2.isPresent()) return ans2;
        // 成员已存在时名称变更记录必填
        Optional<DynamicObject> existingRecord = RowDataExtUtil.getExistingRecord(bill);
        if (existingRecord.isPresent()) {
            String namechangerds = (String) data.get("namechangerds");
            if (StringUtil.isEmptyString(namechangerds)) {
                return Optional.of(ImportMsgUtils.namechangerdShouldNotNull());
            }
        }
        return Optional.empty();
    }

    /**
     * Expects each record except the last as "type|start|end" and the last as "type|start". For
     * example, "A|2020-01-01|2020-06-30;\nB|2020-07-01;" becomes two records with 3 and 2 columns.
     * An empty or null field skips every check and returns empty.
     */
    private Optional<String> bizChangeCheck(Map<String, Object> data, String bizChangeRdsFromExcel) {
        Optional<String> ans = Optional.empty();
        if (StringUtils.isNotEmpty(bizChangeRdsFromExcel)) {
            // Removes the final character of the field, which is expected to be the closing ";",
            // before splitting into records.
            String noTailBizChangeRdsFromExcel = bizChangeRdsFromExcel.substring(0, (bizChangeRdsFromExcel.length() - 1));
            String[] rds = noTailBizChangeRdsFromExcel.split(";\n");
            // 日期格式。验证正则，可能会输入"2013 - 01 - 01"
            String patDate = "(\\s)*\\d{4}(\\s)*-(\\s)*\\d{2}(\\s)*-(\\s)*\\d{2}(\\s)*";
            int rowIndex = 0;
            int unitIndex;
            // Despite its name, this holds the previous date read across all records, not the
            // earliest one; every later date is compared with it, so dates must never go
            // backwards.
            Date initUnitDate = null;
            // 用来记录单元为变更类型校验的结果
            List<String> changeTypes = new ArrayList<>(10);
            // 用来记录上一行最后一个日期,由这个值和下一行的第一个日期比较
            Date prevLastDate = null;
            // 正则校验判断条件
            boolean isMatch;
            // 判断哪一个页面不符合要求
            String errorType = ResManager.loadKDString("业务变更记录", "OrgChangeRecordInputFormatValidator_1", "fi-bcm-formplugin"
                    , new Object[0]);

            for (String aRd : rds) {
                // 每一行的数据依次进行校验。
                String[] cols = aRd.split("\\|");
                // 非最后一行，cols.length必须等于3，最后一行，cols.length必须等于2。不然报错。
                Optional<String> checkFail = noTailRowCheck(rowIndex, cols, rds, errorType, new int[]{3, 2});
                if (checkFail.isPresent()) {
                    return checkFail;
                }
                rowIndex += 1;
                unitIndex = 0;
                // unitIndex 0 is the change-type column; indexes 1 and 2 are the start and end
                // dates.
                for (String aUnit : cols) {
                    if (unitIndex != 0) {
                        // 日期单元,正则校验输入的日期的格式是否正确。2013 - 01 - 01也认为正确
                        isMatch = Pattern.matches(patDate, aUnit);
                        if (!isMatch) {
                            return Optional.of(ImportMsgUtils.orgChangeRecordDateInputFormatError());
                        }
                        // Only the very first date is checked against the model begin date. The
                        // result is kept in ans rather than returned, so any later format or order
                        // error takes precedence, and ans is returned only if nothing else fails.
                        if (initUnitDate == null) {
                            // 如果最小日期为空，那么字符串转成日期单元即可
                            initUnitDate = ImportText2DateUtils.dateStr2Date(aUnit);
                            // 记录第一个日期和模型开始日期做比较
                            ans = dateBigThanModelOpen(initUnitDate, errorType);
                        } else {
                            Date curDate = ImportText2DateUtils.dateStr2Date(aUnit);
                            // At unitIndex 1, the record's start date must be strictly after the
                            // previous record's end date. For example, an end of 2020-06-30
                            // followed by a start of 2020-06-30 is rejected.
                            if (prevLastDate != null && unitIndex == 1) {
                                // 本行第一个日期必须晚于上一行的最后一个日期
                                if (curDate.getTime() <= prevLastDate.getTime()) {
                                    return Optional.of(ImportMsgUtils.orgChangeRecordDateInputError());
                                }
                            }
                            // Within one record the end date may equal the start date, because
                            // this test only rejects a date earlier than the previous one.
                            if (curDate.getTime() < initUnitDate.getTime()) {
                                // 当前日期不能早于前一个日期
                                return Optional.of(ImportMsgUtils.orgChangeRecordDateInputError());
                            }
                            // 为最小日期赋值
                            initUnitDate = curDate;

                            // 记录本行的最后一个日期
                            if (unitIndex == 2) {
                                prevLastDate = curDate;
                            }
                        }
                        unitIndex += 1;

                    } else {
                        // 变更类型单元
                        // 去查找变更类型的字典，看看是否存在，如果不存在，那么说明数据填错了。
                        long modelId = ImportContextHolder.getImportContext().getImportModel().getLong("id");
                        // The change-type code in the cell must be a key in the model's
                        // change-type map; an unknown code returns a not-exist message that names
                        // the code.
                        ChangeTypeModel changeTypeModel = InvestServiceHelper.getInvChangetypeModel(modelId).get(aUnit);
                        if (changeTypeModel == null) {
                            return Optional.of(ImportMsgUtils.bizChangeTypeNotExist(aUnit));
                        } else {
                            // Codes are collected in record order so that checkChangeType can
                            // compare each one with the one before it.
                            changeTypes.add(aUnit);
                            unitIndex += 1;
                        }
                    }
                }
            }
            // Looks up the non-shared member with the row's number; checkChangeType receives its
            // id, or null when no such member exists.
            Optional<DynamicObject> orgId = PersistProxy.instance.getNonShareMember((String) data.get("number"), false);
            // 判断变更类型的前后关系
            String isCheckTypeOk = checkChangeType(changeTypes, orgId.isPresent() ? orgId.get().getLong("id") : null);
            if (StringUtils.isNotEmpty(isCheckTypeOk)) {
                return Optional.of(isCheckTypeOk);
            }
        }
        return ans;
    }

    /**
     * Expects each record except the last as "name|x|start|end" and the last as "name|x|start".
     * Column 1 is skipped, so only columns 2 and 3 are dates. The name in the last record must
     * equal the row's name.
     */
    private Optional<String> nameChangeCheck(Map<String, Object> data, String nameChangeRdsFromExcel) {
        Optional<String> ans = Optional.empty();

        if (StringUtils.isNotEmpty(nameChangeRdsFromExcel)) {
            // The row's name field must be a LocaleString; its locale value is the name that the
            // last record has to match.
            String nameOfPage = ((LocaleString) data.get("name")).getLocaleValue();
            String noTailNameChangeRdsFromExcel = nameChangeRdsFromExcel.substring(0, (nameChangeRdsFromExcel.length() - 1));
            String[] rds = noTailNameChangeRdsFromExcel.split(";\n");
            // 日期格式。验证正则，可能会输入"2013 - 01 - 01"
            String patDate = "(\\s)*\\d{4}(\\s)*-(\\s)*\\d{2}(\\s)*-(\\s)*\\d{2}(\\s)*";
            int rowIndex = 0;
            int unitIndex;
            Date initUnitDate = null;
            String lastRdName = null;

            // 用来记录上一行最后一个日期,由这个值和下一行的第一个日期比较
            Date prevLastDate = null;
            // 正则校验判断条件
            boolean isMatch;
            // 判断哪一个页面不符合要求
            String errorType = ResManager.loadKDString("名称变更记录", "OrgChangeRecordInputFormatValidator_2", "fi-bcm-formplugin"
                    , new Object[0]);

            for (String aRd : rds) {
                // 每一行的数据依次进行校验。
                String[] cols = aRd.split("\\|");
                // 非最后一行，cols.length必须等于4，最后一行，cols.length必须等于3。不然报错。
                Optional<String> checkFail = noTailRowCheck(rowIndex, cols, rds, errorType, new int[]{4, 3});
                if (checkFail.isPresent()) {
                    return checkFail;
                }

                unitIndex = 0;
                for (String aUnit : cols) {
                    if (unitIndex > 1) {
                        // 日期单元,正则校验输入的日期的格式是否正确。2013 - 01 - 01也认为正确
                        isMatch = Pattern.matches(patDate, aUnit);
                        if (!isMatch) {
                            return Optional.of(ImportMsgUtils.orgChangeRecordNameDateFormatInputError());
                        }
                        if (initUnitDate == null) {
                            // 如果最小日期为空，那么字符串转成日期单元即可
                            initUnitDate = ImportText2DateUtils.dateStr2Date(aUnit);
                            ans = dateBigThanModelOpen(initUnitDate, errorType);
                        } else {
                            Date curDate = ImportText2DateUtils.dateStr2Date(aUnit);
                            // Here unitIndex 2 is the record's first date, which must be strictly
                            // later than the previous record's last date at unitIndex 3.
                            if (prevLastDate != null && unitIndex == 2) {
                                // 本行第一个日期必须晚于上一行的最后一个日期
                                if (curDate.getTime() <= prevLastDate.getTime()) {
                                    return Optional.of(ImportMsgUtils.orgChangeRecordNameDateInputError());
                                }
                            }
                            if (curDate.getTime() < initUnitDate.getTime()) {
                                // 当前日期不能早于前一个日期
                                return Optional.of(ImportMsgUtils.orgChangeRecordNameDateInputError());
                            }
                            // 为最小日期赋值
                            initUnitDate = curDate;

                            // 记录本行的最后一个日期
                            if (unitIndex == 3) {
                                prevLastDate = curDate;
                            }
                        }

                    } else if (unitIndex == 0) {
                        // 名称单元
                        String currRdName = aUnit;
                        // 相邻两条变更记录的名称不能相同
                        if (currRdName.equals(lastRdName)) {
                            return Optional.of(ImportMsgUtils.orgChangeRecordNameInputError());
                        }
                        lastRdName = currRdName;
                    }
                    unitIndex += 1;
                }
                // 最后一个名称要和名称页面的名称相同
                if (rowIndex == rds.length - 1) {
                    if (nameOfPage.equals(lastRdName)) {
                        // nothing
                    } else {
                        return Optional.of(ImportMsgUtils.orgChangeRecordNameConsistInputError());
                    }
                }
                rowIndex++;
            }
        }
        return ans;
    }

    private Optional<String> currChangeCheck(Map<String, Object> data, String currChangeRdsFromExcel) {
        Optional<String> ans = Optional.empty();
        // The row's currency is read as a DynamicObject before the field is checked for content,
        // so the row must carry a currency even when there are no currency records.
        String currOfPage = ((DynamicObject) data.get("currency")).getString("number");
        if (StringUtils.isNotEmpty(currChangeRdsFromExcel)) {
            String noTailCurrChangeRdsFromExcel = currChangeRdsFromExcel.substring(0, (currChangeRdsFromExcel.length() - 1));
            String[] rds = noTailCurrChangeRdsFromExcel.split(";\n");
            // At most one currency record is allowed, so the single record is also the last one
            // and must have exactly 2 columns: "currency|date".
            if (rds.length > 1) {
                return Optional.of(ResManager.loadKDString("币种变更记录只能录入一条。",
                        "OrgChangeRecordInputFormatValidator_0",
                        "fi-bcm-formplugin"
                        , new Object[0]));
            }
            // 判断哪一个页面不符合要求
            String errorType = ResManager.loadKDString("币种变更记录", "OrgChangeRecordInputFormatValidator_3", "fi-bcm-formplugin"
                    , new Object[0]);
            // 日期格式。验证正则，可能会输入"2013 - 01 - 01"
            String patDate = "(\\s)*\\d{4}(\\s)*-(\\s)*\\d{2}(\\s)*-(\\s)*\\d{2}(\\s)*";
            int rowIndex = 0;
            int unitIndex;
            Date initUnitDate = null;
            String nowCurr = null;
            // 正则校验判断条件
            boolean isMatch;
            for (String aRd : rds) {
                // 每一行的数据依次进行校验
                String[] cols = aRd.split("\\|");
                // 最后一行，cols.length必须等于2。不然报错。
                Optional<String> checkFail = noTailRowCheck(rowIndex, cols, rds, errorType, new int[]{3, 2});
                if (checkFail.isPresent()) {
                    return checkFail;
                }
                unitIndex = 0;
                for (String aUnit : cols) {
                    if (unitIndex != 0) {
                        // 日期单元,正则校验输入的日期的格式是否正确
                        isMatch = Pattern.matches(patDate, aUnit);
                        if (!isMatch) {
                            return Optional.of(ImportMsgUtils.orgChangeRecordCurrDateFormatInputError());
                        }
                        // The single date is checked against the model begin date in the same way
                        // as in the other checks, and the error is kept in ans rather than
                        // returned at once.
                        if (initUnitDate == null) {
                            // 如果最小日期为空，那么字符串转成日期单元即可
                            initUnitDate = ImportText2DateUtils.dateStr2Date(aUnit);
                            // 第一个变更日期早于模型开启日期则无法导入
                            ans = dateBigThanModelOpen(initUnitDate, errorType);
                        } else {
                            Date curDate = ImportText2DateUtils.dateStr2Date(aUnit);
                            if (curDate.getTime() < initUnitDate.getTime()) {
                                // 当前日期不能早于前一个日期
                                return Optional.of(ImportMsgUtils.currChangeRecordInputDateError());
                            }
                            // 为最小日期赋值
                            initUnitDate = curDate;
                        }
                        unitIndex += 1;
                    } else {
                        // 币种单元
                        if (StringUtils.isEmpty(aUnit)) {
                            return Optional.of(ImportMsgUtils.orgCurrencyChangeRDEmpty());
                        }
                        if (aUnit.equals(nowCurr)) {
                            // 相邻两条变更记录的币种不能相同
                            return Optional.of(ImportMsgUtils.orgChangeRecordCurrDiffInputError());
                        } else {
                            nowCurr = aUnit;
                            // With only one record this test is always true, so the record's
                            // currency must equal the row's currency. For example, a row currency
                            // of CNY with the record "USD|2021-01-01" returns the mismatch
                            // message.
                            if (rowIndex == rds.length - 1) {
                                // 最后一条币种和页面不一致在此处提示
                                if (!currOfPage.equals(nowCurr)) {
                                    return Optional.of(ImportMsgUtils.notConsistOfCurrency());
                                }
                            }
                            unitIndex += 1;
                        }
                    }
                }
                rowIndex++;
            }
        }
        return ans;
    }

    /**
     * 变更类型的前后关系校验
     *
     * @return 处理结果
     */
    public static String checkChangeType(List<String> changeTypes, Object orgId) {
        long modelId = ImportContextHolder.getImportContext().getImportModel().getLong("id");

        for (int i = changeTypes.size() - 1; i >= 0; i--) {
            String changetype = changeTypes.get(i);
            // For each pair, three rules are tried in order: both types are additions, both are
            // disposals, or a liquidation disposal is followed by anything other than a
            // liquidation re-add. Custom types are checked through EntityVersioningUtil with "add"
            // or "disposal". A liquidation disposal followed by another disposal therefore gets
            // the "both disposal" message.
            if (i > 0) {
                String beforeChangeType = changeTypes.get(i - 1);
                // 上一条记录的变更类型，当前的变更类型同为新增类型（含自定义的新增类型）
                if ((beforeChangeType.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())
                        || beforeChangeType.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue())
                        || beforeChangeType.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())
                        || beforeChangeType.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())
                        || beforeChangeType.equals(OrgBizChangeTypeEnum.newAdd.getValue())
                        || beforeChangeType.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue()))
                        && (changetype.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())
                        || changetype.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue())
                        || changetype.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())
                        || changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())
                        || changetype.equals(OrgBizChangeTypeEnum.newAdd.getValue())
                        || changetype.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue()))
                        || EntityVersioningUtil.checkDefinedChangetype(beforeChangeType, changetype, modelId, "add")) {
                    return String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型不能和上一条记录同为新增类型。",
                            "OrgChangeRecordInputFormatValidator_5", "fi-bcm-formplugin", new Object[0]), i + 1);
                    // 上一条记录的变更类型，当前的变更类型同为处置类型（含自定义的处置类型）
                } else if ((beforeChangeType.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                        || beforeChangeType.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())
                        || beforeChangeType.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue()))
                        && (changetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                        || changetype.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())
                        || changetype.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue()))
                        || EntityVersioningUtil.checkDefinedChangetype(beforeChangeType, changetype, modelId, "disposal")) {
                    return String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型不能和上一条记录同为处置类型。",
                            "OrgChangeRecordInputFormatValidator_6", "fi-bcm-formplugin", new Object[0]), i + 1);
                    // 上一条记录为清算处置，这条记录仅可选择清算后重新回购新增
                } else if (beforeChangeType.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                        && !changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())) {
                    return String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型只能选择“清算后重新回购新增”。",
                            "OrgChangeRecordInputFormatValidator_7", "fi-bcm-formplugin", new Object[0]), i + 1);
                }
            } else {
                // 如果不是新增变更类型，报错
                if (!EntityVersioningUtil.isNewTypes(changetype, modelId)) {
                    return ResManager.loadKDString("业务变更记录首条记录的变更类型可选项仅为“系统上线初始化新增”、“新设合并变更启用”，以及合并范围变动为“新增”的业务变更类型。",
                            "OrgChangeRecordInputFormatValidator_9", "fi-bcm-formplugin", new Object[0]);
                }
            }
        }
        return "";
    }

    /**
     * num[0] is the required column count for every record except the last, and num[1] is the
     * count for the last record. The message is prefixed with errorType so that the user can see
     * which field failed.
     */
    private Optional<String> noTailRowCheck(int rowIndex, String[] cols, String[] rds, String errorType, int[] num) {
        if (rowIndex != rds.length - 1) {
            if (cols.length != num[0]) {
                return Optional.of(errorType + ImportMsgUtils.orgChangeRdFormatError());
            }
        } else {
            // 最后一行
            if (cols.length != num[1]) {
                return Optional.of(errorType + ImportMsgUtils.orgChangeRdFormatError());
            }
        }
        return Optional.empty();
    }

    /**
     * 第一个日期的时候，日期不能早于模型的开始日期
     *
     * @param initUnitDate 模型第一个日期
     * @param whichRd      那个页面
     */
    private Optional<String> dateBigThanModelOpen(Date initUnitDate, String whichRd) {
        Long modelId = ImportContextHolder.getImportContext().getImportModel().getLong("id");
        if (modelId != null) {
            Date modelOpenDate = EntityVersioningUtil.getModelBeginDate(modelId);
            // 比较时允许2秒的误差
            if (initUnitDate.getTime() + (1000 * 2) < modelOpenDate.getTime()) {
                return Optional.of(whichRd + ImportMsgUtils.dateBigThanModelOpenDate() + ": " + modelOpenDate.toString());
            }
        }
        return Optional.empty();
    }

}
