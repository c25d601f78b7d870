/*
 * Permission strategy for the range covering a member and all its descendants. It mirrors the
 * exclude-self strategy but adds the member itself to both the listed members and the query
 * filter. For the Ic case it also filters out invalid ids.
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
 * 所有下级，含本级
 *
 */
public class AllChildrenIncSelfControl implements IControl {

    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
        List<SimpleItem> items = PermControlCacheHelper.matchItems(pitem, () -> {
            if (pitem.isCustom()) {
                // Passes true here, where the exclude-self strategy passes false.
                return TreeStructureServiceHelper.getChildByCustom(pitem.getEntityNum(), pitem.getmId(), pitem.getmLongNumber(), true, pitem.getSchemeId());
            }
            List<SimpleItem> children = TreeStructureServiceHelper.getChild(pitem.getEntityNum(), pitem.getmId(), pitem.getModelId());
            // The member is appended after its descendants; getNumber may query MemberReader if
            // the number is not cached yet.
            children.add(SimpleItem.newOne(pitem.getmId(), pitem.getNumber()));
            return children;
        });
        for (SimpleItem item : items) {
            c.accept(item);
        }
    }

    @Override
    public QFilter buildFilterByScope(MembBaseItem pitem) {
        if (pitem.isCustom()) {
            return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(),pitem.getmId(), pitem.getModelId());
        }
        // Accepts descendant long numbers or the member's own id. For A!B this accepts A!B itself
        // and A!B!C, but not A!BC.
        return new QFilter("longnumber", "like", pitem.getmLongNumber() + "!%").or("id", "=", pitem.getmId());
    }

    @Override
    public void matchItem4Ic(MembBaseItem item, Consumer<SimpleItem> consumer, VersionParam param) {
        List<SimpleItem> simpleItems = PermControlCacheHelper.matchItems(item, () -> {
            if (item.isCustom()) {
                return TreeStructureServiceHelper.getChildByCustom(item.getEntityNum(), item.getmId(), item.getmLongNumber(), true, item.getSchemeId());
            }
            List<SimpleItem> children = TreeStructureServiceHelper.getChild(item.getEntityNum(), item.getmId(), item.getModelId());
            children.add(SimpleItem.newOne(item.getmId(), item.getNumber()));
            return children;
        });
        if (simpleItems == null)
            return;
        // Ids returned for param, whose parentId MembBaseItem has already set, are dropped before
        // the consumer sees them.
        Set<Long> ids = ICVersionServiceHelper.getInvalidIdByParent(param);
        for (SimpleItem simple : simpleItems) {
            if (!ids.contains(simple.getId())) {
                consumer.accept(simple);
            }
        }
    }
}
