/*
 * Supplies the consolidation-specific behaviour of an audit-log dimension filter form: it makes
 * some dimensions single-select, sets up and opens member pickers, and turns the picked members
 * into per-dimension sets of member numbers for the log query. getMemberMap reads each picker's
 * cached selection and expands non-entity picks to their leaf members. It widens entity picks to
 * parent_son numbers when no process is chosen or a relation process is among those chosen,
 * converts the process numbers through TransMemberUtil, and may swap a lone special currency for
 * the currencies of a built condition group. Member lookups resolve the cube number from
 * getModelId on each call.
 */
package kd.fi.bcm.formplugin.logmanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.Member;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.formplugin.log.OlapDataLogDimPlugin;
import kd.fi.bcm.business.log.AuditLogESHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.dimension.memberf7.BcmMemberF7Parameter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class BcmAuditLogDimensionPlugin extends OlapDataLogDimPlugin {
    /**
     * Dimensions whose picker allows only one member, unless the form was opened with the custom
     * parameter type set to "1".
     */
    private static final Set<String> singleDims = new HashSet<>(Arrays.asList(DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.CURRENCY.getNumber(),
            DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.INTERCOMPANY.getNumber()
    ));
    private static final Set<String> SPECIAL_CURRENCY = AuditLogESHelper.SPECIAL_CURRENCY;

    protected Set<String> getSingleDims() {
        // Only the exact value "1" returns an empty set, which leaves every picker multi-select;
        // null or any other value keeps the six dimensions above single-select.
        String type = (String) getView().getFormShowParameter().getCustomParam("type");
        if (Objects.equals("1", type)) {
            return new HashSet<>(16);
        }
        return singleDims;
    }

    @Override
    protected void customStyle(EntryFieldAp f7Field) {
        super.customStyle(f7Field);
        // Only the entity picker gets the tip; its key is "f7_" plus the lower-cased entity
        // dimension number, and the English locale keeps that lower-casing the same whatever the
        // server locale is.
        if (f7Field.getKey().equals("f7_" + DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH))) {
            Tips tips = new Tips();
            tips.setContent(new LocaleString(ResManager.loadKDString("当过程成员为EJE、ADJ等“在合并节点对其下级的调整抵销”的成员时，选择的组织成员视同为下级组织成员，爷_父_子跨层级的抵销，“爷”合并节点抵销“子”，其多维数据存在“爷_父”组织成员上，查询该类跨层级EJE抵销数据，其组织成员需要选择“父”",
                    "OlapDataLogDimPlugin_1", "fi-bcm-formplugin", new Object[0])));
            tips.setType("text");
            f7Field.setCtlTips(tips);
        }
    }

    /**
     * Returns null both for an empty number and when the reader hands back the NotFoundTreeNode
     * sentinel, so callers must null-check the result.
     */
    protected Member getMemberByNumber(String dimNumber, String memberNumber) {
        if (StringUtils.isEmpty(memberNumber)) {
            return null;
        }
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(getCubeNumber(), dimNumber, memberNumber);
        if (memberByNumber == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        return new Member(memberByNumber.getId(), memberByNumber.getNumber(), memberByNumber.getName());
    }

    /**
     * Picker rows are ordered by longnumber and show number and name, and entity pickers also open
     * on the model's default consolidation scheme view; the close callback carries f7Key so the
     * returned rows can be matched to the field that opened the picker.
     */
    protected void openF7(String f7Key, String dimNumber) {
        BcmMemberF7Parameter f7Param = getMemberF7Parameter(dimNumber);

        f7Param.setOrderBy("longnumber");
        f7Param.setShowCustomProperty(true);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
            searchDefaultCslScheme(f7Param);
            f7Param.setShowView(true);
            f7Param.setEnableView(true);
        }
        f7Param.setReturnClassName(ListSelectedRow.class.getName());
        List<Long> memberIdsFromCache = getMemberIdsFromCache(f7Key);
        // Ids cached from an earlier pick are preselected; a missing cache entry stays null
        // instead of becoming an empty set.
        f7Param.setSelectIds(memberIdsFromCache == null ? null : new HashSet<>(memberIdsFromCache));

        if (getSingleDims().contains(dimNumber)) {
            f7Param.setMultiSelect(false);
        }
        if (DimTypesEnum.CURRENCY.getNumber().equals(dimNumber)) {
            // The currency picker hides the DC, PC and EC members through a serialized "not in"
            // filter.
            f7Param.setCustomFilters(new QFilter("number", "not in", Arrays.asList("DC", "PC", "EC")).toSerializedString());
        }

        NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, f7Key));
    }

    @NotNull
    protected BcmMemberF7Parameter getMemberF7Parameter(String dimNumber) {
        return new BcmMemberF7Parameter(getModelId(), dimNumber);
    }

    private void searchDefaultCslScheme(BcmMemberF7Parameter f7Param) {
        // The lookup is cached per model under "<modelId>|DefaultScheme"; a model with no scheme
        // numbered DefaultScheme caches 0, and 0 leaves the picker's view id unset.
        Long defaultCslScheme = (Long) GlobalCacheServiceHelper.getOrLoadFromCommonCache(getModelId() + "|" + "DefaultScheme", () -> {
            DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id",
                    new QFilter("model", "=", getModelId()).and("number", "=", "DefaultScheme").toArray());
            if (cslScheme != null) {
                return cslScheme.getLong("id");
            }
            return 0L;
        });

        if (defaultCslScheme != 0L) {
            f7Param.setViewId(defaultCslScheme);
        }
    }

    protected Map<String, Set<String>> getMemberMap() {
        Map<String, Set<String>> memberMap = new HashMap<>();
        getDimMapping().forEach((f7Key, dimNumber) -> {
            List<String> memberNumbersFromCache = getMemberNumbersFromCache(f7Key);
            // Fields with no cached selection get no entry, so a later get for that dimension
            // returns null rather than an empty set.
            if (memberNumbersFromCache != null) {
                Set<String> includeLeafMemberNumbers = searchLeafMembers(dimNumber, memberNumbersFromCache);
                memberMap.put(dimNumber, new HashSet<>(includeLeafMemberNumbers));
            }
        });

        Set<String> processes = memberMap.getOrDefault(DimTypesEnum.PROCESS.getNumber(), Collections.emptySet());
        // True when no process is chosen or when at least one chosen process is a relation process
        // according to OrgRelaProcessMembPool.
        boolean processEmptyOrIncludeRelaProcess = CollectionUtils.isEmpty(processes) || processes.stream().anyMatch(OrgRelaProcessMembPool::isRelaProcess);//包含或成员为空

        if (memberMap.get(DimTypesEnum.ENTITY.getNumber()) != null && processEmptyOrIncludeRelaProcess) {
            // 选中的组织也需要加上父组织
            Set<String> entitys = memberMap.get(DimTypesEnum.ENTITY.getNumber());
            String modelNumberById = getCubeNumber();
            Set<String> orgs = new HashSet<>(16);
            // Each picked entity contributes its own number, its parent_son number and the
            // parent_son number of each of its share nodes; one entity with a single share node,
            // for example, adds up to three numbers.
            entitys.forEach(e -> {
                IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNumberById, e);
                orgs.add(node.getNumber());
                orgs.add(node.getParent_SonNumber());
                // 共享节点添加
                node.getShareNodes().forEach(s -> orgs.add(s.getParent_SonNumber()));
            });
            memberMap.put(DimTypesEnum.ENTITY.getNumber(), orgs);
        }

        Set<String> bpnums = memberMap.get(DimTypesEnum.PROCESS.getNumber());
        // The live set held in memberMap is passed, so any in-place change the conversion makes is
        // carried into the returned map; the set is null when no process was picked.
        TransMemberUtil.toNEProcess(bpnums);


        Set<String> currentnums = memberMap.get(DimTypesEnum.CURRENCY.getNumber());
        Set<String> entitynums = memberMap.get(DimTypesEnum.ENTITY.getNumber());
        // Applies only when exactly one currency is picked and it is a special currency, with
        // exactly one entity and one process; the currency set is then cleared and refilled in
        // place from the first group, and if no group is built the special currency stays as
        // picked.
        if (CollectionUtils.isNotEmpty(currentnums) && currentnums.size() == 1 && CollectionUtils.containsAny(currentnums, SPECIAL_CURRENCY) &&
                CollectionUtils.isNotEmpty(entitynums) && entitynums.size() == 1 && CollectionUtils.isNotEmpty(bpnums) && bpnums.size() == 1) {
            List<AuditLogESHelper.CurrencyConditionGrp> currencyConGrp = AuditLogESHelper.buildCurrencyConditionGroup(getModelId(), entitynums.iterator().next(), bpnums, currentnums);
            if (CollectionUtils.isNotEmpty(currencyConGrp)) {
                currentnums.clear();
                currentnums.addAll(currencyConGrp.get(0).getCurrencyNums());
            }
        }

        return memberMap;
    }


    /**
     * 根据传入的维度和成员列表，找到所有的叶子成员，包括自身
     *
     * @param dimNumber             维度
     * @param memberNumbersFromCache 成员编码
     * @return Set
     */
    private Set<String> searchLeafMembers(String dimNumber, List<String> memberNumbersFromCache) {
        // Starts from the picked numbers themselves, so a parent pick stays in the result next to
        // its expanded leaves.
        Set<String> leafMembers = new HashSet<>(memberNumbersFromCache);
        // 如果是组织不需要展开
        if (DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(dimNumber)) {
            return leafMembers;
        }
        memberNumbersFromCache.forEach(member -> {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(getCubeNumber(), dimNumber, member);
            // Leaf picks are already in the set and need no expansion.
            if (!node.isLeaf()) {
                // The leaves below a non-leaf node (scope 3); duplicates from overlapping picks
                // collapse in the set.
                List<IDNumberTreeNode> leafChildren = node.getAllChildren(3);
                Set<String> leafNumbers = leafChildren.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
                leafMembers.addAll(leafNumbers);
            }
        });
        return leafMembers;
    }

    /**
     * Resolved from the model id on every call, with no caching in this class.
     */
    protected String getCubeNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }

    /**
     * Dimensions are sorted by their dseq field before conversion, so the list follows the model's
     * dimension sequence.
     */
    protected List<Dimension> getDimensionList() {
        Map<String, DynamicObject> cachedDimension = MemberReader.getDimDyoByModelId(getModelId());
        List<DynamicObject> dimensionList = new ArrayList<>();
        cachedDimension.forEach((k, v) -> dimensionList.add(v));
        dimensionList.sort(Comparator.comparingInt(dy -> dy.getInt("dseq")));
        return dimensionList.stream().map(this::convertDy2Dimension).collect(Collectors.toList());
    }

    private Dimension convertDy2Dimension(DynamicObject dimensionDy) {
        return new Dimension(dimensionDy.getLong("id")
                , dimensionDy.getString("number")
                , dimensionDy.getString("name")
                , dimensionDy.getString("membermodel")
                , dimensionDy.getBoolean("issysdimension"));
    }

    protected AppTypeEnum getAppType() {
        return AppTypeEnum.CM;
    }
}
