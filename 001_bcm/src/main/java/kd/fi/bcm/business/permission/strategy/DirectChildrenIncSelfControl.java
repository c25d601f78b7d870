/*
 * Scopes a member to itself plus its immediate children. Custom items call the scheme-based child
 * lookup with true. For other items the member is appended after the list from getDirectChild. The
 * list is obtained through PermControlCacheHelper.matchItems and passed to the consumer, while
 * buildFilterByScope expresses the same set as an id-or-parent filter. matchItem4Ic also drops
 * entries whose ids are in the version's invalid set.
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

public class DirectChildrenIncSelfControl implements IControl {


	@Override
	public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
		List<SimpleItem> simpleItems = PermControlCacheHelper.matchItems(pitem, () -> {
			if (pitem.isCustom()) {
				return TreeStructureServiceHelper.getDirectChildByCustom(pitem.getEntityNum(), pitem.getmId(),  true, pitem.getSchemeId());
			} else {
				List<SimpleItem> children = TreeStructureServiceHelper.getDirectChild(pitem.getEntityNum(), pitem.getmId(), pitem.getModelId());
				// The self entry is built from the item's id and number and added to the returned
				// list in place, so getDirectChild must return a mutable list.
				children.add(SimpleItem.newOne(pitem.getmId(),pitem.getNumber()));
				return children;
			}

		});
		for (SimpleItem simple : simpleItems) {
			c.accept(simple);
		}
	}


	@Override
	public QFilter buildFilterByScope(MembBaseItem pitem) {
		if (pitem.isCustom()) {
			return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(),pitem.getModelId());
		}
		// the member itself and its direct children
		return new QFilter("id", "=", pitem.getmId()).or("parent", "=", pitem.getmId());
	}

	@Override
	public void matchItem4Ic(MembBaseItem item, Consumer<SimpleItem> consumer, VersionParam param) {
		List<SimpleItem> simpleItems = PermControlCacheHelper.matchItems(item, () -> {
			if (item.isCustom()) {
				return TreeStructureServiceHelper.getDirectChildByCustom(item.getEntityNum(), item.getmId(),  true, item.getSchemeId());
			} else {
				List<SimpleItem> children = TreeStructureServiceHelper.getDirectChild(item.getEntityNum(), item.getmId(), item.getModelId());
				children.add(SimpleItem.newOne(item.getmId(),item.getNumber()));
				return children;
			}

		});
		if (simpleItems == null) {
			return;
		}
		// The invalid set applies to the member too: if its own id is in the set, it is skipped
		// like any child.
		Set<Long> ids = ICVersionServiceHelper.getInvalidIdByParent(param);
		for (SimpleItem simple : simpleItems) {
			if (ids.contains(simple.getId())) {
				continue;
			}
			consumer.accept(simple);
		}

	}
}
