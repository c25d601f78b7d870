/*
 * Permission strategy for the range covering only non-leaf members under a member. Members come
 * from the assign-child lookups with the flag set to false, and the query filter keeps rows whose
 * isleaf is false. The Ic variant also drops invalid ids.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;

/**
 * 所有下级，只是非明细
 *
 */
public class AllChildrenOnlyNonDetailControl implements IControl {

    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
        List<SimpleItem> items= PermControlCacheHelper.matchItems(pitem, () -> {
            if (pitem.isCustom()) {
                // Passes false here, where the detail-only strategy passes true.
                return TreeStructureServiceHelper.getAssignChildByCustom(pitem.getEntityNum(), pitem.getmId(),pitem.getmLongNumber(),false, pitem.getSchemeId());
            }
            List<SimpleItem> children = TreeStructureServiceHelper.getChildByAssign(pitem.getEntityNum(), pitem.getmId(), pitem.getModelId(),false);
            // For non-custom dimensions the member itself is appended to the list whatever its
            // isleaf value; the custom lookup gets no such addition.
            children.add(SimpleItem.newOne(pitem.getmId(), pitem.getNumber()));
            return children;
        });
        for(SimpleItem item : items) {
            c.accept(item);
        }
    }

    @Override
    public QFilter buildFilterByScope(MembBaseItem pitem) {
        if (pitem.isCustom()) {
            return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(),pitem.getmId(), pitem.getModelId());
        }
        // Non-leaf descendants, plus the member itself only when it is not a leaf. Under A, a
        // non-leaf A!C matches and a leaf A!B does not.
        QFilter filter = new QFilter("longnumber", "like", pitem.getmLongNumber() + "!%").and("isleaf", "=", false);
        filter.or(new QFilter("id", "=", pitem.getmId()).and("isleaf", "=", false));
        return filter;
    }

    @Override
    public void matchItem4Ic(MembBaseItem item, Consumer<SimpleItem> consumer, VersionParam param) {
        List<SimpleItem> simpleItems = PermControlCacheHelper.matchItems(item, () -> {
            if (item.isCustom()) {
                return TreeStructureServiceHelper.getAssignChildByCustom(item.getEntityNum(), item.getmId(), item.getmLongNumber(), false, item.getSchemeId());
            }
            List<SimpleItem> children = TreeStructureServiceHelper.getChildByAssign(item.getEntityNum(), item.getmId(), item.getModelId(),false);
            children.add(SimpleItem.newOne(item.getmId(), item.getNumber()));
            return children;
        });
        // A null list means nothing is passed to the consumer.
        if (simpleItems == null)
            return;
        // param must already carry this member as parentId, which MembBaseItem.matchItem4Ic sets
        // before delegating.
        Set<Long> ids = ICVersionServiceHelper.getInvalidIdByParent(param);
        for (SimpleItem simple : simpleItems) {
            if (!ids.contains(simple.getId())) {
                consumer.accept(simple);
            }
        }
    }

}
