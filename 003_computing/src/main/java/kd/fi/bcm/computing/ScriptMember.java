/*
 * Wraps one dimension member, identified by its dimension and id, so scripts can read its
 * attributes and move through the member tree. The backing tree node and the dimension's custom
 * property names are fetched from MemberReader on first use and then kept on the object. Property
 * reads go through __getUndefinedProperty. Navigation methods turn tree nodes back into members
 * with create, or with extCreate when this is an extended-dimension node, and store the resulting
 * arrays in ScriptCache. Relationship tests climb the parent chain and compare numbers without
 * regard to case.
 */
package kd.fi.bcm.computing;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.computing.bizabout.cach.ScriptCache;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberAccountNode;
import kd.fi.bcm.computing.member.ScriptMemberCurrencyNode;
import kd.fi.bcm.computing.member.ScriptMemberEntityNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberICNode;
import kd.fi.bcm.computing.member.ScriptMemberPeriodNode;
import kd.fi.bcm.computing.member.ScriptMemberProcessNode;
import kd.fi.bcm.computing.member.ScriptMemberScenarioNode;
import kd.fi.bcm.computing.member.ScriptMemberYearNode;
import kd.fi.bcm.computing.model.BcmMap;

import org.apache.commons.collections.CollectionUtils;
import org.mozilla.javascript.WrappedException;

/**
 * 维度成员节点
 *
 *
 */
public class ScriptMember extends ScriptNode implements ScriptObject {

	/**
	 * Dimension this member belongs to; its number selects the subclass in create, supplies the
	 * entity used for the tree lookup and forms part of every ScriptCache key.
	 */
	private ScriptDimension dimension;
	/**
	 * Member id used for the tree lookup, for cache keys and for the id comparisons in
	 * isHierarchy.
	 */
	private long id;

	/**
	 * Sets only the number; dimension stays null and id stays zero, so the methods that read the
	 * dimension need the three-argument constructor.
	 */
	public ScriptMember(String datamodelNum) {
		super(datamodelNum);
	}

	public ScriptDimension getDimension() {
		return dimension;
	}

	public ScriptMember(String number, ScriptDimension dimension, long id) {
		super(number);
		this.dimension = dimension;
		this.id = id;
	}

	public long getId() {
		return id;
	}

	/**
	 * Picks the subclass whose dimension type number equals dimension.number: for example, the
	 * entity type number gives ScriptMemberEntityNode, and any number not listed gives a plain
	 * ScriptMember. The instance is then handed to AuditLogHelper.proxyWithAuditEvent with the
	 * constructor's parameter types and arguments, and callers receive the returned proxy.
	 */
	public static ScriptMember create(String number, ScriptDimension dimension, long id) {
		ScriptMember member = null;
		if (DimTypesEnum.CURRENCY.getNumber().equals(dimension.number)) {
			member = new ScriptMemberCurrencyNode(number, dimension, id);
		} else if (DimTypesEnum.ENTITY.getNumber().equals(dimension.number)) {
			member = new ScriptMemberEntityNode(number, dimension, id);
		} else if (DimTypesEnum.YEAR.getNumber().equals(dimension.number)) {
			member = new ScriptMemberYearNode(number, dimension, id);
		} else if (DimTypesEnum.PERIOD.getNumber().equals(dimension.number)) {
			member = new ScriptMemberPeriodNode(number, dimension, id);
		} else if (DimTypesEnum.PROCESS.getNumber().equals(dimension.number)) {
			member = new ScriptMemberProcessNode(number, dimension, id);
		} else if (DimTypesEnum.SCENARIO.getNumber().equals(dimension.number)) {
			member = new ScriptMemberScenarioNode(number, dimension, id);
		} else if (DimTypesEnum.ACCOUNT.getNumber().equals(dimension.number)) {
			member = new ScriptMemberAccountNode(number, dimension, id);
		} else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimension.number)) {
			member = new ScriptMemberICNode(number, dimension, id);
		} else {
			member = new ScriptMember(number, dimension, id);
		}
		return (ScriptMember) AuditLogHelper.proxyWithAuditEvent(member, new Class[] { String.class, ScriptDimension.class, long.class }, new Object[] { number, dimension, id });
	}

	/**
	 * Builds an extended-dimension node directly, without the audit proxy that create applies; the
	 * overload below omits the extends model number.
	 */
	public static ScriptMember extCreate(String number, ScriptDimension scriptDimension, Long id, String extendsmodelNumber) {
		return new ScriptMemberExtDimensionNode(number, scriptDimension, id, extendsmodelNumber);
	}

	public static ScriptMember extCreate(String number, ScriptDimension scriptDimension, Long id) {
		return new ScriptMemberExtDimensionNode(number, scriptDimension, id);
	}

	public IOutline getOutline() {
		return dimension.getOutline();
	}

	/**
	 * Tree node for this member, loaded once by getIDNumberTreeNode and reused for the life of the
	 * object.
	 */
	private IDNumberTreeNode _currentNode = null;

	/**
	 * Resolves the node from the outline's model number, the entity number mapped from the
	 * dimension number, and this id.
	 */
	protected IDNumberTreeNode getIDNumberTreeNode() {
		if (_currentNode == null) {
			IOutline outline = getOutline();
			String modelNum = outline.getModelNum();
			_currentNode = getIDNumberTreeNode(modelNum, DimEntityNumEnum.getEntieyNumByNumber(dimension.number), id);
		}
		return _currentNode;
	}

	/**
	 * Reads the member from MemberReader by model number, the entity number mapped from this
	 * member's dimension, and id.
	 */
	protected IDNumberTreeNode getIDNumberTreeNode(String modelNum, String entityNum, Long id) {
		return MemberReader.findMemberById(modelNum, DimEntityNumEnum.getEntieyNumByNumber(dimension.number), id);
	}

	/**
	 * Names of the dimension's custom properties for this model, loaded once;
	 * __getUndefinedProperty and properties use it to decide which names are custom.
	 */
	private Set<String> _dimensionPropSet = null;

	private Set<String> getDimensionPropSet() {
		if (_dimensionPropSet == null) {
			IOutline outline = getOutline();
			String modelNum = outline.getModelNum();
			_dimensionPropSet = MemberReader.getDimensionProp(modelNum, dimension.number);
		}
		return _dimensionPropSet;
	}

	/**
	 * Members of different dimensions are never equal, even when they share a number. In every
	 * other case, including non-member arguments, the case-insensitive number check in ScriptNode
	 * decides.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ScriptMember) {
			ScriptMember scriptMember = (ScriptMember) obj;

			// 维度实体不为同一维度实体（科目），不能进行比较
			if (!dimension.getNumber().equals(scriptMember.dimension.getNumber())) {
				return false;
			}
		}
		return super.equals(obj);
	}

	/**
	 * Returns -1 whenever the other member belongs to a different dimension; otherwise it defers
	 * to the case-insensitive number order.
	 */
	@Override
	public int scriptCompareTo(Object o) {
		if (o instanceof ScriptMember) {
			ScriptMember scriptMember = (ScriptMember) o;

			// 维度实体不为同一维度实体（科目），不能进行比较
			if (!dimension.getNumber().equals(scriptMember.dimension.getNumber())) {
				return -1;
			}
		}

		return super.scriptCompareTo(o);
	}

	/**
	 * Bracket access with a string key reads the same properties as dot access; any other key type
	 * fails with an UnsupportedOperationException wrapped for the script engine.
	 */
	public Object __getUndefinedElement(Object element) {
		if (element instanceof String) {
			return this.__getUndefinedProperty((String) element);
		}
		throw new WrappedException(new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, element)));
	}

	/**
	 * Checks names in a fixed order: built-in names first, then the dimension's custom property
	 * names. dataType is matched without regard to case and the other built-in names exactly. A
	 * custom property that shares a built-in name is therefore never reached. Null, blank and
	 * unknown names go to ScriptNode, which answers only number and throws for the rest.
	 */
	@Override
	public Object __getUndefinedProperty(String propertyName) {
		if (propertyName == null || propertyName.trim().isEmpty()) {
			return super.__getUndefinedProperty(propertyName);
		}

		if ("longNumber".equals(propertyName)) {
			return getIDNumberTreeNode().getLongNumber();
		} else if ("aggOprt".equals(propertyName)) {
			return getIDNumberTreeNode().getAggOprt();
		} else if ("name".equals(propertyName)) {
			return getIDNumberTreeNode().getName();
		} else if ("storageType".equals(propertyName)) {
			// 存储类型
			return getIDNumberTreeNode().getStorageType().toString();
		} else if ("dataType".equalsIgnoreCase(propertyName)) {
			// Loads the datatype field of the member record and returns it as an int.
			return getIDNumberTreeNode().loadAndConsumerProp("datatype", dyna -> {
				return dyna.getInt("datatype");
			});
		} else if (getDimensionPropSet().contains(propertyName)) {
			return getIDNumberTreeNode().getCustomPropVal(propertyName);
		}
		return super.__getUndefinedProperty(propertyName);
	}

	/**
	 * Returns the defined property value this member holds for the named property. The member's
	 * stored value is a value number. The method builds the ScriptProperty from the dimension's
	 * property list, then scans every cached defined property value of the model for one in the
	 * same dimension with that number. It returns null when the member has no value or when no
	 * cached value matches.
	 */
	@KSMethod
	public ScriptPropertyValue property(String propertyName) {
		String propVal = getIDNumberTreeNode().getCustomPropVal(propertyName);
		if (propVal != null) {
			DimPropList plist = DimPropList.getDimPropList(getIDNumberTreeNode().getDimId());
			ScriptProperty property = new ScriptProperty(plist.getFieldId(propertyName), propertyName, plist.getFieldName(propertyName), dimension);
			Collection<IDNumberTreeNode> treeNodes = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", dimension.getOutline().getModelNum()).values();
			for (IDNumberTreeNode treeNode : treeNodes) {
				if (treeNode.getDimNumber().equals(dimension.getNumber()) && treeNode.getNumber().equals(propVal)) {
					return new ScriptPropertyValue(treeNode.getId(), treeNode, property);
				}
			}
		}
		return null;
	}

	/**
	 * Maps each custom property that has a matching defined value to "number:name"; for example, a
	 * value numbered V1 and named North yields "V1:North". Returns null instead of an empty map
	 * when nothing matches.
	 */
	@KSMethod
	public BcmMap<String, String> properties() {
		Set<String> dimensionPropSet = getDimensionPropSet();
		Collection<IDNumberTreeNode> treeNodes = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", dimension.getOutline().getModelNum()).values();
		// If two defined property values in the dimension share a number, the first one is kept.
		Map<String, IDNumberTreeNode> map = treeNodes.stream().filter(node -> node.getDimNumber().equals(dimension.getNumber())).collect(Collectors.toMap(IDNumberTreeNode::getNumber, v -> v, (a, b) -> a));
		BcmMap<String, String> res = new BcmMap<>();
		for (String prop : dimensionPropSet) {
			String propVal = getIDNumberTreeNode().getCustomPropVal(prop);
			if (propVal != null && map.get(propVal) != null) {
				res.put(prop, propVal + ":" + map.get(propVal).getName());
			}
		}
		return res.size() == 0 ? null : res;
	}

	/**
	 * True only when the given number names this member's direct parent, ignoring case; a member
	 * without a parent returns false, and a null or blank number throws.
	 */
	@KSMethod
	public boolean isChild(String memberNumber) {
		this.checkNumberIsNotNull(memberNumber);
		IDNumberTreeNode parent = getIDNumberTreeNode().getParent();
		return parent != null && memberNumber.equalsIgnoreCase(parent.getNumber());
	}

	@KSMethod
	public boolean isChild(ScriptMember scriptMember) {
		return isChild(scriptMember.getNumber());
	}

	/**
	 * True when any ancestor, not the member itself, has the given number; isHierarchy is the test
	 * that includes the member itself.
	 */
	@KSMethod
	public boolean isDescendant(String memberNumber) {
		this.checkNumberIsNotNull(memberNumber);
		// 当前节点
		IDNumberTreeNode node = getIDNumberTreeNode();
		return isDescendantByNumber(node, memberNumber);
	}

	@KSMethod
	public boolean isDescendant(ScriptMember scriptMember) {
		return isDescendant(scriptMember.getNumber());
	}

	/**
	 * Climbs from the direct parent to the root and stops at the first number match, ignoring
	 * case.
	 */
	private boolean isDescendantByNumber(IDNumberTreeNode node, String memberNumber) {
		IDNumberTreeNode parent = node.getParent();
		boolean flag = false;
		while (parent != null) {
			if (memberNumber.equalsIgnoreCase(parent.getNumber())) {
				flag = true;
				break;
			}
			parent = parent.getParent();
		}
		return flag;
	}

	/**
	 * Delegates to the dimension, passing this member's number first and the given number second.
	 */
	@KSMethod
	public boolean isBase(String memberNumber) {
		return getDimension().isBase(getNumber(), memberNumber);
	}

	@KSMethod
	public boolean isBase(ScriptMember scriptMember) {
		return isBase(scriptMember.getNumber());
	}

	/**
	 * True when the member's tree node is a leaf.
	 */
	@KSMethod
	public boolean isBase() {
		return getIDNumberTreeNode().isLeaf();
	}

	/**
	 * 获取下级所有直接子节点
	 *
	 * @return
	 */
	@KSMethod
	public ScriptMember[] children() {
		// Results are kept in ScriptCache under a key made of the prefix, the dimension number and
		// the id, for example children_X42 for dimension X and id 42. A leaf returns an array
		// holding only this member; otherwise each direct child becomes a new member of this
		// dimension.
		return ScriptCache.getCacheOf("children_" + getDimension().number + id, () -> {
			// 获取子节点id列表
			List<IDNumberTreeNode> children = getIDNumberTreeNode().getChildren();
			ScriptMember[] self = returnSelfIfLeafNode(children);
			if (self != null)
				return self;
			ScriptMember[] scriptMembers = new ScriptMember[children.size()];
			for (int i = 0; i < children.size(); i++) {
				// 创建成员即点
				IDNumberTreeNode node = children.get(i);
				// Children of an extended-dimension node stay extended-dimension nodes, built
				// without an extends model number; others go through create and its audit proxy.
				if (this instanceof ScriptMemberExtDimensionNode) {
					scriptMembers[i] = ScriptMember.extCreate(node.getNumber(), dimension, node.getId());
				} else {
					scriptMembers[i] = ScriptMember.create(node.getNumber(), dimension, node.getId());
				}
			}
			return scriptMembers;
		});
	}

	/**
	 * 获取父节点
	 *
	 * @return
	 */
	@KSMethod
	public ScriptMember parent() {
		// Returns null at the root; otherwise the parent is rebuilt as a new member of the same
		// kind as this one.
		IDNumberTreeNode parent = getIDNumberTreeNode().getParent();
		if (parent != null) {
			if (this instanceof ScriptMemberExtDimensionNode) {
				return ScriptMember.extCreate(parent.getNumber(), dimension, parent.getId());
			}
			return ScriptMember.create(parent.getNumber(), dimension, parent.getId());
		}
		return null;
	}

	/**
	 * 获取下级所有底层节点id列表
	 *
	 * @return
	 */
	@KSMethod
	public ScriptMember[] base() {
		// Uses the cache prefix base_; wraps each node that getAllChildren returns for the
		// argument 3, or returns this member alone when it is a leaf.
		return ScriptCache.getCacheOf("base_" + getDimension().number + id, () -> {
			List<IDNumberTreeNode> leafChildren = getIDNumberTreeNode().getAllChildren(3);
			ScriptMember[] self = returnSelfIfLeafNode(leafChildren);
			if (self != null)
				return self;
			ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size()];
			for (int i = 0; i < leafChildren.size(); i++) {
				// 创建成员即点
				IDNumberTreeNode node = leafChildren.get(i);
				if (this instanceof ScriptMemberExtDimensionNode) {
					scriptMembers[i] = ScriptMember.extCreate(node.getNumber(), dimension, node.getId());
				} else {
					scriptMembers[i] = ScriptMember.create(node.getNumber(), dimension, node.getId());
				}

			}
			return scriptMembers;
		});
	}

	/**
	 * Returns a one-element array holding this member only when the list is null or empty and the
	 * node is a leaf; otherwise it returns null, which tells the caller to wrap the list itself. A
	 * non-leaf with an empty list therefore yields an empty array.
	 */
	private ScriptMember[] returnSelfIfLeafNode(List<IDNumberTreeNode> leafChildren) {
		if (CollectionUtils.isEmpty(leafChildren) && getIDNumberTreeNode().isLeaf()) {
			return new ScriptMember[] { this };
		} else {
			return null;
		}
	}

	/**
	 * 获取自身及下级所有子节点id列表
	 *
	 * @return
	 */
	@KSMethod
	public ScriptMember[] hierarchy() {
		// Index 0 always holds this member and every descendant follows from index 1, so the array
		// length is the descendant count plus one; a leaf gives a one-element array.
		return ScriptCache.getCacheOf("hierarchy_" + getDimension().number + id, () -> {
			List<IDNumberTreeNode> leafChildren = getIDNumberTreeNode().getAllChildren();
			ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size() + 1];
			scriptMembers[0] = this;
			for (int i = 0; i < leafChildren.size(); i++) {
				// 创建成员即点
				IDNumberTreeNode node = leafChildren.get(i);
				if (this instanceof ScriptMemberExtDimensionNode) {
					scriptMembers[i + 1] = ScriptMember.extCreate(node.getNumber(), dimension, node.getId());
				} else {
					scriptMembers[i + 1] = ScriptMember.create(node.getNumber(), dimension, node.getId());
				}

			}
			return scriptMembers;
		});
	}

	/**
	 * 是否包含或在下级
	 * @param memberNumber 成员编码
	 * @return 结果牌语
	 */
	@KSMethod
	public boolean isHierarchy(String memberNumber) {
		// A number containing '!' is resolved through the dimension as a qualified reference. A
		// resolved member is compared by id and then by the ancestor walk; anything that does not
		// resolve to a member raises a ScriptAnalyzeException with a localized message.
		int firstExclamationMark = memberNumber.indexOf('!');
		if (firstExclamationMark >= 0) {
			Object memberObj = getDimension().__getUndefinedElement(memberNumber);
			if (memberObj instanceof ScriptMember) {
				ScriptMember member = (ScriptMember) memberObj;
				if (this.id == member.id) {
					return true;
				}
				return this.isDescendant(member);
			}
			throw new ScriptAnalyzeException(String.format(ResManager.loadKDString("维度%1$s中找不到成员:%2$s，请确认该维度成员是否存在。", "ScriptMember_0", "fi-bcm-computing"), getDimension().getNumber(), memberNumber));
		}
		// A plain number first matches this member's own number, ignoring case, before the
		// ancestor walk.
		if (getNumber().equalsIgnoreCase(memberNumber)) {
			return true;
		}
		// 非自身下级
		return this.isDescendant(memberNumber);
	}

	/**
	 * 是否包含或在下级
	 *
	 * @param scriptMember
	 */
	@KSMethod
	public boolean isHierarchy(ScriptMember scriptMember) {
		// Compares ids rather than numbers for the self case, then checks ancestors by the other
		// member's number.
		if (this.id == scriptMember.id) {
			return true;
		}
		return this.isDescendant(scriptMember);
	}

	/**
	 * 获取所有下级节点列表
	 *
	 * @return
	 */
	@KSMethod
	public ScriptMember[] descendant() {
		// Same as hierarchy without this member at the front, except that a leaf still returns
		// itself; uses the cache prefix descendant_.
		return ScriptCache.getCacheOf("descendant_" + getDimension().number + id, () -> {
			List<IDNumberTreeNode> leafChildren = getIDNumberTreeNode().getAllChildren();
			ScriptMember[] self = returnSelfIfLeafNode(leafChildren);
			if (self != null)
				return self;
			ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size()];
			for (int i = 0; i < leafChildren.size(); i++) {
				// 创建成员即点
				IDNumberTreeNode node = leafChildren.get(i);
				if (this instanceof ScriptMemberExtDimensionNode) {
					scriptMembers[i] = ScriptMember.extCreate(node.getNumber(), dimension, node.getId());
				} else {
					scriptMembers[i] = ScriptMember.create(node.getNumber(), dimension, node.getId());
				}

			}
			return scriptMembers;
		});
	}

	/**
	 * Rejects null, empty and whitespace-only numbers with a RuntimeException that quotes the
	 * value.
	 */
	protected void checkNumberIsNotNull(String number) {
		if (number == null || number.trim().isEmpty()) {
			throw new RuntimeException(String.format("number [%s] can't be null or empty", number));
		}
	}
}
