/*
 * Turns flat lists of member records, each with an id, a parent id and a sort key, into the rows
 * of the tree-shaped entry grid "treeentryentity". Most fill methods do the same three steps. They
 * group members by parent into sorted child collections: a TreeSet ordered by getSeqComparator, or
 * a TreeMap keyed by dseq or kseq where a clashing key moves up to the next free integer. They
 * then create the needed number of grid rows up front. Finally an expandNextLevel overload walks
 * the tree depth-first, writing each child into the next row with "pid" set to its parent's id.
 * The insert methods append child rows under an existing row and can push them to the client view.
 * cascaderSelection and its helpers cascade checkbox selection between parent and child rows,
 * keeping the previous selection in the page cache under "select_rows" so the next click can be
 * compared with it.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.SearchHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.invest.InvrelationSearchSetPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds only static helpers and no per-instance state; the only static state is the two constants
 * and the shared change-type exclusion list.
 */
public class TreeEntryEntityUtil {

	/**
	 * Same key as the "treeentryentity" literals used throughout the methods below.
	 */
	public static final String treeentryentity = "treeentryentity";
	public static final String NAME = "name";
	/**
	 * Holds a reference to the plugin's list, not a copy, so isContainsNumber always sees that
	 * list's current contents.
	 */
	public static List<String> noIntroduceInvType = InvrelationSearchSetPlugin.noIntroduceInvType;

	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, boolean checkIsLeaf) {
		// Uses parent id 0, so the root becomes the first member whose parent is 0.
		fillTreeEntryEntityUserSeq(model, memberColls, propertyList, checkIsLeaf, Long.valueOf(0L));
	}

	/**
	 * Root is the first member whose parent equals parentid; only the root and the members
	 * reachable from it through searchChild are written. Each member's parent must be set
	 * (parentid is unboxed, so a null parentid throws a NullPointerException).
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, boolean checkIsLeaf, Long parentid) {

		model.getDataEntity(true);

		DynamicObject root = null, memb;
		List<Long> allMembIds = new ArrayList<>();
		if (memberColls != null && memberColls.size() > 0) {
			// One row is created per member before anything is written; rows are then filled by
			// index. A member the walk never reaches, such as a second member whose parent also
			// equals parentid, leaves its row unwritten.
			model.batchCreateNewEntryRow("treeentryentity", memberColls.size());
			// The parent column's shape is judged from the last member only: a Long means a plain
			// id column, anything else is read through "parent.id". All members are assumed to
			// share that shape.
			String parentKey = "parent";
			if (!(((DynamicObject)memberColls.get(memberColls.size() - 1)).get("parent") instanceof Long))
				parentKey = "parent.id";
			for (Iterator<DynamicObject> iterator = memberColls.iterator(); iterator.hasNext(); ) {
				memb = iterator.next();

				if (root == null && memb.getLong(parentKey) == parentid) {
					root = memb;
				}
				allMembIds.add(Long.valueOf(memb.getLong("id")));
			}

			// Maps a parent id to its children, ordered by dseq and then id through
			// getSeqComparator.
			Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<>();
			if (root != null) {
				DynamicObject memberObject;
				DynamicObject rowObj;
				Comparator comparator = getSeqComparator();
				for (int i = 0; i < memberColls.size(); i++) {
					memberObject = (DynamicObject)memberColls.get(i);
					long parent = memberObject.getLong(parentKey);
					// Members directly under parentid are not grouped here, which also keeps the
					// root out of any child set.
					if (parent != parentid) {
						// A member whose parent was not loaded is hung under the root so it still
						// shows; for example, with root id 1, a member with parent 99 and no
						// member 99 is grouped under 1. allMembIds is a list, so each check is a
						// linear scan.
						if (!allMembIds.contains(Long.valueOf(parent)))
							parent = root.getLong("id");
						TreeSet<DynamicObject> treeSet = searchChild.get(Long.valueOf(parent));
						if (treeSet != null) {
							treeSet.add(memberObject);
						} else {
							TreeSet<DynamicObject> children = new TreeSet<>(comparator);
							children.add(memberObject);
							searchChild.put(Long.valueOf(parent), children);
						}
					}
				}

				// The root always takes row 0; expandNextLevel pre-increments, so its first child
				// lands on row 1.
				rowObj = model.getEntryRowEntity("treeentryentity", 0);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					// Joins up to ten "dppanameN:dpnameN;" pairs, skipping a pair when either side
					// is empty; dppaname1 "Region" with dpname1 "East" and no other pairs gives
					// "Region:East;".
					if ("showdproperty".equals(property)) {
						StringBuilder sb = new StringBuilder();
						for (int i = 1; i <= 10; i++) {
							String dpname = root.getString("dpname" + i);
							String dppaname = root.getString("dppaname" + i);
							if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
								sb.append(dppaname).append(':').append(dpname).append(';');
							}
						}
						rowObj.set(property, sb.toString());
					} else {
						// "cycle" is not a field of its own: it fills the two date range fields
						// from the member's start and end fields that carry the suffix 1.
						if ("cycle".equals(property)) {
							rowObj.set("daterangefield_startdate", root.get("daterangefield_startdate1"));
							rowObj.set("daterangefield_enddate", root.get("daterangefield_enddate1"));
						} else if ("drcrdirect1".equals(property)) {
							// The root row always gets an empty drcrdirect1, whereas
							// expandNextLevel copies each child's drcrdirect into it.
							rowObj.set("drcrdirect1", "");
						} else if ("memberid".equals(property)) {
							rowObj.set(property, Long.valueOf(root.getLong("id")));
						} else {
							rowObj.set(property, root.get(property));
						}
					}
				}
				rowObj.set("id", Long.valueOf(root.getLong("id")));
				// pid 0 marks the top row; every row written later gets its parent's id instead.
				rowObj.set("pid", Integer.valueOf(0));
				if (checkIsLeaf) {
					// searchChild.size() counts parent groups, not children: a root flagged
					// non-leaf is marked a group node only when the members were grouped under at
					// least two parents.
					if (!root.getBoolean("isleaf") && searchChild.size() > 1)
						rowObj.set("isgroupnode", Boolean.valueOf(true));
				}
				expandNextLevel(model, propertyList, 0, root, searchChild, checkIsLeaf);
			}
		}
	}

	/**
	 * Works like the five-argument version, but first replaces each member's bizchangetype code
	 * with the display name of a change type from modelId's investment settings; this rewrites the
	 * caller's member objects.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls,
												  List<String> propertyList, boolean checkIsLeaf, Long parentid, Long modelId) {
		model.getDataEntity(true);
		DynamicObject root = null, memb;
		List<Long> allMembIds = new ArrayList<>();
		if (memberColls != null && memberColls.size() > 0) {
			model.batchCreateNewEntryRow("treeentryentity", memberColls.size());
			String parentKey = "parent";
			if (!(((DynamicObject)memberColls.get(memberColls.size() - 1)).get("parent") instanceof Long))
				parentKey = "parent.id";
			for (Iterator<DynamicObject> iterator = memberColls.iterator(); iterator.hasNext(); ) {
				memb = iterator.next();
				if (root == null && memb.getLong(parentKey) == parentid) {
					root = memb;
				}
				allMembIds.add(Long.valueOf(memb.getLong("id")));
			}
			Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<>();
			if (root != null) {
				DynamicObject memberObject;
				DynamicObject rowObj;
				// Keeps change types whose number is not in noIntroduceInvType and that are either
				// the default or have a change value other than "0".
				Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
				List<ChangeTypeModel> dcs = invChangetypeModel.values().stream()
						.filter(x -> !isContainsNumber(x.number()) && (x.GetIsdefault() || !"0".equals(x.change()))).collect(Collectors.toList());

				// Number to name; when two change types share a number, the first one met keeps
				// the entry.
				Map<String, String> result = dcs.stream().collect(Collectors.toMap(x -> x.number(), y -> y.name(), (v1, v2) -> v1));
				// Adds BD000 with a localized label, so that code is translated even though no
				// change type supplies it.
				result.put("BD000", ResManager.loadKDString("禁用", "OpItemEnum_26", "fi-bcm-formplugin", new Object[0]));
				Comparator comparator = getSeqComparator();
				for (int i = 0; i < memberColls.size(); i++) {
					memberObject = (DynamicObject)memberColls.get(i);
					long parent = memberObject.getLong(parentKey);
					// Done for every member, the root included, before grouping; a code with no
					// entry in result becomes null.
					memberObject.set("bizchangetype", result.get(memberObject.getString("bizchangetype")));
					if (parent != parentid) {
						if (!allMembIds.contains(Long.valueOf(parent)))
							parent = root.getLong("id");
						TreeSet<DynamicObject> treeSet = searchChild.get(Long.valueOf(parent));
						if (treeSet != null) {
							treeSet.add(memberObject);
						} else {
							TreeSet<DynamicObject> children = new TreeSet<>(comparator);
							children.add(memberObject);
							searchChild.put(Long.valueOf(parent), children);
						}
					}
				}
				rowObj = model.getEntryRowEntity("treeentryentity", 0);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					if ("showdproperty".equals(property)) {
						StringBuilder sb = new StringBuilder();
						for (int i = 1; i <= 10; i++) {
							String dpname = root.getString("dpname" + i);
							String dppaname = root.getString("dppaname" + i);
							if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
								sb.append(dppaname).append(':').append(dpname).append(';');
							}
						}
						rowObj.set(property, sb.toString());
					} else {
						if ("cycle".equals(property)) {
							rowObj.set("daterangefield_startdate", root.get("daterangefield_startdate1"));
							rowObj.set("daterangefield_enddate", root.get("daterangefield_enddate1"));
						} else if ("drcrdirect1".equals(property)) {
							rowObj.set("drcrdirect1", "");
						} else if ("memberid".equals(property)) {
							rowObj.set(property, Long.valueOf(root.getLong("id")));
						} else {
							rowObj.set(property, root.get(property));
						}
					}
				}
				rowObj.set("id", Long.valueOf(root.getLong("id")));
				rowObj.set("pid", Integer.valueOf(0));
				if (checkIsLeaf) {
					if (!root.getBoolean("isleaf") && searchChild.size() > 1)
						rowObj.set("isgroupnode", Boolean.valueOf(true));
				}
				expandNextLevel(model, propertyList, 0, root, searchChild, checkIsLeaf);
			}
		}

	}

	/**
	 * Keeps only members whose id is in memberIds, then regroups them by parent and writes every
	 * root's subtree. The number of rows is counted first with the same per-level cap that
	 * getMaxCount supplies. Removed members are taken out of the caller's allMember.
	 */
	public static void fillTreeEntryEntityUserSeqDm(IDataModel model, DynamicObjectCollection allMember, Set<Long> memberIds, List<String> propertyList, List<String> dynamicObjecPpropertyList, Boolean noRoot) {
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new LinkedHashMap<>(16);
		// Raw type; it is used as a SetMultimap of parent id to child ids and keeps insertion
		// order.
		LinkedHashMultimap multimap = LinkedHashMultimap.create();
		for (DynamicObject member : allMember) {
			Long parent = member.getLong("parent");
			((SetMultimap)multimap).put(parent, member.getLong("id"));
		}
		// The loop runs over a copy so that removing from allMember does not disturb the
		// iteration.
		DynamicObjectCollection allMemberCopy = new DynamicObjectCollection();
		allMemberCopy.addAll(allMember);
		for (DynamicObject member : allMemberCopy) {
			// With no permission map, memberCanShow returns true exactly when the id is in
			// memberIds.
			if (!memberCanShow(member.getLong("id"), memberIds, (SetMultimap) multimap, null)) {
				allMember.remove(member);
			}
		}
		((SetMultimap)multimap).clear();
		for (DynamicObject memberObject : allMember) {
			Long parent = memberObject.getLong("parent");
			// Sibling keys must be unique in the TreeMap: two siblings with dseq 3 become keys 3
			// and 4, and if 4 is taken, 5.
			int dseq = memberObject.getInt("dseq");
			if (searchChild.containsKey(parent)) {
				dseq = getNewSeq(dseq, searchChild.get(parent));
				((TreeMap)searchChild.get(parent)).put(Integer.valueOf(dseq), memberObject);
			} else {
				TreeMap<Integer, DynamicObject> children = new TreeMap<>();
				children.put(Integer.valueOf(dseq), memberObject);
				searchChild.put(parent, children);
			}
			((SetMultimap)multimap).put(parent, memberObject.getLong("id"));
		}

		//判断成员的个数
		Set<Long> rootIdSets = getAllRootIds((SetMultimap) multimap);
		// Filled in searchChild order, which is the order in which each parent first appeared
		// among the kept members.
		List<Long> rootIds = new ArrayList<>(16);
		int row = 0, realRows = 0;
		// A root here is a parent id that is never a child id; each root's subtree is counted with
		// getMaxCount as the cap on siblings per level.
		for (Long rootId : rootIdSets) {
			realRows += countRows(searchChild, rootId, 0, getMaxCount(0L));
		}
		for (Map.Entry<Long, TreeMap<Integer, DynamicObject>> entry : searchChild.entrySet()) {
			if (rootIdSets.contains(entry.getKey()))
				rootIds.add(entry.getKey());
		}

		// With noRoot the single top member is not shown, so one row fewer is needed.
		realRows = noRoot.booleanValue() ? (realRows - 1) : realRows;
		if (realRows > 0) {
			model.beginInit();
			model.batchCreateNewEntryRow("treeentryentity", realRows);
			// Several roots with noRoot: every non-zero root id is treated as a hidden parent
			// whose children are written, and the children of id 0 are skipped.
			if (noRoot.booleanValue() && rootIds.size() > 1) {
				for (Long rootId : rootIds) {
					if (rootId.longValue() != 0L)
						row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
				}
			} else {
				// One root: noRoot skips the root's direct children and writes their subtrees;
				// otherwise the root's children are written as top rows.
				for (Long rootId : rootIds) {
					if (noRoot.booleanValue()) {
						row = expandNextLevelNoRoot(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
					} else {
						row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
					}
				}
			}
		}
		model.endInit();
	}

	/**
	 * Reads the model's "dimMaxCount" setting as an int. modelId 0 falls back to the id under
	 * "getModelId" in ThreadCache. The result is 0 when no model id is found, or when reading or
	 * parsing the setting throws, and 0 means no cap in countRows.
	 */
	public static int getMaxCount(long modelId) {
		int maxCount = 0;
		try {
			if (modelId == 0L) {
				modelId = LongUtil.toLong(ThreadCache.get("getModelId"));
			}
			if (modelId == 0L) {
				return maxCount;
			}
			String maxCountString = ConfigServiceHelper.getStringParam(Long
					.valueOf(modelId), "dimMaxCount");
			maxCount = Integer.parseInt(maxCountString);
		} catch (Exception ex) {
			maxCount = 0;
		}
		return maxCount;
	}

	/**
	 * A member shows only when its id is in memberIds. It also needs no permission map, no entry
	 * for it, or an entry other than NOPERM. A NOPERM member still shows when any child in
	 * relationMap shows. For example, a NOPERM parent with one permitted child is kept, so the
	 * child keeps a path to the root. The recursion assumes the parent links contain no cycle.
	 */
	private static boolean memberCanShow(Long memberId, Set<Long> memberIds, SetMultimap<Long, Long> relationMap, Map<Long, Integer> permMap) {
		if (memberIds.contains(memberId)) {
			if (permMap != null && permMap.get(memberId) != null && permMap.get(memberId).intValue() != PermEnum.NOPERM.getValue()) {
				return true;
			}
			if (permMap == null || permMap.get(memberId) == null) {
				return true;
			}
			if (relationMap.get(memberId) != null) {
				for (Long l : relationMap.get(memberId)) {
					long id = l;
					if (memberCanShow(Long.valueOf(id), memberIds, relationMap, permMap)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Permission-aware variant. Members are kept by memberCanShow with the permission map, and the
	 * row count is taken from the permission entries that remain after filterPermission. Both
	 * allMember and permission are modified in place.
	 */
	public static void fillTreeEntryEntityUserSeqDm(IDataModel model, DynamicObjectCollection allMember, Set<Long> memberIds, Map<Long, Integer> permission, List<String> propertyList, List<String> dynamicObjecPpropertyList, Boolean noRoot) {
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new LinkedHashMap<>(16);
		LinkedHashMultimap multimap = LinkedHashMultimap.create();
		for (DynamicObject member : allMember) {
			Long parent = member.getLong("parent");
			((SetMultimap)multimap).put(parent, member.getLong("id"));
		}
		DynamicObjectCollection allMemberCopy = new DynamicObjectCollection();
		allMemberCopy.addAll(allMember);
		for (DynamicObject member : allMemberCopy) {
			if (!memberCanShow(member.getLong("id"), memberIds, (SetMultimap) multimap, permission)) {
				allMember.remove(member);
			}
		}
		// Same dseq bumping as above: a clashing sibling key moves up to the next free integer.
		for (DynamicObject memberObject : allMember) {
			Long parent = memberObject.getLong("parent");
			int dseq = memberObject.getInt("dseq");
			if (searchChild.containsKey(parent)) {
				dseq = getNewSeq(dseq, searchChild.get(parent));
				((TreeMap)searchChild.get(parent)).put(Integer.valueOf(dseq), memberObject);
				continue;
			}
			TreeMap<Integer, DynamicObject> children = new TreeMap<>();
			children.put(Integer.valueOf(dseq), memberObject);
			searchChild.put(parent, children);
		}
		int row = 0;
		// Drops permission entries whose member was filtered out, so permission.size() counts only
		// members still present.
		filterPermission(permission, allMember);
		if (permission.size() > 0) {

			// Row count comes from the permission entries, not from countRows; one row fewer when
			// the top member is hidden.
			int rows = permission.size() - (noRoot.booleanValue() ? 1 : 0);
			if (rows <= 0)
				return;
			model.beginInit();
			model.batchCreateNewEntryRow("treeentryentity", rows);
			// Roots come from the multimap built before filtering, so a root may have no kept
			// children, and expanding it then writes nothing.
			Set<Long> rootIds = getAllRootIds((SetMultimap) multimap);
			if (noRoot.booleanValue() && rootIds.size() > 1) {
				for (Long rootId : rootIds) {
					if (rootId.longValue() != 0L)
						row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
				}
			} else {
				for (Long rootId : rootIds) {
					if (noRoot.booleanValue()) {
						row = expandNextLevelNoRoot(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
					} else {
						row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
					}
				}
			}
			model.endInit();
		}
	}

	/**
	 * Every member whose parent is 0 is a root, in input order. Each root is written at the next
	 * free row and followed by its whole subtree. Properties are copied by name with no special
	 * cases.
	 */
	public static void fillMultiRootProperties(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList) {

		model.getDataEntity(true);

		DynamicObject memb;
		List<DynamicObject> roots = new ArrayList<>();
		if (memberColls != null && memberColls.size() > 0) {
			model.batchCreateNewEntryRow("treeentryentity", memberColls.size());
			for (Iterator<DynamicObject> iterator = memberColls.iterator(); iterator.hasNext(); ) {
				memb = iterator.next();
				if (memb.getLong("parent") == 0L)
					roots.add(memb);
			}

			// Only non-root members are grouped; a member whose parent was not loaded is never
			// reached and is not shown.
			Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<>();
			if (roots.size() > 0) {
				DynamicObject memberObject;
				Comparator comparator = getSeqComparator();
				for (int i = 0; i < memberColls.size(); i++) {
					memberObject = (DynamicObject)memberColls.get(i);
					long parent = memberObject.getLong("parent");
					if (parent != 0L) {
						TreeSet<DynamicObject> treeSet = searchChild.get(Long.valueOf(parent));
						if (treeSet != null) {
							treeSet.add(memberObject);
						} else {
							TreeSet<DynamicObject> children = new TreeSet<>(comparator);
							children.add(memberObject);
							searchChild.put(Long.valueOf(parent), children);
						}
					}
				}

				DynamicObject rowObj;
				int index = 0;
				// index is the next free row; expandNextLevel returns the last row it wrote, so
				// adding 1 gives the row for the next root.
				for (DynamicObject root : roots) {
					rowObj = model.getEntryRowEntity("treeentryentity", index);
					for (int k = 0; k < propertyList.size(); k++) {
						String property = propertyList.get(k);
						rowObj.set(property, root.get(property));
					}
					rowObj.set("id", Long.valueOf(root.getLong("id")));
					rowObj.set("pid", Integer.valueOf(0));
					// With roots R1 (one child) and R2, R1 goes to row 0, its child to row 1, and
					// R2 to row 2.
					if (searchChild.get(Long.valueOf(root.getLong("id"))) != null)
						index = expandNextLevel(model, propertyList, index, root, searchChild, false) + 1;
					else
						index++;
				}
			}
		}
	}

	/**
	 * 更新成员序号
	 */
	public static void updateMemberSeq(DynamicObjectCollection members) {
		// Within each sibling set, the first member with a given dseq keeps it and each later
		// duplicate gets the next number above the set's last dseq. Only renumbered members are
		// saved. For a set iterated as 1, 2, 2, 3 whose last element has 3, the second 2 becomes
		// 4.
		Map<Long, TreeSet<DynamicObject>> searchChild = SearchHelper.fillParentMapChild(members);
		List<DynamicObject> dynamicObjects = new ArrayList<>(16);

		for (TreeSet<DynamicObject> treeSet : searchChild.values()) {
			List<Long> seqs = new ArrayList<>(16);
			long dseqMax = treeSet.last().getLong("dseq");
			for (DynamicObject dy : treeSet) {
				long dseq = dy.getLong("dseq");
				if (seqs.contains(Long.valueOf(dseq))) {
					dseqMax += 1L;
					dy.set("dseq", Long.valueOf(dseqMax));
					dynamicObjects.add(dy);
					continue;
				}
				seqs.add(Long.valueOf(dseq));
			}
		}

		if (dynamicObjects.size() > 0) {
			SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
		}
	}

	/**
	 * Orders by dseq and then by id. The id tie-break keeps two siblings with equal dseq in a
	 * TreeSet; only a member with the same dseq and id as another is dropped. dseq values are
	 * expected to stay far from the int limits, since their difference is returned directly.
	 */
	public static Comparator<DynamicObject> getSeqComparator() {
		Comparator<DynamicObject> comparator = (o1, o2) -> {
			int seq = o1.getInt("dseq") - o2.getInt("dseq");
			if (seq == 0) {
				Long id1 = o1.getLong("id");
				Long id2 = o2.getLong("id");
				return id1.compareTo(id2);
			}
			return seq;
		};

		return comparator;
	}

	/**
	 * Preorder walk: row is the last row written; each child goes to ++row and its whole subtree
	 * follows before the next sibling. The method returns the last row written. With a root on row
	 * 0, children A and B, and A1 under A, the rows are A 1, A1 2, B 3.
	 */
	private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, DynamicObject parent, Map<Long, TreeSet<DynamicObject>> searchChild, boolean checkIsLeaf) {

		if (searchChild.containsKey(parent.getLong("id"))) {
			TreeSet<DynamicObject> childrenMap = searchChild.get(parent.getLong("id"));

			for (DynamicObject child : childrenMap) {
				row++;
				DynamicObject rowObj = model.getEntryRowEntity("treeentryentity", row);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					if ("showdproperty".equals(property)) {
						StringBuilder sb = new StringBuilder();
						for (int i = 1; i <= 10; i++) {
							String dpname = child.getString("dpname" + i);
							String dppaname = child.getString("dppaname" + i);
							if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
								sb.append(dppaname).append(':').append(dpname).append(';');
							}
						}
						rowObj.set(property, sb.toString());
					} else {
						if ("cycle".equals(property)) {
							rowObj.set("daterangefield_startdate", child.get("daterangefield_startdate1"));
							rowObj.set("daterangefield_enddate", child.get("daterangefield_enddate1"));
						} else if ("drcrdirect1".equals(property)) {
							// Unlike the root row, a child row takes its drcrdirect value.
							rowObj.set("drcrdirect1", child.get("drcrdirect"));
						} else if ("memberid".equals(property)) {
							rowObj.set(property, Long.valueOf(child.getLong("id")));
						} else {
							rowObj.set(property, child.get(property));
						}
					}
				}
				rowObj.set("id", Long.valueOf(child.getLong("id")));
				rowObj.set("pid", Long.valueOf(parent.getLong("id")));
				// Any non-leaf child is marked a group node, with no condition on group counts as
				// there is for the root.
				if (checkIsLeaf) {
					if (!child.getBoolean("isleaf"))
						rowObj.set("isgroupnode", Boolean.valueOf(true));
				}
				row = expandNextLevel(model, propertyList, row, child, searchChild, checkIsLeaf);
			}
		}
		return row;
	}

	/**
	 * Map-based fill. Sibling order comes from kseq parsed as an int, so a non-numeric kseq
	 * throws. The root is the last record with parent 0, since each one overwrites the previous.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, List<Map<String, Object>> memberColls, List<String> propertyList) {
		Map<String, Object> root = null;
		Map<Long, TreeMap<Integer, Map<String, Object>>> searchChild = new LinkedHashMap<>(16);
		if (memberColls != null && memberColls.size() > 0) {
			model.batchCreateNewEntryRow("treeentryentity", memberColls.size());
			for (Iterator<Map<String, Object>> iterator = memberColls.iterator(); iterator.hasNext(); ) {
				Map<String, Object> dd = iterator.next();
				Object data = dd.get("parent");
				// parent must be an Integer or a Long; any other value fails the cast and null
				// fails on unboxing.
				long parent = (data instanceof Integer) ? ((Integer)data).intValue() : ((Long)data).longValue();
				int dseq = Integer.parseInt((String)dd.get("kseq"));
				if (parent == 0L) {
					root = dd;
				} else if (searchChild.containsKey(Long.valueOf(parent))) {
					TreeMap<Integer, Map<String, Object>> treeMap = searchChild.get(Long.valueOf(parent));
					// A clashing kseq is moved up to the next free key.
					while (treeMap.containsKey(Integer.valueOf(dseq)))
						dseq++;
					treeMap.put(Integer.valueOf(dseq), dd);
				} else {
					TreeMap<Integer, Map<String, Object>> children = new TreeMap<>();
					children.put(Integer.valueOf(dseq), dd);
					searchChild.put(Long.valueOf(parent), children);
				}
			}
		}
		// Row 0 is written even when no root was found; it then gets only pid 0.
		DynamicObject rowObj = model.getEntryRowEntity("treeentryentity", 0);
		for (int k = 0; k < propertyList.size(); k++) {
			String property = propertyList.get(k);
			if (root != null)
				rowObj.set(property, root.get(property));
		}
		rowObj.set("pid", Integer.valueOf(0));
		if (root != null)
			expandNextLevel(model, propertyList, 0, root, searchChild);
	}

	/**
	 * Looks children up by the record's "id" object. A Long key only matches a Long id, so an
	 * Integer id finds no children. Uses the same preorder and pre-increment as the DynamicObject
	 * overload and returns the last row written.
	 */
	private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, Map<String, Object> parent, Map<Long, TreeMap<Integer, Map<String, Object>>> searchChild) {
		if (searchChild.containsKey(parent.get("id"))) {
			TreeMap<Integer, Map<String, Object>> childrenMap = searchChild.get(parent.get("id"));
			Collection<Map<String, Object>> children = childrenMap.values();
			for (Iterator<Map<String, Object>> iterator1 = children.iterator(); iterator1.hasNext(); ) {
				Map<String, Object> child = iterator1.next();
				row++;
				DynamicObject rowObj = model.getEntryRowEntity("treeentryentity", row);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					rowObj.set(property, child.get(property));
				}
				// The id object is copied as it is, with no conversion to Long.
				rowObj.set("pid", parent.get("id"));
				row = expandNextLevel(model, propertyList, row, child, searchChild);
			}
		}
		return row;
	}

	/**
	 * Writes members in the order given, with no tree building. Each row's pid is the member's own
	 * parent, so memberColls must already be in display order. propertyList gives the grid fields
	 * and dynamicObjecPpropertyList the member fields, matched by index.
	 */
	public static void fillTreeEntryEntity4Virture(IFormView view, IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, List<String> dynamicObjecPpropertyList, int insertIdx) {
		// insertIdx -1 or 0 creates rows starting from row 0; any other value inserts rows at
		// insertIdx, and writing then starts at insertIdx + 1.
		int insertFrom = (insertIdx == -1) ? 0 : insertIdx;
		int insertSize = memberColls.size();
		if (insertSize == 0)
			return;
		model.getDataEntity(true);
		model.beginInit();
		if (insertFrom == 0) {
			model.batchCreateNewEntryRow("treeentryentity", insertSize);
		} else {
			model.batchInsertEntryRow("treeentryentity", insertFrom, insertSize);
		}
		model.endInit();
		DataEntityPropertyCollection props = null;
		int row = 0;
		row = (insertFrom == 0) ? 0 : (insertIdx + 1);
		EntryProp entryProp = (EntryProp) model.getProperty("treeentryentity");
		DynamicObjectType dt = entryProp.getDynamicCollectionItemPropertyType();
		DynamicProperty isgroupnodeProp = dt.getProperty("isgroupnode");
		// props is resolved once from the first written row and reused for every later row.
		for (DynamicObject child : memberColls) {
			DynamicObject rowObj = model.getEntryRowEntity("treeentryentity", row++);
			if (props == null)
				props = rowObj.getDataEntityType().getProperties();

			rowObj.set("id", Long.valueOf(child.getLong("id")));
			rowObj.set("pid", Long.valueOf(child.getLong("parent")));
			for (int k = 0; k < propertyList.size(); k++) {
				String property = propertyList.get(k);
				// Converts the stored storage-type index into the name of the matching
				// StorageTypeEnum.
				if ("storagetype".equals(property)) {
					rowObj.set((IDataEntityProperty) props.get(property), StorageTypeEnum.getStorageTypeEnumByIndex(child.getString(dynamicObjecPpropertyList.get(k))).getName());
					continue;
				}
				// Only when the grid field is a base-data reference: it receives a bare
				// bcm_dimension object that carries just an id.
				if ("dimension".equals(property) && props.get(property) instanceof BasedataProp) {
					int idx = k;
					// Obtained through ThreadCache under "dimesnion-dy"; the supplier builds it
					// from this member's dimension value.
					DynamicObject dimension = (DynamicObject) ThreadCache.get("dimesnion-dy", () -> {
						MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_dimension");

						DynamicObject dynaObj = new DynamicObject(entityType, null);
						dynaObj.set("id", child.get(dynamicObjecPpropertyList.get(idx)));
						return dynaObj;
					});
					rowObj.set((IDataEntityProperty) props.get(property), dimension);
				} else if ("isleaf".equals(property)) {
					// The leaf flag is stored as 1 or 0, and a non-leaf member also marks its row
					// as a group node; a null isleaf fails on unboxing.
					rowObj.set((IDataEntityProperty) props.get(property), ((Boolean)child.get(dynamicObjecPpropertyList.get(k))).booleanValue() ? Integer.valueOf(1) : Integer.valueOf(0));
					if (!((Boolean)child.get(dynamicObjecPpropertyList.get(k))).booleanValue())
						isgroupnodeProp.setValueFast(rowObj, Boolean.valueOf(true));
				} else {
					rowObj.set((IDataEntityProperty) props.get(property), child.get(dynamicObjecPpropertyList.get(k)));
				}
			}
		}
	}

	/**
	 * Linear probe upward: with keys 3 and 4 taken, dseq 3 becomes 5.
	 */
	private static int getNewSeq(int dseq, TreeMap<Integer, DynamicObject> map) {
		while (map.keySet().contains(Integer.valueOf(dseq)))
			dseq++;
		return dseq;
	}

	/**
	 * Counts the rows a preorder walk below rootId would write and returns rows plus that count.
	 * With a positive maxCount, each sibling list stops after maxCount children. For example,
	 * children A and B of the root, with A1 under A, give 3 when uncapped and 2 (A and A1) when
	 * maxCount is 1.
	 */
	private static int countRows(Map<Long, TreeMap<Integer, DynamicObject>> searchChild, long rootId, int rows, int maxCount) {
		TreeMap<Integer, DynamicObject> children = searchChild.get(Long.valueOf(rootId));
		if (children == null || children.isEmpty())
			return rows;
		int i = 0;
		for (DynamicObject child : children.values()) {
			// The early return ends counting at this level only; the levels above continue.
			if (maxCount > 0 && (++i) > maxCount)
				return rows;
			rows++;
			rows = countRows(searchChild, child.getLong("id"), rows, maxCount);
		}
		return rows;
	}

	/**
	 * Same fill with no merge list, so no member is dropped.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members, List<String> propertyList, List<String> dPropertyList, boolean noRoot) {
		fillTreeEntryEntityUserSeq(model, members, propertyList, dPropertyList, noRoot, null);
	}

	/**
	 * Members whose (parent number, number) pair is in mergeList are dropped. Their ids are kept
	 * in noMerges, and any member whose parent is in noMerges is dropped in turn. The first member
	 * is always kept.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members, List<String> propertyList, List<String> dPropertyList, boolean noRoot, PairList<String, String> mergeList) {
		Map<Long, TreeMap<Integer, DynamicObject>> searchRelation = new LinkedHashMap<>(128);
		Set<Long> noMerges = new HashSet<>(16);
		for (DynamicObject member : members) {
			long id = member.getLong("id");
			long parent = member.getLong("parent");
			// The cascade only works when children come after their parents in members: with R, A
			// (pair R,A listed) and A1 under A, A is dropped, then A1 is dropped because A is in
			// noMerges.
			if (mergeList == null || id == ((DynamicObject)members.get(0)).getLong("id") ||
					(!mergeList.contains(Pair.onePair(member.getString("parent.number"), member.getString("number"))) && !noMerges.contains(Long.valueOf(parent)))) {
				int seq = member.getInt("dseq");
				if (searchRelation.containsKey(Long.valueOf(parent))) {
					seq = getNewSeq(seq, searchRelation.get(Long.valueOf(parent)));
					searchRelation.get(Long.valueOf(parent)).put(Integer.valueOf(seq), member);
					continue;
				}
				TreeMap<Integer, DynamicObject> children = new TreeMap<>();
				children.put(Integer.valueOf(seq), member);
				searchRelation.put(Long.valueOf(parent), children);
				continue;
			}
			// Records a dropped id so that its own children are dropped when they come later.
			noMerges.add(Long.valueOf(id));
		}

		if (members.size() > 0) {

			// A lone member with noRoot is itself the hidden top, so there is nothing to show.
			if (noRoot && members.size() == 1)
				return;
			model.beginInit();
			int row = 0, realRows = 0;
			// A root is a parent key that is no member's id, in first-seen order.
			Set<Long> rootIds = getAllRoots(searchRelation);
			for (Long rootId : rootIds) {
				// Uses the same BCMTreeUtils cap that the Long-keyed expandNextLevel applies, so
				// the number of rows created matches the rows written.
				realRows += countRows(searchRelation, rootId, 0, BCMTreeUtils.getMaxCount(0L));
			}
			realRows = noRoot ? (realRows - 1) : realRows;
			model.batchCreateNewEntryRow("treeentryentity", realRows);
			// Several roots with noRoot: each non-zero root id's children are written; a single
			// root with noRoot instead has its direct children skipped.
			if (noRoot && rootIds.size() > 1) {
				for (Long rootId : rootIds) {
					if (rootId.longValue() != 0L)
						row = expandNextLevel(model, propertyList, row, rootId, searchRelation, dPropertyList);
				}
			} else {
				for (Long rootId : rootIds) {
					if (noRoot) {
						row = expandNextLevelNoRoot(model, propertyList, row, rootId, searchRelation, dPropertyList);
					} else {
						row = expandNextLevel(model, propertyList, row, rootId, searchRelation, dPropertyList);
					}
				}
			}

			model.endInit();
		}
	}

	/**
	 * Keys that never appear among the values, in key order; for 0→1, 1→2 and 1→3 only 0 is a
	 * root. values() is scanned once for each key.
	 */
	private static Set<Long> getAllRootIds(SetMultimap<Long, Long> relationMap) {
		Set<Long> set = new LinkedHashSet<>(16);
		relationMap.keySet().forEach(key -> {
			Collection<Long> values = relationMap.values();
			if (!values.contains(key))
				set.add(key);
		});
		return set;
	}

	/**
	 * Same rule as getAllRootIds, but the child ids are collected into a set first, so each key
	 * check is a set lookup.
	 */
	private static Set<Long> getAllRoots(Map<Long, TreeMap<Integer, DynamicObject>> searchRelation) {
		Set<Long> roots = new LinkedHashSet<>(16);
		Set<Long> ids = new HashSet<>(16);
		searchRelation.values().forEach(r -> ids.addAll(r.values().stream().map(m -> m.getLong("id")).collect(Collectors.toSet())));
		searchRelation.keySet().forEach(key -> {
			if (!ids.contains(key))
				roots.add(key);
		});
		return roots;
	}

	/**
	 * Unlike the DynamicObject overload, row here is the next free row: it is used and then
	 * incremented, and the method returns the next free row. Each sibling list is capped by
	 * BCMTreeUtils.getMaxCount, and the siblings past the cap are skipped along with their
	 * subtrees.
	 */
	private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, Long parentid, Map<Long, TreeMap<Integer, DynamicObject>> searchChild, List<String> dynamicObjecPpropertyList) {
		if (searchChild.containsKey(parentid)) {
			TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parentid);
			Collection<DynamicObject> children = childrenMap.values();
			DataEntityPropertyCollection props = null;
			long maxCount = BCMTreeUtils.getMaxCount(0L);
			int index = 0;
			for (DynamicObject child : children) {
				if (maxCount > 0L) {
					index++;
					if (index > maxCount)
						return row;
				}
				// The row index is consumed even when the child or the row is null, so the rows
				// that follow keep their positions.
				DynamicObject rowObj = model.getEntryRowEntity("treeentryentity", row++);
				if (child == null || rowObj == null) {
					continue;
				}
				if (props == null)
					props = rowObj.getDataEntityType().getProperties();
				rowObj.set("id", Long.valueOf(child.getLong("id")));
				// Top rows under a hidden or virtual parent get that parent's id, 0 for example,
				// as pid.
				rowObj.set("pid", parentid);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					if ("storagetype".equals(property)) {
						rowObj.set((IDataEntityProperty) props.get(property), StorageTypeEnum.getStorageTypeEnumByIndex(child.getString(dynamicObjecPpropertyList.get(k))).getName());
						continue;
					}
					if ("dimension".equals(property) && props.get(property) instanceof BasedataProp) {
						int idx = k;
						DynamicObject dimension = (DynamicObject) ThreadCache.get("dimesnion-dy", () -> {
							MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_dimension");

							DynamicObject dynaObj = new DynamicObject(entityType, null);
							dynaObj.set("id", child.get(dynamicObjecPpropertyList.get(idx)));
							return dynaObj;
						});
						rowObj.set((IDataEntityProperty) props.get(property), dimension);
						continue;
					}
					// The leaf flag becomes 1 or 0 here without setting isgroupnode, unlike
					// fillTreeEntryEntity4Virture.
					if ("isleaf".equals(property)) {
						rowObj.set((IDataEntityProperty) props.get(property), ((Boolean)child.get(dynamicObjecPpropertyList.get(k))).booleanValue() ? Integer.valueOf(1) : Integer.valueOf(0));
						continue;
					}
					rowObj.set((IDataEntityProperty) props.get(property), child.get(dynamicObjecPpropertyList.get(k)));
				}
				// Writes this child's subtree immediately, before its next sibling.
				row = expandNextLevel(model, propertyList, row, Long.valueOf(child.getLong("id")), searchChild, dynamicObjecPpropertyList);
			}
		}
		return row;
	}

	/**
	 * Writes no row for parentid's direct children and instead writes each child's subtree. Rows
	 * for grandchildren therefore carry the hidden child's id as pid.
	 */
	private static int expandNextLevelNoRoot(IDataModel model, List<String> propertyList, int row, Long parentid, Map<Long, TreeMap<Integer, DynamicObject>> searchChild, List<String> dynamicObjecPpropertyList) {

		if (searchChild.containsKey(parentid)) {
			TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parentid);
			Collection<DynamicObject> children = childrenMap.values();
			for (Iterator<DynamicObject> iterator = children.iterator(); iterator.hasNext(); ) {
				DynamicObject child = iterator.next();
				row = expandNextLevel(model, propertyList, row, Long.valueOf(child.getLong("id")), searchChild, dynamicObjecPpropertyList);
			}
		}
		return row;
	}

	/**
	 * 以指定层级的成员为根节点创建树表
	 *
	 * @param memberColls 所有维度数据
	 * @param level       选中树表层级
	 */
	public static int[] createTreeEntry(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList, String level, boolean updateView) {
		// Takes the first member whose level string equals level; a KDBizException is thrown when
		// none matches.
		DynamicObject root = null;
		for (DynamicObject obj : memberColls) {
			if (level.equals(obj.getString("level"))) {
				root = obj;
				break;
			}
		}
		if (root == null)
			throw new KDBizException("root is null");

		MainEntityType maintype = view.getModel().getDataEntityType();
		EntryType entityType = (EntryType) maintype.getAllEntities().get("treeentryentity");
		// The root row is built on its own and added as row 0. Every other member is then inserted
		// as a direct child of that row, so the result has exactly two levels.
		DynamicObject rowObj = new DynamicObject(entityType);
		for (String property : propertyList) {
			if ("showdproperty".equals(property)) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= 10; i++) {
					String dpname = root.getString("dpname" + i);
					String dppaname = root.getString("dppaname" + i);
					if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
						sb.append(dppaname).append(':').append(dpname).append(';');
					}
				}
				rowObj.set(property, sb.toString());
			} else {
				rowObj.set(property, root.get(property));
			}
		}
		rowObj.set("id", Long.valueOf(root.getLong("id")));
		rowObj.set("pid", Integer.valueOf(0));

		view.getModel().beginInit();
		// Read from the built row before creating entry row 0 and set again on row 0 through
		// setValue afterwards.
		Long ecdataid = rowObj.getLong("ecdataid");
		Long pcdataid = rowObj.getLong("pcdataid");
		view.getModel().createNewEntryRow("treeentryentity", 0, rowObj);
		view.getModel().setValue("ecdataid", ecdataid, 0);
		view.getModel().setValue("pcdataid", pcdataid, 0);
		view.getModel().endInit();

		// Removes the root from the caller's collection. With no members left, insertTreeEntry
		// returns null.
		memberColls.remove(root);
		return insertTreeEntry(view, memberColls, propertyList, 0, root.getLong("id"), false, updateView);
	}

	/**
	 * Same as createTreeEntry, but properties are copied by name only, with no showdproperty
	 * joining and no ecdataid or pcdataid step.
	 */
	public static int[] createTreeEntryFp(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList, String level, boolean updateView) {
		DynamicObject root = null;
		for (DynamicObject obj : memberColls) {
			if (level.equals(obj.getString("level"))) {
				root = obj;
				break;
			}
		}
		if (root == null)
			throw new KDBizException("root is null");

		MainEntityType maintype = view.getModel().getDataEntityType();
		EntryType entityType = (EntryType) maintype.getAllEntities().get("treeentryentity");
		DynamicObject rowObj = new DynamicObject(entityType);
		for (String property : propertyList) {
			rowObj.set(property, root.get(property));
		}
		rowObj.set("id", Long.valueOf(root.getLong("id")));
		rowObj.set("pid", Integer.valueOf(0));

		view.getModel().beginInit();
		view.getModel().createNewEntryRow("treeentryentity", 0, rowObj);
		view.getModel().endInit();

		memberColls.remove(root);
		return insertTreeEntry(view, memberColls, propertyList, 0, root.getLong("id"), false, updateView);
	}

	/**
	 * Returns the sorted row indexes of every ancestor of row. It follows pid to the row whose id
	 * string matches until pid is empty or matches no row, and row -1 gives an empty array. For
	 * rows 0 (id 10, pid 0), 1 (id 11, pid 10) and 2 (id 12, pid 11), focus on row 2 gives [0, 1].
	 * The pid links must end, since a cycle would never stop the loop.
	 */
	public static int[] focus(IDataModel model, int row) {
		if (row == -1)
			return new int[0];
		List<Integer> pids = new ArrayList<>();
		DynamicObjectCollection objs = model.getEntryEntity("treeentryentity");
		List<String> ids = new ArrayList<>(10);
		for (int i = 0; i < objs.size(); i++) {
			ids.add(((DynamicObject)objs.get(i)).getString("id"));
		}
		DynamicObject oo = (DynamicObject)objs.get(row);
		String pid = oo.getString("pid");

		while (StringUtils.isNotEmpty(pid)) {
			int i = -1;
			if (ids.contains(pid)) {
				i = ids.indexOf(pid);
				pids.add(Integer.valueOf(i));
			}
			if (i != -1) {
				pid = ((DynamicObject)objs.get(i)).getString("pid");
				continue;
			}
			pid = "";
		}

		Collections.sort(pids);
		int[] exids = new int[pids.size()];
		for (int i = 0; i < exids.length; i++) {
			exids[i] = pids.get(i).intValue();
		}
		return exids;
	}

	/**
	 * 插入子节点
	 */
	public static int[] insertTreeEntry(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList, int row, long pid, boolean isDel) {
		// Same insert with updateView true, so new rows are also pushed to the client.
		return insertTreeEntry(view, memberColls, propertyList, row, pid, isDel, true);
	}

	/**
	 * Inserts memberColls.size() blank rows at row and fills them with expandNextLevel. The row
	 * now at index row serves as the parent: its id selects the child group, and children are
	 * written from row + 1.
	 */
	public static void insertTreeEntryRows(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList, int row, long pid, boolean isDel, boolean checkIsLeaf) {
		IDataModel model = view.getModel();
		if (memberColls.size() == 0) {
			return;
		}
		// Row 0 is never deleted here.
		if (isDel && row != 0) {
			model.beginInit();
			model.deleteEntryRow("treeentryentity", row);
			model.endInit();
		}
		model.getDataEntity(true);
		model.beginInit();
		model.batchInsertEntryRow("treeentryentity", row, memberColls.size());
		model.endInit();

		Map<Long, TreeSet<DynamicObject>> rowObjs = SearchHelper.fillParentMapChild(memberColls);
		DynamicObject pRow = model.getEntryRowEntity("treeentryentity", row);
		expandNextLevel(model, propertyList, row, pRow, rowObjs, checkIsLeaf);
	}

	/**
	 * Appends every member as a child of row and returns the new row indexes, or null for an empty
	 * list. When the model is not yet initialized and updateView is true, each new row is also
	 * sent to the client grid.
	 */
	public static int[] insertTreeEntry(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList, int row, long pid, boolean isDel, boolean updateView) {
		IDataModel model = view.getModel();
		if (memberColls.size() == 0)
			return null;
		int index = row + 1;
		// The row deleted is the one after row, not row itself, and only when row is not 0.
		if (isDel && row != 0) {
			model.beginInit();
			model.deleteEntryRow("treeentryentity", index);
			model.endInit();
		}
		TreeEntryGrid treeEntry = (TreeEntryGrid) view.getControl("treeentryentity");
		Map<Integer, DynamicObject> returnMap = doInsertTreeEntry(model, memberColls, propertyList, row);

		int[] list = new int[returnMap.size()];
		int i = 0;
		// The indexes follow the HashMap's iteration order, not insertion order.
		if (model.isInitialized()) {
			for (Map.Entry<Integer, DynamicObject> entry : returnMap.entrySet()) {
				list[i++] = entry.getKey().intValue();
			}
		} else {
			ClientViewProxy client = (ClientViewProxy) view.getService(IClientViewProxy.class);
			for (Map.Entry<Integer, DynamicObject> entry : returnMap.entrySet()) {
				// Each row's bound values are built from the grid control for its index and pushed
				// through the client proxy.
				if (updateView) {
					BindingContext bindCtx = new BindingContext(entry.getValue().getDataEntityType(), entry.getValue(), entry.getKey().intValue());
					List<Object> rowValues = treeEntry.getRowBindValue(bindCtx);
					client.insertRow("treeentryentity", entry.getKey().intValue(), rowValues);
				}
				list[i++] = entry.getKey().intValue();
			}
		}
		return list;
	}

	/**
	 * Marks the row at index row as a group node and appends one new entry row per member at the
	 * end of the collection, with pid set to that row's primary key. Source properties are
	 * resolved once from the first member's type, so every member must share that type. Every
	 * listed property other than showdproperty, drcrdirect1 and memberid must exist on it.
	 */
	private static Map<Integer, DynamicObject> doInsertTreeEntry(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, int row) {
		DynamicObjectCollection treeEntryRows = (DynamicObjectCollection) model.getDataEntity(true).get("treeentryentity");
		EntryProp entryProp = (EntryProp) model.getProperty("treeentryentity");
		DynamicObjectType dt = entryProp.getDynamicCollectionItemPropertyType();
		DynamicObject activeRow = (DynamicObject)treeEntryRows.get(row);
		activeRow.set("isgroupnode", Boolean.valueOf(true));
		Object pkVal = activeRow.getPkValue();
		DynamicObjectType objEntityType = ((DynamicObject)memberColls.get(0)).getDynamicObjectType();
		DataEntityPropertyCollection objAllProps = objEntityType.getProperties();
		Map<String, DynamicProperty> objnotShowdpProps = new HashMap<>();
		List<DynamicProperty> treeEntryProperties = new ArrayList<>(10);
		DynamicProperty isgroupnodeProp = dt.getProperty("isgroupnode");
		for (int k = 0; k < propertyList.size(); k++) {
			String propertyName = propertyList.get(k);
			treeEntryProperties.add(dt.getProperty(propertyName));
			if (!"showdproperty".equals(propertyName)) {
				objnotShowdpProps.put(propertyName, (DynamicProperty) objAllProps.get(propertyName));
			}
		}
		Map<String, DynamicProperty> objDPProps = new HashMap<>(16);
		Map<String, DynamicProperty> objDPPAProps = new HashMap<>(16);
		for (int i = 1; i <= 10; i++) {
			String propName = "dpname" + i;
			String dppaname = "dppaname" + i;
			objDPProps.put(propName, (DynamicProperty) objAllProps.get(propName));
			objDPPAProps.put(dppaname, (DynamicProperty) objAllProps.get(dppaname));
		}

		Map<Integer, DynamicObject> returnMap = new HashMap<>();
		// New rows take indexes after the last existing one: with 5 rows, the first new row gets
		// 5, then 6.
		int curindex = treeEntryRows.size() - 1;
		for (DynamicObject obj : memberColls) {
			DynamicObject newInsertObj = new DynamicObject(dt);
			newInsertObj.beginInit();
			newInsertObj.set("pid", pkVal);

			// A new primary key is generated to match the key's type, a string id or a global long
			// id; any other key type is left unset.
			IDataEntityProperty entryIdProp = dt.getPrimaryKey();
			if (entryIdProp instanceof VarcharProp) {
				newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, DB.genStringId(""));
			} else if (entryIdProp instanceof LongProp) {
				newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, Long.valueOf(DB.genGlobalLongId()));
			}

			// seq is set to the same index that returnMap reports for the row.
			DynamicProperty dpSeq = dt.getProperty("seq");
			dpSeq.setValueFast(newInsertObj, Integer.valueOf(++curindex));

			treeEntryRows.add(newInsertObj);
			DynamicProperty dp;
			for (Iterator<DynamicProperty> iterator = treeEntryProperties.iterator(); iterator.hasNext(); ) {
				dp = iterator.next();
				if ("showdproperty".equals(dp.getName())) {
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i <= 10; i++) {
						String dpname = (String) objDPProps.get("dpname" + i).getValueFast(obj);
						String dppaname = (String) objDPPAProps.get("dppaname" + i).getValueFast(obj);
						if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
							sb.append(dppaname).append(':').append(dpname).append(';');
						}
					}
					dp.setValueFast(newInsertObj, sb.toString());
					continue;
				}
				// drcrdirect1 takes the member's drcrdirect, and memberid takes the member's id as
				// a string.
				if ("drcrdirect1".equals(dp.getName())) {
					dp.setValueFast(newInsertObj, obj.getString("drcrdirect"));
					continue;
				}
				if ("memberid".equals(dp.getName())) {
					dp.setValueFast(newInsertObj, obj.getString("id"));
					continue;
				}
				dp.setValueFast(newInsertObj, objnotShowdpProps.get(dp.getName()).getValueFast(obj));
			}
			// A non-leaf member marks its new row as a group node.
			if (!obj.getBoolean("isleaf"))
				isgroupnodeProp.setValueFast(newInsertObj, Boolean.valueOf(true));
			newInsertObj.endInit();
			returnMap.put(Integer.valueOf(curindex), newInsertObj);
		}
		return returnMap;
	}

	/**
	 * Keeps only permission entries whose id belongs to a member in memberColls; this changes the
	 * caller's map through its key set.
	 */
	private static void filterPermission(Map<Long, Integer> permission, DynamicObjectCollection memberColls) {

		Set<Long> ids = new HashSet<>();
		memberColls.forEach(member -> ids.add(Long.valueOf(member.getLong("id"))));
		permission.keySet().retainAll(ids);
	}

	public static boolean isContainsNumber(String number) {
		return noIntroduceInvType.contains(number);
	}

	/**
	 * Builds an enum value tree under a placeholder root row with id -1. Top-level members (parent
	 * 0) have parent -1 set on them, so the caller's objects change. One extra row is created for
	 * the placeholder and removed at the end.
	 */
	public static void fillEnumValueEntity(IDataModel model, DynamicObjectCollection members) {
		model.getDataEntity(true);
		model.batchCreateNewEntryRow("treeentryentity", members.size() + 1);
		Map<Long, TreeSet<DynamicObject>> parentChild = new LinkedHashMap<>(16);
		Comparator comparator = getSeqComparator();
		TreeSet<DynamicObject> roots = new TreeSet<>(comparator);
		// Seeds the -1 group with the roots set, so members with parent 0 collect there.
		parentChild.put(Long.valueOf(-1L), roots);
		members.forEach(m -> {
			long parent = m.getLong("parent");
			if (parent == 0L) {
				roots.add(m);
				m.set("parent", Long.valueOf(-1L));
			} else {
				TreeSet<DynamicObject> treeSet = parentChild.get(Long.valueOf(parent));
				if (treeSet != null) {
					treeSet.add(m);
				} else {
					parentChild.computeIfAbsent(Long.valueOf(parent), k -> {
						return new TreeSet<>(comparator);
					}).add(m);
				}
			}
		});

		DynamicObject root = model.getEntryRowEntity("treeentryentity", 0);
		root.set("id", Long.valueOf(-1L));
		expandNextEnum(model, root, 0, parentChild);
		// Removing the placeholder shifts every row up by one; top-level rows keep pid -1.
		model.getEntryEntity("treeentryentity").remove(0);
	}

	/**
	 * Preorder walk that pre-increments row and returns the last row written. The grid's parent
	 * field receives the member's pnumber, and isgroupnode is the negation of isleaf.
	 */
	public static int expandNextEnum(IDataModel model, DynamicObject parent, int row, Map<Long, TreeSet<DynamicObject>> parentChild) {
		if (parentChild.containsKey(parent.getLong("id"))) {
			TreeSet<DynamicObject> childrenMap = parentChild.get(parent.getLong("id"));

			for (DynamicObject child : childrenMap) {
				row++;
				DynamicObject rowObj = model.getEntryRowEntity("treeentryentity", row);
				rowObj.set("id", Long.valueOf(child.getLong("id")));
				rowObj.set("pid", Long.valueOf(parent.getLong("id")));
				rowObj.set("number", child.getString("number"));
				rowObj.set("name", child.getString("name"));
				rowObj.set("parent", child.getString("pnumber"));
				rowObj.set("enumvalue", child.getString("enumvalue"));
				rowObj.set("datatypes", child.getString("datatype"));
				rowObj.set("isgroupnode", Boolean.valueOf(!child.getBoolean("isleaf")));
				rowObj.set("dseq", Integer.valueOf(child.getInt("dseq")));
				rowObj.set("entryid", Long.valueOf(child.getLong("id")));
				row = expandNextEnum(model, child, row, parentChild);
			}
		}
		return row;
	}

	/**
	 * Cascades a checkbox click through the tree. The selection cached from the previous click is
	 * compared with the grid's current one to find the row that changed and whether it was checked
	 * or unchecked. Row 0 toggles every row. A row with a non-empty tabkey unchecks its ancestors,
	 * and any other row checks or unchecks itself and the rows collected by checkLeafByParent. The
	 * result is then selected and cached.
	 */
	public static void cascaderSelection(IFormView view, String sign, RowClickEvent evt) {

		int clickRow = evt.getRow();
		// A click outside the rows clears the cached selection.
		if (clickRow == -1) {
			cacheSelectRows(new ArrayList<>(), view);
			return;
		}

		DynamicObjectCollection objects = view.getModel().getEntryEntity(sign);
		if (CollectionUtils.isNotEmpty(objects)) {
			DynamicObject object;

			TreeEntryGrid treeEntryGrid = (TreeEntryGrid) view.getControl(sign);
			List<Integer> selRows = getSelectRows(view);
			List<Integer> curSelRows = new ArrayList<>(16);
			curSelRows.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(treeEntryGrid.getSelectRows())));
			boolean flag = false;
			// With nothing cached, any current selection counts as a check of the clicked row.
			if (selRows.isEmpty() && CollectionUtils.isNotEmpty(curSelRows)) {
				flag = true;
			} else {
				// An unchanged selection count is read as no change.
				if (selRows.size() == curSelRows.size()) {
					return;
				}
				// Fewer rows now: the first row that dropped out is the one changed, and it counts
				// as an uncheck.
				if (selRows.size() > curSelRows.size()) {
					selRows.removeAll(curSelRows);
					if (!selRows.isEmpty()) {
						clickRow = selRows.get(0).intValue();
					}
				} else {
					// More rows now: the first newly added row is the one changed, and it counts
					// as a check.
					List<Integer> rows = new ArrayList<>(curSelRows);
					rows.removeAll(selRows);
					if (!rows.isEmpty()) {
						clickRow = rows.get(0).intValue();
					}
					flag = true;
				}
			}

			DynamicObject currentRow = view.getModel().getEntryRowEntity(sign, clickRow);
			if (currentRow == null) {
				return;
			}
			int focusRowIndex = -1;
			// If row 0 was already selected the click unchecks everything; otherwise every row is
			// selected and row 0 gets the focus.
			if (clickRow == 0) {
				boolean isNotExit = selRows.contains(clickRow);
				curSelRows.clear();
				if (!isNotExit) {
					for (int i = 0; i < objects.size(); i++)
						curSelRows.add(Integer.valueOf(i));
					focusRowIndex = clickRow;
				}
			} else {
				// Rebuilt from the current rows on each click: pid to child ids, and id to row
				// index.
				Map<Long, List<Long>> parentToIdMap = new HashMap<>(16);
				Map<Long, Integer> idToRowMap = new HashMap<>(16);
				for (int i = 0; i < objects.size(); i++) {
					object = (DynamicObject)objects.get(i);
					parentToIdMap.computeIfAbsent(Long.valueOf(object.getLong("pid")), k -> {
						return new ArrayList();
					}).add(Long.valueOf(object.getLong("id")));
					idToRowMap.put(Long.valueOf(object.getLong("id")), Integer.valueOf(i));
				}

				if (org.apache.commons.lang3.StringUtils.isNotEmpty(currentRow.getString("tabkey"))) {
					unCheckParentLevelByLeaf(objects, currentRow.getLong("pid"), clickRow, curSelRows, idToRowMap);
				} else {
					focusRowIndex = checkLeafByParent(currentRow.getLong("id"), clickRow, curSelRows, idToRowMap, parentToIdMap, flag);
				}
			}
			updateSelectRows(view, treeEntryGrid, curSelRows, focusRowIndex);
		}
	}

	/**
	 * idSet starts with the clicked id and is passed with parentToIdMap to
	 * TemplatePermCrossUtil.appendSonCatalog. The rows of every id left in idSet are then removed
	 * from the selection when flag is false, or added when it is true. Only the add case sets the
	 * focus to clickRow.
	 */
	private static int checkLeafByParent(long cid, int clickRow, List<Integer> curSelRows, Map<Long, Integer> idToRowMap, Map<Long, List<Long>> parentToIdMap, boolean flag) {
		Set<Long> idSet = new HashSet<>(16);
		idSet.add(Long.valueOf(cid));

		TemplatePermCrossUtil.appendSonCatalog(idSet, parentToIdMap);
		List<Integer> rows = new ArrayList<>(16);
		idToRowMap.forEach((k, v) -> {
			if (idSet.contains(k)) {
				rows.add(v);
			}
		});

		int focusRowIndex = -1;
		// The removal goes by Integer value through remove(Object), and it takes out only the
		// first occurrence of each row.
		if (!flag) {
			rows.forEach(curSelRows::remove);
		} else {
			curSelRows.addAll(rows);
			focusRowIndex = clickRow;
		}
		return focusRowIndex;
	}

	/**
	 * Removes the clicked row's ancestors from the selection. Rows above clickRow are scanned
	 * upward, and only rows without a tabkey are considered. Ancestors must appear above their
	 * descendants.
	 */
	private static void unCheckParentLevelByLeaf(DynamicObjectCollection objects, long curPid, int clickRow, List<Integer> curSelRows, Map<Long, Integer> idToRowMap) {
		Set<Long> ids = new HashSet<>(16);
		ids.add(Long.valueOf(curPid));
		// Each matching row adds its pid, so the set grows up the chain. With rows 0 (id 1, pid
		// 0), 1 (id 2, pid 1) and a tabkey row 2 with pid 2, the set becomes {2, 1, 0}.
		for (int i = clickRow - 1; i >= 0; i--) {
			DynamicObject object = (DynamicObject)objects.get(i);
			if (org.apache.commons.lang3.StringUtils.isEmpty(object.getString("tabkey"))) {
				long id = object.getLong("id");
				if (ids.contains(Long.valueOf(id))) {
					ids.add(Long.valueOf(id));
					ids.add(Long.valueOf(object.getLong("pid")));
				}
			}
		}
		// An id with no row, such as 0, gives a null lookup, which removes nothing.
		ids.forEach(id -> curSelRows.remove(idToRowMap.get(id)));
	}

	private static void updateSelectRows(IFormView view, TreeEntryGrid treeEntryGrid, List<Integer> curSelRows, int focusRowIndex) {
		int[] selects;
		// Cached before sorting, so the stored list keeps the order it was built in.
		cacheSelectRows(curSelRows, view);
		Collections.sort(curSelRows);
		selects = Ints.toArray(curSelRows);
		if (CollectionUtils.isNotEmpty(curSelRows)) {
			Arrays.sort(selects);
		}
		treeEntryGrid.selectRows(selects, focusRowIndex);
	}

	/**
	 * Returns the list serialized under "select_rows", or a new empty list when nothing is cached.
	 */
	private static List<Integer> getSelectRows(IFormView view) {
		if (view.getPageCache().get("select_rows") != null) {
			return (List<Integer>) ObjectSerialUtil.deSerializedBytes(view.getPageCache().get("select_rows"));
		}
		return new ArrayList<>(16);
	}

	/**
	 * An empty list removes the key, so the next read yields an empty list, which
	 * cascaderSelection treats as a fresh start.
	 */
	private static void cacheSelectRows(List<Integer> rows, IFormView view) {
		if (CollectionUtils.isNotEmpty(rows)) {
			view.getPageCache().put("select_rows", ObjectSerialUtil.toByteSerialized(rows));
		} else {
			view.getPageCache().remove("select_rows");
		}
	}
}
