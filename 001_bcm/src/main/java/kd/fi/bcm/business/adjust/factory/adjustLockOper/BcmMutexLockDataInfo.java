/*
 * Serializable record of one held adjustment lock: the data object and group, the entity it
 * belongs to, the operation, and who took it, from which client and session, and when. The Redis
 * locker fills it when a lock is taken and Base64-serializes it into the cache. It deserializes
 * the record again when lock details are listed.
 */
package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class BcmMutexLockDataInfo implements Serializable{

	/**
	 * Keep fixed, because records already in the cache are deserialized with this class, and a
	 * changed value makes them unreadable.
	 */
	private static final long serialVersionUID = -7133002746090817808L;

	private String dataObjId;

	private String groupId;

	private String entityNumber;
	
	/**
	 * Jackson names this field opkey; userId and globalSession are likewise mapped to userid and
	 * GLOBALSESSION.
	 */
	@JsonProperty("opkey")
	private String operationKey;

	@JsonProperty("userid")
	private String userId;

	private String lockedTime;

	private String client;

	@JsonProperty("GLOBALSESSION")
	private String globalSession;	
	
	/**
	 * entityKey is stored as entityNumber; user, time, client and session stay null until their
	 * setters run.
	 */
	public BcmMutexLockDataInfo(String dataObjId, String entityKey, String groupId, String operationKey) {
		this.dataObjId = dataObjId;
		this.entityNumber = entityKey;
		this.groupId = groupId;
		this.operationKey = operationKey;
	}

	public String getDataObjId() {
		return dataObjId;
	}

	public void setDataObjId(String dataObjId) {
		this.dataObjId = dataObjId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}
	

	public String getOperationKey() {
		return operationKey;
	}

	public void setOperationKey(String operationKey) {
		this.operationKey = operationKey;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getLockedTime() {
		return lockedTime;
	}

	public void setLockedTime(String lockedTime) {
		this.lockedTime = lockedTime;
	}
	
	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}
	
	public String getGlobalSession() {
		return globalSession;
	}

	public void setGlobalSession(String globalSession) {
		this.globalSession = globalSession;
	}
}
