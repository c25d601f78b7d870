/*
 * Deletes every stored row that belongs to one or more consolidation models, then the model
 * records, and also clears caches, OLAP cubes and EPM-side tables. In clearModels,
 * getAllEntityTable lists the candidate entities from metadata. Each entity is then skipped,
 * cleared with raw SQL, or deleted through a model filter worked out from its properties. A
 * failure on one entity is logged and the loop goes on. deleteEpbsTableDatas does the same for a
 * caller-supplied entity list on the EPM route, and hands the preset-parameter entity to
 * updateEpbsParams, which removes only its entry rows.
 */
package kd.fi.bcm.business.dimension.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.CloudTypeEnum;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

public class ModelDataClearUtils {

    private static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelDataClearUtils.class);

    /**
     * Only entities of these two model types are candidates for clearing.
     */
    private static final String[] modelTypes = new String[]{"BillFormModel","BaseFormModel"};

    /**
     * clearModels skips the entities named here, so their rows stay.
     */
    private static final List<String> ignoreEntitys =  Arrays.asList(
            "bcm_checkrecord_inh","bcm_epmclient_info","bcm_invcasepagedimrun","bcm_tdp_datacenter"
    );


    /**
     * Reads entity ids from bos_entityobject. It keeps entities of the CM application whose id
     * starts with bcm_, and drops bcm_eb_ ones, the four listed ids and any entity whose model
     * type is not in modelTypes. The result is a HashSet, so its iteration order, and with it the
     * deletion order in clearModels, is not fixed.
     */
    public static Set<String> getAllEntityTable () {
        QFBuilder qf = new QFBuilder("bizappid.number","=", ApplicationTypeEnum.CM.getAppnum());
        qf.add("id","like", "bcm_%");
        qf.add("id","not like", "bcm_eb_%");
        qf.add("id","not in", new String[] {"bcm_currencytmpl","bcm_analysischart","bcm_analysischartaccount","bcm_analysisthemetype"});
        qf.add("modeltype","in", modelTypes);
        DynamicObjectCollection doc = QueryServiceHelper.query("bos_entityobject", "id", qf.toArray());

        Set<String> tableEntitys = new HashSet<>();
        for(DynamicObject dy : doc){
            tableEntitys.add(dy.getString("id"));
        }
        return tableEntitys;
    }

    /**
     * Single-model shortcut: the long is boxed into a one-element varargs array.
     */
    public static void clearModelData(long modelId){
        clearModels(modelId);
    }

    /**
     * modelId holds model primary keys and every filter below uses them with "in". The bcm_model
     * rows are removed only after the dependent entities have been processed.
     */
    public static void clearModels(Object... modelId){
        Set<String> forms = getAllEntityTable();
        QFilter filter =null;
        for(String entity : forms){
            if(ignoreEntitys.contains(entity)){
                continue;
            }
            // This entity is not deleted through the ORM. Its rows are removed with SQL on
            // t_bcm_structoficentity and its language table, keyed by fmodelid.
            if("bcm_icmembertree".equals(entity)){
                try{
                    // Ids are joined into an in-list, for example models 1001 and 1002 give "in
                    // (1001,1002)".
                    List<String> mIds = Arrays.stream(modelId).map(x->String.valueOf(x)).collect(Collectors.toList());
                    String modelStr =String.join(",",mIds);
                    String sql ="delete from t_bcm_structoficentity where fmodelid in ("+ modelStr+ ")";
                    String sql_l ="delete from t_bcm_structoficentity_l where fid in (select fid from t_bcm_structoficentity where fmodelid in ("+ modelStr+ "))";
                    // the language rows are found through the main table, so they go first
                    LOG.info("model_transfer_rollback clear data: t_bcm_structoficentity_l, begin");
                    DB.execute(DBRoute.of("bcm"),sql_l);
                    LOG.info("model_transfer_rollback clear data: t_bcm_structoficentity, begin");
                    DB.execute(DBRoute.of("bcm"),sql);
                }catch (Exception e){
                    LOG.error("model_transfer_rollback clear data: t_bcm_structoficentity, error",e);
                }
                // Skips the generic filter path below, whether or not the SQL succeeded.
                continue;
            }
            try {
                // The alias is the physical table name, and entities whose table does not exist on
                // the bcm route are skipped.
                String table = EntityMetadataCache.getDataEntityType(entity).getAlias();
                if(StringUtils.isEmpty(entity) || !DB.exitsTable(BCMConstant.DBROUTE,table)){
                    continue;
                }
                DataEntityPropertyCollection dy = EntityMetadataCache.getDataEntityType(entity).getProperties();
                // Keeps properties that reference bcm_model as base data and have a stored column
                // alias. Only the first of them is used as the filter field.
                List<IDataEntityProperty> modelList = dy.stream().filter(x->(x instanceof BasedataProp) && (((BasedataProp) x).getBaseEntityId().equals("bcm_model")) && StringUtils.isNotEmpty(x.getAlias())).collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(modelList)){
                    filter =new QFilter(modelList.get(0).getName(),"in", modelId);
                }else if(dy.get("taskcatalog.model")!=null){
                    // Fallback chain: each name is looked up in the property collection in turn,
                    // and the first one present decides the filter field.
                    filter =new QFilter("taskcatalog.model","in", modelId);
                } else if(dy.get("template.model")!=null){
                    filter =new QFilter("template.model","in", modelId);
                }else if(dy.get("noteinfo.model")!=null){
                    filter =new QFilter("noteinfo.model","in", modelId);
                }else if(dy.get("modelid")!=null){
                    filter =new QFilter("modelid", "in", modelId);
                }else if(dy.get("issueid")!=null){
                    filter =new QFilter("issueid", "in", modelId);
                }else if(dy.get("guidemenuids.model")!=null){
                    filter =new QFilter("guidemenuids.model","in", modelId);
                }else if("bcm_rateplanscenes".equals(entity)){
                    filter = new QFilter("scene.model", "in", modelId);
                }else if("bcm_extenddata".equals(entity) || "bcm_extenddata_bus".equals(entity)){
                    // Extended-data entities store the model's shownumber, not its id, so the
                    // numbers are read from bcm_model first. If none of the ids exist, the entity
                    // is skipped.
                    QFilter qf = new QFilter("id","in", modelId);
                    DynamicObjectCollection modelNums = QueryServiceHelper.query("bcm_model", "id, shownumber",qf.toArray());
                    if(modelNums == null || modelNums.isEmpty()){
                        continue;
                    }
                    Set<String> shownumbers = modelNums.stream().map(x->x.getString("shownumber")).collect(Collectors.toSet());
                    filter =new QFilter("modelnumber", "in", shownumbers);
                } else {
                    continue;
                }
                LOG.info(String.format("model_transfer_rollback clear data: %s, begin", entity));
                // One filtered ORM delete removes this entity's rows for all the given models at
                // once.
                DeleteServiceHelper.delete(entity,new QFilter[]{filter});
            } catch (Exception e) {
                LOG.error(String.format("model_transfer_rollback clear data: %s, error", entity), e);
            }
        }

        // Runs after the loop even when single entities failed, because those errors were caught
        // inside it.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_model"), modelId);
    }

    /**
     * Removes only the bcm_model row for this id. Unlike clearModels, it does not touch dependent
     * entities.
     */
    public static void deleteModel(long modelId){
        BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_model"), new Object[]{modelId});
    }

    /**
     * Drops the catalog key from the local "_bcm." application cache, invalidates the global
     * CommonCache, and publishes a message to clear CommonCache by type.
     */
    public static void reMoveCatalogCache(String catalog){
        AppCache.get("_bcm.").remove(catalog);
        GlobalCacheServiceHelper.invalidateAnyCache(CacheTypeEnum.CommonCache);
        MQMessagePublisherServiceHelper.publishClearAllCacheByType(CacheTypeEnum.CommonCache);
    }

    /**
     * Each row's number field is taken as a cube name, and cubes that do not exist are skipped
     * rather than dropped.
     */
    public static void clearCubes(DynamicObjectCollection numbers){
        numbers.iterator().forEachRemaining((obj)-> {
            String cubeName = obj.getString("number");
            if(OlapServiceHelper.isExistCube(cubeName)){
                OlapServiceHelper.dropCubeSchemes(cubeName);
            }
        });
    }

    public static void deleteEpbsTableDatas(DynamicObject[] dys,List<String> entitys){
        QFilter filter =null;
        // Model ids are the primary keys of dys. With none, the method returns before touching any
        // table, including epbs_model.
        Set<Object> modelIds = Arrays.stream(dys).map(x->x.getPkValue()).collect(Collectors.toSet());
        if(modelIds.size() ==0){
            return;
        }
        for(String entity : entitys){
            String table = EntityMetadataCache.getDataEntityType(entity).getAlias();
            // Table existence is checked on the EPM route here, not on the bcm route that
            // clearModels uses.
            if(StringUtils.isEmpty(entity) || !DB.exitsTable(BCMConstant.EPM,table)){
                continue;
            }
            if("epbs_preset_param".equals(entity)){ //special deal
                updateEpbsParams(entity,modelIds);
                continue;
            }
            DataEntityPropertyCollection dy = EntityMetadataCache.getDataEntityType(entity).getProperties();
            List<IDataEntityProperty> modelList = dy.stream().filter(x->(x instanceof BasedataProp) && (((BasedataProp) x).getBaseEntityId().equals("bcm_model")) && StringUtils.isNotEmpty(x.getAlias())).collect(Collectors.toList());
            // There is no fallback chain here, unlike clearModels: an entity without a stored
            // bcm_model reference is skipped.
            if(!CollectionUtils.isEmpty(modelList)){
                filter =new QFilter(modelList.get(0).getName(),"in", modelIds);
            }else{
                continue;
            }
            DeleteServiceHelper.delete(entity,new QFilter[]{filter});
        }

        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("epbs_model"), modelIds.toArray(new Object[]{}));
    }

    /**
     * Does not delete preset-parameter headers. It only removes their entry rows that point at the
     * given models.
     */
    private static void updateEpbsParams(String entity,Set<Object> modelIds){
        QFilter qf = new QFilter("entryentity.model", "in", modelIds);
        // First finds the headers that have at least one matching entry. If there are none, there
        // is nothing to do.
        DynamicObjectCollection paramDys = QueryServiceHelper.query(entity, "id",qf.toArray());
        if(org.apache.commons.collections.CollectionUtils.isEmpty(paramDys)){
           return;
        }
        Set<Long> ids = paramDys.stream().map(x->x.getLong("id")).collect(Collectors.toSet());
        QFilter qf1 =new QFilter("id", "in", ids);
        qf1.and("entryentity.model", "in", modelIds);
        // The second query returns one row per matching entry, limited to those headers and those
        // models.
        DynamicObjectCollection saveDys = QueryServiceHelper.query(entity, "entryentity.id",qf1.toArray());

        if(saveDys.size()>0){
            Set<String> entryIds = saveDys.stream().map(x->x.getString("entryentity.id")).collect(Collectors.toSet());
            // The entry table's physical name comes from the alias of the entryentity metadata.
            String entryTable = ((EntityType)EntityMetadataCache.getDataEntityType("epbs_preset_param").getAllEntities().get("entryentity")).getAlias();
            StringBuilder sbIds = new StringBuilder(100);
            for(String pk : entryIds){
                sbIds.append(pk);
                sbIds.append(",");
            }
            // Removes the trailing comma, for example "11,12," becomes "11,12". The size check
            // above keeps the builder from being empty.
            sbIds.replace(sbIds.length()-1,sbIds.length(),"");
            String sql = "delete from "+entryTable +" where fentryid in ("+sbIds+");";
            DB.execute(DBRoute.of(CloudTypeEnum.EPM.name()), sql);
        }
    }

}
