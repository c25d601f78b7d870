/*
 * Creates aggregation shield rules for a model, stores them and assigns them to members. A rule is
 * a set of dimension short numbers kept in bcm_aggshieldrule and mirrored to the OLAP cube through
 * OlapServiceHelper. getShieldRule turns a comma list into a rule id and creates the rule on
 * demand under a distributed lock. save and saveDynOlapInfo replace a member's link in
 * bcm_aggshieldruledis and then push the rule onto that member in OLAP. The static readers turn
 * stored rules back into short-number lists, and each instance lazily caches the model number and
 * the model's dimensions.
 */
package kd.fi.bcm.business.olap.shield;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;

public class ShieldRuleBulider {
	
	/**
	 * Used both as the key for loading the model and, through LongUtil.toLong, in the "model"
	 * query filters.
	 */
	private Object modelId;
	private String modelNumber;
	
	/**
	 * Loaded once per instance from the cache on first use and not refreshed afterwards.
	 */
	private Collection<DynamicObject> dimObjs;
	
	/**
	 * Reserved rule keyword for "every dimension except the current one"; it is stored locally but
	 * never created in OLAP.
	 */
	public final static String other="other";
	/**
	 * Rule number sent to OLAP when ruleId is 0; addToOlap skips it, as it does none.
	 */
	public final static String all="all";
	public final static String none="none";
	public final static String NUMBER="number";
	public final static String MEMBER="member";

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ShieldRuleBulider.class);
	
	
	
	public ShieldRuleBulider(Object modelId) {
		this.modelId = modelId;
	}
	
	/**
	 * Loaded from bcm_model on first call; if the stored number is empty, every call loads it
	 * again.
	 */
	private String getModelNumber() {
		if(StringUtils.isEmpty(modelNumber)) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "number");
			this.modelNumber = obj.getString(NUMBER);
		}
		return this.modelNumber;
	}
	
	
	private Collection<DynamicObject> getDimObjs(){
		if(this.dimObjs==null) {
			this.dimObjs=BusinessDataServiceHelper.loadFromCache("bcm_dimension","id,name,shortnumber,number"
					,new QFilter[] {new QFilter("model","=",LongUtil.toLong(modelId))}).values();
		}
		return this.dimObjs;
	}
	
	/**
	 *@desc:获取dims对应的AggShiledRule的id，没有则创建
	 *@param dimensionId 当前dimension的id
	 *@param dims 包含的面，以逗号分隔的dimension的shortnumber
	 **/
	public long getShieldRule(Object dimensionId ,String dims) {
		// An empty argument, or one made only of commas, gives 0, meaning no rule.
		if(StringUtils.isEmpty(dims)) return 0;
		String[] ds=dims.split(",");
		// Sorting makes the same set map to the same rule string, so "C,B" and "B,C" both become
		// "B,C"; empty entries such as the one in ",B" are dropped after sorting.
		Arrays.sort(ds);
		
		List<String> dimensions = new ArrayList<>();
		for(String d :ds)
			if(StringUtils.isNotEmpty(d))
				dimensions.add(d);
		if(dimensions.isEmpty()) return 0;
		//处理other
		List<String> others=new ArrayList<>();
		String thisDim="";
		// Splits the model's dimensions into the current one, thisDim, and all the others.
		for(DynamicObject d:this.getDimObjs()) {
			if(!dimensionId.toString().equals(d.getString("id")))
				others.add(d.getString("shortnumber"));
			else
				thisDim=d.getString("shortnumber");
		}
		// With dimensions A, B and C and A current, input "B,C" contains every other dimension and
		// not A, so the shared other rule is used; input "A,B" gives rule "A,B" with number and
		// name "AB".
		if(dimensions.containsAll(others)&& !dimensions.contains(thisDim)) {
			return getRule(other,other,other);	
		}else {
			String dimStr=String.join(",", dimensions);
			String dimNumStr=String.join("", dimensions);
			return getRule(dimNumStr,dimNumStr,dimStr);
		}
	}
	
	private long getRule(String number,String name,String rule) {
		// A rule is unique per model by its rule string, so an existing one is reused without
		// locking.
		DynamicObject obj = QueryServiceHelper.queryOne("bcm_aggshieldrule", "id", 
				new QFilter[] {new QFilter("model","=",LongUtil.toLong(modelId)),new QFilter("rule", "=", rule)});
		if(obj==null) {
			// The lock key combines the rule string and the model, so only callers creating the
			// same rule for the same model wait on each other.
			try (DLock lock = DLock.create("SRU"+rule+modelId)){
				try {
					// If the lock is not obtained within 1000 ms, nothing is created and 0 is
					// returned.
					if(lock.tryLock(1000)) {
						obj = BusinessDataServiceHelper.newDynamicObject("bcm_aggshieldrule");
						obj.set("number", number);
						obj.set("name", name);
						obj.set("model", modelId);
						obj.set("rule",rule);
						
						try (TXHandle tx =  TX.required()){
							try {
								SaveServiceHelper.save(new DynamicObject[] {obj});	
							}catch(Throwable t) {
							     tx.markRollback();
						         throw new KDBizException(t.getMessage());
							 }
						}
						// The OLAP rule is added only after the local save has succeeded.
						if(!other.equals(number))
							addToOlap(number, rule);//不给 other添加Olap的规则
					}
				} finally {
					lock.unlock();
				}
			}
			
		}
		return obj!=null?obj.getLong("id"):0;
		
	}
	
	/**
	 * @desc:由短号转成number
	 *@param rule 以逗号分隔的短号
	 * */
	private List<String> changeShortNumToNum(String rule){
		// The result follows the order of the dimension collection, not the order in the rule, and
		// short numbers with no matching dimension are dropped.
		List<String> nums=new ArrayList<>();
		List<String> shortnums=Arrays.asList(rule.split(","));
		for(DynamicObject dim:getDimObjs()) {
			String sn = dim.getString("shortnumber");
			if(shortnums.contains(sn)) {
				nums.add(dim.getString(NUMBER));
			}
		}
		return nums;
	}
	
	private void addToOlap(String number ,String rule) {
		if(all.equals(number) || other.equals(number) || none.equals(number)) return; //这3个规则不在Olap中创建
		// Reads the model number directly instead of through the cached getModelNumber.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(modelId), "bcm_model", NUMBER);
		String cubeNum=obj.getString(NUMBER);
		List<String> dims=this.changeShortNumToNum(rule);
		// Creates the cube rule only when the cube has no rule of that number yet.
		if(!OlapServiceHelper.existAggShieldRule(cubeNum, number))
			OlapServiceHelper.createAggShieldRule(cubeNum,number,dims);
	}
	
	
	/**
	 * One combo item per dimension other than the current one, in dseq order, with the name as
	 * text and the short number as value.
	 */
	public List<ComboItem> getComboItem(Object dimensionId){
		List<ComboItem> items=new ArrayList<>();
		BusinessDataServiceHelper.loadFromCache("bcm_dimension","id,name,shortnumber"
				,new QFilter[] {new QFilter("model","=",LongUtil.toLong(modelId))},"dseq").values()
		.forEach(d->{
			if(!dimensionId.toString().equals(d.getString("id")))
				items.add(new ComboItem(new LocaleString(d.getString("name")),d.getString("shortnumber")));
		});
		return items;
		
	}

	
	/**
	 * @desc :保存
	 * @param dimId 当前dimension的id
	 * @param membId：成员的id
	 * @param ruleId ：规则的id
	 * */
	public void saveDynOlapInfo(String includeYear,String excludeYear,long dimId,long membId,long ruleId,String mounthArray ,Boolean hasExcePeriod) {
		//删除引用本成员的规则
		DeleteServiceHelper.delete("bcm_aggshieldruledis", new QFilter[] {
				new QFilter("member","=",membId)
		});
		//get number of dimension
		String dimNum = "";
		// If no dimension has this id, dimNum stays empty and the member entity is looked up with
		// an empty dimension number.
		for (DynamicObject dim : this.getDimObjs()) {
			if(dimId == dim.getLong("id")) {
				dimNum=dim.getString(NUMBER);
				break;
			}
		}
		//get number of member
		DynamicObject member=BusinessDataServiceHelper.loadSingle(membId,MemberReader.getEntityNumberByDim(getModelNumber(),dimNum), NUMBER);
		String cubeNum=this.getModelNumber();
		// Returns before a link row is saved, so after the delete above the member has no local
		// rule and only "all" in OLAP.
		if(ruleId==0) { //所有视图
			OlapServiceHelper.setMemberAggShieldRule(cubeNum,dimNum,member.getString(NUMBER),all);
			return ;
		}
		//rule
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_aggshieldrule", "number,rule");
		//保存到本地库
		DynamicObject obj=BusinessDataServiceHelper.newDynamicObject("bcm_aggshieldruledis");
		// Links the member to the chosen rule in the local table.
		obj.set("member", membId);
		obj.set("rule", ruleId);
		SaveServiceHelper.save(new DynamicObject[] {obj});
		
		//添加规则到Olap,不存在的话
		if(!OlapServiceHelper.existAggShieldRule(this.getModelNumber(), rule.getString(NUMBER))) {
			// A failure to create the cube rule is logged and the method continues.
			try {
				addToOlap(rule.getString(NUMBER), rule.getString("rule"));
			} catch (Exception e) {
				log.error(e);
			}
		}
		// Checked before excludeMonth runs, so the flag shows whether the ExcludeMonths rule
		// existed beforehand.
		Boolean hasShieldRule = OlapServiceHelper.existAggShieldRule(this.getModelNumber(), "ExcludeMonths");
		// 排除期间规则
		if (hasExcePeriod)
			OlapServiceHelper.excludeMonth(cubeNum, mounthArray, includeYear, dimNum, hasShieldRule);
		// 在排除的那个月份保存
		if (excludeYear != null)
			OlapServiceHelper.setMemberAggShieldRule(this.getModelNumber(),dimNum,member.getString(NUMBER),rule.getString(NUMBER));
	}

	/**
	 * @desc :保存
	 * @param dimId 当前dimension的id
	 * @param membId：成员的id
	 * @param ruleId ：规则的id
	 * */
	public void save(long dimId,long membId,long ruleId) {
		//删除引用本成员的规则
		DeleteServiceHelper.delete("bcm_aggshieldruledis", new QFilter[] {
				new QFilter("member","=",membId)
		});
		//get number of dimension
		String dimNum = "";
		// Same dimension lookup as in saveDynOlapInfo; an unmatched id leaves dimNum empty.
		for (DynamicObject dim : this.getDimObjs()) {
			if(dimId == dim.getLong("id")) {
				dimNum=dim.getString(NUMBER);
				break;
			}
		}
		//get number of member
		DynamicObject member=BusinessDataServiceHelper.loadSingle(membId,MemberReader.getEntityNumberByDim(getModelNumber(),dimNum), NUMBER);

		// ruleId 0 applies "all" in OLAP and leaves no local link row.
		if(ruleId==0) { //所有视图
			OlapServiceHelper.setMemberAggShieldRule(this.getModelNumber(),dimNum,member.getString(NUMBER),all);
			return ;
		}
		//rule
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_aggshieldrule", "number,rule");
		//保存到本地库
		DynamicObject obj=BusinessDataServiceHelper.newDynamicObject("bcm_aggshieldruledis");
		obj.set("member", membId);
		obj.set("rule", ruleId);
		SaveServiceHelper.save(new DynamicObject[] {obj});
		
		//添加规则到Olap,不存在的话
		if(!OlapServiceHelper.existAggShieldRule(this.getModelNumber(), rule.getString(NUMBER))) {
			// Here a failure to create the cube rule is ignored without logging, and the member
			// assignment below still runs.
			try {
				addToOlap(rule.getString(NUMBER), rule.getString("rule"));
			} catch (Exception e) {
			}
		}
		// Unlike saveDynOlapInfo, the member's rule is always set in OLAP, with no dependence on
		// an exclude year.
		OlapServiceHelper.setMemberAggShieldRule(this.getModelNumber(),dimNum,member.getString(NUMBER),rule.getString(NUMBER));
	}
	
	//更改排除月份
	public void changeDynOlapInfo(String exceperiod, String includeYear) {
		// Only changes the cube's excluded months; member rule links are left as they are.
		String cubNum=this.getModelNumber();
		OlapServiceHelper.changeExcludeMonth(cubNum,exceperiod, includeYear);//修改排除期间
	}
	
	
	
	/**
	 * 根据membId 获取对应的AggShieldRule 
	 */
	public static String getRuleStrByMem(Object dimensionId,Object membId) {
		// Reads the member's link together with the linked rule's string and model id, which
		// getSortedRuleStrByMem needs to load that model's dimensions.
		DynamicObject obj=BusinessDataServiceHelper.loadSingleFromCache("bcm_aggshieldruledis", "rule.rule,rule.model.id", new QFilter[] {new QFilter("member","=",LongUtil.toLong(membId))});
		return getSortedRuleStrByMem(dimensionId,obj);
	}

	public static Map<Long,String> getRuleStrByMemList(long modelId, long dimensionId, Set<Long> memberIds){
		Map<Long,String> allRuleStrByMems = new HashMap<>(16);
		DynamicObjectCollection ruleObjects = new DynamicObjectCollection();
		// Queries the member ids in batches of 100000 and collects every row into one collection.
		BatchProcessHelper.batchConsume(Lists.newArrayList(memberIds),100000,(batchIds)->{
			QFilter q2=new QFilter("member","in",batchIds);
			ruleObjects.addAll(QueryServiceHelper.query("bcm_aggshieldruledis","member, rule.rule",q2.toArray()));
		});
		//获取维度id到短号的映射
		Map<Long, String> map = getAllDimId2Number(modelId);
		for (DynamicObject value : ruleObjects) {
			String rule = getSortedRuleStrByMem(dimensionId,value,map);
			// Members whose rule resolves to no known dimension are left out of the map.
			if(rule==null || rule.length()==0){
				continue;
			}
			// Drops the trailing comma, for example "B,C," becomes "B,C"; the single-member
			// getRuleStrByMem returns it with the comma still there.
			rule=rule.substring(0,rule.length()-1);
			allRuleStrByMems.put(value.getLong("member"),rule);
		}
		return allRuleStrByMems;
	}

	/**
	 * 根据对象返回规则字符串
	 */
	private static String getSortedRuleStrByMem(Object dimensionId ,DynamicObject obj) {
		// Returns null when the member has no link. The other rule expands to every dimension
		// except the current one. Any other rule keeps only its known short numbers, reordered by
		// dseq: rule "C,A" with dseq order A, B, C gives "A,C,".
		if(obj!=null) {
			String rule = obj.getString("rule.rule");
			if(other.equals(rule)) {
				StringBuilder sb=new StringBuilder();
				BusinessDataServiceHelper.loadFromCache("bcm_dimension","id,name,shortnumber"
						,new QFilter[] {new QFilter("model","=",LongUtil.toLong(obj.get("rule.model.id")))},"dseq").values()
				.forEach(d->{
					if(!dimensionId.toString().equals(d.getString("id"))) {
						sb.append(d.getString("shortnumber"));
						sb.append(',');
					}
				});
				rule=sb.toString();
			}else {
				List<String> dims=Arrays.asList(rule.split(","));
				StringBuilder sb=new StringBuilder();
				BusinessDataServiceHelper.loadFromCache("bcm_dimension","id,name,shortnumber"
						,new QFilter[] {new QFilter("model","=",LongUtil.toLong(obj.get("rule.model.id")))},"dseq").values()
				.forEach(d->{
					String sn=d.getString("shortnumber");
					if(dims.contains(sn)){
						sb.append(sn);
						sb.append(',');
					}
				});
				rule=sb.toString();
			}
			return rule;
		}
		return null;
	}

	/**
	 * Same result as the cached variant, but the order follows the iteration order of the
	 * id-to-short-number map rather than dseq.
	 */
	private static String getSortedRuleStrByMem(long dimensionId, DynamicObject obj , Map<Long, String> map) {
		if (obj != null) {
			String rule = obj.getString("rule.rule");
			if (other.equals(rule)) {
				StringBuilder sb = new StringBuilder();
				map.forEach((k, v) -> {
					if (dimensionId != k) {
						sb.append(v);
						sb.append(",");
					}
				});
				rule = sb.toString();
			} else {
				List<String> dims = Arrays.asList(rule.split(","));
				StringBuilder sb = new StringBuilder();
				map.forEach((k, v) -> {
					if (dims.contains(v)) {
						sb.append(v);
						sb.append(",");
					}
				});
				rule = sb.toString();
			}
			return rule;
		}
		return null;
	}

	/**
	 * Maps each dimension id of the model to its short number, for the batched lookup.
	 */
	private static Map<Long,String> getAllDimId2Number(long modelId){
		Map<Long,String> result = new HashMap<>(16);
		Map<Long,DynamicObject> dimSNum2DimInfo=MemberReader.getDimeId2Dyn(LongUtil.toLong(modelId));
		dimSNum2DimInfo.forEach((k,v)->result.put(k,v.getString("shortnumber")));
		return result;
	}
	
}
