/*
 * Holds one permission-scope entry, a dimension member with its long number, number, entity and
 * model. It forwards matching and filter building to the PermControlStrategy chosen by its range,
 * passing itself in. The number is loaded lazily, and the parent id is queried on each call. The
 * Ic methods write this member's id into the given VersionParam as parentId before any invalid-id
 * lookup, so the caller's param is changed.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.strategy.PermControlStrategy;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

public class MembBaseItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long mId;

    private String mLongNumber;

    private RangeEnum range;

    /**
     * Set only by the int-based constructor or setRangeId; the RangeEnum-based constructor leaves
     * it 0.
     */
    private int rangeId;

    private String number;

    /**
     * 实体名称
     */
    private String entityNum;

    /**
     * 是否自定义维度
     */
    private boolean isCustom = false;

    /**
     * 模型id或者自定义属性id
     */
    private Object modelId;

    /**
     * Scheme id that the strategies hand to the custom-dimension tree lookups; it stays 0 until
     * setSchemeId is called.
     */
    private long schemeId;

    public MembBaseItem(String entityNum, Long mId, String mLongNumber, String mnumber, RangeEnum range, boolean isCustom, Object modelId) {
        this.mId = mId;
        this.mLongNumber = mLongNumber;
        this.range = range;
        this.number = mnumber;
        this.entityNum = entityNum;
        this.isCustom = isCustom;
        this.modelId = modelId;
    }

    public MembBaseItem(String entityNum, Long mId, String mLongNumber, String mnumber, int rangeId, boolean isCustom, Object modelId) {
        this.mId = mId;
        this.mLongNumber = mLongNumber;
        // The thresholds are tested in this order, so a rangeId that meets the VALUE_20000
        // threshold is never classed as VALUE_10000. Only values below both are looked up directly
        // by RangeEnum.getRangeByVal.
        if (rangeId >= RangeEnum.VALUE_20000.getValue()) {
            this.range = RangeEnum.VALUE_20000;
        } else if (rangeId >= RangeEnum.VALUE_10000.getValue()) {
            this.range = RangeEnum.VALUE_10000;
        } else {
            this.range = RangeEnum.getRangeByVal(rangeId);
        }
        this.rangeId = rangeId;
        this.number = mnumber;
        this.entityNum = entityNum;
        this.isCustom = isCustom;
        this.modelId = modelId;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public Long getmId() {
        return mId;
    }

    public String getmLongNumber() {
        return mLongNumber;
    }

    public void setLongNumber(String longNumber) {
        this.mLongNumber = longNumber;
    }

    public RangeEnum getRange() {
        return range;
    }

    public String getNumber() {
        // Returns the cached number when present. Otherwise it resolves the member through
        // MemberReader, in bcm_definedpropertyvalue for custom items and in entityNum otherwise,
        // and keeps the result for later calls. modelId must hold numeric text for Long.parseLong.
        if (StringUtils.isNotEmpty(number))
            return number;
        number = MemberReader.findMemberById(Long.parseLong(modelId.toString()), isCustom ? "bcm_definedpropertyvalue" : entityNum, mId).getNumber();
        return number;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public Object getModelId() {
        return modelId;
    }

    public void setModelId(Object modelId) {
        this.modelId = modelId;
    }

    public boolean isMatched(Object cpId) {
        return PermControlStrategy.getStrategy(range).isMatchPermission(this, cpId);
    }

    @SDKMark
    public void matchItems(Consumer<SimpleItem> c) {
        PermControlStrategy.getStrategy(range).matchItems(this, c);
    }

    public Set<String> matchItem4UnmodifiableSet() {
        return PermControlStrategy.getStrategy(range).matchItem4UnmodifiableSet(this);
    }

    public QFilter buildFilterByScope() {
        return PermControlStrategy.getStrategy(range).buildFilterByScope(this);
    }

    public long getParentId() {
        // Custom items keep their parent in parentid of bcm_definedpropertyvalue, other members in
        // parent of entityNum. The value may arrive as a referenced DynamicObject, whose id is
        // taken, or as a plain Long.
        String parent = isCustom ? "parentid" : "parent";
        DynamicObject dyna = QueryServiceHelper.queryOne(isCustom ? "bcm_definedpropertyvalue" : entityNum, parent, new QFilter[]{new QFilter("id", "=", mId)});
        Object obj = dyna.get(parent);
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        } else {
            return (Long) obj;
        }
    }

    public String genKey(Object cpId) {
        // Concatenates modelId, mId, range, isCustom and cpId with no separators, so the key
        // changes whenever any of them does.
        return "" + modelId + mId + range + isCustom + cpId;
    }

    @Override
    public String toString() {
        return String.format("mId:%s, mLongNumber:%s, range:%s,, rangeId:%s number:%s, entityNum:%s, isCustom:%s, modelId:%s", mId, mLongNumber, range, rangeId, number, entityNum, isCustom, modelId);
    }

    public int getRangeId() {
        return rangeId;
    }

    public void setRangeId(int rangeId) {
        this.rangeId = rangeId;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public QFilter buildFilterByScope4Ic(VersionParam param) {
        QFilter filter = this.buildFilterByScope();
        // getInvalidIdByParent receives only param, so this member's id reaches it through
        // parentId; the caller's param keeps this id afterwards.
        param.setParentId(this.getmId());
        Set<Long> ids = ICVersionServiceHelper.getInvalidIdByParent(param);
        // The not-in clause is added only when there are ids to exclude; otherwise the scope
        // filter is returned as built.
        if (!ids.isEmpty()) {
            filter.and(new QFilter("id", "not in", ids));
        }
        return filter;
    }


    public void matchItem4Ic(VersionParam param, Consumer<SimpleItem> consumer) {
        param.setParentId(this.getmId());
        PermControlStrategy.getStrategy(range).matchItem4Ic(this, consumer, param);
    }

    public Set<Long> getInvalidIC(VersionParam param) {
        param.setParentId(this.getmId());
        return ICVersionServiceHelper.getInvalidIdByParent(param);
    }
}
