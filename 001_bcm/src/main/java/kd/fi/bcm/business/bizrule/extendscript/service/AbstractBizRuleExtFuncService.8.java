package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.model.NormalFilterItem;
import kd.fi.bcm.computing.model.SpecialFilterItem;
import kd.fi.bcm.computing.model.WhenFilterItem;

/**
 * Implements the script function xCopy: copies field values from a source extend data model into a
 * target model under one target audit trail, either by inserting new rows or by updating matched
 * target rows when special (source-to-target column) conditions are given.
 */
public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {

    @Override
    public void xCopy(IOutline iOutline, Object[] argv) {
        if (argv.length < 5) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), new Object[]{"xCopy", 5});
        }
        String tarAuditTrail = argv[0] == null ? "" : argv[0].toString();
        // Only the part after the first "@" is used as the audit trail number, so "x@AT01" becomes
        // "AT01".
        if(tarAuditTrail.contains("@")) {
            tarAuditTrail = tarAuditTrail.split("@", 2)[1];
        }
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(iOutline.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), tarAuditTrail);
        // The target audit trail has to exist and must be a stored member.
        if(memberByNumber == IDNumberTreeNode.NotFoundTreeNode || memberByNumber.getStorageType() != StorageTypeEnum.STORAGE) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing",new Object[0]), ResManager.loadKDString("指定了无效的目标审计线索","ScriptBuiltinExtHelper_48","fi-bcm-computing",new Object[0])));
        }
        String tarDMNumber = argv[1] == null ? "" : argv[1].toString();
        ExtendsModel tarExtendModel = ExtendService.existExtendModel(tarDMNumber, iOutline.getModelNum());
        if (tarExtendModel == null || !"1".equals(tarExtendModel.getEnable())) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing",new Object[0]), ResManager.loadKDString("指定了无效的目标拓展数据模型","ScriptBuiltinExtHelper_49","fi-bcm-computing",new Object[0])));
        }
        if (ExtendDimGroupType.getEnumByIndex(tarExtendModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(
                    String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptMemberExtDimensionNode_26", "fi-bcm-computing",
                            new Object[]{}), "getXDMSet"));
        }
        String tarListNames = argv[2] == null ? "" : argv[2].toString();
        List<String> tarListNumbers = new ArrayList<String>(Arrays.asList(tarListNames.split(",")));
        tarListNumbers.stream().filter(number -> tarExtendModel.getFieldEntryByNumber(number) == null).findFirst().ifPresent(n -> {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s","ScriptBuiltinExtHelper_47","fi-bcm-computing",new Object[0]), ResManager.loadKDString("指定了无效的目标拓展字段，或未包含目标拓展数据模型的所有唯一性字段","ScriptBuiltinExtHelper_50","fi-bcm-computing",new Object[0])));
        });
        // Every unique-check field of the target model must be among the target fields; otherwise
        // the copied rows could not be identified.
        List<String> uniqueFieldList = tarExtendModel.getFieldEntry().stream().filter(FieldEntry::getUniqueCheck).map(DynaEntityObject::getNumber).collect(Collectors.toList());
        uniqueFieldList.removeAll(tarListNumbers);
        if (uniqueFieldList.size() > 0) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s","ScriptBuiltinExtHelper_47","fi-bcm-computing",new Object[0]), ResManager.loadKDString("指定了无效的目标拓展字段，或未包含目标拓展数据模型的所有唯一性字段","ScriptBuiltinExtHelper_50","fi-bcm-computing",new Object[0])));
        }
        String dmCode = argv[3] == null ? "" : argv[3].toString();
        // A blank source model defaults to the target model, and a blank source field list
        // defaults to the target field list.
        if (dmCode.trim().length() == 0) {
            dmCode = tarDMNumber;
        }
        ExtendsModel srcExtendModel = ExtendService.existExtendModel(dmCode, iOutline.getModelNum());
        if (srcExtendModel == null || !"1".equals(srcExtendModel.getEnable())) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing",new Object[0]),ResManager.loadKDString("指定了无效的来源拓展数据模型","ScriptBuiltinExtHelper_51","fi-bcm-computing",new Object[0])));
        }
        if (ExtendDimGroupType.getEnumByIndex(srcExtendModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(
                    String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptMemberExtDimensionNode_26", "fi-bcm-computing", new Object[]{}), "xCopy"));
        }
        String dmListNames = argv[4] == null ? "" : argv[4].toString();
        if (dmListNames.trim().length() == 0) {
            dmListNames = tarListNames;
        }
        List<String> dmListNumbers = new ArrayList<String>(Arrays.asList(dmListNames.split(",")));
        dmListNumbers.stream().filter(number -> srcExtendModel.getFieldEntryByNumber(number) == null).findFirst().ifPresent(n -> {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s","ScriptBuiltinExtHelper_47","fi-bcm-computing",new Object[0]), ResManager.loadKDString("指定了无效的来源拓展字段","ScriptBuiltinExtHelper_52","fi-bcm-computing",new Object[0])));
        });
        // Source and target fields are paired by position, so both lists need the same length. For
        // example, "a,b" copied to "x,y" gives a to x and b to y.
        if (dmListNumbers.size() != tarListNumbers.size()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing",new Object[]{}),ResManager.loadKDString("源和目标拓展字段数量不一致","ScriptBuiltinExtHelper_56","fi-bcm-computing",new Object[0])));
        }

        IntStream.range(0, dmListNumbers.size()).forEach(ind -> {
            FieldEntry srcFieldEntry = srcExtendModel.getFieldEntryByNumber(dmListNumbers.get(ind));
            FieldEntry tarFieldEntry = tarExtendModel.getFieldEntryByNumber(tarListNumbers.get(ind));
            // Only pairs where both sides are extension fields are type-checked, using the date,
            // number or text kind of the mapped column name.
            if(FieldTypeEnum.EXT_FIELD.getType() == srcFieldEntry.getFieldType() && FieldTypeEnum.EXT_FIELD.getType() == tarFieldEntry.getFieldType()) {
                String exField = srcFieldEntry.getExtField().getMapped();
                String tarExField = tarFieldEntry.getExtField().getMapped();
                if ((exField.contains("dateext") && !tarExField.contains("dateext")) ||
                        (exField.contains("numext") && !tarExField.contains("numext")) ||
                        (exField.contains("textext") && !tarExField.contains("textext"))) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s","ScriptBuiltinExtHelper_47","fi-bcm-computing",new Object[0]), ResManager.loadKDString("源和目标拓展字段类型不一致","ScriptBuiltinExtHelper_57","fi-bcm-computing",new Object[0])));
                }
            }
        });

        List<WhenFilterItem> filterItemList = new ArrayList<>(10);
        // With exactly five arguments there are no condition expressions, so the source query is
        // limited to the target audit trail alone.
        if(argv.length == 5) {
            WhenFilterItem filterItem = new WhenFilterItem();
            NormalFilterItem normalFilterItem = new NormalFilterItem(SysDimensionEnum.AuditTrail.getNumber(), "=");
            normalFilterItem.setValue(tarAuditTrail);
            filterItem.addNormal(normalFilterItem);
            filterItemList.add(filterItem);
        }
        for(int i = 5; i< argv.length;i++) {
            if(!(argv[i] instanceof WhenFilterItem)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing",
                        new Object[]{}),ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53", "fi-bcm-computing",
                        new Object[]{})));
            }
            WhenFilterItem filterItem = (WhenFilterItem) argv[i];
            // A condition that names no audit trail column (full or short number) is pinned to the
            // target audit trail, so source rows never come from every audit trail at once.
            Optional<NormalFilterItem> first = filterItem.getNormals().stream().filter(n -> SysDimensionEnum.AuditTrail.getNumber().equals(n.getCol()) || SysDimensionEnum.AuditTrail.getShortnumber().equals(n.getCol())).findFirst();
            if(!first.isPresent()) {
                filterItem.addATNormal(tarAuditTrail);
            }
           filterItemList.add(filterItem);
        }
        // The dimension members allowed by the conditions become "in" filters on the source query.
        Map<String,Set<String> > checkDimFilter = checkDimFilter(iOutline, filterItemList,srcExtendModel,tarExtendModel);
        Map<String,String []> dimNumMap4Query = new HashMap<>(16);
        Map<String,String> dimQcpMap4Query = new HashMap<>(16);
        for(Map.Entry<String,Set<String>> e: checkDimFilter.entrySet()) {
            dimNumMap4Query.put(e.getKey(),e.getValue().toArray(new String [0]));
            dimQcpMap4Query.put(e.getKey(),"in");
        }

        QFilter qf = null;
        boolean existSpecial = false;
        // The normal parts of all conditions are ORed into one source filter. existSpecial becomes
        // true if any condition has special items, and it then switches the whole call to update
        // mode.
        for(WhenFilterItem filterItem:filterItemList) {
            if(filterItem.getNormals().size() > 0) {
                QFilter otherFilter = getQFilterByWhenFilterItem(filterItem, srcExtendModel);
                if (otherFilter != null) {
                    if (qf == null) {
                        qf = otherFilter;
                    } else {
                        qf.or(otherFilter);
                    }
                }
            }
            if(!existSpecial) {
                existSpecial = filterItem.getSpecials().size() > 0;
            }
        }
        QueryCommand srcQueryCommand = getQueryCommand(iOutline, srcExtendModel, qf, "", "",dimNumMap4Query,dimQcpMap4Query);
        EDResultSet srcResultSet = ExtDataServiceHelper.queryData(srcQueryCommand);

        // 目标数据集
        ExtendResultSet tarResultSet = getExtendModel(tarDMNumber, iOutline, new XDMScopeInfo(), tarAuditTrail);
        // If the target query needs summing, the target rows are aggregates and cannot be updated,
        // so the whole copy is skipped without error.
        if(tarResultSet.getQueryCommand().isNeedSum()) {
            // 需要汇总时不复制，直接返回
            return;
        }
        List<List<Object>> ins = new ArrayList<>();
        if(existSpecial) {
            List<List<Pair<String,String>>> pairList = new ArrayList<>();
            for(WhenFilterItem filterItem: filterItemList) {
                if(filterItem.getSpecials().size() > 0) {
                    List<Pair<String,String>> itemlist = new ArrayList<>(10);
                    for(SpecialFilterItem special: filterItem.getSpecials()) {
                        String srcCol = special.getSrcCol();
                        String tarCol = special.getTarCol();
                        itemlist.add(Pair.onePair(srcCol,tarCol));
                    }
                    pairList.add(itemlist);
                }
            }
            // 来源目标映射，key为目标数据模型PK_ID，value为来源key-value
            Map<Long,Map<String, Object>> updateRows = new HashMap<>();
            // 匹配到的来源数据
            Set<Long> srcIds = new HashSet<>();

            // 目标数据总计
            int tarSize = 0;
            // Nested loop over every source row and every target row, so the cost is source rows
            // times target rows. A target row keeps the values of the first source row that
            // matches it; later matches only add to srcIds.
            for(EDRow src : srcResultSet.getRows()) {
                for(EDRow tar : tarResultSet) {
                    List<Boolean> exists = new ArrayList<>(10);

                    // Pairs inside one filter item are ANDed (once one pair fails, the rest are
                    // skipped), while separate filter items are ORed through the exists list.
                    for(List<Pair<String,String>> pairs: pairList) {
                        boolean exist = true;
                        for(Pair<String,String> pair: pairs) {
                            if(exist) {
                                String srcCol = pair.p1;
                                String tarCol = pair.p2;
                                Object srcValue = src.getOriginalValue(srcCol);
                                Object tarValue = tar.getOriginalValue(tarCol);
                                // The target value is cast to the source value's type, so a
                                // matched column pair must hold the same type on both sides. A
                                // null source value matches only a null target value.
                                if(srcValue instanceof BigDecimal) {
                                    exist = ((BigDecimal) srcValue).compareTo((BigDecimal) tarValue) == 0;
                                } else if(srcValue instanceof Date) {
                                    exist = ((Date) srcValue).compareTo((Date) tarValue) == 0;
                                } else if(srcValue instanceof String) {
                                    // Strings are compared after trimming, so values that differ
                                    // only in leading or trailing spaces count as equal.
                                    exist = srcValue.toString().trim().equals(tarValue.toString().trim());
                                } else {
                                    exist = srcValue == null && tarValue == null;
                                }
                            }
                        }
                        exists.add(exist);
                    }
                    // 满足条件的筛选结果
                    if(exists.contains(Boolean.TRUE)) {
                        srcIds.add(src.getPkId());
                        if(!updateRows.containsKey(tar.getPkId())) {
                            Map<String, Object> valueMap = new HashMap<>(8);
                            IntStream.range(0,tarListNumbers.size()).forEach(index -> {
                                valueMap.put(tarListNumbers.get(index),src.getOriginalValue(dmListNumbers.get(index)));
                            });
                            updateRows.put(tar.getPkId(),valueMap);
                        }
                    }
                }
            }
            // Every target row must be matched by some source row, and the count of distinct
            // matched source rows must equal the target row count; for example 3 target rows
            // matched by only 2 distinct source rows fail here, so copying is all-or-nothing.
            if(srcIds.size() != tarResultSet.getEdResultSet().getRows().length) {
                throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing",
                        new Object[]{}),ResManager.loadKDString("筛选条件下源和目标数量不一致无法复制", "ScriptBuiltinExtHelper_58", "fi-bcm-computing",
                        new Object[]{})));
            }

            tarResultSet.setUpdateValues(updateRows);
            tarResultSet.save();
        } else {
            String finalAtCode = tarAuditTrail;
            srcResultSet.iteratorRows(row -> {
                tarResultSet.getEdResultSet().getMetaData().getColMetaDatas();
                List<Object> values = new ArrayList<>(tarListNumbers.size());
                // Source columns missing from the row metadata are skipped. That would shift later
                // values against tarListNumbers, so field validation earlier is what keeps the
                // columns aligned.
                for(String col: dmListNumbers) {
                    int ind1 = row.getMetaData().getColIndex(col);
                    if(ind1 >= 0) {
                        values.add(row.getOriginalValue(col));
                    }
                }
                values.add(finalAtCode);
                ins.add(values);
            });
            SaveCommand old = null;
            int ind = 0;
            // The audit trail column is added after the user's fields, which lines up with
            // finalAtCode being added last to each value row.
            String newTarListNames = tarListNames + "," + SysDimensionEnum.AuditTrail.getNumber();
            // The first row's command becomes the batch. Each later row builds a command against
            // that batch and merges its update values and new values into it, so a single save
            // writes all rows.
            for (List<Object> in : ins) {
                SaveCommand saveCommand = getSaveCommand(iOutline, newTarListNames, in.toArray(), tarResultSet, false, old);
                if (ind == 0) {
                    old = saveCommand;
                } else {
                    SaveCommand saveCommand1 = getSaveCommand(iOutline, newTarListNames, in.toArray(), tarResultSet, false, old);
                    if(old != null) {
                        old.getUpdateValues().putAll(saveCommand1.getUpdateValues());
                        old.getValue().addAll(saveCommand1.getValue());
                    }
                }
                ind++;
            }
            // With no source rows, old stays null and nothing is saved.
            if(ins.size() > 0) {
                save(iOutline, old);
            }
        }
    }

}
