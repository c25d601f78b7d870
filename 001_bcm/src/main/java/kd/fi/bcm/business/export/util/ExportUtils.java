/*
 * Static helpers for multi-report export. They query model data and shape it into entry rows of
 * the bcm_reportlistmultiexport form: template rows for its report entry and entity rows for its
 * org entry. They also look up members by number, for single members or per dimension. Each helper
 * takes a model id to scope its lookups, and the member queries share one column list.
 */
package kd.fi.bcm.business.export.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;

public class ExportUtils {
	/**
	 * This column list is shared by every member query here, so anything that reads a member row
	 * can rely on these fields.
	 */
	private static String  selectFields = "id,number,name,dimension,dimension.id,dimension.number,longnumber,dimension.membermodel";
	
	public static Map<String,DynamicObject> getModelCyDys(long modelId) {
		Map<String,DynamicObject> cyNumber2Dy = new HashMap<String,DynamicObject>(16);
		
		QFilter filter = new QFilter("model","=",modelId);
		
		// The loaded map is keyed by primary key and re-keyed below by member number; if two
		// members share a number, the later one wins.
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", selectFields, new QFilter[] {filter});
		for (DynamicObject value : map.values()) {
			cyNumber2Dy.put(value.getString("number"), value);
		}
		
		return cyNumber2Dy;
	}
	
	/**
	 * 查找成员的成员相关
	 */
	public static DynamicObject getMemberDy(long modelId, String atNum, String formNumber) {
		QFilter filter = new QFilter("model.id","=",modelId);
		filter.and(new QFilter("number","=",atNum));
		// formNumber picks which member entity is queried, and the filter narrows it to one number
		// in one model.
		return QueryServiceHelper.queryOne(formNumber, selectFields, new QFilter[]{filter});
	}
	
	public static DynamicObjectCollection getTempDoc(List<String> tmps, long modelId) {
		// The row type comes from the reportentry collection of a blank bcm_reportlistmultiexport
		// object, so the built rows match that entry's schema.
		DynamicObjectType dyType = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistmultiexport").getDynamicObjectCollection("reportentry").getDynamicObjectType();
		DynamicObjectCollection	tempDoc = new DynamicObjectCollection();
		
		// One row is added per value of the group-to-template map, which gives one template per
		// group.
		for (DynamicObject temp : TemplateServiceHelper.getGroupId2LastTempMap(modelId, tmps).values()) {
			DynamicObject dy = new DynamicObject(dyType);
			// A bare bcm_templateentity carrying only id and number serves as the reference value,
			// and the id is also set directly on report_number_id.
			DynamicObject report_numberDy = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
			report_numberDy.set("id", temp.getLong("id"));
			report_numberDy.set("number", temp.getString("number"));
			dy.set("report_number_id", temp.getLong("id"));
			dy.set("report_number", report_numberDy);
			tempDoc.add(dy);
		}
		return tempDoc;
	}
	
	public static DynamicObjectCollection getTempDoc4AEF(List<String> tmps, long modelId) {
		// Same row building as getTempDoc, but the templates come from getGroupId2LastTempMap4AEF.
		DynamicObjectType dyType = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistmultiexport").getDynamicObjectCollection("reportentry").getDynamicObjectType();
		DynamicObjectCollection	tempDoc = new DynamicObjectCollection();
		
		for (DynamicObject temp : TemplateServiceHelper.getGroupId2LastTempMap4AEF(modelId, tmps).values()) {
			DynamicObject dy = new DynamicObject(dyType);
			DynamicObject report_numberDy = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
			report_numberDy.set("id", temp.getLong("id"));
			report_numberDy.set("number", temp.getString("number"));
			dy.set("report_number_id", temp.getLong("id"));
			dy.set("report_number", report_numberDy);
			tempDoc.add(dy);
		}
		return tempDoc;
	}
	
	public static DynamicObjectCollection getOrgDoc(List<String> orgs, long modelId) {
		DynamicObjectCollection	orgDoc = new DynamicObjectCollection();
		DynamicObjectType dyType = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistmultiexport").getDynamicObjectCollection("orgentry").getDynamicObjectType();
		// Numbers not found in the model's entity tree produce no row.
		for (DynamicObject org : getMemberDys(modelId,orgs)) {
			DynamicObject dy = new DynamicObject(dyType);
			dy.set("org_number_id", org.getLong("id"));
			DynamicObject org_NumberDy = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
			org_NumberDy.set("id", org.getLong("id"));
			org_NumberDy.set("number", org.getString("number"));
			dy.set("org_number", org_NumberDy);
			// Every org row gets the RangeEnum.VALUE_10 membership range.
			dy.set("membrange", RangeEnum.VALUE_10.getValue());
			orgDoc.add(dy);
		}
		
		
		return orgDoc;
	}
	
	protected static DynamicObjectCollection getMemberDys(long modelId, List<String> numbers) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("number", "in", numbers));		
		
		// This lookup always uses bcm_entitymembertree, whatever dimension the numbers belong to.
		return QueryServiceHelper.query("bcm_entitymembertree", selectFields, new QFilter[] { filter });
	}
	
	/**
	 * map中的key为维度标识,value为维度对应的成员
	 */
	public static  Map<String, DynamicObject> getDimNum2Items(Map<String, String> dim2Mems, long modelId){
		Map<String,DynamicObject> dimNum2Items = new HashMap<String, DynamicObject>(16);
		
		for (Map.Entry<String, String> entry : dim2Mems.entrySet()){
			// The dimension key picks the member entity through DimEntityNumEnum, and the value is
			// the member number searched within it.
			DynamicObject dy = ExportUtils.getMemberDy(modelId, entry.getValue(), DimEntityNumEnum.getEntieyNumByNumber(entry.getKey()));
			dimNum2Items.put(entry.getKey(), dy);
		}
		
		return dimNum2Items;
	}
	
}
