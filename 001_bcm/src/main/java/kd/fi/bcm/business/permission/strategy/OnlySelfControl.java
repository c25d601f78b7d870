/*
 * Scopes a permission item to the member alone. Custom items call getSelfByCustom with the model,
 * entity, member and scheme ids. Other items get a one-entry list built from the item's id and
 * number, with no lookup. The list comes back through PermControlCacheHelper.matchItems and goes
 * to the consumer; matchItem4Ic also skips the member when its id is in the version's invalid set.
 */
package kd.fi.bcm.business.permission.strategy;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;

public class OnlySelfControl implements IControl {


	@Override
	public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {
		List<SimpleItem> simpleItems = PermControlCacheHelper.matchItems(pitem, () -> {
			if (pitem.isCustom()) {
				return TreeStructureServiceHelper.getSelfByCustom(pitem.getModelId(), pitem.getEntityNum(),pitem.getmId(), pitem.getSchemeId());
			} else {
				return Lists.newArrayList(SimpleItem.newOne(pitem.getmId(), pitem.getNumber()));
			}

		});
		// A null list ends the call without calling the consumer.
		if (simpleItems == null) {
			return;
		}
		for (SimpleItem simple : simpleItems) {
			c.accept(simple);
		}
	}


	@Override
	public QFilter buildFilterByScope(MembBaseItem pitem) {
		if (pitem.isCustom()) {
			return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(), pitem.getmId(),pitem.getModelId());
		}
		// The non-custom scope is only the member's own id.
		return new QFilter("id", "=", pitem.getmId());
	}

	@Override
	public void matchItem4Ic(MembBaseItem item, Consumer<SimpleItem> consumer, VersionParam param) {
		List<SimpleItem> simpleItems =  PermControlCacheHelper.matchItems(item, () -> {
			if (item.isCustom()) {
				return TreeStructureServiceHelper.getSelfByCustom(item.getModelId(), item.getEntityNum(), item.getmId(), item.getSchemeId());
			} else {
				return Lists.newArrayList(SimpleItem.newOne(item.getmId(), item.getNumber()));
			}

		});
		if (simpleItems == null) {
			return;
		}
		// With member 30 and an invalid set of {30}, the consumer receives nothing.
		Set<Long> ids = ICVersionServiceHelper.getInvalidIdByParent(param);
		for (SimpleItem simple : simpleItems) {
			if (ids.contains(simple.getId())) {
				continue;
			}
			consumer.accept(simple);
		}

	}
}
