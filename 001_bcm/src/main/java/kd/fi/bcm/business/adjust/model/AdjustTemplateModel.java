/*
 * Adjustment template backed by the key-value storage of DynaEntityObject. Each property is read
 * and written through get and put under a field key, and the common and spread dimension entries
 * are lists kept under their entry keys. loadDynaObj2Model copies a loaded bcm_adjusttemplate
 * object into these keys, turning referenced objects into ids and entry collections into entry
 * objects bound to this model. getCommDimension and getSpreadDimension then expose the entries as
 * dimension lists.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.DynaEntityObject;

public class AdjustTemplateModel extends DynaEntityObject {

	private static final long serialVersionUID = 1L;

	private static final String MODEL ="model";
	private static final String OWNER_ORG ="ownerorg";
	private static final String ORG_SCOPE ="orgscope";
	private static final String STATUS= "status";
	private static final String JOURNAL_TYPE ="journaltype";
	private static final String BUSINESS_TYPE ="bussnesstype";
	private static final String BALANCE_TYPE ="balancetype";
	private static final String SPREAD_DIM ="spreaddim";
	private static final String MODIFIER ="modifier";
	private static final String DESCRIPTION ="description";
	private static final String SPREAD_JSON ="spreadjson";
	private static final String CREATE_TIME ="createTime";
	private static final String MODIFY_TIME ="modifytime";
	private static final String CREATOR ="creator";
	private static final String COMMEMB_ENTRY = "commembentry";
	private static final String SPREAD_MEMBER_ENTRY = "spreadmembentry";

	public AdjustTemplateModel() {
		// Seeds both entry lists so that the entry getters and add methods work on a new instance
		// without a load.
		this.put(COMMEMB_ENTRY, new ArrayList<>(10));
		this.put(SPREAD_MEMBER_ENTRY, new ArrayList<>(10));
		this.setDataEntityNumber("bcm_adjusttemplate");
	}
	public void setPermClass (Long permClass){

		put("permclass",permClass);
	}

	@Override
	public Long getPermClass() {

		// Passes 0 as the default to get for the permission class.
		return get("permclass",0L);
	}
	public void setModelId(long modelId) {
		put(MODEL,modelId);
	}

	public long getModelId() {
		// Unboxing cast, so the value must have been set first: an unset key yields null and the
		// cast throws. The other primitive getters follow the same rule.
		return (long) get(MODEL);
	}

	public void setOwnerOrg(long ownerorg) {
		put(OWNER_ORG,ownerorg);
	}

	public long getOwnerOrg() {
		return (long) get(OWNER_ORG);
	}

	public void setJournaltype(int journaltype) {
		put(JOURNAL_TYPE,journaltype);
	}

	public int getJournaltype() {
		return (int) get(JOURNAL_TYPE);
	}

	public void setBussnesstype(String bussnesstype) {
		put(BUSINESS_TYPE,bussnesstype);
	}

	public String getBussnesstype() {
		return (String) get(BUSINESS_TYPE);
	}

	public void setBalanceType(String balanceType) {
		put(BALANCE_TYPE, balanceType);
	}

	public String getBalanceType() {
		// Passes "1" as the default to get for the balance type.
		return get(BALANCE_TYPE,"1");
	}
	public String getDescription() {
		return (String) get(DESCRIPTION);
	}
	
	public void setDescription(String description) {
		put(DESCRIPTION,description);
	}
	public String getData() {
		return (String) get("data");
	}
	
	public void setData(String data) {
		put("data",data);
	}
	public String getSpreadJson() {
		return (String) get(SPREAD_JSON);
	}
	
	public void setSpreadJson(String spreadJson) {
		put(SPREAD_JSON,spreadJson);
	}

	public void setStatus(String status) {
		put(STATUS,status);
	}

	public String getStatus() {
		return (String) get(STATUS);
	}
	public void setScope(String status) {
		// Stores its argument under ORG_SCOPE, which getScope reads back.
		put(ORG_SCOPE,status);
	}

	public String getScope() {
		return (String) get(ORG_SCOPE);
	}

	public void setSpreaddim(String spreaddim) {
		put(SPREAD_DIM,spreaddim);
	}

	public String getSpreaddim() {
		return (String) get(SPREAD_DIM);
	}

	public Date getCreateTime() {
		return (Date) get(CREATE_TIME);
	}

	public void setCreateTime(Date createTime) {
		put(CREATE_TIME,createTime);
	}

	public Date getModifyTime() {
		return (Date) get(MODIFY_TIME);
	}

	public void setModifyTime(Date modifyTime) {
		put(MODIFY_TIME,modifyTime);
	}

	public long getCreatorId() {
		return (long) get(CREATOR);
	}

	public void setCreatorId(long creatorId) {
		put(CREATOR,creatorId);
	}

	public long getModifierId() {
		return (long) get(MODIFIER);
	}

	public void setModifierId(long modifierId) {
		put(MODIFIER,modifierId);
	}

	public List<CommDimensionEntry> getCommDimensionEntries() {
		return (List<CommDimensionEntry>) get(COMMEMB_ENTRY);
	}

	public void addCommDimensionEntries(CommDimensionEntry e) {
		getCommDimensionEntries().add(e);
	}

	public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
		return (List<SpreadDimensionEntry>) get(SPREAD_MEMBER_ENTRY);
	}

	public void addSpreadDimensionEntries(SpreadDimensionEntry e) {
		getSpreadDimensionEntries().add(e);
	}
	
	public void loadDynaObj2Model(DynamicObject dyna) {
		Predicate<Object> p = t-> t == null; 
		setId(dyna.getLong("id"));
		setName(dyna.getString("name"));
		setNumber(dyna.getString("number"));
		// Referenced model, creator and modifier objects are reduced to their id, or to 0 when the
		// reference is null.
		setModelId(defaultIfNull(p, dyna.getDynamicObject("model"), 0L, v->((DynamicObject)v).getLong("id")));
        setJournaltype(dyna.getInt("journaltype"));
		setBussnesstype(dyna.getString("bussnesstype"));
		setBalanceType(dyna.getString("balancetype"));
		setDescription(dyna.getString("description"));
		setData(dyna.getString("data"));
		setSpreadJson(dyna.getString("spreadjson"));
		setStatus(dyna.getString("status"));
		// The permission class id is read through the path permclass.id rather than from a
		// referenced object.
		setPermClass(dyna.getLong("permclass.id"));
		setSpreaddim(dyna.getString("spreaddim"));
		setCreatorId(defaultIfNull(p, dyna.getDynamicObject("creator"), 0L, v->((DynamicObject)v).getLong("id")));
		setModifierId(defaultIfNull(p, dyna.getDynamicObject("modifier"), 0L, v->((DynamicObject)v).getLong("id")));
		setCreateTime(dyna.getDate("createTime"));
		setModifyTime(dyna.getDate("modifytime"));
		DynamicObjectCollection entries = dyna.getDynamicObjectCollection(COMMEMB_ENTRY);
		// Entries are appended to the current lists, so entries already present remain after the
		// load. The supplier passed in hands back this model.
		getCommDimensionEntries().addAll(new CommDimensionEntry(this).loadDynaObject(entries, ()->this));
		
		entries = dyna.getDynamicObjectCollection(SPREAD_MEMBER_ENTRY);
		getSpreadDimensionEntries().addAll(new SpreadDimensionEntry(this).loadDynaObject(entries, ()->this));
	}
	
	/**
	 * Returns defaultValue when p accepts v, otherwise f applied to v. With p as the null check, a
	 * null creator gives 0L and a creator object gives its id.
	 */
	private <R>R defaultIfNull(Predicate<Object> p, Object v, R defaultValue, Function<Object, R> f) {
		if(p.test(v)){
			return defaultValue;
		}
		return f.apply(v);
	}

	/**
	 * Entry paths join the template entity number and the entry key, matching COMMEMB_ENTRY and
	 * SPREAD_MEMBER_ENTRY.
	 */
	@Override
	public String getCommonDataEntityNumber() {
		
		return "bcm_adjusttemplate.commembentry";
	}

	@Override
	public String getSpreadDataEntityNumber() {
		
		return "bcm_adjusttemplate.spreadmembentry";
	}



	public List<kd.fi.bcm.business.template.model.Dimension> getCommDimension() {
		// Maps each entry to its dimension in entry order; with no entries the result is an empty
		// list.
		List<CommDimensionEntry> commDimensionEntryList = this.getCommDimensionEntries();
		List<kd.fi.bcm.business.template.model.Dimension> dimensionList = new ArrayList<>(commDimensionEntryList.size());
		for (CommDimensionEntry commDimensionEntry : commDimensionEntryList) {
			dimensionList.add(commDimensionEntry.getDimension());
		}

		return dimensionList;
	}


	/**
	 * Same mapping as getCommDimension, applied to the spread entries.
	 */
	public List<kd.fi.bcm.business.template.model.Dimension> getSpreadDimension() {
		List<SpreadDimensionEntry> spreadDimensionEntryList = this.getSpreadDimensionEntries();
		List<kd.fi.bcm.business.template.model.Dimension> dimensionList = new ArrayList<>(spreadDimensionEntryList.size());

		for (SpreadDimensionEntry spreadDimensionEntry : spreadDimensionEntryList) {
			dimensionList.add(spreadDimensionEntry.getDimension());
		}
		return dimensionList;
	}
}
