/*
 * Reads the fields of an extension template from the bcm_extmodelfield and bcm_extmodeldim tables
 * and turns each row into an IntrField tagged "ext" or "dim". For extension rows, linked
 * dimensions are looked up through ExtDataUtil; a field with a link is shown as F7 and carries the
 * dimension's id, number and member model. The list methods merge extension and dimension fields
 * and sort them by sequence; the buy and sell fields can be prepended. Single-field lookups try
 * the extension table first and the dimension table second, returning null when neither matches.
 */
package kd.fi.bcm.business.papertemplate;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 扩展字段数据查询辅助类。
 */
public class ExtDimHelper {

	/**
	 * 获取模板字段信息集，并在最前面附加卖方、买方字段
	 * 
	 * @param extModelId
	 *            模板ID
	 */
	public static List<IntrField> getTmpFieldInludeBuySelll(Long extModelId) {
		return getTmpFields4Tmpl(extModelId, true);
	}

    public static List<IntrField> getTmpFieldByExtModelId(Long extModelId) {
        return getTmpFields4Tmpl(extModelId, false);
    }

    public static List<IntrField> getTmpFields4Tmpl(Long extModelId, boolean isIncludeBuySellField) {
        List<IntrField> tmpFields = getTmpFields(extModelId);
        if (isIncludeBuySellField) {
            // 卖方、买方字段置于最前
            List<IntrField> reulst = new ArrayList<IntrField>(16);
            reulst.add(IntrField.getSellField());
            reulst.add(IntrField.getBuyField());
            reulst.addAll(tmpFields);
            return reulst;
        } else {
            // Without the pair, the sorted list from getTmpFields is returned as it is.
            return tmpFields;
        }
    }

	/**
	 * 获取指定模板的扩展字段、扩展维度字段信息集
	 * 
	 * @param extModelId
	 */
	public static List<IntrField> getTmpFields(Long extModelId) {
		// Both filters carry the same extmodelid condition but are built separately, one per table
		// query.
		QFBuilder extBuilder = new QFBuilder();
		extBuilder.add("extmodelid", "=", extModelId);
		QFBuilder dimBuilder = new QFBuilder();
		dimBuilder.add("extmodelid", "=", extModelId);
		return getTmpFields(extBuilder.toArray(), dimBuilder.toArray());
	}

	/**
	 * 按过滤条件获取模板的扩展字段、扩展维度字段信息集，按序号排序
	 * 
	 * @param extFieldQFilter
	 * @param dimFieldQFilter
	 */
	public static List<IntrField> getTmpFields(QFilter[] extFieldQFilter, QFilter[] dimFieldQFilter) {
		// Extension rows are read ordered by sequence and number. Linked dimensions are then
		// resolved in a single call for all rows before the dimension rows are added.
		List<IntrField> result = new ArrayList<>(16);
		DynamicObjectCollection extmodelfield = QueryServiceHelper.query("bcm_extmodelfield",
				"id,extmodelid,extfield.model,extfield.id,extfield.number,extfield.name,extfield.datatype,sequence,isnecessary,uniquecheck",
				extFieldQFilter, "sequence,extfield.number");
		if (extmodelfield != null && !extmodelfield.isEmpty()) {
			// The link lookup for every row uses the model taken from the first row.
			long modelId = extmodelfield.get(0).getLong("extfield.model");
			// 通过link字段获取到对应维度
			Map<Long, MultiF7Results> linkDimMap = ExtDataUtil
					.getMultiF7ValueByExtMemIds(extmodelfield.stream().map(e -> e.getLong("extfield.id"))
							.collect(Collectors.toList()), modelId);
			for (DynamicObject extField : extmodelfield) {
				IntrField field = new IntrField(extField.getLong("extfield.id"), extField.getLong("id"), "ext",
						extField.getString("extfield.number"), extField.getString("extfield.name"),
						extField.getString("extfield.datatype"), extField.getInt("sequence"));
				// The link map is built from the extfield.id values of the rows and is read here
				// with field.getId(); rows without an entry stay as plain extension fields.
				MultiF7Results link = linkDimMap.get(field.getId());
				if (link != null) {
					field.setShowType("F7");
					field.setLinkDim(true);
					DynamicObject dimDy = link.getDimDy();
					field.setDimInfo(Tuple.create(dimDy.getLong("id"), dimDy.getString("number"),
							dimDy.getString("membermodel")));
				}
				result.add(field);
			}
		}

		// The dimension query runs even when no extension rows were found. The merged list is
		// sorted by sequence with null sequences first, and the sort is stable. Example: extension
		// sequences 1 and 3 plus dimension sequence 2 give ext 1, dim 2, ext 3; equal sequences
		// keep extension before dimension.
		result.addAll(getDimFieldsQFilter(dimFieldQFilter));
		result.sort(Comparator.comparing(IntrField::getSeq, Comparator.nullsFirst(Comparator.naturalOrder())));
		return result;
	}

	/**
	 * 获取指定模板扩展维度字段信息集
	 * 
	 * @param extModelId
	 */
	public static List<IntrField> getDimFields(Long extModelId) {
		QFBuilder dimBuilder = new QFBuilder();
		dimBuilder.add("extmodelid", "=", extModelId);
		return getDimFieldsQFilter(dimBuilder.toArray());
	}

	/**
	 * 根据模板扩展维度引用id获取扩展维度字段信息集
	 * 
	 * @param refIds
	 */
	public static List<IntrField> getDimFieldByRefIds(Set<Long> refIds) {
		QFBuilder dimBuilder = new QFBuilder();
		// Selects template dimension rows by their own row ids rather than by template.
		dimBuilder.add("id", "in", refIds);
		return getDimFieldsQFilter(dimBuilder.toArray());
	}

	private static List<IntrField> getDimFieldsQFilter(QFilter[] dimFieldQFilter) {
		List<IntrField> result = new ArrayList<>(16);
		DynamicObjectCollection extmodeldim = QueryServiceHelper.query("bcm_extmodeldim",
				"id,extmodelid,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
				dimFieldQFilter, "sequence");
		// Only null is checked; an empty collection simply yields an empty list.
		if (extmodeldim != null) {
			for (DynamicObject dimField : extmodeldim) {
				String dimNum = dimField.getString("dimension.number");
				// Intercompany and my-company dimensions are left out of the result even when the
				// template has rows for them.
				if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) || DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
					continue;
				}
                // Dimension fields have no data type column, so the TXT data type is set for them
                // here.
                result.add(new IntrField(dimField.getLong("dimension.id"), dimField.getLong("id"), "dim", dimNum,
                        dimField.getString("dimension.name"), DataTypeEnum.TXT.getOIndex(), dimField.getInt("sequence")));
			}
		}
		return result;
	}

	/**
	 * 根据模板扩展字段引用id或模板扩展维度引用id获取字段信息
	 * 
	 * @param fieldRefId
	 */
	public static IntrField getTmpFieldByRefId(Long fieldRefId) {
		// The id is first matched against extension-field rows and only then against dimension
		// rows. Here the link is looked up per call by field number and model, and a missing
		// dimension object is also treated as no link. The dimension branch does not exclude
		// intercompany or my-company.
		DynamicObject extField = QueryServiceHelper.queryOne("bcm_extmodelfield",
				"id,extmodelid,extfield.model,extfield.id,extfield.number,extfield.name,extfield.datatype,sequence,isnecessary,uniquecheck",
				new QFilter("id", "=", fieldRefId).toArray());
		if (extField != null) {
			// 通过link字段获取到对应维度
			MultiF7Results linkDim = ExtDataUtil.getMultiF7ValueByExtMem(extField.getString("extfield.number"),
					extField.getLong("extfield.model"));
			IntrField field = new IntrField(extField.getLong("extfield.id"), extField.getLong("id"), "ext",
					extField.getString("extfield.number"), extField.getString("extfield.name"),
					extField.getString("extfield.datatype"), extField.getInt("sequence"));
			if (linkDim != null && linkDim.getDimDy() != null) {
				field.setShowType("F7");
				field.setLinkDim(true);
				DynamicObject dimDy = linkDim.getDimDy();
				field.setDimInfo(Tuple.create(dimDy.getLong("id"), dimDy.getString("number"),
						dimDy.getString("membermodel")));
			}
			return field;
		}
		DynamicObject dimField = QueryServiceHelper.queryOne("bcm_extmodeldim",
				"id,extmodelid,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
				new QFilter("id", "=", fieldRefId).toArray());
		if (dimField != null) {
			return new IntrField(dimField.getLong("dimension.id"), dimField.getLong("id"), "dim",
					dimField.getString("dimension.number"), dimField.getString("dimension.name"),
					DataTypeEnum.TXT.getOIndex(), dimField.getInt("sequence"));
		}
		return null;
	}

	/**
	 * 根据扩展字段或维度id获取字段信息
	 * 
	 * @param fieldId
	 */
	public static IntrField getTmpFieldById(Long fieldId) {
		// Matches the field's or dimension's own id, not a template reference, so the reference id
		// and the last constructor argument are passed as null.
		DynamicObject extField = QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name",
				new QFilter("id", "=", fieldId).toArray());
		if (extField != null) {
			return new IntrField(extField.getLong("id"), null, "ext", extField.getString("number"),
					extField.getString("name"),
					null);
		}
		DynamicObject dimField = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name",
				new QFilter("id", "=", fieldId).toArray());
		if (dimField != null) {
			return new IntrField(dimField.getLong("id"), null, "dim", dimField.getString("number"),
					dimField.getString("name"),
					null);
		}
		return null;
	}

	/**
	 * 根据指定模板的扩展字段、维度id获取字段信息
	 * 
	 * @param extModelId
	 * @param fieldId
	 */
	public static IntrField getTmpFieldInfoById(Long extModelId, Long fieldId) {
        // The reserved buy and sell ids are answered with the static fields without any query.
        if (IntrConstant.BUY_FIELD_ID.equals(fieldId)) {
            return IntrField.getBuyField();
        } else if (IntrConstant.SELL_FIELD_ID.equals(fieldId)) {
            return IntrField.getSellField();
        }

		// Both queries combine the template id with the field's or dimension's own id. The fields
		// returned carry no data type or linked-dimension information.
		QFBuilder extBuilder = new QFBuilder();
		extBuilder.add("extmodelid", "=", extModelId);
		extBuilder.add("extfield.id", "=", fieldId);
		DynamicObject extField = QueryServiceHelper.queryOne("bcm_extmodelfield",
				"id,extfield.id,extfield.number,extfield.name,sequence,isnecessary,uniquecheck",
				extBuilder.toArray());
		if (extField != null) {
			return new IntrField(extField.getLong("extfield.id"), extField.getLong("id"), "ext",
					extField.getString("extfield.number"), extField.getString("extfield.name"),
					extField.getInt("sequence"));
		}
		QFBuilder dimBuilder = new QFBuilder();
		dimBuilder.add("extmodelid", "=", extModelId);
		dimBuilder.add("dimension.id", "=", fieldId);
		DynamicObject dimField = QueryServiceHelper.queryOne("bcm_extmodeldim",
				"id,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
				dimBuilder.toArray());
		if (dimField != null) {
			return new IntrField(dimField.getLong("dimension.id"), dimField.getLong("id"), "dim",
					dimField.getString("dimension.number"),
					dimField.getString("dimension.name"), dimField.getInt("sequence"));
		}
		return null;
	}

	/**
	 * 根据指定模板的扩展字段、维度标识获取字段信息
	 * 
	 * @param extModelId
	 * @param number
	 */
	public static IntrField getTmpFieldByNum(Long extModelId, String number) {
		// The same template filter is reused in both queries. A number is matched against
		// extension fields first, so an extension field and a dimension with the same number in
		// one template resolve to the extension field.
		QFilter modelQf = new QFilter("extmodelid", "=", extModelId);
		DynamicObject extField = QueryServiceHelper.queryOne("bcm_extmodelfield",
				"id,extmodelid,extfield.id,extfield.number,extfield.name,extfield.datatype,sequence,isnecessary,uniquecheck",
				new QFilter[] { modelQf, new QFilter("extfield.number", "=", number) });
		if (extField != null) {
			return new IntrField(extField.getLong("extfield.id"), extField.getLong("id"), "ext",
					extField.getString("extfield.number"), extField.getString("extfield.name"),
					extField.getString("extfield.datatype"), extField.getInt("sequence"));
		}
		DynamicObject dimField = QueryServiceHelper.queryOne("bcm_extmodeldim",
				"id,extmodelid,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
				new QFilter[] { modelQf, new QFilter("dimension.number", "=", number) });
		if (dimField != null) {
			return new IntrField(dimField.getLong("dimension.id"), dimField.getLong("id"), "dim",
					dimField.getString("dimension.number"),
					dimField.getString("dimension.name"), DataTypeEnum.TXT.getOIndex(), dimField.getInt("sequence"));
		}
		return null;
	}

	/**
	 * 获取枚举值
	 * 
	 * @param extendFieldId
	 */
	public static DynamicObjectCollection getEnumValuesByExtendFieldId(Long extendFieldId) {
		DynamicObjectCollection enumItems = new DynamicObjectCollection();
		String selectFields = "id,number,name,fieldmapped,datatype,exchange,enumitem.id";
		DynamicObject extField = QueryServiceHelper.queryOne("bcm_structofextend", selectFields,
				new QFilter[] { new QFilter("id", "=", extendFieldId) });
		// When the field is not found or its enum id is 0, the empty collection created above is
		// returned, so the result is never null.
		if (extField != null && extField.getLong("enumitem.id") != 0) {
			enumItems = EnumItemServiceHelper.queryEnumValue(Sets.newHashSet(extField.getLong("enumitem.id")));
		}
		return enumItems;
	}

	/**
	 * 根据模板扩展字段引用id获取扩展字段信息
	 * 
	 * @param modelId
	 * @param extModelFieldIds
	 */
	public static List<IntrField> getExtendFieldsByRefIds(long modelId, Set<Long> extModelFieldIds) {
		// The model id is passed in here instead of being read from the first row. The query has
		// no ordering and the result is not sorted or merged with dimension fields.
		List<IntrField> result = new ArrayList<>(16);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extmodelfield",
				"id,extmodelid,extfield.id,extfield.number,extfield.name,extfield.datatype,sequence,isnecessary,uniquecheck",
				new QFilter("id", "in", extModelFieldIds).toArray());
		// No rows means an early return of the empty list, skipping the link lookup.
		if (dynamicObjects == null || dynamicObjects.isEmpty()) {
			return result;
		}
		// 通过link字段获取到对应维度
		Map<Long, MultiF7Results> linkDimMap = ExtDataUtil.getMultiF7ValueByExtMemIds(dynamicObjects.stream()
		.map(e -> e.getLong("extfield.id")).collect(Collectors.toList()), modelId);
		for (DynamicObject extField : dynamicObjects) {
			IntrField field = new IntrField(extField.getLong("extfield.id"), extField.getLong("id"), "ext",
					extField.getString("extfield.number"),
					extField.getString("extfield.name"), extField.getString("extfield.datatype"),
					extField.getInt("sequence"));
			MultiF7Results link = linkDimMap.get(field.getId());
			if (link != null) {
				field.setShowType("F7");
				field.setLinkDim(true);
				DynamicObject dimDy = link.getDimDy();
				field.setDimInfo(Tuple.create(dimDy.getLong("id"), dimDy.getString("number"),
						dimDy.getString("membermodel")));
			}
			result.add(field);
		}

		return result;
	}

}
