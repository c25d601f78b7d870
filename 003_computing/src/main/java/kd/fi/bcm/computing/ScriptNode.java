/*
 * Base for script-visible nodes identified by a number. Equality and ordering compare that number
 * without regard to case, against another node or a plain string, and number is the only property
 * it answers. Subclasses supply the outline, which checkIsExtDimension uses to test a number
 * against the computing context's extend numbers.
 */
package kd.fi.bcm.computing;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.ScriptComparable;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;

import org.mozilla.javascript.WrappedException;

/**
 * 维度成员节点
 *
 *
 */
@KSObject
abstract class ScriptNode implements ScriptComparable,ScriptObject {
	protected String number;

	protected ScriptNode(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	protected abstract IOutline getOutline();

	/**
	 * Answers only the exact name number; any other name, including null, throws an
	 * UnsupportedOperationException wrapped for the script engine.
	 */
	@Override
	public Object __getUndefinedProperty(String propertyName) {
		if (propertyName != null && !propertyName.isEmpty() && propertyName.equals("number")) {
			return this.number;
		}
		throw new WrappedException(
				new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, propertyName)));
	}

	/**
	 * For example, a node numbered Acct01 equals another node numbered ACCT01 and also the string
	 * ACCT01; objects of any other type are never equal.
	 */
	@Override
	public boolean equals(Object obj) {
		String other = null;
		if (obj instanceof ScriptNode) {
			ScriptNode scriptNode = (ScriptNode) obj;
			other = scriptNode.number;
		} else if (obj instanceof String) {
			other = (String) obj;
		} else {
			return false;
		}
		return this.number.equalsIgnoreCase(other);
	}

	/**
	 * Follows the same rule as equals, ordering with compareToIgnoreCase; unsupported types return
	 * -1.
	 */
	public int scriptCompareTo(Object o) {
		String other = null;
		if (o instanceof ScriptNode) {
			ScriptNode scriptNode = (ScriptNode) o;
			other = scriptNode.number;
		} else if (o instanceof String) {
			other = (String) o;
		} else {
			return -1;
		}
		return this.number.compareToIgnoreCase(other);
	}

	@Override
	public String toString() {
		return this.number;
	}

	/**
	 * Returns true when the number is among the extend numbers and throws otherwise. A null set
	 * throws a retrieval failure. A missing number throws a message naming this member, or naming
	 * the dimension when this is an extended-dimension node.
	 */
	public Boolean checkIsExtDimension(String number) {
		Set<String> extendNumbers = getOutline().getComputingContext().getExtendNumbers();
		//扩展维度取得失败时抛错误
		if (null != extendNumbers) {
			if (!extendNumbers.contains(number)) {
				// 当前成员是不可扩展成员,抛出当前成员编码
				String showNumber = this.getNumber();
				if (this instanceof ScriptMemberExtDimensionNode) {
					showNumber = ((ScriptMemberExtDimensionNode)this).getDimension().number;
				}
				throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("在%1$s维度中未找到编码为%2$s的成员", "ScriptDimension_6", "fi-bcm-computing"), showNumber, number)));
			}
		} else {
			throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString("拓展维度字段获取失败。", "ScriptMember_1", "fi-bcm-computing")));
		}
		return true;
	}
}
