/*
 * Builds the tree of custom property values shown in the member selector's custom-column view.
 * queryCustomProperty reads every cached property-value node of the model and keeps those whose
 * dimension id matches the parameter's dimension, turning each into a map. builderPropertyTree
 * converts those maps to TreeNodes and links each node to its parent by id, hanging nodes with no
 * parent in the set under a synthetic root. transNode marks every level-0 value as disabled.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseCusPropertyTreeBuilder;
import kd.epm.epbs.common.util.QFBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

import org.jetbrains.annotations.NotNull;

/**
 * 自定义列 查询成员树构造器
 */
public class BcmCustomPropertyMemberTreeBuilder extends BaseCusPropertyTreeBuilder {

	public static BaseCusPropertyTreeBuilder get(@NotNull AbstractMemberF7Parameter f7Parameter) {
		return new BcmCustomPropertyMemberTreeBuilder(f7Parameter);
	}

	protected BcmCustomPropertyMemberTreeBuilder(@NotNull AbstractMemberF7Parameter f7Parameter) {
		super(f7Parameter);
	}

	@Override
	protected BcmMemberF7Parameter getF7Parameter() {
		return (BcmMemberF7Parameter) super.getF7Parameter();
	}

	/**
	 * 自定义列 查询成员
	 */
	protected TreeNode builderPropertyTree(@NotNull IPageCache pageCache) {
		// The root is returned even when no values exist, so callers always get a node rather than
		// null.
		TreeNode root = this.createNode("", "root", "root");
		List<Map<String, Object>> properties = queryCustomProperty();
		if (properties == null || properties.isEmpty()) {
			return root;
		}
		for (Map<String, Object> property : properties) {
			// Mirrors parentid under the "parent.id" key before conversion; a value with no parent
			// gets a null entry there.
			property.put("parent.id",property.get("parentid"));
		}

		List<TreeNode> memNodes = transTreeNodes(properties, false);
		List<TreeNode> rootNodes = new ArrayList<>();
		// Collectors.toMap throws IllegalStateException if two values share an id, so ids in the
		// result must be unique.
		Map<String, TreeNode> treeNodeMap = memNodes.stream().collect(Collectors.toMap(TreeNode::getId, v -> v));

		for (TreeNode memNode : memNodes) {
			// A node whose parent id is missing from this map becomes top-level: for value B with
			// parentid A, B sits under A only if A was also returned for this dimension.
			TreeNode treeNode = treeNodeMap.get(memNode.getParentid());
			if (treeNode != null) {
				treeNode.addChild(memNode);
			} else {
				rootNodes.add(memNode);
			}
		}
		root.addChildren(rootNodes);
		return root;

	}

	/**
	 * 获取当前维度下的自定义属性值
	 */
	protected List<Map<String, Object>> queryCustomProperty() {
		List<Map<String, Object>> filterData = new ArrayList<>();
		List<Map<String, Object>> memberTreeDate = new LinkedList<>();
		BcmMemberF7Parameter f7Parameter = getF7Parameter();
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(f7Parameter.getModelFilter());
		qfBuilder.add(f7Parameter.getDimensionFilter());

		// 属性值
		Map<Long, IDNumberTreeNode> customPropertyValue = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", f7Parameter.getModelId());
		// This equals call needs a non-null dimension id, which check() in BcmMemberF7Parameter
		// enforces.
		customPropertyValue.forEach((k, v) -> {
			if (f7Parameter.getDimensionId().equals(v.getDimId())) {
				Map<String, Object> value = new LinkedHashMap<>();
				value.put("id", v.getId());
				value.put("number", v.getNumber());
				value.put("name", v.getName());
				// Top-level values carry no parentid key at all.
				if (Objects.nonNull(v.getParent())) {
					value.put("parentid", v.getParent().getId());
				}
				value.put("level", v.getLevel());
				filterData.add(value);
			}
		});

		if (!filterData.isEmpty()) {
			memberTreeDate.addAll(filterData);
		}

		return memberTreeDate;
	}

	@Override
	protected TreeNode transNode(@NotNull Map<String, Object> nodeData, boolean hasProperty) {
		TreeNode treeNode = super.transNode(nodeData, hasProperty);
		// String.valueOf matches both an Integer 0 and the string "0"; a missing level becomes
		// "null" and leaves the node enabled.
		if ("0".equals(String.valueOf(nodeData.get("level")))) {
			treeNode.setDisabled(true);
		}
		return treeNode;
	}


	protected boolean isCheckedProperty() {
		return true;
	}


}
