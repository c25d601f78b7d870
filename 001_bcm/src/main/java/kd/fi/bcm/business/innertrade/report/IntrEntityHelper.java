/*
 * Finds organizations for intercompany checks and compares organization paths. getSortEntity
 * queries entity-tree members on the merge node's path, removes no-merge branches, passes the list
 * through CheckUtil.filterInnerInternalCompany, keeps the members that the merge structure treats
 * as effective for the period, and returns them grouped by
 * EntityVersioningUtil.sortOrgByChangeType. getCommonParentEntity and checkCommonParentEntity
 * compare long numbers, which are paths joined by "!", one segment at a time.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 内部交易获取组织相关
 */
public class IntrEntityHelper {

    /**
     * 获取校验范围内组织
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param mergeEntity
     * @return
     */
    public static Map<String, List<Long>> getSortEntity(Long modelId, Long scenarioId, Long yearId, Long periodId, Pair<String, String> mergeEntity) {
        String modelCubeNumber = MemberReader.findModelNumberById(modelId);
        final Set<String> noMerge = MergeControlHelper.getNoMergeByNumber(modelId, scenarioId, yearId, periodId);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        QFilter qFilter = new QFilter("isinnerorg", "=", Boolean.TRUE);
        // Inner organizations always qualify; outside the Hw app, non-leaf members qualify as
        // well.
        if(!ConfigServiceHelper.isHwApp()) qFilter.or("isleaf", "=", Boolean.FALSE);
        qfBuilder.add(qFilter);
        qfBuilder.add("isexchangerate", "=", Boolean.FALSE);
        // Matches the merge node's descendants by the "path!" prefix, the node itself, and its
        // ancestors as given by getParentLongNumber.
        QFilter longnumberFilter = new QFilter("longnumber", "like", mergeEntity.p2 + "!%");
        longnumberFilter.or("longnumber", "=", mergeEntity.p2);
        longnumberFilter.or("longnumber", "in", EntityServiceHelper.getParentLongNumber(mergeEntity.p2));
        qfBuilder.add(longnumberFilter);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id, longnumber, number,isleaf", qfBuilder.toArray());
        if(noMerge != null && noMerge.size() > 0){
            // No-merge numbers that are segments of the merge node's own path are dropped first,
            // so the merge node and its ancestors are never removed; for path "G!A" and no-merge
            // {A, B}, A is dropped and only rows under B are removed.
            noMerge.removeIf(num -> ("!" + mergeEntity.p2 + "!").contains("!" + num + "!"));
            // A row is removed when its long number passes through or ends with a remaining
            // no-merge number; matching is by whole path segment.
            doc.removeIf(e -> (noMerge.stream().anyMatch(num-> ("!" + e.getString("longnumber") + "!").contains("!" + num + "!"))));
        }
        CheckUtil.filterInnerInternalCompany(modelId, scenarioId, yearId, periodId, doc);
        // The year is looked up by id because FilterOrgStructParam takes the year number.
        IDNumberTreeNode yearMember = MemberReader.findMemberById(modelId.longValue(), "bcm_fymembertree", yearId);
        FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId.longValue(), scenarioId.longValue(), yearMember.getNumber(), periodId.longValue());
        orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
        // Asks for a sorted dictionary so that getSortedDictionary has data to pass into
        // sortOrgByChangeType.
        orgParam.setOpenSortedDictionary(true);
        Map<Long, String> effectiveOrgMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam,
                (Collection) doc.stream().map(p-> p.getLong("id")).collect(Collectors.toList()));
        return EntityVersioningUtil.sortOrgByChangeType(modelCubeNumber, mergeEntity.p1,
                effectiveOrgMap.keySet(), orgParam.getSortedDictionary());
    }

    /**
     * 校验组织公共父级
     * @param commontEntity
     * @param longNum1
     * @param longNum2
     * @return
     */
    public static boolean checkCommonParentEntity(String commontEntity, String longNum1, String longNum2) {
        // A null argument gives false rather than an exception.
        if(commontEntity == null || longNum1 == null || longNum2 == null) return false;
        return commontEntity.equals(getCommonParentEntity(longNum1, longNum2));
    }

    /**
     * 获取2个组织的公共父级
     * @param longNum1
     * @param longNum2
     * @return
     */
    public static String getCommonParentEntity(String longNum1, String longNum2){
        // Collects the leading segments the two paths share: "G!A!A1" and "G!A!A2" give "G!A", and
        // "X" and "Y" give the empty string.
        String[] split1 = longNum1.split("!");
        String[] split2 = longNum2.split("!");
        final int length = Math.min(split2.length, split1.length);
        List<String> comParent = new ArrayList<>(length - 1);
        for (int i = 0; i < length; i++) {
            if (!split1[i].equals(split2[i])) break;
            comParent.add(split1[i]);
        }
        final int start = comParent.size();
        // When one path is a prefix of the other and has more than one segment, its last segment
        // is dropped: "G!A" with "G!A!A1" gives "G", while "G" with "G!A" stays "G".
        if(length == start && start > 1) comParent.remove(comParent.size() - 1);
        return String.join("!", comParent);
    }
}
