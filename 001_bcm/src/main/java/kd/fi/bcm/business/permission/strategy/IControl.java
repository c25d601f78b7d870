/*
 * Shared contract for the scope strategies. matchItems streams the members within a permission
 * item's scope, and buildFilterByScope turns that scope into a query filter. The default methods
 * build membership tests on top of matchItems, collecting member numbers rather than ids.
 */
package kd.fi.bcm.business.permission.strategy;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.common.cache.MemberReader;

public interface IControl {

	/**
	 * Checks whether the member with id cpId (in pitem's entity) lies within the scope of pitem.
	 * Matched member numbers are cached per thread.
	 */
	default boolean isMatchPermission(MembBaseItem pitem, Object cpId) {

		// The map lives in the per-thread cache under matchCache, so each genKey(null) scope is
		// expanded only on its first call in a thread.
		Map<String, Set<Object>> map = (Map<String, Set<Object>>) ThreadCache.get("matchCache", () -> new HashMap<>());
		String cacheKey = pitem.genKey(null);
		if (!map.containsKey(cacheKey)) {
			Set<Object> ids = Sets.newHashSetWithExpectedSize(8);
			matchItems(pitem, c-> ids.add(c.number));
			map.put(cacheKey, ids );
		}

		// cpId and the model id are parsed from their string form, so "42" and 42L both become
		// 42L.
		String num = MemberReader
				.findMemberById(Long.parseLong(pitem.getModelId().toString()), pitem.getEntityNum(), Long.parseLong(cpId.toString())).getNumber();
		return map.get(cacheKey).contains(num);
	}

	void matchItems(MembBaseItem pitem, Consumer<SimpleItem> consumer);

	default Set<String> matchItem4UnmodifiableSet(MembBaseItem pitem) {
		Set<String> sets = PermControlCacheHelper.matchItemSets(pitem, () -> {
			Set<String> members = new HashSet<>(16);
			matchItems(pitem, m ->{
				members.add(m.number);
			});
			return Collections.unmodifiableSet(members);
		});
		return sets;
	}
	
	QFilter buildFilterByScope(MembBaseItem pitem);

	default void matchItem4Ic(MembBaseItem item, Consumer<SimpleItem> consumer, VersionParam param) {

		// The version param is ignored here; the overriding strategies use it to filter.
		matchItems(item, consumer);
	};

}
