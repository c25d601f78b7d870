/*
 * Identifies a share relation by unit org, shareholder, invested company, relation type and
 * categorized value, with an optional template number. Equality and hashing cover the first five
 * fields and ignore tempNumber. Two instances that differ only in template number are therefore
 * equal and merge in hash sets and maps.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.Objects;

public class InvShareRelationInfo {
	private String unitOrgNumber;
	private String shareholderNumber;
	private String investedCompanyNumber;
	private String tempNumber;
	private String relationType;
	private String categorized;


	/**
	 * Leaves tempNumber null.
	 */
	public InvShareRelationInfo(String unitOrgNumber, String shareholderNumber, String investedCompanyNumber, String relationType, String categorized) {
		this.unitOrgNumber = unitOrgNumber;
		this.shareholderNumber = shareholderNumber;
		this.investedCompanyNumber = investedCompanyNumber;
		this.relationType = relationType;
		this.categorized = categorized;
	}

	public InvShareRelationInfo(String unitOrgNumber, String shareholderNumber, String investedCompanyNumber, String relationType, String categorized, String tempNumber) {
		this.unitOrgNumber = unitOrgNumber;
		this.shareholderNumber = shareholderNumber;
		this.investedCompanyNumber = investedCompanyNumber;
		this.tempNumber = tempNumber;
		this.relationType = relationType;
		this.categorized = categorized;
	}

	public String getShareholderNumber() {
		return shareholderNumber;
	}

	public String getInvestedCompanyNumber() {
		return investedCompanyNumber;
	}

	public String getTempNumber() {
		return tempNumber;
	}

	public String getUnitOrgNumber() {
		return unitOrgNumber;
	}

	public String getRelationType() {
		return relationType;
	}

	public String getCategorized() {
		return categorized;
	}

	/**
	 * Requires exactly the same class, so a subclass instance never equals this one.
	 * Objects.equals makes each field comparison null-safe.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		InvShareRelationInfo that = (InvShareRelationInfo) o;
		return Objects.equals(unitOrgNumber,that.unitOrgNumber) && Objects.equals(shareholderNumber, that.shareholderNumber) &&
				Objects.equals(investedCompanyNumber, that.investedCompanyNumber) &&
				Objects.equals(relationType, that.relationType) && Objects.equals(categorized, that.categorized);
	}

	@Override
	public int hashCode() {
		// Hashes the same five fields that equals compares, so equal objects always share a hash
		// code.
		return Objects.hash(unitOrgNumber,shareholderNumber, investedCompanyNumber, relationType, categorized);
	}
}
