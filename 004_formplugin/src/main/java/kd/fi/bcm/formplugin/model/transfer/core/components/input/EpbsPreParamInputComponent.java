/*
 * Imports preset parameter records, rewriting the ids inside their JSON params text and saving by
 * number. After the inherited reference remap, updateEntityReferPK parses each entryentity row's
 * params, swaps in new org, basedata and scenario ids, sets the current user and time, and writes
 * the JSON back. saveData then looks up which numbers already exist in the database. Existing ones
 * get a fresh entry row inserted by raw SQL through updateData, and the rest are saved as new
 * bills.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.CloudTypeEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

import org.apache.commons.lang3.StringUtils;

@TransferComponent(
     entityNumber="epbs_preset_param"
)
public class EpbsPreParamInputComponent extends CommonBillInputComponent {
    private static final Log LOG = LogFactory.getLog(EpbsPreParamInputComponent.class);

    public EpbsPreParamInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK() {
        super.updateEntityReferPK();
        // Only rows of the entry named entryentity carry params, so header rows get just the
        // inherited remap.
        if ("entryentity".equals(entityName.getEntryName())) {
            iteratorBatchProcess(row ->{
                String params = row.getString("params");
                JSONObject jsonObject = null;
                if (StringUtils.isNotEmpty(params)) {
                    try {
                        jsonObject = JSON.parseObject(params);

                    } catch (Exception e) {
                        // Params that fail to parse end only this row's lambda, so the row keeps
                        // its original text and the next row is still processed.
                        return;
                    }

                    if (jsonObject != null) {
                        replaceOrgAndUserId(jsonObject);
                        replaceSceneIds(jsonObject);
                        row.set("params",jsonObject.toJSONString());
                    }
                }
            });
        }
    }

    /**
     * 修正场景新id
     * @param jsonObject
     */
    private void replaceSceneIds(JSONObject jsonObject) {
        // Each scenario id that the exchanger maps is stored back as a long, and unmapped ids stay
        // as they were.
        JSONArray scenarios = jsonObject.getJSONArray("scenario");
        if (scenarios != null && scenarios.size() > 0) {
            for(int i = 0; i < scenarios.size(); i++) {
                String sceneId = String.valueOf(scenarios.get(i));
                Object newId = pkExchanger.getNewPK(new RecordLocator(entityName, "params", sceneId),Optional.of(new EntityName("bcm_scenemembertree")),sceneId, Boolean.FALSE);
                if (newId != null) {
                    scenarios.set(i,Long.parseLong(newId.toString()));
                }
            }
        }

    }


    /**
     * 替换人员及组织内码
     */
    private void replaceOrgAndUserId(JSONObject jsonObject) {
        // Each entry element is cast to JSONObject, so the array must hold only objects.
        JSONArray entryentity = jsonObject.getJSONArray("entryentity");
        long curUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        if (entryentity != null && entryentity.size() > 0) {
            entryentity.forEach(ele ->{
                JSONObject entryJson = (JSONObject)ele;
                String basedatatype = entryJson.getString("basedatatype");
                Long id = entryJson.getLong("entity");
                // basedatatype names the target entity for the exchange, so an entry needs both it
                // and a non-zero id to be remapped.
                if (StringUtils.isNotEmpty(basedatatype) && id != null && id != 0) {
                    String idStr = String.valueOf(id);
                    Object newId = pkExchanger.getNewPK(new RecordLocator(entityName, "params", idStr),Optional.of(new EntityName(basedatatype)),idStr, Boolean.FALSE);
                    if (newId != null) {
                        entryJson.put("entity",newId);
                    }
                }
                Long userId = entryJson.getLong("userId");
                // Any non-zero userId becomes the current user, and every modifyTime present
                // receives the same Date taken once above.
                if (userId != null && userId != 0) {
                    entryJson.put("userId",curUserId);
                }
                if (entryJson.get("modifyTime") != null) {
                    entryJson.put("modifyTime",date);
                }
            });
        }
    }


    @Override
    public void saveData() {
        // Nothing is saved when saving is turned off or there are no rows.
        if (!isRequireSave() || billOrEntries.isEmpty()) {
            return;
        }
        OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", Boolean.TRUE.toString());
        DynamicObjectType objectType = billOrEntries.get(0).getValue().getDynamicObjectType();
        Set<String> nums = billOrEntries.stream().map(x -> x.getValue().getString("number")).collect(Collectors.toSet());
        //查询已存在的预置参数，然后取出编码
        DynamicObjectCollection results = QueryServiceHelper.query("epbs_preset_param", "id, number", new QFilter[]{new QFilter("number", "in", nums)});
        Set<String> dataNums = results.stream().map(x -> x.getString("number")).collect(Collectors.toSet());
        //如果number在数据库中存在，则走更新逻辑，否则为新增逻辑
        List<DynamicObject> upDys = billOrEntries.stream().map(x -> x.getValue()).filter(x -> dataNums.contains(x.getString("number"))).collect(Collectors.toList());
        List<DynamicObject> inDys = billOrEntries.stream().map(x -> x.getValue()).filter(x -> !dataNums.contains(x.getString("number"))).collect(Collectors.toList());
        // Updates run before inserts, and any failure is logged with the entity name and then
        // rethrown unchanged.
        try {
            if (upDys.size() > 0) {
                updateData(upDys);
            }
            if (inDys.size() > 0) {
                SaveServiceHelper.save(inDys.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            LOG.error("model_transfer_save_failed on " + objectType.getName() + " on " + e.getMessage(), e);
            throw e;

        }
    }

    private void updateData(List<DynamicObject> upDys) {
        upDys.forEach(ele -> {
           long id = ele.getLong("id");
           // Each existing record's id is set back to the key the exchanger maps it to, and that
           // key becomes fid of the inserted entry row.
           ele.set("id", pkExchanger.getOldPK(Optional.of(new EntityName("epbs_preset_param")), String.valueOf(id),true));
        });
        //插入t_epbs_param_set分录，每条预置参数取第一条分录
        String sql = "INSERT INTO t_epbs_param_set(fid, fentryid, fseq, fmodelid, fparams,fmodifierid, fmodifytime) VALUES (?, ?, 0, ?, ?, ?, ?);";
        List<Object[]> paramsList = new ArrayList<>(upDys.size());
        // One global id is generated per record, so entryIds[i] pairs with upDys.get(i).
        long[] entryIds = GlobalIdUtil.genGlobalLongIds(upDys.size());
        for (int i = 0; i < upDys.size(); i++) {
            DynamicObject dy = upDys.get(i);
            // A record whose entryentity collection is empty throws IndexOutOfBoundsException
            // here.
            DynamicObject entryDy = dy.getDynamicObjectCollection("entryentity").get(0);
            paramsList.add(new Object[]{dy.getLong("id"), entryIds[i], entryDy.getLong("model_id"), entryDy.getString("params"), entryDy.getLong("modifier_id"), entryDy.getDate("modifytime")});

        }
        // The batch runs on the EPM route rather than through the ORM, so the SQL fixes fseq at 0
        // and takes the entry id from entryIds.
        DB.executeBatch(new DBRoute(CloudTypeEnum.EPM.name()),sql, paramsList);
    }
}
