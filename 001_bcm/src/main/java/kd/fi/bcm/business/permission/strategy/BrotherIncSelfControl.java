/*
 * Works like the exclude-self sibling control, but the member itself is part of the result. Custom
 * items pass true to the scheme-based lookup. For other items the member is appended to the list
 * from getBrother, so it comes after its siblings. Results come through PermControlCacheHelper and
 * go to the consumer one by one; matchItem4Ic drops any whose id is in the version's invalid set.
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

public class BrotherIncSelfControl implements IControl {


	@Override
	public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c) {

		List<SimpleItem> simpleItems = PermControlCacheHelper.matchItems(pitem, () -> {
			if (pitem.isCustom()){
				return TreeStructureServiceHelper.getBrotherByCustom(pitem.getEntityNum(), pitem.getmId(), true, pitem.getSchemeId());
			}else {
				List<SimpleItem> rs = TreeStructureServiceHelper.getBrother(pitem.getEntityNum(), pitem.getmId(), pitem.getModelId());
				// Appending in place needs getBrother to return a mutable list; the self entry is
				// built from the item's own id and number.
				rs.add(SimpleItem.newOne(pitem.getmId(),pitem.getNumber()));
				return rs;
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
		// This filter has no id condition, so it already covers the member, which has the same
		// parent as its siblings.
		return new QFilter("parent", "=", pitem.getParentId());
	}

	@Override
	public void matchItem4Ic(MembBaseItem item, Consumer<SimpleItem> consumer, VersionParam param) {
		List<SimpleItem> simpleItems = PermControlCacheHelper.matchItems(item, ()->{
			if (item.isCustom()) {
				return TreeStructureServiceHelper.getBrotherByCustom(item.getEntityNum(), item.getmId(), true, item.getSchemeId());
			} else {
				List<SimpleItem> rs = TreeStructureServiceHelper.getBrother(item.getEntityNum(), item.getmId(), item.getModelId());
				rs.add(SimpleItem.newOne(item.getmId(),item.getNumber()));
				return rs;
			}

		});
		if (simpleItems == null) {
			return;
		}
		Set<Long> ids = ICVersionServiceHelper.getInvalidIdByParent(param);
		for (SimpleItem simple : simpleItems) {
			if (ids.contains(simple.getId())) {
				continue;
			}
			consumer.accept(simple);
		}
	}
}
