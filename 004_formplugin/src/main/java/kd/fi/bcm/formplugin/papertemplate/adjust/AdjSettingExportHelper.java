/*
 * Builds an Excel export of adjustment settings for one model. It selects bcm_adjsetting records
 * by model and optional ids, copies each into a new bcm_adjsetting_import object, and passes the
 * copies to ExportUtil together with the import template found for that entity. Debit and credit
 * values on each entry are turned into the number and name of the matching extension field of the
 * given paper template, or into the localized balance label for Bn(). The result pairs the string
 * ExportUtil.export returns with the copied objects, so the caller gets both the export output and
 * the data written.
 */
package kd.fi.bcm.formplugin.papertemplate.adjust;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class AdjSettingExportHelper {
    /**
     * Formula text that marks a debit or credit as the balancing amount; it is copied through
     * verbatim instead of being looked up as a field id.
     */
    private static final String BN_FUN = "Bn()";

    /**
     * ids narrows the export to those settings, while null or empty exports every setting of the
     * model; templateId picks the paper template whose extension fields resolve debit and credit
     * ids; throws KDBizException when no import template is configured.
     */
    public static Pair<String, DynamicObject[]> exportAdjSetting(String routeAppId, long modelId, long templateId, Set<Long> ids) throws IOException {
        QFBuilder filterParam = new QFBuilder();
        filterParam.add("model", "=", modelId);
        if (ids != null && !ids.isEmpty()) {
            filterParam.add("id", "in", ids);
        }
        String strName = ResManager.loadKDString("内部交易抵销模板分录设置", "AdjSettingExportHelper_0", "fi-bcm-formplugin", new Object[0]);
        // The file name is the localized title followed by a 14-digit timestamp from the
        // yyyyMMddHHmmss pattern, which separates exports made in different seconds.
        String filterName = strName + DateTimeUtils.format(TimeServiceHelper.now(), "yyyyMMddHHmmss") + ".xlsx";


        // Both conditions must hold: the template numbered bcm_adjsetting_import_IMPT_S that is
        // bound to the bcm_adjsetting_import entity; the query below asks for at most one key.
        QFilter[] filters = {new QFilter("number", "=", "bcm_adjsetting_import_IMPT_S"),
                new QFilter("bizobject.number", "=", "bcm_adjsetting_import")};

        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("AdjSettingExportHelper.exportAdjSetting", "bos_importtemplate", filters, "", 1);

        if (pkIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("模板不能为空", "AbjustExportUtil_0", "fi-bcm-formplugin", new Object[0]));
        }


        // Maps each extension field id, as a string, to its query row; the query yields one row
        // per template field, and on duplicate ids the first row is kept, so the lookups below
        // match the string stored in an entry's debit or credit.
        Map<String, DynamicObject> fieldMap =QueryServiceHelper.query("bcm_papertemplate","id,papertemplatefield.extmodelfield.extfield.id,papertemplatefield.extmodelfield.extfield.name,papertemplatefield.extmodelfield.extfield.number,papertemplatefield.extmodelfield.extfield.datatype",
                new QFilter[]{new QFilter("model","=",LongUtil.toLong(modelId)),new QFilter("id","=",LongUtil.toLong(templateId))}).stream().collect(Collectors.toMap(k -> k.getString("papertemplatefield.extmodelfield.extfield.id"),v -> v,(v1,v2) -> v1));


        // Settings come from the cached load, and the array keeps the order of the returned map's
        // values.
        DynamicObject[] adjSettings = BusinessDataServiceHelper.loadFromCache("bcm_adjsetting", filterParam.toArray()).values().toArray(new DynamicObject[]{});

        // The import array has one slot per setting and is filled in the same order by the counter
        // i.
        DynamicObject[] adjSettingImportData =new DynamicObject[adjSettings.length];
        int i = 0;
        for (DynamicObject srcDy : adjSettings) {
            DynamicObject descDy = BusinessDataServiceHelper.newDynamicObject("bcm_adjsetting_import");
            descDy.set("number", srcDy.get("number"));
            descDy.set("name", srcDy.get("name"));
            descDy.set("status", srcDy.get("status"));
            // The source field businesstype is stored under businesstypenum in the import entity.
            descDy.set("businesstypenum", srcDy.get("businesstype"));
            descDy.set("journaltype", srcDy.get("journaltype"));
            descDy.set("islinkage", srcDy.get("islinkage"));
            descDy.set("process", srcDy.get("process"));
            descDy.set("adjustcatalog", srcDy.get("adjustcatalog"));
            descDy.set("description", srcDy.get("description"));
            DynamicObjectCollection desEntryEntity = descDy.getDynamicObjectCollection("entryentity");

            for (DynamicObject srcEntry : srcDy.getDynamicObjectCollection("entryentity")) {
                // Every source entry gets exactly one target row, even when all its dimension
                // values are empty, so entry counts match between source and export.
                DynamicObject desEntry = desEntryEntity.addNew();
                // Each dimension's class type is copied only together with a non-null dynamic
                // value; when the value is null both columns stay unset on the target row.
                if (srcEntry.get("accountdyn") != null) {
                    desEntry.set("accountclasstype", srcEntry.get("accountclasstype"));
                    desEntry.set("accountdyn", srcEntry.get("accountdyn"));
                }
                if (srcEntry.get("audittraildyn") != null) {
                    desEntry.set("audittrailclasstype", srcEntry.get("audittrailclasstype"));
                    desEntry.set("audittraildyn", srcEntry.get("audittraildyn"));
                }
                if (srcEntry.get("dim1dyn") != null) {
                    desEntry.set("dim1classtype", srcEntry.get("dim1classtype"));
                    desEntry.set("dim1dyn", srcEntry.get("dim1dyn"));
                }
                if (srcEntry.get("dim2dyn") != null) {
                    desEntry.set("dim2classtype", srcEntry.get("dim2classtype"));
                    desEntry.set("dim2dyn", srcEntry.get("dim2dyn"));
                }
                if (srcEntry.get("dim3dyn") != null) {
                    desEntry.set("dim3classtype", srcEntry.get("dim3classtype"));
                    desEntry.set("dim3dyn", srcEntry.get("dim3dyn"));
                }
                if (srcEntry.get("dim4dyn") != null) {
                    desEntry.set("dim4classtype", srcEntry.get("dim4classtype"));
                    desEntry.set("dim4dyn", srcEntry.get("dim4dyn"));
                }
                if (srcEntry.get("dim5dyn") != null) {
                    desEntry.set("dim5classtype", srcEntry.get("dim5classtype"));
                    desEntry.set("dim5dyn", srcEntry.get("dim5dyn"));
                }
                if (srcEntry.get("dim6dyn") != null) {
                    desEntry.set("dim6classtype", srcEntry.get("dim6classtype"));
                    desEntry.set("dim6dyn", srcEntry.get("dim6dyn"));
                }
                if (srcEntry.get("datasortdyn") != null) {
                    desEntry.set("datasortclasstype", srcEntry.get("datasortclasstype"));
                    desEntry.set("datasortdyn", srcEntry.get("datasortdyn"));
                }
                if (srcEntry.get("multigaapdyn") != null) {
                    desEntry.set("multigaapclasstype", srcEntry.get("multigaapclasstype"));
                    desEntry.set("multigaapdyn", srcEntry.get("multigaapdyn"));
                }
                if (srcEntry.get("changetypedyn") != null) {
                    desEntry.set("changetypeclasstype", srcEntry.get("changetypeclasstype"));
                    desEntry.set("changetypedyn", srcEntry.get("changetypedyn"));
                }
                desEntry.set("entity", srcEntry.get("entity"));
                desEntry.set("mycompany", srcEntry.get("mycompany"));
                desEntry.set("opcompany", srcEntry.get("opcompany"));

                // Debit takes precedence: credit is examined only when debit is empty, so an entry
                // with both set exports just its debit columns.
                if(StringUtils.isNotEmpty(srcEntry.getString("debit"))) {

                    if(BN_FUN.equals(srcEntry.getString("debit"))) {
                        desEntry.set("debitnumber", BN_FUN);
                        desEntry.set("debitname",ResManager.loadKDString("平衡数", "RptFormulaPlugin_bn", "fi-bcm-formplugin", new Object[0]));
                    }else {
                        // A debit id not found among the template's extension fields leaves
                        // debitnumber and debitname unset instead of failing.
                        if(fieldMap.containsKey(srcEntry.getString("debit"))){
                            DynamicObject fieldEntry = fieldMap.get(srcEntry.getString("debit"));
                            desEntry.set("debitnumber", fieldEntry.getString("papertemplatefield.extmodelfield.extfield.number"));
                            desEntry.set("debitname", fieldEntry.getString("papertemplatefield.extmodelfield.extfield.name"));
                        }
                    }

                }else if(StringUtils.isNotEmpty(srcEntry.getString("credit"))) {
                    if(BN_FUN.equals(srcEntry.getString("credit"))) {
                        desEntry.set("creditnumber", BN_FUN);
                        desEntry.set("creditname",ResManager.loadKDString("平衡数", "RptFormulaPlugin_bn", "fi-bcm-formplugin", new Object[0]));
                    }else {
                        // Same rule as for debit: an unknown credit id leaves creditnumber and
                        // creditname empty.
                        if(fieldMap.containsKey(srcEntry.getString("credit"))){
                            DynamicObject fieldEntry = fieldMap.get(srcEntry.getString("credit"));
                            desEntry.set("creditnumber", fieldEntry.getString("papertemplatefield.extmodelfield.extfield.number"));
                            desEntry.set("creditname", fieldEntry.getString("papertemplatefield.extmodelfield.extfield.name"));
                        }
                    }
                }

            }
            adjSettingImportData[i]=descDy;
            i++;
        }
        // The first template key is used; the case with no key was already rejected above.
        return Pair.onePair(ExportUtil.export(adjSettingImportData, pkIds.get(0), routeAppId, "bcm_adjsetting_import", filterName),adjSettingImportData);
    }

}
