/*
 * Lists the immediate children of a member, leaving out the member itself. The entries come from a
 * lambda passed to PermControlCacheHelper.matchItems, which uses the scheme-based lookup for
 * custom items and the entity/model lookup for others. Each entry is then handed to the consumer.
 * buildFilterByScope gives the same scope as a query filter, and matchItem4Ic repeats the lookup
 * but skips members that are invalid for the given version.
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

public class DirectChildrenExcludSelfControl implements IControl {

	@Override
	public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {

		List<SimpleItem> simpleItems = PermControlCacheHelper.matchItems(pitem, () -> {
			if (pitem.isCustom()) {
				// The false argument keeps the parent out of the custom child list; the
				// include-self class passes true.
				return TreeStructureServiceHelper.getDirectChildByCustom(pitem.getEntityNum(), pitem.getmId(),  false, pitem.getSchemeId());
			} else {
				return TreeStructureServiceHelper.getDirectChild(pitem.getEntityNum(), pitem.getmId(), pitem.getModelId());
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
		// direct children of the member
		return new QFilter("parent", "=", pitem.getmId());
	}

	@Override
	public void matchItem4Ic(MembBaseItem item, Consumer<SimpleItem> consumer, VersionParam param) {
		List<SimpleItem> simpleItems = PermControlCacheHelper.matchItems(item, () -> {
			if (item.isCustom()) {
				return TreeStructureServiceHelper.getDirectChildByCustom(item.getEntityNum(), item.getmId(),  false, item.getSchemeId());
			} else {
				return TreeStructureServiceHelper.getDirectChild(item.getEntityNum(), item.getmId(), item.getModelId());
			}

		});
		if (simpleItems == null) {
			return;
		}
		// Fetched once per call, after the children are known. Children 20 and 21 with an invalid
		// set of {21} deliver only 20.
		Set<Long> ids = ICVersionServiceHelper.getInvalidIdByParent(param);
		for (SimpleItem simple : simpleItems) {
			if (ids.contains(simple.getId())) {
				continue;
			}
			consumer.accept(simple);
		}

	}
}
