/*
 * Holds the header of an elimination sheet: a relation type code, its categorized value, a display
 * name, and an id, number and name each for the shareholder and the invested company. The
 * shareholder and invested-company getters read an inner item that only the matching setter
 * creates, so the setter must be called before any of those getters. getInvRelationTypeOrder
 * places this header in a list of relation-type rows.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 本类便于维护表头信息
 */
public class InvLimSheetHeadInfo {

	private String relationTypeName;
	private String relationType;
	private String categorized;
	private SimpleItem shareholder;
	private SimpleItem investedCompany;


	public InvLimSheetHeadInfo(String relationType, String categorized) {
		this.relationType = relationType;
		this.categorized = categorized;
	}

	public String getRelationType() {
		return relationType;
	}

	public String getCategorized() {
		return categorized;
	}

	/**
	 * Throws NullPointerException if setShareholder has not been called yet; the same holds for
	 * the other shareholder getters.
	 */
	public long getShareholderId() {
		return shareholder.id;
	}

	public String getShareholderNumber() {
		return shareholder.number;
	}

	public String getShareholderName() {
		return shareholder.name;
	}

	public void setShareholder(long id, String number, String name) {
		this.shareholder = new SimpleItem(id, number, name);
	}

	public String getRelationTypeName() {
		return relationTypeName;
	}

	public void setRelationTypeName(String relationTypeName) {
		this.relationTypeName = relationTypeName;
	}

	/**
	 * Needs setInvestedCompany to have been called first, like the other invested-company getters.
	 */
	public long getInvestedCompanyId() {
		return investedCompany.id;
	}

	public String getInvestedCompanyNumber() {
		return investedCompany.number;
	}

	public String getInvestedCompanyName() {
		return investedCompany.name;
	}

	public void setInvestedCompany(long id, String number, String name) {
		this.investedCompany = new SimpleItem(id, number, name);
	}

	/**
	 * 按照【逆序】获取投资关系类型的排列顺序
	 */
	public int getInvRelationTypeOrder(List<DynamicObject> relationTypes) {
		// Counts positions from the end of the list. For rows [A, B, C] and a header matching A,
		// the reversed copy is [C, B, A] and the result is 2.
		int index = 0;
		// Reverses a copy so the caller's list keeps its order.
		List<DynamicObject> reversed = new ArrayList<>(relationTypes);
		Collections.reverse(reversed);
		for (DynamicObject type : reversed) {
			String number = type.getString("fbasedataid.number");
			String categorized = type.getString("fbasedataid.categorized");
			// A row matches only when both its number and its categorized value are equal;
			// relationType and categorized must be non-null here.
			if (this.relationType.equals(number) && this.categorized.equals(categorized)) {
				return index;
			}
			index++;
		}
		// With no matching row the result is 0, the same as a match on the last row.
		return 0;
	}

	private static class SimpleItem {
		private long id;
		private String number;
		private String name;

		public SimpleItem(long id, String number, String name) {
			this.id = id;
			this.number = number;
			this.name = name;
		}
	}
}
