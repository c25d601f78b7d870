package kd.fi.bcm.business.permission.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * A member range given by the member and the range id; the member's long number is read from its
 * member tree.
 */
public class MembRangeItem extends MembBaseItem {

    private static final long serialVersionUID = 1L;

    public MembRangeItem(String entityNum, Long mId, String mnumber, int rangeId, boolean isCustom, Object modelId) {
        // One query per item, run before the super constructor, to read the long number from
        // entityNum.
        super(entityNum, mId, readLongNumber(entityNum, mId), mnumber, rangeId, isCustom, modelId);
    }

    /** The range given as its enum. */
    public MembRangeItem(String entityNum, Long mId, String mnumber, RangeEnum range, boolean isCustom, Object modelId) {
        // Uses the enum's getValue as the range id.
        this(entityNum, mId, mnumber, range.getValue(), isCustom, modelId);
    }

    /** The member's long number given by the caller. */
    public MembRangeItem(String entityNum, Long mId, String mLongNumber, String mnumber, int rangeId, boolean isCustom, Object modelId) {
        super(entityNum, mId, mLongNumber, mnumber, rangeId, isCustom, modelId);
    }

    private static String readLongNumber(String entityNum, Long mId) {
        DynamicObject member = QueryServiceHelper.queryOne(entityNum, "longnumber", new QFilter("id", "=", mId).toArray());
        // A member that is not found gives a null long number rather than an error.
        return member == null ? null : member.getString("longnumber");
    }
}
