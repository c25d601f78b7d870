/*
 * Yields the members that share the given member's parent, leaving the member itself out, either
 * through a consumer or as a query filter. Both matching methods build the list in a lambda passed
 * to PermControlCacheHelper.matchItems together with the item, then feed each entry to the
 * consumer. Custom items use the scheme-based lookup and filter. Other items use the entity
 * number, member id and model id.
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

public class BrotherExcludeSelfControl implements IControl {

	@Override
	public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {

		// The false argument keeps the member out of the custom sibling list; the include-self
		// variant passes true here.
		List<SimpleItem> simpleItems = PermControlCacheHelper.matchItems(pitem, () -> {
			if (pitem.isCustom()){
				return TreeStructureServiceHelper.getBrotherByCustom(pitem.getEntityNum(), pitem.getmId(), false, pitem.getSchemeId());
			}else {
				return TreeStructureServiceHelper.getBrother(pitem.getEntityNum(), pitem.getmId(), pitem.getModelId());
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
		// siblings: same parent, excluding the member itself
		return new QFilter("parent", "=", pitem.getParentId()).and("id", "!=", pitem.getmId());
	}

	@Override
	public void matchItem4Ic(MembBaseItem item, Consumer<SimpleItem> consumer, VersionParam param) {
		List<SimpleItem> simpleItems = PermControlCacheHelper.matchItems(item, () -> {
			if (item.isCustom()) {
				return TreeStructureServiceHelper.getBrotherByCustom(item.getEntityNum(), item.getmId(), false, item.getSchemeId());
			} else {
				return TreeStructureServiceHelper.getBrother(item.getEntityNum(), item.getmId(), item.getModelId());
			}
		});
		if (simpleItems == null) {
			return;
		}
		// Entries whose id is in this set are skipped. With siblings 10, 11 and 12 and an invalid
		// set of {11}, the consumer sees only 10 and 12.
		Set<Long> ids = ICVersionServiceHelper.getInvalidIdByParent(param);
		for (SimpleItem simple : simpleItems) {
			if (ids.contains(simple.getId())) {
				continue;
			}
			consumer.accept(simple);
		}
	}
}
