/*
 * Groups, under one id, a member's list of business change records and its list of name change
 * records, matching the two lists EntityQueryHelper returns per key. The lists are stored by
 * reference as passed, so lists from that helper stay unmodifiable; recordForEach combines them
 * pair by pair.
 */
package kd.fi.bcm.common.cache.entity;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

import kd.fi.bcm.common.Pair;

/**
 * 组织记录可变性聚合
 */
public class EntityChangeRecord implements Serializable {

	private static final long serialVersionUID = -1221847345302397680L;
	private Long id;

	private List<EntityBizRecord> bizChangeRecordList;

	private List<EntityNameRecord> nameRecordList;

	public EntityChangeRecord() {
	}

	public EntityChangeRecord(Long id, List<EntityBizRecord> bizChangeRecordList,
			List<EntityNameRecord> nameRecordList) {
		this.id = id;
		this.bizChangeRecordList = bizChangeRecordList;
		this.nameRecordList = nameRecordList;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<EntityBizRecord> getBizChangeRecordList() {
		return bizChangeRecordList;
	}

	public void setBizChangeRecordList(List<EntityBizRecord> bizChangeRecordList) {
		this.bizChangeRecordList = bizChangeRecordList;
	}

	public List<EntityNameRecord> getNameRecordList() {
		return nameRecordList;
	}

	public void setNameRecordList(List<EntityNameRecord> nameRecordList) {
		this.nameRecordList = nameRecordList;
	}

	/**
	 * Calls the consumer once for every combination, with the business records in the outer loop.
	 * For example, 2 business and 3 name records give 6 calls, with all three names for the first
	 * business record first. An empty list gives no calls, and a null list throws
	 * NullPointerException.
	 */
	public void recordForEach(Consumer<Pair<EntityBizRecord, EntityNameRecord>> consumer) {
		for (EntityBizRecord biz : getBizChangeRecordList()) {
			for (EntityNameRecord name : getNameRecordList()) {
				consumer.accept(Pair.onePair(biz, name));
			}
		}
	}

	@Override
	public String toString() {
		return "EntityChangeRecord{" +
				"id=" + id +
				", bizChangeRecordList=" + bizChangeRecordList +
				", nameRecordList=" + nameRecordList +
				'}';
	}
}
