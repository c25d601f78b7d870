/*
 * Resolves input-box values into dimension-member nodes for one dimension. A value is treated as a
 * member id, a "name|number" pair, a number, or, as a fallback, an exact name, and the result is a
 * set of ids mapped to nodes. Number, name and id lookups are cached per handler instance, and the
 * name dictionary is loaded lazily from all non-shared members the first time a name search runs.
 * Subclasses change behaviour by overriding the search and post-processing hooks.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public abstract class AbstractInputDimMemberHandler implements IInputHandler<Set<DimMemberNode>> {
    /**
     * 输入框对应的维度分类
     */
    protected final String dimNum;
    /**
     * 该输入框对应的维度成员的实体标识
     */
    protected final String entitysign;
    /**
     * 该输入处理器的上下文
     */
    protected AdjustOperationContext ctx;
    /**
     * 是否完成初始化
     */
    private boolean isInit = false;
    /**
     * 名称字典，名称到维度成员id的映射，因为可能存在重名，所以需要有映射到集合
     */
    private final Map<String, Set<Long>> nameDictionaries = new ConcurrentHashMap<>();
    /**
     * id到维度成员的映射，维度成员会在解析时直接缓存，无需初始化
     */
    private final Map<Long, DimMemberNode> id2MemberCache = new HashMap<>(50);
    /**
     * number到成员id集合的映射
     */
    protected final Map<String, Set<Long>> number2IdCache = new HashMap<>(16);

    /**
     * name到成员id集合的映射
     */
    protected final Map<String, Set<Long>> name2IdCache = new HashMap<>(16);

    AbstractInputDimMemberHandler(AdjustOperationContext ctx, String dimNum) {
        this.dimNum = dimNum;
        this.ctx = ctx;
        // The member entity sign is derived from the dimension number.
        this.entitysign = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
    }

    @Override
    public Set<DimMemberNode> resolveInputValue(Object inputValue) {
        // A null or blank input resolves to an empty set without any lookup.
        if (inputValue == null || StringUtil.isEmptyString(inputValue.toString())) {
            return Collections.emptySet();
        }
        Set<Long> resIds = new HashSet<>(6);
        if (inputValue instanceof Long) {
            // A Long is taken as a member id directly, skipping number and name lookups.
            resIds.add((Long) inputValue);
        } else {
            if (isNeedFuzzyQuery()) {
                String input = inputValue.toString();
                if (input.contains("|")) {
                    // 输入格式为 名称|编码 时按编码匹配
                    String searchNumber = input.split("\\|", -1)[1];
                    // Results are cached by the full number string, including empty results, so
                    // repeated inputs hit the cache.
                    resIds.addAll(number2IdCache.computeIfAbsent(searchNumber, key -> searchDimMemberByNum(searchNumber)));
                } else {
                    // 先按编码匹配，匹配不到时再按名称精确匹配
                    resIds.addAll(number2IdCache.computeIfAbsent(input, key -> searchDimMemberByNum(input)));
                    // An id of 0 is discarded before deciding whether to fall back to name
                    // matching.
                    resIds.remove(0L);
                    if (CollectionUtil.isEmpty(resIds)) {
                        // A name is searched only when the number yields no usable id, so a
                        // matching number always takes precedence over a matching name.
                        resIds.addAll(name2IdCache.computeIfAbsent(input, key -> searchDimMemberByName(input)));
                    }
                }
            } else {
                // With fuzzy query disabled, the whole input is treated as a number and never as a
                // name.
                resIds.addAll(number2IdCache.computeIfAbsent(inputValue.toString(), key -> searchDimMemberByNum(inputValue.toString())));
            }
        }
        return convertDimMemberNodeSet(resIds);
    }

    protected Set<DimMemberNode> convertDimMemberNodeSet(Set<Long> resIds) {
        // Ids that resolve to the not-found sentinel are cached as such and filtered out, so
        // unknown ids never reach the result.
        return resIds.stream().map(resId -> id2MemberCache.computeIfAbsent(resId, r -> searchDimMemberById(resId))).filter(node -> node != DimMemberNode.notFoundNode).collect(Collectors.toSet());
    }

    /**
     * 是否需要模糊查询，仅当上下文属性 isNeedFuzzyQuery 不为 false 时，才进行模糊查询
     *
     * @return true 是， false 否
     */
    protected boolean isNeedFuzzyQuery() {
        // A missing property counts as enabled; only an explicit Boolean.FALSE turns fuzzy
        // matching off.
        return !Boolean.FALSE.equals(ctx.getProperty("isNeedFuzzyQuery"));
    }

    /**
     * 根据number从缓存中查询维度成员id
     *
     * @param number 待查询维度成员的编码
     * @return 维度成员id集合
     */
    protected Set<Long> searchDimMemberByNum(String number) {
        // The number is trimmed before lookup, so " A01 " matches A01.
        IDNumberTreeNode dimMemNode = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), dimNum, number.trim());
        if (dimMemNode == IDNumberTreeNode.NotFoundTreeNode) {
            return Collections.emptySet();
        }
        return Collections.singleton(dimMemNode.getId());
    }

    /**
     * 根据名称从缓存中查询维度成员id
     *
     * @param name 待查询的名称
     * @return 维度成员id集合
     */
    protected Set<Long> searchDimMemberByName(String name) {
        return searchDictionaryByName(name);
    }

    /**
     * 初始化，用于解析前提前加载数据
     */
    public void initInputHandler() {
        if (!isInit()) {
            // Shared members are skipped so each named member adds only its own id. The parallel
            // stream is why the dictionary uses concurrent map and set types.
            MemberReader.getAllNodeByDimNum(dimNum, ctx.getModelNum()).parallelStream().filter(node -> !node.isShare()).forEach(node -> addNameDictionary(node.getId(), node.getName()));
            setInit(true);
        }
    }

    /**
     * 根据id从缓存中获取维度成员，并将其转换为DimMemberNode，便于后续计算
     *
     * @param memId 维度成员id
     * @return 维度成员树节点
     */
    protected DimMemberNode searchDimMemberById(Long memId) {
        IDNumberTreeNode memNode = BcmThreadCache.findNodeById(ctx.getModelNum(), dimNum, memId);
        if (IDNumberTreeNode.NotFoundTreeNode != memNode) {
            DimMemberNode node = new DimMemberNode(memNode.getId(), memNode.getName(), memNode.getNumber());
            node.setLeaf(memNode.isLeaf());
            node.setStorageType(memNode.getStorageType());
            // Show style is looked up by dimension number and stays null if no style row exists
            // for the dimension.
            node.setShowStyleType(getDimShowTypeMap().get(dimNum));
            // Hook called after the base fields are filled, letting subclasses add input-specific
            // data.
            dealDimMemberNode(node, memNode);
            return node;
        }
        return DimMemberNode.notFoundNode;
    }

    /**
     * 维度成员查询结果出来后的后续处理，不同的输入框有不同的业务逻辑
     *
     * @param node    需要处理的结果
     * @param memNode 查询出来的维度成员的原始信息
     */
    protected void dealDimMemberNode(DimMemberNode node, IDNumberTreeNode memNode) {

    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    private Map<String, Pair<Boolean, Boolean>> getDimShowTypeMap() {
        // The style map is queried once per model per thread cache, keyed by the model number plus
        // "_adjustShowtype".
        return (Map) ThreadCache.get(ctx.getModelNum().concat("_").concat("adjustShowtype"), () -> {
            Map<String, Pair<Boolean, Boolean>> styleMap = new HashMap<>(16);
            DynamicObjectCollection spreadStyles = QueryServiceHelper.query("bcm_spreadstyle", "dimension.number,isshownumber, isshowname", new QFilter("model", "=", ctx.getModelId()).toArray());
            for (DynamicObject spreadStyle : spreadStyles) {
                styleMap.put(spreadStyle.getString("dimension.number"), Pair.onePair(spreadStyle.getBoolean("isshownumber"), spreadStyle.getBoolean("isshowname")));
            }
            return styleMap;
        });
    }

    public void setInit(boolean init) {
        isInit = init;
    }

    public boolean isInit() {
        return isInit;
    }

    protected void addNameDictionary(long pkId, String name) {
        if (StringUtil.isEmptyString(name)) {
            return;
        }
        // Names are trimmed, and duplicate names collect every id, so a shared name resolves to
        // several members.
        nameDictionaries.computeIfAbsent(name.trim(), key -> new ConcurrentHashSet<>(2)).add(pkId);
    }

    protected Set<Long> searchDictionaryByName(String name) {
        if (StringUtil.isEmptyString(name)) {
            return Collections.emptySet();
        }
        // The first name search triggers dictionary loading; later searches reuse it.
        initInputHandler();
        return nameDictionaries.getOrDefault(name.trim(), Collections.emptySet());
    }
}
