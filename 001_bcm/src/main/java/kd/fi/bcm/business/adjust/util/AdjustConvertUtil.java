/*
 * Helpers for currency conversion of adjustments. They start rate-difference creation, load rate
 * conversion settings and user-defined conversion formulas, find the extra currencies that apply
 * to an organisation and business type, and renumber adjustment entries. resetSeq first sets
 * showseq through setAdjustDataShowSeq. It then builds a tree of dseq nodes for each group from
 * the entries in a fixed order, can rename the groups to G-prefixed numbers, and rewrites dseq
 * from the tree. Several loaders cache their results per thread or globally under model-based
 * keys, so repeated calls reuse the first load.
 */
package kd.fi.bcm.business.adjust.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.DseqTreeNode;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class AdjustConvertUtil {
    /**
     * True for entry row types that are currency-difference or rate-difference rows.
     */
    private static final Predicate<Integer> diffTest = (entryRowType) -> entryRowType.equals(AdjustEntryRowTypeEnum.CURR_DIFF.getValue()) || entryRowType.equals(AdjustEntryRowTypeEnum.RATE_DIFF.getValue());
    /**
     * The threshold that diffCreateTest compares the absolute difference against.
     */
    private static final BigDecimal contast = new BigDecimal("0.001");
    /**
     * Assigned in the static block at the end of the class.
     */
    private static Predicate<BigDecimal> diffCreateTest;

    public static Predicate<Integer> getDiffTest() {
        return diffTest;
    }

    public static Predicate<BigDecimal> getDiffCreateTest() {
        return diffCreateTest;
    }

    /**
     * Runs the createratediff operation on bcm_rptadjust for the given adjustment ids. Model,
     * year, period and scene are passed as string variables, and batch mode is turned on.
     */
    public static OperationResult calRateDiff(Long modelId, Long scene, Long tarYear, Long tarPeriod, Set<Long> adjustSet) {
        OperateOption op = OperateOption.create();
        op.setVariableValue("model", Long.toString(modelId));
        op.setVariableValue("year", tarYear.toString());
        op.setVariableValue("period", tarPeriod.toString());
        op.setVariableValue("scene", scene.toString());
        op.setVariableValue("openBatch", Boolean.toString(true));
        return OperationServiceHelper.executeOperate("createratediff", "bcm_rptadjust", adjustSet.toArray(), op);
    }

    public static boolean isBigDecimalEmpty(BigDecimal credit) {
        // Uses compareTo rather than equals so that a zero with a scale, such as 0.00, also counts
        // as empty.
        return credit == null || BigDecimal.ZERO.compareTo(credit) == 0;
    }

    public static List<RateCvtSetScheme> queryRateCvtSetSchemes(long modelid, int type) {
        // Loads every field of the model's rate conversion settings of the given type; the type is
        // passed to the filter as a string.
        Map<Object, DynamicObject> configObjs = BusinessDataServiceHelper.loadFromCache("bcm_ratecvtset", String.join(",", EntityMetadataCache.getDataEntityType("bcm_ratecvtset").getAllFields().keySet()), new QFilter[]{new QFilter("model", "=", modelid), new QFilter("type", "=", type + "")});
        List<RateCvtSetScheme> rateCvtSetSchemes =null;
        if(!configObjs.isEmpty()){
            SchemeContext schemeContext = new SchemeContext(modelid);
            //接口只返回系统维度中的5个维度,其他的为自定义维度，可能会有较多
            List<String> dims =  Arrays.asList(DimTypesEnum.MULTIGAAP.getNumber(),DimTypesEnum.CHANGETYPE.getNumber(),DimTypesEnum.ACCOUNT.getNumber(),DimTypesEnum.INTERCOMPANY.getNumber(),DimTypesEnum.MYCOMPANY.getNumber());
            // Keeps every custom dimension but only the five listed system dimensions.
            schemeContext.removeIf((dimension) -> {
                return dimension.isIssys() && !dims.contains(dimension.getNumber());
            });
            // Collectors.toMap throws IllegalStateException if two dimensions share an id.
            Map<Long, Dimension> dimensionMap = (Map) schemeContext.getDimensions().stream().collect(Collectors.toMap((dimension) -> {
                return dimension.getId();
            }, (dimension) -> {
                return dimension;
            }));
             rateCvtSetSchemes = (List) configObjs.values().stream().map((configObj) -> {
                return new RateCvtSetScheme(configObj, dimensionMap, type);
            }).collect(Collectors.toList());
        }else{
            // Returns an empty list, not null, when nothing is configured.
            rateCvtSetSchemes =new ArrayList<>();
        }
        return rateCvtSetSchemes;
    }

    public static Set<Long> getMultipleCurrency(long modelId, long orgId, String businessType) {
        // All conversion-currency schemes of the model are loaded once per thread under a key that
        // includes the model id.
        DynamicObject[] cvtSchemes = (DynamicObject[])ThreadCache.get("getMultipleCurrency_" + modelId, () -> {
            List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_entrycvtcurrency", QFilter.of("model = ?", new Object[]{modelId}).toArray(), (String)null, -1);
            return BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), MetadataServiceHelper.getDataEntityType("bcm_entrycvtcurrency"));
        });
        return getMultipleCurrency(modelId, cvtSchemes, orgId, businessType);
    }

    /**
     * Returns the ids of the currency members of each scheme that applies. A scheme applies when
     * its entity entries are empty or include orgId, and its comma-separated businesstype is blank
     * or contains the type's index. Example: "1,3" matches index "3", but "13" does not. The
     * result is cached per thread by model, org and type, so a later call with other cvtSchemes
     * gets the cached set.
     */
    public static Set<Long> getMultipleCurrency(long modelId, DynamicObject[] cvtSchemes, long orgId, String businessType) {
        return (Set)BcmThreadCache.get("getMultipleCurrency", Long.valueOf(modelId), Long.valueOf(orgId), businessType, () -> {
            Set<Long> currencyIdSet = Sets.newHashSet();
            String businessTypeIndex = BusinessTypeEnum.searchByName(businessType).getIndex();
            for (DynamicObject obj : cvtSchemes) {
                boolean hasOrg = false;
                boolean hasBusinessType = false;
                DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
                Set<Long> entityIdSet = Sets.newHashSet();
                Set<Long> currencyTemp = Sets.newHashSet();

                for (DynamicObject membObj : entryCol) {
                    if (DimEntityNumEnum.ENTITY.getNumber().equals(membObj.getString("dimensionnum"))) {
                        // An entity entry expands, according to its scope, to member ids in the
                        // entity member tree.
                        entityIdSet.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree", membObj.getLong("memberid"), membObj.getInt("scope"), Long.toString(modelId), (String)null));
                    } else if (DimEntityNumEnum.CURRENCY.getNumber().equals(membObj.getString("dimensionnum")) && !"EC".equals(membObj.getString("dimensionnum")) && !"DC".equals(membObj.getString("dimensionnum"))) {
                        currencyTemp.add(membObj.getLong("memberid"));
                    }
                }

                if (entityIdSet.isEmpty() || entityIdSet.contains(orgId)) {
                    hasOrg = true;
                }

                if (hasOrg) {
                    String value = (String) obj.get("businesstype");
                    // a blank business type applies to every business type
                    checkBusinessType: {
                        if (!StringUtils.isBlank(value)) {
                            StringTokenizer st = new StringTokenizer(value, ",");

                            // Tokens must equal the index exactly, so a token with surrounding
                            // spaces does not match. The labelled break ends the search at the
                            // first match.
                            while(st.hasMoreElements()) {
                                if (st.nextToken().equals(businessTypeIndex)) {
                                    hasBusinessType = true;
                                    break checkBusinessType;
                                }
                            }
                        } else {
                            hasBusinessType = true;
                        }
                    }

                    if (hasBusinessType) {
                        currencyIdSet.addAll(currencyTemp);
                    }
                }
            }

            return currencyIdSet;
        });
    }

    /**
     * Groups the formulas by executionorder in a TreeMap. Keys are ascending, or descending when
     * the flag negates them: orders 1, 3, 2 iterate as 1, 2, 3, or as 3, 2, 1 with the flag set.
     */
    public static Map<Integer, List<DynamicObject>> createSeqGroup(List<DynamicObject> udfsClone, boolean isUseNewgetUserDefindedList) {
        Map<Integer, List<DynamicObject>> seqGroup = new TreeMap<>(Comparator.comparingInt((Integer k) -> {
            return k * (isUseNewgetUserDefindedList ? -1 : 1);
        }));

        for (DynamicObject dy : udfsClone) {
            Integer priority = dy.getInt("executionorder");
            List<DynamicObject> list = seqGroup.get(priority);
            if (list == null) {
                list = new ArrayList<>();
                seqGroup.put(priority, list);
            }

            list.add(dy);
        }

        return seqGroup;
    }

    /**
     * Returns null unless scenario, year and period are all given. Otherwise it returns the
     * model's user-defined conversion formulas, only those with status 1 when the model parameter
     * is on. It keeps formulas with no scenario or the given scenario that
     * ConvertDifferenceHandle.isApply reports as effective for the year and period.
     */
    public static List<DynamicObject> getUserDefindedList(Long modelId, Long yearId, Long scenarioId, Long periodId) {
        if (scenarioId != null && yearId != null && periodId != null) {
            SimpleVo sceneSimple = SimpleVo.newOne((String)null, scenarioId);
            SimpleVo fySimple = SimpleVo.newOne((String)null, yearId);
            SimpleVo periodSimple = SimpleVo.newOne((String)null, periodId);
            boolean isUseNewgetUserDefindedList = ConfigServiceHelper.getBoolParam(modelId, "isUseNewgetUserDefindedList");
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            if (isUseNewgetUserDefindedList) {
                qf.add("status", "=", "1");
            }

            String key = "userdefinedformula|" + modelId + "|" + scenarioId + yearId + periodId;
            // The list is cached globally under the key; the loader runs only when the key is
            // absent.
            List<DynamicObject> udfs = (List)GlobalCacheServiceHelper.getOrLoadNode(key, () -> {
                DynamicObject[] udfstmp = BusinessDataServiceHelper.load("bcm_userdefcvtformula", String.join(",", EntityMetadataCache.getDataEntityType("bcm_userdefcvtformula").getAllFields().keySet()), qf.toArray());
                List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
                List<DynamicObject> list = new ArrayList(20);
                Collections.addAll(list, udfstmp);
                list.removeIf((udf) -> {
                    DynamicObjectCollection effectives = udf.getDynamicObjectCollection("effective");
                    // && binds tighter than ||, so a formula is removed if its scenario differs or
                    // if it is not effective. A formula with no scenario fits any scenario.
                    return udf.getDynamicObject("scenario") != null && udf.getDynamicObject("scenario").getLong("id") != sceneSimple.id || !ConvertDifferenceHandle.isApply(fySimple.id, periodSimple.id, effectives, yearIdsList);
                });
                return list;
            });
            return udfs;
        } else {
            return null;
        }
    }

    /**
     * Maps the codes "1", "2" and "3" to rate numbers. Any other value is returned unchanged, and
     * a null argument makes the string switch throw NullPointerException.
     */
    public static String getRateNumberByEnumValue(String rate) {
        switch(rate) {
            case "1":
                rate = "ClosingRate";
                break;
            case "2":
                rate = "AverageRate";
                break;
            case "3":
                rate = "UserdefinedRate";
                break;
            default:
                break;
        }

        return rate;
    }

    public static void resetSeq(List<DynamicObject> entries) {
        resetSeq(entries, Boolean.TRUE);
    }

    /**
     * Groups the entries by their adjust base id and renumbers each group on its own, so the
     * numbering restarts for each adjustment.
     */
    public static void batchResetSeq(List<DynamicObject> entries, boolean isRestGroupNum, AdjustDataSortRuleEnum sortRuleEnum) {
        entries.stream().collect(Collectors.groupingBy((entry) -> {
            return (Long)DynUtils.getBaseId(entry, "adjust");
        })).forEach((adjustId, singleEntries) -> {
            resetSeq(singleEntries, isRestGroupNum, sortRuleEnum);
        });
    }

    public static void resetSeq(List<DynamicObject> entries, boolean isRestGroupNum) {
        resetSeq(entries, isRestGroupNum, AdjustDataSortRuleEnum.NO_SORT);
    }

    public static void resetSeq(List<DynamicObject> entries, boolean isRestGroupNum, AdjustDataSortRuleEnum sortRuleEnum) {
        // showseq must be set first, because the sort below orders entries by it.
        setAdjustDataShowSeq(entries, sortRuleEnum);
        Table<String, String, DseqTreeNode> groupBy = HashBasedTable.create();
        // Entries with an empty dseq come first, then those whose dseq contains "-", then the
        // rest, each class ordered by showseq. Example: dseq "2", "1-1" and "" sort as "", "1-1",
        // "2".
        entries.stream().filter(Objects::nonNull).sorted((first, second) -> {
            String g1 = first.getString("dseq");
            String g2 = second.getString("dseq");
            boolean isG1Empty = StringUtils.isEmpty(g1);
            boolean isG2Empty = StringUtils.isEmpty(g2);
            if (isG1Empty && isG2Empty) {
                return Integer.compare(first.getInt("showseq"), second.getInt("showseq"));
            } else if (isG1Empty) {
                return -1;
            } else if (isG2Empty) {
                return 1;
            } else {
                boolean isG1Contain_ = g1.contains("-");
                boolean isG2Contain_ = g2.contains("-");
                if (isG1Contain_ && isG2Contain_) {
                    return Integer.compare(first.getInt("showseq"), second.getInt("showseq"));
                } else if (isG1Contain_) {
                    return -1;
                } else {
                    return isG2Contain_ ? 1 : Integer.compare(first.getInt("showseq"), second.getInt("showseq"));
                }
            }
        }).forEach((entry) -> {
            String currDseq = entry.getString("dseq");
            String groupnum = entry.getString("groupnum");
            // The first entry for a group and dseq creates the node and any missing ancestors.
            // Later entries with that key join the node: as same-dseq data when the node has
            // default data and the entry is the default currency, otherwise as other-currency
            // data.
            DseqTreeNode dseqTreeNode = groupBy.get(groupnum, currDseq);
            if (dseqTreeNode == null) {
                dseqTreeNode = new DseqTreeNode(entry);
                groupBy.put(groupnum, currDseq, dseqTreeNode);
                repairEmptySeqNode(groupnum, dseqTreeNode, groupBy);
            } else if (dseqTreeNode.hasDefaultData() && entry.getBoolean("isdefaultcurrency")) {
                dseqTreeNode.addSameDseqData(entry);
            } else {
                dseqTreeNode.addOtherCurrencyData(entry);
            }

        });
        // The width of the new group numbers is the digit count of the number of groups. Twelve
        // groups give width 2, so G01 to G12.
        int groupNumSize = Integer.toString(groupBy.rowKeySet().size()).length();
        int groupNumIndex = 1;

        for (String groupNum : groupBy.rowKeySet()) {
            String newGroupNum = String.format("G%0" + groupNumSize + "d", groupNumIndex++);
            DseqTreeNode root = new DseqTreeNode();
            Map<String, DseqTreeNode> rowData = groupBy.row(groupNum);
            rowData.forEach((parent, node) -> {
                if (isRestGroupNum) {
                    node.updateField("groupnum", newGroupNum);
                }

                // Each node is attached to the node of its parent dseq in the same group, or to
                // this group's root if there is none. root.updateDseq then rewrites the dseq
                // values through the tree.
                rowData.getOrDefault(node.getParentDseq(), root).addChild(node);
            });
            root.updateDseq();
        }

        // The table is only a working structure; the results stay in the entries.
        groupBy.clear();
    }

    /**
     * Walks up the chain of parent dseq values and creates placeholder nodes for missing ancestors
     * in the same group, so every node has a parent to attach to later. It stops at a node whose
     * parent dseq is empty.
     */
    private static void repairEmptySeqNode(String groupnum, DseqTreeNode dseqTreeNode, Table<String, String, DseqTreeNode> groupBy) {
        if (StringUtils.isNotEmpty(dseqTreeNode.getParentDseq())) {
            DseqTreeNode parentNode = groupBy.get(groupnum, dseqTreeNode.getParentDseq());
            if (parentNode == null) {
                parentNode = new DseqTreeNode(dseqTreeNode.getParentDseq());
                groupBy.put(groupnum, dseqTreeNode.getParentDseq(), parentNode);
            }

            repairEmptySeqNode(groupnum, parentNode, groupBy);
        }
    }

    public static void setAdjustDataShowSeq(Collection<DynamicObject> adjustdatas) {
        setAdjustDataShowSeq(adjustdatas, AdjustDataSortRuleEnum.NO_SORT);
    }

    /**
     * Does nothing when the collection is empty or no non-link entry has showseq 0. Otherwise it
     * numbers every non-link entry from 1 in sortRuleEnum order, and entries with the same group
     * and dseq share a number. Example: (G1,"1"), (G1,"1"), (G1,"2") get 1, 1, 2. Linked entries
     * keep their showseq.
     */
    public static void setAdjustDataShowSeq(Collection<DynamicObject> adjustdatas, AdjustDataSortRuleEnum sortRuleEnum) {
        List<Integer> linkList = EntrySourceEnum.getLinkList();
        // The double negation means work goes on only when at least one non-link entry still has
        // showseq 0.
        if (!CollectionUtils.isEmpty(adjustdatas) && !adjustdatas.stream().noneMatch((e) -> {
            return e.getInt("showseq") == 0 && !linkList.contains(e.getInt("entrysource"));
        })) {
            int showseq = 1;
            Table<String, String, Integer> table = HashBasedTable.create();

            for (DynamicObject adjustdata : sortRuleEnum.reSort(adjustdatas)) {
                if (linkList.contains(adjustdata.getInt("entrysource"))) {
                    continue;
                }

                String currDseq = adjustdata.getString("dseq");
                String groupnum = adjustdata.getString("groupnum");
                if (table.contains(groupnum, currDseq)) {
                    adjustdata.set("showseq", table.get(groupnum, currDseq));
                } else {
                    adjustdata.set("showseq", showseq);
                    table.put(groupnum, currDseq, showseq++);
                }
            }
        }
    }

    /**
     * Numbers the entries of each adjustment separately, so showseq restarts at 1 for each adjust
     * id.
     */
    public static void setAdjustDataShowSeqByMoreAdjust(Collection<DynamicObject> adjustdatas, AdjustDataSortRuleEnum sortRuleEnum) {
        if (!CollectionUtils.isEmpty(adjustdatas)) {
            Map<Long, List<DynamicObject>> adjusts = (Map)adjustdatas.stream().collect(Collectors.groupingBy((k) -> {
                return (Long)DynUtils.getBaseId(k, "adjust");
            }));
            adjusts.forEach((adjustId, adjustdatatemps) -> {
                setAdjustDataShowSeq(adjustdatatemps, sortRuleEnum);
            });
        }
    }

    /**
     * Uses the same format as resetSeq: (7, 3) gives "G007". A number with more digits than length
     * is printed in full.
     */
    public static String createNewGroupNum(int groupNum, int length) {
        return String.format("G%0" + length + "d", groupNum);
    }

    static {
        // True when the absolute difference is at least 0.001. For example, -0.002 passes, while
        // 0.0005 and null fail.
        diffCreateTest = (diff) -> {
            return diff != null && contast.compareTo(diff.abs()) <= 0;
        };
    }
}
