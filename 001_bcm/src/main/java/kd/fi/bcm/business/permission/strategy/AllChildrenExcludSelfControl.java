/*
 * Permission strategy for the range covering every descendant of a member but not the member
 * itself. It lists those members, builds a query filter for them, and for the Ic case lists them
 * again minus invalid ids.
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
 * 所有下级，不含本级
 *
 */
public class AllChildrenExcludSelfControl implements IControl {

    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
        List<SimpleItem> items = PermControlCacheHelper.matchItems(pitem, () -> {
            if (pitem.isCustom()) {
                // Passes false here, where the self-including strategy passes true.
                return TreeStructureServiceHelper.getChildByCustom(pitem.getEntityNum(), pitem.getmId(), pitem.getmLongNumber(), false, pitem.getSchemeId());
            } else {
                return TreeStructureServiceHelper.getChild(pitem.getEntityNum(), pitem.getmId(), pitem.getModelId());
            }

        });
        // A null list means no members, so the consumer is never called.
        if (items == null)
            return;
        for (SimpleItem item : items) {
            c.accept(item);
        }
    }

    @Override
    public QFilter buildFilterByScope(MembBaseItem pitem) {
        if (pitem.isCustom()) {
            return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(),pitem.getmId(), pitem.getModelId());
        }
        // Matches long numbers that start with the member's long number followed by !. For A!B
        // this accepts A!B!C and A!B!C!D but not A!B or A!BC.
        return new QFilter("longnumber", "like", pitem.getmLongNumber() + "!%");
    }

    @Override
    public void matchItem4Ic(MembBaseItem item, Consumer<SimpleItem> consumer, VersionParam param) {
        List<SimpleItem> simpleItems = PermControlCacheHelper.matchItems(item, () -> {
            if (item.isCustom()) {
                return TreeStructureServiceHelper.getChildByCustom(item.getEntityNum(), item.getmId(), item.getmLongNumber(), false, item.getSchemeId());
            } else {
                return TreeStructureServiceHelper.getChild(item.getEntityNum(), item.getmId(), item.getModelId());
            }
        });
        if (simpleItems == null)
            return;
        // param's parentId is expected to be set already; MembBaseItem.matchItem4Ic does this
        // before delegating.
        Set<Long> ids = ICVersionServiceHelper.getInvalidIdByParent(param);
        for (SimpleItem simple : simpleItems) {
            if (!ids.contains(simple.getId())) {
                consumer.accept(simple);
            }
        }
    }

}
