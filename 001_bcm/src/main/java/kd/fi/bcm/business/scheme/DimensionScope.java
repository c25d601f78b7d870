package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;

/**
 * The scope a model's dimension is limited to: members or custom property values of the
 * dimension, each with a range (RangeEnum value).
 */
public class DimensionScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String modelId;

    private final Dimension dimension;

    private final Map<Long, Integer> idRanges;

    public DimensionScope(String modelId, Dimension dimension, Map<Long, Integer> idRanges) {
        this.modelId = modelId;
        this.dimension = dimension;
        this.idRanges = idRanges;
    }

    /**
     * The ids of the members all ranges cover; an id that is no member of the dimension is taken
     * as a custom property value and covers the members that have a value in its range.
     */
    public Set<Long> getResolveScopeIds() {
        // modelId must be a decimal text, or Long.parseLong throws NumberFormatException.
        String modelNum = MemberReader.findModelNumberById(Long.parseLong(modelId));
        Set<Long> ids = new HashSet<>(16);
        idRanges.forEach((id, range) -> {
            // An id is first looked up as a member of the dimension's entity; only when that fails
            // is it read as a custom property value.
            if (MemberReader.findMemberById(modelNum, dimension.getEntity(), id) != IDNumberTreeNode.NotFoundTreeNode) {
                ids.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(dimension.getEntity(), id, range, modelId, DetailTypeEnum.MEMBERPERM));
            } else {
                // The ranges of all ids are unioned, so an id covered by two entries is counted
                // once.
                ids.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange(dimension.getEntity(), id, null, range, modelId, null));
            }
        });
        // An empty idRanges gives an empty set, and contains is then false for every number.
        return ids;
    }

    /**
     * Whether the member of that number lies in the scope.
     */
    public boolean contains(String number) {
        String modelNum = MemberReader.findModelNumberById(Long.parseLong(modelId));
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimension.getNumber(), number);
        // The scope is resolved again on every call. A number that is not found in the dimension
        // is never contained.
        return node != IDNumberTreeNode.NotFoundTreeNode && getResolveScopeIds().contains(node.getId());
    }
}
