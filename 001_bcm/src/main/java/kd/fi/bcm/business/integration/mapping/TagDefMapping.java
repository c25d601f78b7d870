/*
 * Handles a dimension-mapping form whose mapping type assigns default members to target
 * dimensions; all its work revolves around the "isdimmaptargentry" rows, each holding a target
 * dimension, an "isdimmaptargdefval" sub-entry of chosen members and a comma-joined
 * "tagdimdefvalue" display text. dimTypeChanged shows the target-side fields and pre-fills rows
 * for target dimensions not yet mapped elsewhere in the scheme. closeCallBack writes members
 * picked in a selection dialog into the focused row, and fillData rebuilds the display text of
 * each row from its sub-entry. validateSave checks rows, defaults and duplicates before saving,
 * and generateVO turns each row into a DefaultMappingVO.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Strategy for the target-default mapping type; it keeps no fields, so every call reads its state
 * from the form model it is given.
 */
class TagDefMapping implements DimMappingTypeStrategy {

    /**
     * Toggles target versus source fields, then pre-fills default rows through setNGDimDef, which
     * relies on the target fields already being visible.
     */
    @Override
    public void dimTypeChanged(IFormView formView, IDataModel model) {
        boolean isTrue = true;
        boolean isFalse = false;

        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject scheme = dataEntity.getDynamicObject("scheme");
        if(scheme != null){
            // The target dimension column is shown only when the scheme's source product number
            // equals the extended-dimension product.
            if (IntegrateProductEnum.XExtendProduct.getNumber().equals(((DynamicObject) scheme.get("issrc")).getString("number"))) {
                formView.setVisible(isTrue, "tagdimension");//是拓展维集成才显示目标维度
            }
        }

        //目标维度
        formView.setVisible(isTrue, "tagadvconap", "tagdimdefvalue");
        formView.setVisible(isFalse, "srcadvconap", "srcdimdefvalue", "field");
        
        // Runs after the visibility changes so any pre-filled rows land in an entry the user can
        // already see.
        setNGDimDef(formView, model);
    }
    
    /**
     * Adds one row per target dimension that the target product requires and that no mapping of
     * the scheme covers yet.
     */
    private void setNGDimDef(IFormView formView, IDataModel model) {
    	DynamicObject dataEntity = model.getDataEntity(true);
    	DynamicObject schemeDyn = dataEntity.getDynamicObject("scheme");
    	if(schemeDyn != null){
    		MappingContext context = new MappingContext(schemeDyn);
    		// Skips pre-fill when the source is NG, and below when the entry already has rows, so
    		// rows the user entered are never duplicated or overwritten.
    		if(context.isSrcNg()) {
    			return;
    		}
    		DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
    		if(dynamicObjectCollection.size() > 0) {
    			return;
            }
    		QFilter[] filters = null;
    		filters = new QFilter [] { new QFilter("scheme", "=",  schemeDyn.getPkValue())};
    		// Loads every dimension mapping of the same scheme so their target dimensions can be
    		// struck from the candidate list.
    		DynamicObject[] dimmappings = MappingService.queryDimmapping(filters);
    		
    		IProduct target = context.getTarget();
	        // Keyed by dimension number; for example, if the target requires Entity, Process and
	        // Currency and one saved mapping already targets Process, only Entity and Currency
	        // remain.
	        Map<String, DynamicObject> checkDimNumbers = target.checkDimNumbers(schemeDyn);
	        if (checkDimNumbers.size() > 0) {
	        	for(DynamicObject dim : dimmappings) {
	        		DynamicObjectCollection dimensionCollection = dim.getDynamicObjectCollection("isdimmaptargentry");
					dimensionCollection.forEach(dimsion -> {
						DynamicObject srcDimension = dimsion.getDynamicObject("tagdimension");
						String number = srcDimension.getString("number");
						if (checkDimNumbers.containsKey(number)) {
							checkDimNumbers.remove(number);
						}
					});
	        	}
	        }
	        MappingProperty property = MappingPropertyFactory.getInstance(context.getSource(), target);
	        // Row 0 of the combine mappings lists the default combined dimension numbers; these
	        // are removed because they are covered by that combination.
	        String[][] combinemappings = property.getCombinemappings();	//缺省组合维度信息，0-缺省维度编码
	        if (combinemappings.length > 0) {	//做移除
	        	for (String combineItem : combinemappings[0]) {
	        		if (checkDimNumbers.containsKey(combineItem)) {
	        			checkDimNumbers.remove(combineItem);
					}
				}
	        }
	        
			// 判断拓展维集成，是否模型维度在筛选范围内
			DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeDyn.getPkValue(), "bcm_isscheme");
			if (scheme != null && IntegrateProductEnum.XExtendProduct.getNumber()
					.equals(scheme.getString("issrc.number"))) {
				Set<String> set = getModelDimIds(scheme.getLong("extendsmodel_id"), scheme.getLong("model_id"));
				// For extended-dimension integration, only dimensions that belong to the extended
				// model or the fixed model dimensions survive.
				checkDimNumbers.keySet().removeIf(k -> !set.contains(k));
			}


	        if (checkDimNumbers.size() > 0) {
	        	checkDimNumbers.forEach((k, v) -> {
	        		// Each remaining dimension becomes a new row carrying the target dimension,
	        		// the target's dimension entity type and its byFrom value; members are still
	        		// empty here.
	        		DynamicObject addNew = dynamicObjectCollection.addNew();
					addNew.set("tagdimension", v);
					addNew.set("tagdimtype", target.getDimEntity());
					addNew.set("tagbyfrom", target.byFrom());
	        	});
	        	// The view refresh and the entry cache update keep the client grid and the server
	        	// model in step with the added rows.
	        	formView.updateView("isdimmaptargentry");
                model.updateEntryCache(dynamicObjectCollection);
	        }
    	}
	}
    
    /**
	 * 获取集成方案下的模型维度编码信息
	 *
	 * @param id      : 拓展模型ID
	 * @param modelId : 集成方案下的目标模型ID
	 */
	private Set<String> getModelDimIds(Long id, Long modelId) {
		// Collects dimension ids from the extended model's dimension records, adds the ids of the
		// model's fixed dimensions, then turns the combined id set into dimension numbers.
		DynamicObject[] extModelDim = BusinessDataServiceHelper.load("bcm_extmodeldim",
				"id,extmodelid,dimension",
				new QFilter[] { new QFilter("extmodelid", "=", id) });
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject object : extModelDim) {
			ids.add(object.getLong("dimension_id"));
		}
		// 获取固定维度ID
		QFilter modelQf = new QFilter("model", "=", modelId);
		// These seven fixed dimensions are always allowed in addition to the extended model's own
		// dimensions.
		List<String> fixedDimension = Arrays.asList("Entity", "Year", "Period", "Scenario", "Process", "Currency",
				"AuditTrail");
		QFilter fixedQF = new QFilter("number", "in", fixedDimension);
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id",
				new QFilter[] { modelQf, fixedQF });
		for (DynamicObject dim : dims) {
			ids.add(dim.getLong("id"));
		}

		// 根据维度ID获取维度编码
		QFilter IdsQf = new QFilter("id", "in", ids);
		DynamicObjectCollection dimNumbers = QueryServiceHelper.query("bcm_dimension", "number", new QFilter[] { IdsQf });
		Set<String> numbers = new HashSet<>();
		for (DynamicObject dimNumber : dimNumbers) {
			numbers.add(dimNumber.getString("number"));
		}

		return numbers;

	}

    @Override
    public void fillData(IDataModel model, DynamicObject src) {


        // Rebuilds each row's display text from its sub-entry in sub-entry order; members named A
        // and B give "A,B", and an empty sub-entry gives "".
        DynamicObjectCollection tagdynCollection = src.getDynamicObjectCollection("isdimmaptargentry");
        for (int i = 0; i < tagdynCollection.size(); i++) {
            DynamicObject tagdyn = (DynamicObject) tagdynCollection.get(i);

            DynamicObjectCollection tagDefDynCollection = tagdyn.getDynamicObjectCollection("isdimmaptargdefval");
            String name = "";
            String id = "";

            for (int j = 0; j < tagDefDynCollection.size(); j++) {
                DynamicObject tagDefdyn = (DynamicObject) tagDefDynCollection.get(j);
                if(j==0) {
                    name = tagDefdyn.getString("tagmemname");
                    id = tagDefdyn.getString("tagmemb");
                }else {
                    name = name + "," + tagDefdyn.getString("tagmemname");
                    id = id + "," + tagDefdyn.getString("tagmemb");
                }

            }
            model.setValue("tagdimdefvalue", name, i);
        }

    }

    @Override
    public boolean validateSave(IFormView formView, IDataModel model) {
		// Empty rows are dropped first, so the count below covers only rows holding data.
		model.clearNoDataRow();
    	int entryRowCount = model.getEntryRowCount("isdimmaptargentry");
    	if(entryRowCount < 1){
    		formView.showTipNotification(ResManager.loadKDString("存在未录入的目标维度或维度缺省成员，请修改后重试。", "DimMappingTypeStrategy_5", "fi-bcm-business"));
    		return false;
    	}
    	for(int i=0;i<entryRowCount;i++) {
            Object tagdim = model.getValue("tagdimension", i);
            Object tagdef = model.getValue("tagdimdefvalue", i);
            // Every row needs a target dimension and non-empty default text, otherwise the save is
            // refused.
            if(tagdim  == null || tagdef  == null || StringUtils.isEmpty(tagdef.toString())){
            	formView.showTipNotification(ResManager.loadKDString("存在未录入的目标维度或维度缺省成员，请修改后重试。", "DimMappingTypeStrategy_5", "fi-bcm-business"));
            	return false;
            }

            // 判断目标维度缺省成员
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObject scheme = (DynamicObject) dataEntity.getDynamicObject("scheme");
            if(scheme != null){
                // For extended-dimension integration, only the first default member of the row is
                // checked against the dimension's rule.
                if (IntegrateProductEnum.XExtendProduct.getNumber().equals(((DynamicObject)scheme.get("issrc")).getString("number"))) {
                    String dimNumber = ((DynamicObject) model.getValue("tagdimension", i)).getString("number");
                    Long tagmemb = ((DynamicObject) ((DynamicObjectCollection) model.getValue("isdimmaptargdefval", i)).get(0))
                            .getLong("tagmemb");
                    Long modelId = scheme.getLong("model_id");
                    String error = getXExtTargDimError(dimNumber, tagmemb, modelId);
                    if(StringUtils.isNotEmpty(error)) {
                        formView.showTipNotification(error);
                        return Boolean.FALSE;
                    }
                }
            }
    	}
		//校验目标维度重复
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection tagDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
		Set<Long> targetIds = new HashSet<>();
		Set<Long> collIds = new HashSet<>();
		for (DynamicObject target : tagDynCollection) {
            DynamicObject targDim = target.getDynamicObject("tagdimension");
            long targid = targDim.getLong("id");
            if (targetIds.contains(targid)) {
                formView.showTipNotification(String.format(ResManager.loadKDString("列表中存在相同的目标维度%s设置，请修改后重试。", "DimMappingTypeStrategy_1", "fi-bcm-business"), targDim.getString("name")));
                return false;
            } else {
                //拓展维集成时，校验目标维度是否已在其他映射中设置
                if (isXExtendProduct(dataEntity.getDynamicObject("scheme").getLong("id"))) {
                    // An unsaved mapping has no primary key, so 0 is passed as its id.
                    Long dimId = dataEntity.getPkValue() == null ? 0l: (Long) dataEntity.getPkValue();
                    if (existTargDimSingle(targid, dataEntity.getDynamicObject("scheme").getLong("id"), dimId)){
                        formView.showTipNotification(String.format(ResManager.loadKDString("列表中存在相同的目标维度%s设置，请修改后重试。", "DimMappingTypeStrategy_1", "fi-bcm-business"), targDim.getString("name")));
                        return false;
                    }
                }
            }
			// The id is recorded only after the row passes, so the first occurrence is accepted
			// and any later one fails.
			targetIds.add(target.getDynamicObject("tagdimension").getLong("id"));
			if (target.getPkValue() != null) {
				collIds.add(target.getLong("id"));
			}

		}
		// Finds another mapping of the same scheme with mapped type "2" that targets any of these
		// dimensions; with id 0 for an unsaved mapping, every saved mapping takes part in the
		// check.
		QFilter[] filters = new QFilter[] {
				new QFilter("scheme", "=", dataEntity.getDynamicObject("scheme").getLong("id")),
				new QFilter("mappedtype", "=", "2"),
				new QFilter("isdimmaptargentry.tagdimension", "in", targetIds),
				QFilter.of("id != ?", new Object[] {dataEntity.getPkValue() == null ? 0: dataEntity.getPkValue()})};
		if (QueryServiceHelper.exists("bcm_isdimmap", filters)) {
			formView.showTipNotification(ResManager.loadKDString("维度映射列表中已存在相同设置的映射关系，请修改后重试。", "DimMappingTypeStrategy_4", "fi-bcm-business"));
			return false;
		}
	
        return true;
    }


    /**
     * 校验拓展维集成，目标类型为维度默认成员的目标维度 <br>
     * “过程”维度的缺省成员只能是EIRpt。
     */
    private String getXExtTargDimError(String dimNumber, Long tagmemb, Long modelId) {
        // An empty string means the member passes; only the Process dimension has a rule, so any
        // other dimension passes at once.
        String error ="";
        if ("Process".equals(dimNumber)) {
            error = checkXExtProcessTagDim(dimNumber, tagmemb, modelId);
        }
        return error;
    }

	/**
	 * Resolves the EIRpt process member of the model (found by the model's number) and accepts the
	 * member only when its id matches; any other member gets the localized error.
	 */
	private String checkXExtProcessTagDim(String dim, Long memberId, Long modelId) {
		HashMap<String, Long> processDimMap = new HashMap<String, Long>() {
			{
				put("Process", MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EIRpt").getId());
			}
		};
		if(processDimMap.containsKey(dim)){
			if(processDimMap.get(dim).equals(memberId)) {
				return "";
			}
		}
		return ResManager.loadKDString("拓展维集成维度映射时,目标缺省映射必须包含过程，并且默认值必须是报表本币。", "MappingService_19", "fi-bcm-business");
	}

	@Override
    public void closeCallBack(IFormView formView, IDataModel model, ClosedCallBackEvent closedCallBackEvent) {
        // The grid's focused row decides which target row receives the picked members.
        EntryGrid entry = formView.getControl("isdimmaptargentry");
        int row = entry.getEntryState().getFocusRow();

        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

        // A null or empty return, as when the dialog is closed without picking, leaves the row as
        // it was.
        if (listSelectedRows != null && listSelectedRows.size() > 0) {
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
            DynamicObject dynamicObject = (DynamicObject) srcDynCollection.get(row);
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("isdimmaptargdefval");
            // Clearing first makes the new picks replace the row's members instead of adding to
            // them.
            dynamicObjectCollection.clear();

            int index = 0;
            String defaultValue = "";
            for (ListSelectedRow selectDim : listSelectedRows) {
                DynamicObject addNew = dynamicObjectCollection.addNew();
                addNew.set("tagmemb", selectDim.getPrimaryKeyValue());
                addNew.set("targetmemnum", selectDim.getNumber());
                String name = selectDim.getName();
                //编码为空时从维度成员中取编码和名称
                if (selectDim.getNumber() == null) {
                    DynamicObject dimension = MemberReader.getDimensionDynById(dynamicObject.getLong("tagdimension.id"));
                    String memberModel = dimension.getString("membermodel");
                    Long modelId = dimension.getLong("model.id");
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId, memberModel, LongUtil.toLong(selectDim.getPrimaryKeyValue()));
                    addNew.set("targetmemnum", member.getNumber());
                    if (selectDim.getName() == null) {
                        name = member.getName();
                    }
                }
                // Names are joined in pick order, and seq records the same order so fillData later
                // rebuilds the same text.
                if (index == 0) {
                    defaultValue = name;
                } else
                    defaultValue = defaultValue + "," + name;
                addNew.set("tagmemname", name);
                addNew.set("seq", index);
                index++;
            }

            model.setValue("tagdimdefvalue", defaultValue, row);

            // Pushes the changed sub-entry and display text into the model cache.
            model.updateCache();
        }
    }

    @Override
    public List<DefaultMappingVO> generateVO(DynamicObject dataEntity, Boolean isExtendsTable) {
        // Produces one VO per target row; source name and source default stay empty because this
        // mapping type has no source side.
        DynamicObjectCollection tagDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
        List<DefaultMappingVO> returnData = new ArrayList<>();
        for (DynamicObject tagDyn : tagDynCollection) {
            DefaultMappingVO dvo = new DefaultMappingVO();
            String tagname = tagDyn.getDynamicObject("tagdimension").getString("name");
            dvo.setSourceName("");
            dvo.setTargetName(tagname);
            dvo.setMappingid(tagDyn.getLong("id"));

            DynamicObjectCollection tagDynDefCollection = tagDyn.getDynamicObjectCollection("isdimmaptargdefval");
            String defaultValue = "";
            int index = 0;

            // Joins member names with commas in sub-entry order, as fillData and closeCallBack do.
            for (DynamicObject tagDyndef : tagDynDefCollection) {
                String name = tagDyndef.getString("tagmemname");
                if (index == 0) {
                    defaultValue = name;
                } else
                    defaultValue = defaultValue + "," + name;
                index++;
            }
            dvo.setTargetDef(defaultValue);
            dvo.setSourceDef("");

            // For extension tables, the header's inheritance scheme, filter condition and value,
            // reserved field and data type are copied into every VO.
            if (isExtendsTable) {
                dvo.setInheritanceScheme(dataEntity.getLong("inheritancescheme_id"));
                dvo.setDataFilterCondition(dataEntity.getLong("datafiltercondition_id"));
                dvo.setFilterValue(dataEntity.getString("filtervalue"));
                dvo.setReservedField(dataEntity.getString("reservedfield"));
                dvo.setDatatype(dataEntity.getString("datatype"));
            }

            returnData.add(dvo);//一个返回一条
        }
        return returnData;
    }

    @Override
    public MemAndComVO generateMemAndComVO(DynamicObject mappingDyn) {
        // Always throws, so callers must not request member-and-combination VOs from this mapping
        // type.
        throw new IllegalAccessError();
    }
}
