/*
 * Validates one imported row of an extension-dimension member before it is saved. validate checks
 * the long number's shape and the storage and data type rules for the two allowed levels, the
 * permission class and the enum item. For second-level members it also reserves a storage field
 * and parses the associated dimension members. checkMaxMappingField counts the fields already used
 * under the parent, plus those handed to earlier rows through ThreadCache, and reserves the next
 * free one. The reserved name goes into a per-dimension map from member id to field in
 * ThreadCache, which validate reads back right after the call. The parsed association list is
 * attached to the row for the save step.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.extend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * 公共拓展数据校验
 * 数字、文本、日期，最大字段映射校验
 */
public class ExtendsCommonValidator extends AbstractDimensionImportValidator {

	/**
	 * Internal tags for which field family checkMaxMappingField is filling; they are only compared
	 * with each other.
	 */
	private static final String EXTFIELD_NUM = "ExtField_Num";
	private static final String EXTFIELD_TEXT = "ExtField_Text";
	private static final String EXTFIELD_DATE = "ExtField_Date";

	/**
	 * Prefixes passed to ExtDataServiceHelper.getSQLFieldArray to list each family's candidate
	 * fields; reserved names are built the same way, as a prefix plus an index.
	 */
	private static final String textPrefix = "textext";
	private static final String numPrefix = "numext";
	private static final String datePrefix = "dateext";

	/**
	 * Keys of each map in the associated-member list built by checkAssoDimMember.
	 */
	private static String NUMBER_MARK= "number";
	private static String PID_MARK= "pid";
	private static String ID_MARK= "id";
	private static String DIM_MARK= "dimId";
	private static String SCOPE_MARK= "scope";

	/**
	 * Delimiters of the Scope(member) form in the assomember column, e.g. Child(M01).
	 */
	private static String LEFT_BRACKETS="(";
	private static String RIGHT_BRACKETS=")";

	/**
	 * Returns the first error message found, in the order the checks run, or empty when the row
	 * passes; level-specific checks run after the shared shape checks.
	 */
	@Override
	public Optional<String> validate(ImportBillData obj) {

		Map<String, Object> data = obj.getData();
		Long dimId = ImportContextHolder.getImportContext().getImportDimension().getLong("id");
		String modelSNum = MemberReader.findModelSNumberById(this.getModelId());
		String number = data.get("number").toString();
		String longnumber = data.get("longnumber").toString();
		// The parent column holds JSON text; only its number is used, to compare with the long
		// number below.
		String parentNum = SilentJSONUtils.cast(data.get("parent").toString(), LinkedHashMap.class).get("number").toString();
		String datatype = String.valueOf(data.get("datatype"));

		// Example: Root!P01!M01 splits into three parts, so number must be M01 and parent P01;
		// Root!M01 has two parts, so parent must be Root.
		String[] longSplits = longnumber.split(String.valueOf('!'));
		//根成员层级  直接数据层级为2，兄弟成员层级为3
		if(longSplits.length<2||longSplits.length>3){
			return Optional.of(ImportMsgUtils.longnumberFormatIllegal());
		}
		//兄弟成员层级最后一个值就是number
		if (!number.equals((longSplits[longSplits.length - 1]))){
			return Optional.of(ImportMsgUtils.longnumberOfNumFormatIllegal());
		}
		if (!parentNum.equals(longSplits[longSplits.length - 2])){
			return Optional.of(ImportMsgUtils.longnumberOfParNumFormatIllegal());
		}
		//校验number超出字符串长度
		String entityName = ImportContextHolder.getEntityName();
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
		if (RowDataExtUtil.checkNumberLength(dataEntityType,obj)){
			return Optional.of(ImportMsgUtils.tooLongOfNumber());
		}


		// Two-level rows need storage type 1, data type 3 and a group type; three-level rows need
		// storage type 2.
		if(longSplits.length==2){
			if (!("1".equals(data.get("storagetype").toString()))) {
				return Optional.of(ImportMsgUtils.bizStoreTypeFormatIllegal());
			}
			if (!("3".equals(data.get("datatype").toString()))) {
				return Optional.of(ImportMsgUtils.bizDatatypeFormatIllegal());
			}
			// 直接数据成员存储在业务表，需指定分组类型
			if (Objects.isNull(data.get("grouptype"))) {
				return Optional.of(ImportMsgUtils.groupTypeIllegal());
			}
		}else {
			if (!("2".equals(data.get("storagetype").toString()))) {
				return Optional.of(ImportMsgUtils.fieldStoreTypeFormatIllegal());
			}
		}

		// 校验权限级次表里面的权限级次
		if(Objects.nonNull(data.get("permclass")) && !StringUtils.isEmpty(String.valueOf(data.get("permclass")))){

			// The permission class is optional, but when given its number must exist in this
			// model.
			String permNumber = SilentJSONUtils.cast(data.get("permclass").toString(), LinkedHashMap.class).get("number").toString();
			DynamicObject modelNumberClassEntity = BatchImportReadOnlyCache.getPermClass(permNumber, this.getModelId());
			if (modelNumberClassEntity == null){
				return Optional.of(ImportMsgUtils.importInvalidPermClass());
			}
		}
		// 校验枚举项必须字段和数据类型一致
		if(Objects.nonNull(data.get("enumitem")) && StringUtils.isNotEmpty(String.valueOf(String.valueOf(data.get("enumitem"))))){
			// A given enum item must resolve by name within this dimension; without one, data type
			// 6 is rejected, so the later type 6 branches always find an enumitem that resolves.
			String enumName = SilentJSONUtils.cast(data.get("enumitem").toString(), LinkedHashMap.class).get("name").toString();
			DynamicObject modelNumberClassEntity = BatchImportReadOnlyCache.getEnumItem(enumName,dimId);
			if (Objects.isNull(modelNumberClassEntity)){
				return Optional.of(ImportMsgUtils.importInvalidEnumItem());
			}
		}else {
			if ("6".equals(datatype)){
				return Optional.of(ImportMsgUtils.importInvalidEnumItemValue());
			}
		}
		// id must be numeric text, or Long.parseLong throws.
		long memId = Long.parseLong(data.get("id").toString());
		// 兄弟成员
		if (longSplits.length == 3){
			// 校验是否修改过数据类型
			Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(obj);
			// For an existing member the field-count check runs only when the data type changes.
			if (existingDy.isPresent()){
				DynamicObject dynamicObject = existingDy.get();
				String oldDatatype = dynamicObject.getString("datatype");
				if (!datatype.equals(oldDatatype)){
					// Type 6 is counted under its enum item's data type when fields are counted.
					if ("6".equals(datatype)){
						String enumName = SilentJSONUtils.cast(data.get("enumitem").toString(), LinkedHashMap.class).get("name").toString();
						DynamicObject modelNumberClassEntity = BatchImportReadOnlyCache.getEnumItem(enumName,dimId);
						datatype = modelNumberClassEntity.getString("datatype");
					}
					// 更改数据类型，校验是否超字段个数（共享样本一起校验）
					List<DynamicObject> shareMembers = PersistProxy.instance.listShareMembers(ImportHelper.getNumber(dynamicObject));
					for (DynamicObject shareMember : shareMembers) {
						long shareId = shareMember.getLong("id");
						String shareParNum = shareMember.getString("parent.number");
						if (!checkMaxMappingField(datatype,shareId,shareParNum,dimId)){
							return Optional.of(ImportMsgUtils.importOverstepMaxLimitOfShare());
						}
					}
					if (!checkMaxMappingField(datatype,memId,parentNum,dimId)){
						return Optional.of(ImportMsgUtils.importOverstepMaxLimit());
					}
					// 已引用数据，不允许修改数据类型
					if (checkHavedData(data)){
						return Optional.of(ImportMsgUtils.importInvalidDatatype());
					}
				}
			}else if (longSplits.length == 3){
				if ("6".equals(datatype)){
					String enumName = SilentJSONUtils.cast(data.get("enumitem").toString(), LinkedHashMap.class).get("name").toString();
					DynamicObject modelNumberClassEntity = BatchImportReadOnlyCache.getEnumItem(enumName,dimId);
					datatype = modelNumberClassEntity.getString("datatype");
				}
				// A new member reserves a field here; the name reserved for memId is then read
				// from the ThreadCache map keyed by dimId.
				if (!checkMaxMappingField(datatype,memId,parentNum,dimId)){
					return Optional.of(ImportMsgUtils.importOverstepMaxLimit());
				}
				DynamicObject parGroupType = PersistProxy.instance.batchGetNonShareMember(Collections.singletonList(parentNum)).get(0);
				// With no reserved name for memId the field-existence check is skipped.
				if (ThreadCache.get(dimId) != null && ((Map<Long,String>)ThreadCache.get(dimId)).get(memId) != null) {
					@SuppressWarnings("unchecked")
					String fieldName = ((Map<Long,String>)ThreadCache.get(dimId)).get(memId);
					if (!ExtDimensionHelper.checkIsExistOfField(fieldName,parGroupType.getString("grouptype"))){
						return Optional.of(ImportMsgUtils.fieldNameIsNull());
					}
				}
			}
		}
		// 只有二级成员才会关联到其他维（成员）
		if (longSplits.length == 3) {
			// Filled by checkAssoDimMember as entries parse; a non-empty message means the row
			// fails.
			List<Map<String, String>> assoDimMems = new ArrayList<>(10);
			String msg = checkAssoDimMember(data,assoDimMems);
			if (StringUtils.isNotEmpty(msg)){
				return Optional.of(msg);
			}
			// When the comparison reports a change for an existing member, data found by id under
			// its parent or by number in invest data blocks the import.
			Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(obj);
			//如果关联维度成员与系统里面的不一致，且已存在数据则不允许导入
			if (existingDy.isPresent() && ExtDataUtil.compareAssoDimMembers(assoDimMems,existingDy.get())){
				List<Long> id = Collections.singletonList(existingDy.get().getLong("id"));
				List<String> num = Collections.singletonList(existingDy.get().getString("number"));
				boolean existDataOfExt = ExtDataServiceHelper.isExistDataOfExt(modelSNum, id, RowDataExtUtil.getParent(obj).get());
				boolean existDataOfInvestExtMem = ExtDataServiceHelper.isExistDataOfInvestExtMem(modelSNum, "", num);
				if (existDataOfExt || existDataOfInvestExtMem){
					return Optional.of(ImportMsgUtils.haveDataOfExtMember());
				}
			}
			// The list is attached under assodimmember only when it has entries.
			if (assoDimMems.size()>0){
				// 附加到导入行，保存时使用
				RowDataExtUtil.addExtObject(obj,assoDimMems,"assodimmember");
			}
		}
		return Optional.empty();
	}


	/**
	 * 校验关联维度信息
	 */
	private String checkAssoDimMember(Map<String, Object> data, List<Map<String, String>> assoDimMems) {
		// Both columns must be given together or both left empty; when both are empty an empty
		// string is returned and the list stays empty.
		Object assodimension = data.get("assodimension");
		Object assomember = data.get("assomember");
		// 关联维度/关联成员有不为空,判断另一个是否为空
		if((assodimension!=null && assomember == null) || (assodimension == null && assomember != null)){
			return ImportMsgUtils.notNullAssoMem();
		}
		if (!Objects.isNull(assodimension)) {
			// 直接取编码校验
			JSONObject jsonDim = (JSONObject) assodimension;
			String dimNum = (String) jsonDim.get("number");
			Long assoDimId = MemberReader.getDimensionIdByNum(getModelId(),dimNum);
			if (assoDimId == null) {
				return ImportMsgUtils.notExtAssoDim();
			}
			if (ExtDataUtil.exceptDims.contains(dimNum)){
				return ImportMsgUtils.notAllowedAssoDim();
			}
			String jsonMem = (String) assomember;
			// Entries are separated by semicolons and empty entries are skipped; e.g.
			// Prop:V1;Child(M01);M02 gives three maps. The list grows as entries pass, so on error
			// it may hold the earlier ones.
			String[] split = jsonMem.split(";");
			if (split.length > 0) {
				for (String memberComb : split) {
					// 逐个校验关联成员
					Map<String, String> map = new HashMap<>(16);
					if (!StringUtils.isEmpty(memberComb)){

						if (memberComb.contains(":")) {
							// A colon marks a dynamic property and value pair; exactly two parts
							// are allowed, the value is matched by number among that property's
							// entries, and the scope is always 10.
							String[] dproCombs = memberComb.split(":");
							if (dproCombs.length != 2){
								return ImportMsgUtils.formatErrorOfDpro();
							}
							List<DynamicObject> dPropertys = BatchImportReadOnlyCache.getDPropertys(dproCombs[0], assoDimId);
							if (CollectionUtils.isEmpty(dPropertys)){
								return ImportMsgUtils.notExistDpro();
							}
							List<DynamicObject> enumvalues = dPropertys.stream().filter(x -> dproCombs[1].equals(x.getString("number"))).collect(Collectors.toList());
							if (CollectionUtils.isEmpty(enumvalues)){
								return ImportMsgUtils.notExistDproValue();
							}
							DynamicObject enumValue = enumvalues.get(0);
							map.put(NUMBER_MARK, enumValue.getString("number"));
							map.put(ID_MARK, enumValue.getString("id"));
							map.put(PID_MARK, enumValue.getString("propertyid.id"));
							map.put(SCOPE_MARK, "10");

						} else {
							// Otherwise the entry is a plain member number with scope 10, or
							// Scope(number): Child(M01) gives M01 and 20. An unknown scope word
							// gives an empty scope, which also becomes 10.
							String memberNum = memberComb;
							String scope = "";
							if (memberComb.contains(LEFT_BRACKETS) && memberComb.contains(RIGHT_BRACKETS)) {
								memberNum = memberComb.substring(memberComb.indexOf(LEFT_BRACKETS) + 1, memberComb.indexOf(RIGHT_BRACKETS));
								scope = getScopeInt(memberComb.substring(0, memberComb.indexOf(LEFT_BRACKETS)));
							}
							// The member is looked up by model number and the associated
							// dimension's number; the not-found sentinel is compared by identity.
							IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.getModelId()),dimNum, memberNum);
							if (memberByNumber == IDNumberTreeNode.NotFoundTreeNode){
								return ImportMsgUtils.notExistMemberOfAssoMem();
							}
							map.put(NUMBER_MARK, memberByNumber.getNumber());
							map.put(ID_MARK, String.valueOf(memberByNumber.getId()));
							map.put(PID_MARK, "");
							map.put(SCOPE_MARK, StringUtils.isEmpty(scope)?"10":scope);
						}

						// Each entry records the associated dimension id as text.
						map.put(DIM_MARK, String.valueOf(assoDimId));
						assoDimMems.add(map);
					}
				}
			}
		}
		return "";
	}

	/**
	 * Maps a case-sensitive scope word to its code; any other text returns an empty string, which
	 * the caller turns into 10.
	 */
	private String getScopeInt(String scopeStr) {
		String scope = "";
		switch (scopeStr){
			case "Child":
				scope="20";
				break;
			case "Ichild":
				scope="30";
				break;
			case "Descendant":
				scope="40";
				break;
			case "Hierarchy":
				scope="50";
				break;
			case "Sibling":
				scope="60";
				break;
			case "Isibling":
				scope="70";
				break;
			case "Base":
				scope="90";
				break;
			default:;
		}
		return scope;
	}

	/**
	 * 已引用数据的成员不允许修改数据类型，不允许再导入
	 */
	private boolean checkHavedData(Map<String, Object> data){
		// Data counts if it is found by member id under the row's extparent object or by number in
		// invest data, both looked up by the model's shownumber.
		long memId = Long.parseLong(data.get("id").toString());
		String number = data.get("number").toString();
		String shownumber = ImportContextHolder.getImportContext().getImportModel().getString("shownumber");
		boolean existDataOfExt = ExtDataServiceHelper.isExistDataOfExt(shownumber,
				Collections.singletonList(memId),
				(DynamicObject)data.get("extparent"));
		boolean existDataOfInvestExtMem = ExtDataServiceHelper.isExistDataOfInvestExtMem(shownumber, "", Collections.singletonList(number));
		return existDataOfExt || existDataOfInvestExtMem;
	}

	/**
	 * 校验字段映射值是否超出最大字段个数
	 */
	private boolean checkMaxMappingField(String datatype,long id,String parentNum,long dimId){
		// Returns false when the parent's fields of this family are used up; otherwise reserves
		// the lowest free field for id and writes the lists back to ThreadCache, so later rows
		// under the same parent on this thread count it.
		List<String> dataFieldArray = new ArrayList<>();
		List<String> txts = new ArrayList<>(16);
		List<String> nums = new ArrayList<>(16);
		List<String> dates = new ArrayList<>(16);
		Map<Long,String> id2Mapping = new HashMap<>(16);
		// The cached map is reused when present, so entries added below go straight into it.
		id2Mapping = (ThreadCache.get(dimId) != null) ? ((Map<Long,String>)ThreadCache.get(dimId)) : id2Mapping;

		String type = "";
		// Field capacity per family depends on the parent's group type, looked up as a non-shared
		// member.
		DynamicObject parGroupType = PersistProxy.instance.batchGetNonShareMember(Collections.singletonList(parentNum)).get(0);
		String grouptype = parGroupType.getString("grouptype");

		//该分组类型不映射字段
		if ("3".equals(grouptype)){
			id2Mapping.put(id,"");
			return true;
		}

		Integer numMax = 0;
		Integer textMax = 0;
		Integer dateMax = 0;
		Tuple<Integer, Integer, Integer> tuple = ExtDimensionHelper.getTypeDataByGroupType(numMax, textMax, dateMax, grouptype);
		numMax = tuple.p1;
		textMax = tuple.p2;
		dateMax = tuple.p3;

		// The data type picks one family: text, the four numeric kinds, or date; any other type
		// leaves type empty, so nothing is reserved and true is returned.
		List<DynamicObject> childDy = BatchImportReadOnlyCache.getDatatype(dimId,parentNum);
		List<String> dataTypeEnums = new ArrayList<>(16);

		if (datatype.equals(DataTypeEnum.TXT.getOIndex())){
			dataTypeEnums.add(DataTypeEnum.TXT.getOIndex());
			dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax);
			type = EXTFIELD_TEXT;

		}else if(datatype.equals(DataTypeEnum.CURRENCY.getOIndex()) ||
				datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())||
				datatype.equals(DataTypeEnum.PROPORTION.getOIndex())||
				datatype.equals(DataTypeEnum.DEFAULT.getOIndex())
		){
			dataTypeEnums.addAll(Arrays.asList(DataTypeEnum.CURRENCY.getOIndex(),DataTypeEnum.UNCURRENCY.getOIndex(),DataTypeEnum.PROPORTION.getOIndex(),DataTypeEnum.DEFAULT.getOIndex()));
			dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax);
			type = EXTFIELD_NUM;
		}else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())){
			dataTypeEnums.add(DataTypeEnum.DATETP.getOIndex());
			dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax);
			type = EXTFIELD_DATE;
		}


		List<DynamicObject> results;
		if (childDy == null){
			results = new ArrayList<>(0);
		}else {

			// A child counts toward the family through its own data type or its enum item's data
			// type.
			results = childDy.stream().filter(x -> dataTypeEnums.contains(x.getString("datatype")) || dataTypeEnums.contains(x.getString("enumitem.datatype"))).collect(Collectors.toList());
		}
		List<String> fieldmapped = results.stream().map(x->((String)x.get("fieldmapped"))).collect(Collectors.toList());

		List<DynamicObject> enumDatatypes = BatchImportReadOnlyCache.getEnumDatatype(dimId);

		List<DynamicObject> enumDatas;
		if (childDy !=null){
			// Enum children not already counted in results.
			enumDatas = childDy.stream().filter(out -> !results.contains(out))
					.filter(out -> enumDatatypes.stream().anyMatch(in -> out.getLong("enumitem.id") == in.getLong("id")))
					.filter(dt->dataTypeEnums.contains(dt.getString("enumitem.datatype")))
					.collect(Collectors.toList());
		}else {
			enumDatas = new ArrayList<>(0);
		}
		int sum = results.size();
		if (enumDatas != null && enumDatas.size() > 0) {
			sum += enumDatas.size();
			fieldmapped.addAll(enumDatas.stream().map(x->((String)x.get("fieldmapped"))).collect(Collectors.toList()));
		}
		// 并且要加上已经缓存的数量
		Object texts = ThreadCache.get(dimId + parentNum + "txts");
		Object numes = ThreadCache.get(dimId + parentNum + "nums");
		Object dat = ThreadCache.get(dimId + parentNum + "dates");
		if(texts != null)  txts = (List<String>) texts;
		if(numes != null)  nums = (List<String>) numes;
		if(dat != null) dates = (List<String>) dat;

		if (EXTFIELD_TEXT.equals(type)){
			sum += txts.size();
			fieldmapped.addAll(txts);
			// Example: textMax 3 with two mapped children and none cached gives sum 2, so a field
			// is free; a third would reject the row. The scan takes the first candidate not yet
			// used and records textext plus its position, e.g. textext2 when only the first is
			// taken.
			if (sum >= textMax){
				return false;
			}
			for (int i = 1; i <= dataFieldArray.size(); i++) {
				if (!fieldmapped.contains(dataFieldArray.get(i-1))) {
					id2Mapping.put(id, "textext"+i);
					txts.add("textext"+i);
					break;
				}
			}
		}else if(EXTFIELD_NUM.equals(type)){
			sum += nums.size();
			fieldmapped.addAll(nums);
			if (sum >= numMax){
				return false;
			}
			for (int i = 1; i <= dataFieldArray.size(); i++) {
				if (!fieldmapped.contains(dataFieldArray.get(i-1))) {
					id2Mapping.put(id, "numext"+i);
					nums.add("numext"+i);
					break;
				}
			}
		}else if (EXTFIELD_DATE.equals(type)){
			sum += dates.size();
			fieldmapped.addAll(dates);
			if (sum >= dateMax){
				return false;
			}
			for (int i = 1; i <= dataFieldArray.size(); i++) {
				if (!fieldmapped.contains(dataFieldArray.get(i-1))) {
					id2Mapping.put(id, "dateext"+i);
					dates.add("dateext"+i);
					break;
				}
			}
		}
		// Written back even when nothing was reserved, so the cache always holds the current lists
		// for this parent.
		ThreadCache.put(dimId,id2Mapping);
		ThreadCache.put(dimId + parentNum + "txts",txts);
		ThreadCache.put(dimId + parentNum + "nums",nums);
		ThreadCache.put(dimId + parentNum + "dates",dates);
		return true;
	}
}
