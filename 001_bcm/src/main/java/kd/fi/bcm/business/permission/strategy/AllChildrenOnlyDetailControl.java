/*
 * Permission strategy for the range covering only leaf members under a member. Members come from
 * the assign-child lookups with the flag set to true, and the query filter keeps only rows whose
 * isleaf is true.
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
 * 所有下级，只是明细
 *
 */
public class AllChildrenOnlyDetailControl implements IControl {

    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
        List<SimpleItem> items= PermControlCacheHelper.matchItems(pitem, () -> {
            if (pitem.isCustom()) {
                // Uses the same lookup as the non-detail strategy, with true instead of false.
                return TreeStructureServiceHelper.getAssignChildByCustom(pitem.getEntityNum(), pitem.getmId(),pitem.getmLongNumber(),true, pitem.getSchemeId());
            }
            return TreeStructureServiceHelper.getChildByAssign(pitem.getEntityNum(), pitem.getmId(), pitem.getModelId(),true);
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
        // Leaf descendants, plus the member itself only when it is a leaf. Under A, a leaf A!B
        // matches and a non-leaf A!C does not; A matches only if A is a leaf.
        QFilter filter = new QFilter("longnumber", "like", pitem.getmLongNumber() + "!%").and("isleaf", "=", true);
        filter.or(new QFilter("id", "=", pitem.getmId()).and(new QFilter("isleaf", "=", true)));
        return filter;
    }

    @Override
    public void matchItem4Ic(MembBaseItem item, Consumer<SimpleItem> consumer, VersionParam param) {
        List<SimpleItem> simpleItems = PermControlCacheHelper.matchItems(item, () -> {
            if (item.isCustom()) {
                return TreeStructureServiceHelper.getAssignChildByCustom(item.getEntityNum(), item.getmId(), item.getmLongNumber(), true, item.getSchemeId());
            }
            return TreeStructureServiceHelper.getChildByAssign(item.getEntityNum(), item.getmId(), item.getModelId(),true);
        });
        // A null list ends the call with nothing passed on.
        if (simpleItems == null)
            return;
        // Leaves out ids returned for param, which relies on MembBaseItem having set parentId to
        // this member.
        Set<Long> ids = ICVersionServiceHelper.getInvalidIdByParent(param);
        for (SimpleItem simple : simpleItems) {
            if (!ids.contains(simple.getId())) {
                consumer.accept(simple);
            }
        }
    }

}
