/*
 * Writes integration results into extension-data rows for one org, year, period, currency and the
 * "IRpt" process. beforeOutput must run first: it loads the extension model, picks the storage
 * entity and reads the model number. doOutput saves when the result has rows and clears otherwise.
 * Saving turns result items into maps keyed by property name, may sum rows that share their
 * non-numeric values, deletes existing rows (all of them, or in merge mode only those matching
 * incoming unique values) after reading their retained-field values, then builds each row in
 * column-then-dimension order, puts matching retained values back and saves. The context map
 * "singleDimMap" links field and dimension numbers to result property names, and every step reads
 * it.
 */
package kd.fi.bcm.business.integrationnew.output;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class XExtendOutPut extends AbstractOutput {
	
	/**
	 * Storage entity for the delete in removeOldData and the load in getOldValue. beforeOutput may
	 * switch it to the _bus entity.
	 */
	private String extendDataEntity = "bcm_extenddata";
	/**
	 * extendsModel and modelNumber are set in beforeOutput and are null until then.
	 */
	private ExtendsModel extendsModel;
	private String modelNumber;
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(XExtendOutPut.class);
	
	public XExtendOutPut(IIntegrateContext ctx) {
        super(ctx);
    }

	@Override
	protected void beforeOutput() {
		super.beforeOutput();
		Long extendModelId = (Long)_ctx.getCustomParam("extendModelId");
		extendsModel = new ExtendsModel(extendModelId);
		// Common groups are stored in the default entity; every other type, as in the extension
		// data save, in the _bus one.
		if(!ExtendDimGroupType.COMMON.getIndex().equals(extendsModel.getExtendsGroupType())) {
			extendDataEntity = "bcm_extenddata_bus";
		}
		// modelNumber is the model's shownumber. It fills the "modelnumber" delete filter and the
		// EDSaveComInfo of each save.
		modelNumber = BusinessDataServiceHelper.loadSingleFromCache(_ctx.getModel().p1,"bcm_model", "shownumber").getString("shownumber");
	}

	/**
	 * Does nothing for each group. doOutput reads the whole result from the context instead.
	 */
	@Override
	protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
		
	}

	@Override
	protected void doOutput() {
		Map<MappedRow, ValueList> resultSet = _ctx.getResult();
		log.info(String.format("XExtendOutPut-[%s] result size:%s", _ctx.getSchema().p2, resultSet == null ? "null" : resultSet.size()));
		StringBuilder errMsg = new StringBuilder();
		// Exceptions are caught inside the transaction, which marks it for rollback, and the
		// message is kept. It is thrown only after the try-with-resources has closed the
		// transaction, so the rollback finishes before the KDBizException leaves.
		try (TXHandle tx = TX.required()) {
			try {
				if(resultSet != null && resultSet.size() > 0) {
					saveData(resultSet);
				}else{
					// A null or empty result still clears stored data, except in merge mode, where
					// clearData returns early.
					clearData();
				}
			}catch(Exception e) {
				// 回滚事务
                tx.markRollback();
                if (e instanceof KDBizException) {
                	errMsg.append(e.getMessage());
                }else {
                	// Non-business exceptions are cut down to a kernel message summary. The full
                	// stack trace goes only to the log.
                	errMsg.append(ThrowableHelper.generatekernelMessageInfo(e, 10));
                }
                log.error(String.format("XExtendOutPut-[%s] error:", _ctx.getSchema().p2), e);
			}
		}
		if(errMsg.length() > 0) {
			throw new KDBizException(errMsg.toString());
		}
	}	

	/**
	 * Deletes every stored row of the current slice and writes back rows that hold only the
	 * retained-field values of old rows. Old values exist only when a unique check is configured,
	 * so without one it just deletes.
	 */
	private void clearData() {
		boolean isMerge = this.checkMerge();
		// In merge mode an empty result changes nothing: the method returns before any delete.
		if(isMerge){
			return;
		}
		Map<String,String> trgDefValues = getTrgDefValues();
		Map<String,Boolean> field2IsNecessary = new HashMap<>(2);
        Set<String> uniqueKeySet = new HashSet<>();
		Boolean isUnique = checkUnique(field2IsNecessary,uniqueKeySet);
		Map<String,String> userDefDim2Mapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(_ctx.getModel().p1,false);
		//字段字段和映射关系
		Map<String, String> extField2Mapped = extendsModel.getExtFieldEntry().stream().collect(Collectors.toMap(e->e.getExtField().getNumber(),v->v.getExtField().getMapped()));
		//获取保留字段映射关系
		Set<String> retainSet = getRetainSet((Map<Long, Map<String, Object>>)_ctx.getCustomParam("exAttrMap"));
		//采集信息
		EDSaveComInfo eci = new EDSaveComInfo(modelNumber,extendsModel.getExtendsGroupNumber(),extendsModel.getNumber());
		// The empty list stands for "no incoming rows". Old values are read before the delete
		// inside removeOldData, so they survive it.
		List<Map<String, Map<String, Object>>> oldValue = removeOldData(isUnique, uniqueKeySet, retainSet, trgDefValues, userDefDim2Mapped, extField2Mapped, new ArrayList<>(16));
		if(CollectionUtil.isEmpty(oldValue)){
			return;
		}
		// The fixed dimensions match the removeOldData filter: the AuditTrail/Scenario defaults
		// plus the context's org, year, period, currency and process "IRpt".
		Map<String, String> fixDim = new HashMap<>(8);
		trgDefValues.forEach((key, value)-> fixDim.put(key, value));
		fixDim.put("Entity", _ctx.getOrg().p2);
		fixDim.put("Year", _ctx.getFy().p2);
		fixDim.put("Period", _ctx.getPeriod().p2);
		fixDim.put("Currency", _ctx.getCurrency().p2);
		fixDim.put("Process", "IRpt");
		eci.setFixDim(fixDim);
		//字段
		String[] cols = new String[extField2Mapped.size()];
		int i = 0;
		for(String key :extField2Mapped.keySet()) {
			cols[i++] = key;
		}
		eci.setCols(cols);
		List<String> dimList = new ArrayList<>();
		Map<String, String> singleDimMap = (Map<String, String>)_ctx.getCustomParam("singleDimMap");
		// Every mapped key that is neither a fixed dimension nor an extension field becomes a free
		// dimension column.
		for(String key : singleDimMap.keySet()) {
			if(fixDim.containsKey(key) || extField2Mapped.containsKey(key)) {
				continue;
			}
			dimList.add(key);
		}
		String[] dims = dimList.toArray(new String[] {});
		eci.setDims(dims);
		Object[] objs = null;
		Map<String, Object> keyMap = null;
		Map<String, Object> valueMap = null;
		for(Map<String, Map<String, Object>> data :oldValue){
			keyMap = data.get("keyMap");
			valueMap = data.get("valueMap");
			// An old row with no retained values is not written back.
			if(valueMap == null || valueMap.size() == 0) {
				continue;
			}
			objs = new Object[cols.length + dims.length];
			i = 0;
			for(String key : cols) {
				String realKey = singleDimMap.get(key);
				// A retained value is used when present. Otherwise the old unique-key value is
				// used, which is "" when the stored value was null. Any other column stays null.
				objs[i++] = valueMap.get(realKey) == null ? keyMap.get(realKey) : valueMap.get(realKey);
			}
			for(String key : dims) {
				String realKey = singleDimMap.get(key);
				objs[i++] = valueMap.get(realKey) == null ? keyMap.get(realKey) : valueMap.get(realKey);
			}
			Pair<Object[], String[]> resPair = getResPair(objs, cols.length, dims.length);
			eci.addValue(resPair.p1, resPair.p2);
		}
		//保存保留字段的旧值
		ExtDataServiceHelper.saveData(eci);
	}

	/**
	 * Keeps only the AuditTrail and Scenario target defaults, each with the number of its first
	 * default value. Keys keep the dimension number as written. removeOldData lowercases them to
	 * build its filter.
	 */
	private Map<String, String> getTrgDefValues() {
		Map<String,String> trgDefValues = new HashMap<>(3);
		_ctx.getTargetDefaultValsMap().values().forEach(t->{
			String dimNumber = t.getDimItem().getNumber();
			if("AuditTrail".equals(dimNumber) || "Scenario".equals(dimNumber)){
				trgDefValues.put(dimNumber,t.getDefVals().get(0).getNumber());
			}
		});
		return trgDefValues;
	}

	/**
	 * The result goes through these steps: filter and convert, optionally sum, delete old rows,
	 * rebuild each row with retained values put back, save.
	 */
	private void saveData(Map<MappedRow, ValueList> resultSet) {
		Map<String,String> trgDefValues = getTrgDefValues();
		Map<String,Boolean> field2IsNecessary = new HashMap<>(2);
        Set<String> uniqueKeySet = new HashSet<>();
		Boolean isUnique = checkUnique(field2IsNecessary,uniqueKeySet);
		//获取所有字段类型是数字类型的字段
		Set<String> isNumericalValue = getIsNumericalValue();
		//所有数据，如果是集成规则中过滤了一些字段，就把字段去掉。
		Collection<Map<String,Object>> datas = getFilerDatas(resultSet, field2IsNecessary, isNumericalValue);	
		log.info(String.format("XExtendOutPut-[%s] processed data size:%s", _ctx.getSchema().p2, datas.size()));
		//如果有唯一校验，需要把数据值相加/
		if(isUnique) {
			// This replaces datas with the summed collection. The order of rows is then the
			// iteration order of a HashMap, not the result order.
			datas = getUniQueDatas(datas, isNumericalValue);
		}
		log.info(String.format("XExtendOutPut-[%s] isUnique processed data size:%s", _ctx.getSchema().p2, datas.size()));
		//获取用户自定义字段和映射的关系
		Map<String,String> userDefDim2Mapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(_ctx.getModel().p1,false);
		//字段字段和映射关系
		Map<String, String> extField2Mapped = extendsModel.getExtFieldEntry().stream().collect(Collectors.toMap(e->e.getExtField().getNumber(),v->v.getExtField().getMapped()));
		//获取保留字段映射关系
		Set<String> retainSet = getRetainSet((Map<Long, Map<String, Object>>)_ctx.getCustomParam("exAttrMap"));
		//采集信息	
		EDSaveComInfo eci = new EDSaveComInfo(modelNumber,extendsModel.getExtendsGroupNumber(),extendsModel.getNumber());
		//忽略唯一校验
		eci.setIgnoreuniquevalue(true);
		//移除旧数据
		try (TXHandle tx = TX.requiresNew()) {
			try {
			// This must run before the rows are built, because handRetainData looks up the
			// retained values it captured before the delete.
			List<Map<String, Map<String, Object>>> oldValue = removeOldData(isUnique, uniqueKeySet, retainSet, trgDefValues, userDefDim2Mapped, extField2Mapped, datas);
			Map<String, String> fixDim = new HashMap<>(8);
			trgDefValues.forEach((key, value)-> fixDim.put(key, value));
			fixDim.put("Entity", _ctx.getOrg().p2);
			fixDim.put("Year", _ctx.getFy().p2);
			fixDim.put("Period", _ctx.getPeriod().p2);
			fixDim.put("Currency", _ctx.getCurrency().p2);
			fixDim.put("Process", "IRpt");
			eci.setFixDim(fixDim);
			//字段
			String[] cols = new String[extField2Mapped.size()];
			int i = 0;
			for(String key :extField2Mapped.keySet()) {
				cols[i++] = key;
			}
			eci.setCols(cols);

			List<String> dimList = new ArrayList<>();
			Map<String, String> singleDimMap = (Map<String, String>)_ctx.getCustomParam("singleDimMap");
			for(String key : singleDimMap.keySet()) {
				if(fixDim.containsKey(key) || extField2Mapped.containsKey(key)) {
					continue;
				}
				dimList.add(key);
				
			}
			String[] dims = dimList.toArray(new String[] {});
			eci.setDims(dims);
			// Maps each property name to its index in objs: first the columns in cols order, then
			// the dimensions in dims order.
			Map<String, Integer> seqMap = getSeqMap(cols, dims);
			
			Object[] objs = null;
			for(Map<String,Object> data : datas) {
				objs = new Object[cols.length + dims.length];
				i = 0;
				for(String key : cols) {
					objs[i++] = data.get(singleDimMap.get(key));
				}
				for(String key : dims) {
					objs[i++] = data.get(singleDimMap.get(key));
				}
				// When a stored row had the same unique-key values, its retained values overwrite
				// the new values at the same positions.
				handRetainData(oldValue, seqMap, objs);
				Pair<Object[], String[]> resPair = getResPair(objs, cols.length, dims.length);
				eci.addValue(resPair.p1, resPair.p2);
			}
			ExtDataServiceHelper.saveData(eci);
			// Counts the rows handed to the save, including any the save later reports as errors.
			_ctx.putCustomParam("InsertOlapCount", eci.getValue().size());
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		}
		// This check runs after the inner transaction has closed, so the good rows stay saved. The
		// thrown exception is caught in doOutput, which reports it, and the "complete" flag tells
		// the caller that the collection itself ran.
		if(eci.getErrorvalues().size() > 0) {
			_ctx.putCustomParam("complete", "complete");
			throw new KDBizException(String.format(ResManager.loadKDString("采集成功，但存在错误数据：%s。", "FormulaOutPut_1", "fi-bcm-business", new Object[0]),JSONObject.toJSONString(eci.getErrorvalues())));
		}
	}

	/**
	 * Splits one row into column values and dimension values. Column values keep their object
	 * type. Dimension values become strings, and null stays null. For example, with colLength 2,
	 * dimLength 1 and objs [A, 5, 7], the result is cols [A, 5] and dims ["7"].
	 */
	private Pair<Object[], String[]> getResPair(Object[] objs, int colLength, int dimLength) {
		Object[] objsCol = new Object[colLength];
		String[] objsDim = new String[dimLength];
		int colIndex = 0;
		int dimIndex = 0;
		for(int i = 0 ; i < objs.length ; i++) {
			if(i < colLength) {
				objsCol[colIndex++] = objs[i];
			}else {
				objsDim[dimIndex++] = objs[i] == null ? null : objs[i].toString();
			}
		}
		return Pair.onePair(objsCol, objsDim);
	}

	/**
	 * Finds the first old row whose unique-key values all equal the new row's values at the seqMap
	 * positions, then copies that row's retained values into objs. Dates are compared by epoch
	 * millis and BigDecimals by compareTo. Anything else is compared as strings, with a null new
	 * value read as "", so it matches an old null stored as "". If no row matches, or oldValue is
	 * empty, objs is left as it is.
	 */
	private void handRetainData(List<Map<String, Map<String, Object>>> oldValue, Map<String, Integer> seqMap,
			Object[] objs) {
		Map<String,Object> keyMap = null;
		Map<String,Object> valueMap = null;
		for(Map<String, Map<String, Object>> value:oldValue) {
			keyMap = value.get("keyMap");
			boolean isThis= true;
			for(Map.Entry<String, Object> map:keyMap.entrySet()) {
				Object valueObj = objs[seqMap.get(map.getKey())];
				Object mapValue = map.getValue();
				//判断是否是相同的行，非空校验也在这里一点点的判断
				if(mapValue instanceof Date && valueObj instanceof Date) {
					Long time1 = ((Date)mapValue).getTime();
					Long time2 = ((Date)valueObj).getTime();
					if(!time1.equals(time2)) {
						isThis = false;
						break;
					}
				}else if(mapValue instanceof BigDecimal && valueObj instanceof BigDecimal) {
					BigDecimal decimal1 = (BigDecimal)mapValue;
					BigDecimal decimal2 = (BigDecimal)valueObj;
					// Compared by numeric value, so 1.0 and 1.00 count as the same row.
					if(decimal1.compareTo(decimal2) != 0){
						isThis = false;
						break;
					}
				}else {
					if(!mapValue.toString().equals((valueObj == null ? "" : valueObj.toString()))) {
						isThis = false;
						break;
					}
				}
			}
			if(isThis) {
				valueMap = value.get("valueMap");
				break;
			}
		}
		
		if(valueMap != null) {
			//是本身，把保留字段的值放到对应的field中
			for(Map.Entry<String, Object> map:valueMap.entrySet()) {
				objs[seqMap.get(map.getKey())] = map.getValue();
			}			
		}
	
	}

	/**
	 * Gives the index, within one cols-then-dims row, of each mapped property name. For cols [a,
	 * b] and dims [c] this is {map(a)=0, map(b)=1, map(c)=2}.
	 */
	private Map<String, Integer> getSeqMap(String[] cols, String[] dims) {
		Map<String, String> singleDimMap = (Map<String, String>)_ctx.getCustomParam("singleDimMap");
		int seq = 0;
		Map<String, Integer> seqMap = new HashMap<>(16);
		for(String str : cols) {
			seqMap.put(singleDimMap.get(str), seq++);
		}
		for(String str : dims) {
			seqMap.put(singleDimMap.get(str), seq++);
		}
		return seqMap;
	}

	/**
	 * Records whether each model field is required, keyed by field number, and collects the mapped
	 * property names of the fields marked for the unique check. It fails at once if a unique field
	 * has no mapping. The method returns TRUE if at least one field has the unique check.
	 */
	private Boolean checkUnique(Map<String,Boolean> field2IsNecessary, Set<String> uniqueKeySet) {
		Boolean isUnique = Boolean.FALSE;
		Map<String, String> singleDimMap = (Map<String, String>)_ctx.getCustomParam("singleDimMap");
		for(FieldEntry entry :  extendsModel.getFieldEntry()) {
			field2IsNecessary.put(entry.getNumber(),entry.getIsNecessary());
			if(entry.getUniqueCheck()) {
				isUnique = Boolean.TRUE;
				String number = singleDimMap.get(entry.getNumber());
				if(number == null) {
					throw new KDBizException(String.format(ResManager.loadKDString("唯一字段没有设置维度映射：%s。", "FormulaOutPut_2", "fi-bcm-business", new Object[0]),entry.getNumber()));
				}
				uniqueKeySet.add(number);
			}
		}
		return isUnique;
	}
	


	/**
	 * Builds one map for each value item, keyed by mapped property name, and covers only the model
	 * fields that have a mapping. An item with a required field that is null or blank is dropped
	 * as a whole. A numeric field is parsed to BigDecimal, with null becoming ZERO: "12.50"
	 * becomes 12.50, and "abc" throws and aborts the whole output.
	 */
	private Collection<Map<String, Object>> getFilerDatas(Map<MappedRow, ValueList> resultSet,
			Map<String, Boolean> field2IsNecessary, Set<String> isNumericalValue) {
		Collection<Map<String,Object>> datas = new ArrayList<>(8);
		Map<String, String> singleDimMap = (Map<String, String>)_ctx.getCustomParam("singleDimMap");
		for(ValueList valueList : resultSet.values()) {
			log.info(String.format("XExtendOutPut-[%s] valueList size:%s", _ctx.getSchema().p2, resultSet.size()));
			for(IValueItem valueItem : valueList.getValueList()) {
				Map<String,Object> value = new HashMap<>();
				boolean pass = true;
				for(Map.Entry<String, Boolean> entry:field2IsNecessary.entrySet()) {
					String fieldNumber = singleDimMap.get(entry.getKey());
					if(fieldNumber == null) {
						continue;
					}
					Object fieldVaule = valueItem.getProperty(fieldNumber);
					if(entry.getValue() && (fieldVaule == null || StringUtils.isBlank(fieldVaule.toString()))) {
						pass = false;
						break;
					}
					if(isNumericalValue.contains(fieldNumber)) {
						if(fieldVaule == null) {
							value.put(fieldNumber, BigDecimal.ZERO);
							continue;
						}
						BigDecimal numberVal = null;
						try {
							numberVal = new BigDecimal(fieldVaule.toString());
						}catch(Exception e) {
							throw new KDBizException(String.format(ResManager.loadKDString("集成源字段“%s”的值不是数值类型，请与拓展成员的数据类型保持一致，或修改拓展成员的数据类型。", "XExtendOutPut_0", "fi-bcm-business", new Object[0]), fieldNumber));
						}
						value.put(fieldNumber, numberVal);
					}else {
						value.put(fieldNumber, fieldVaule);
					}
				}
				if(pass) {
					datas.add(value);
				}
			}
		}
		return datas;
	}

	/**
	 * The grouping key is the row's non-numeric values joined with "|", in the map's iteration
	 * order. This uses every non-numeric field, not only the unique ones. For rows {name=A, amt=3}
	 * and {name=A, amt=4}, both keys are "A|", and the first map is changed in place to amt=7.
	 * Every row has the same keys, because they all come from the same field loop, so existValue
	 * always holds the numeric entry.
	 */
	private Collection<Map<String, Object>> getUniQueDatas(Collection<Map<String, Object>> datas,Set<String> isNumericalValue) {
		Map<String,Map<String,Object>> uniqueKey2Value = new HashMap<>(4);
		for(Map<String,Object> data:datas) {
			StringBuilder sb = new StringBuilder();
			for(Map.Entry<String, Object> entry:data.entrySet()) {
				if(!isNumericalValue.contains(entry.getKey())) {
					sb.append(entry.getValue()).append("|");
				}
			}
			String uniqueKey = sb.toString();
			//已经存在，则需要把所有数字类型的字段的值相加
			if(uniqueKey2Value.containsKey(uniqueKey)) {
				Map<String, Object> existValue = uniqueKey2Value.get(uniqueKey);
				for(Map.Entry<String, Object> entry:data.entrySet()) {
					if(isNumericalValue.contains(entry.getKey())) {
						existValue.put(entry.getKey(), ((BigDecimal)existValue.get(entry.getKey())).add((BigDecimal)entry.getValue()));
					}
				}
			}else {
				uniqueKey2Value.put(uniqueKey, data);
			}
		}
		return uniqueKey2Value.values();
	}

	/**
	 * Collects the "filternumber" of each extension attribute whose "reservedfield" equals the
	 * string "1". Those fields keep their stored values when rows are rewritten.
	 */
	private Set<String> getRetainSet(Map<Long, Map<String, Object>> customParam) {
		Set<String> retainSet = new HashSet<>();
		for(Map<String,Object> map :customParam.values()) {
			if("1".equals((String)map.get("reservedfield"))) {
				retainSet.add((String)map.get("filternumber"));
			}
		}
		return retainSet;
	}
	
	/**
	 * Starts from each extension field's data type. An enum field takes the data type of its enum
	 * item from bcm_structofextend, or TXT when it has none. Fields whose type is CURRENCY,
	 * UNCURRENCY, PROPORTION or DEFAULT are returned as mapped property names, which is how
	 * getFilerDatas and getUniQueDatas look them up.
	 */
	private Set<String> getIsNumericalValue(){
		Map<String,String> fieldNumber2DataType = new HashMap<>(4);
		extendsModel.getExtFieldEntry().forEach(e->{fieldNumber2DataType.put(e.getExtField().getNumber(), e.getExtField().getDataType());});
		List<String> enumFields = new ArrayList<>(4);
		for(Map.Entry<String, String> entry:fieldNumber2DataType.entrySet()) {
			if(entry.getValue().equals(DataTypeEnum.ENUMTP.getOIndex())) {
				enumFields.add(entry.getKey());
			}
		}
		if(!enumFields.isEmpty()) {
			QFilter qf_enumFieldDataType = new QFilter("model", "=", _ctx.getModel().p1);
			qf_enumFieldDataType.and("number", "in", enumFields);
			BusinessDataServiceHelper.loadFromCache("bcm_structofextend", "number, enumitem", qf_enumFieldDataType.toArray()).values().forEach(e->{
				DynamicObject enumitem = e.getDynamicObject("enumitem");
				String field = e.getString("number");
				if(enumitem != null) {
					fieldNumber2DataType.put(field, enumitem.getString("datatype"));
				}else {
					fieldNumber2DataType.put(field, DataTypeEnum.TXT.getOIndex());
				}
			});
		}
		Set<String> isNumericalValue = new HashSet<>(4);
		Map<String, String> singleDimMap = (Map<String, String>)_ctx.getCustomParam("singleDimMap");
		fieldNumber2DataType.forEach((k,v)->{
			if(v.equals(DataTypeEnum.CURRENCY.getOIndex())
					|| v.equals(DataTypeEnum.UNCURRENCY.getOIndex())
					|| v.equals(DataTypeEnum.PROPORTION.getOIndex())
					|| v.equals(DataTypeEnum.DEFAULT.getOIndex())) {
				isNumericalValue.add(singleDimMap.get(k));
			}
		});
		return isNumericalValue;
	}
	
	/**
	 * Limits the delete to this model and data model, the context org (as both "org" and
	 * "entity"), year, period, currency, process "IRpt" and the lowercased AuditTrail/Scenario
	 * defaults. It returns the old values read under that filter.
	 */
	private List<Map<String, Map<String, Object>>> removeOldData(
        Boolean isUnique, Set<String> uniqueKeySet, Set<String> retainSet, Map<String,String> trgDefValues, 
        Map<String,String> userDefDim2Mapped, Map<String, String> extField2Mapped, Collection<Map<String, Object>> datas) {
      	QFBuilder qf = new QFBuilder();
        //添加默认维度
        qf.add("modelnumber", "=", modelNumber);
        qf.add("datamodel", "=", extendsModel.getNumber());
        qf.add("org", "=", _ctx.getOrg().p2);
        qf.add("entity", "=", _ctx.getOrg().p2);
        qf.add("year", "=", _ctx.getFy().p2);
        qf.add("period", "=", _ctx.getPeriod().p2);
        qf.add("currency", "=", _ctx.getCurrency().p2);
        qf.add("process", "=", "IRpt");
        trgDefValues.forEach((key, value)-> {qf.add(key.toLowerCase(), "=", value);});
       
        //获取旧数据
        List<Map<String, Map<String, Object>>> oldValue = getOldValue(isUnique, uniqueKeySet, retainSet, qf, userDefDim2Mapped, extField2Mapped);
        // 获取是否合并导入模式
        boolean isMerge = checkMerge();
		if (isMerge) {
			// Position i of each list belongs to the i-th incoming row, because getUniqueAttrMap
			// adds them in the same iteration order. With unique fields a and b and rows (1,x) and
			// (2,y), the condition is (a in [1] and b in [x]) or (a in [2] and b in [y]). With no
			// unique fields it stays null, and the whole slice is deleted.
			Map<String, List<Object>> uniqueAttrMap  = getUniqueAttrMap(uniqueKeySet, datas);
			QFilter sameRows = null;
			for (int i = 0; i < datas.size(); i++) {
				QFilter sameRow = null;
				for (Map.Entry<String, List<Object>> unique : uniqueAttrMap.entrySet()) {
					QFilter field = new QFilter(turnAttr(unique.getKey(), userDefDim2Mapped, extField2Mapped), "in", Collections.singletonList(unique.getValue().get(i)));
					sameRow = sameRow == null ? field : sameRow.and(field);
				}
				sameRows = sameRows == null ? sameRow : sameRows.or(sameRow);
			}
			if (sameRows != null) {
				qf.add(sameRows);
			}
		}

        // In merge mode the delete is narrowed to rows whose unique fields together hold the
        // values of an incoming row; otherwise every row for this org, period, currency and
        // defaults is removed.
        DeleteServiceHelper.delete(extendDataEntity, qf.toArray());
        return oldValue;
    }

	/**
	 * Turns a property name back into its field or dimension number, then returns the stored
	 * column name: a user-defined dimension's mapping first, then an extension field's mapping.
	 * Otherwise it returns the number lowercased with English rules, so the result does not depend
	 * on the server locale.
	 */
	private String turnAttr(String str, Map<String,String> userDefDim2Mapped, Map<String, String> extField2Mapped) {
		str = getKeyByValue(str);
        if(userDefDim2Mapped.containsKey(str)){
            return userDefDim2Mapped.get(str);
        }else if(extField2Mapped.containsKey(str)){
            return extField2Mapped.get(str);
        }else{
            return str.toLowerCase(Locale.ENGLISH);
        }
    }

	/**
	 * Scans the mapping for the first entry whose value is str and returns its key. When nothing
	 * matches, str is returned unchanged.
	 */
	private String getKeyByValue(String str) {
		Map<String, String> singleDimMap = (Map<String, String>)_ctx.getCustomParam("singleDimMap");
		for(Map.Entry<String, String> map:singleDimMap.entrySet()) {
			if(str.equals(map.getValue())) {
				return map.getKey();
			}
		}
		return str;
	}


	/**
	 * Builds one list for each unique property name, holding that property's value for every
	 * incoming row in order. A missing value is stored as null, so all lists have the same length
	 * as datas.
	 */
	private Map<String, List<Object>> getUniqueAttrMap(Set<String> uniqueKeySet, Collection<Map<String, Object>> datas) {
		Map<String, List<Object>> uniqueAttrMap  = new HashMap<>();
		for(Map<String,Object> map:datas){
			for(String unique: uniqueKeySet){
				List<Object> attrList = uniqueAttrMap.computeIfAbsent(unique, k -> new ArrayList<>());
				attrList.add(map.get(unique));
			}
		}
		return uniqueAttrMap;
	}
    
    /**
     * 获取是否合并导入模式
     * @return
     */
    private boolean checkMerge() {
        // Merge mode is on when any bcm_isimportmode record of this scheme has the merge-import
        // code. The check runs as a new query on each call.
        QFilter qf = new QFilter("scheme", "=", _ctx.getSchema().p1);
        qf.and("importmode", "=", ISImpModeEnum.MERGEIMPORT.getCode());
        DynamicObject importModeObj =
            QueryServiceHelper.queryOne("bcm_isimportmode", "id", qf.toArray());
        return importModeObj == null ? false : true;
    }
    
	/**
	 * Loads the unique-key and retained columns of the rows matching the filter, but only when a
	 * unique check is configured. Each result has a "keyMap" of unique values, keyed by property
	 * name with null read as "", and a "valueMap" of raw retained values, keyed by retained name.
	 */
	private List<Map<String, Map<String, Object>>> getOldValue(
        boolean isUnique, Set<String> uniqueKeySet, Set<String> retainSet, QFBuilder qf, Map<String, String> userDefDim2Mapped,
        Map<String, String> extField2Mapped) {
        List<Map<String, Map<String, Object>>> oldValue = new ArrayList<>(16);
        if (!isUnique || uniqueKeySet.isEmpty()) {
            return oldValue;
        }
        Map<String, String> uniqueKeyMap = turnKey(uniqueKeySet, userDefDim2Mapped, extField2Mapped);
        Map<String, String> retainMap = turnKey(retainSet, userDefDim2Mapped, extField2Mapped);
 
        DynamicObject[] load = BusinessDataServiceHelper.load(extendDataEntity,
        		String.join(",", uniqueKeyMap.values()) + "," + String.join(",", retainMap.values()), qf.toArray());
        Map<String, Map<String, Object>> oldMap = null;
        Map<String, Object> keyMap = null;
        Map<String, Object> valueMap = null;
        for(DynamicObject dynamicObject : load){
            keyMap = new HashMap<>(16);
            for(Map.Entry<String, String> map:uniqueKeyMap.entrySet()){
                Object value = dynamicObject.get(map.getValue());
                keyMap.put(map.getKey(), value == null ? "" : value);
            }
            valueMap = new HashMap<>(16);
            for(Map.Entry<String, String> map:retainMap.entrySet()){
            	valueMap.put(map.getKey(), dynamicObject.get(map.getValue()));
            }
            oldMap = new HashMap<>(16);
            oldMap.put("keyMap", keyMap);
            oldMap.put("valueMap", valueMap);
            oldValue.add(oldMap);
        }
        return oldValue;
    }

    /**
     * Maps each name in keySet to its stored column name through turnAttr. Names that end up on
     * the same column keep separate entries.
     */
    private Map<String, String> turnKey(Set<String> keySet, Map<String,String> userDefDim2Mapped, Map<String, String> extField2Mapped) {
        Map<String, String> newMap = new HashMap<>(16);
        for (String str : keySet) {
            newMap.put(str, turnAttr(str, userDefDim2Mapped, extField2Mapped));
        }
        return newMap;
    }
}
