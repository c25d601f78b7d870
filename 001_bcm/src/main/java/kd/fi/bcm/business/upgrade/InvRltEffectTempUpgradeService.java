/*
 * Moves investment penetration template links from the old template tables into
 * t_bcm_invrlteffecttemp. Models are processed in groups of ten. For each group, queryRltByModel
 * collects relation ids from t_bcm_invrelation and t_bcm_dynamicstockratio. findNeedUpgrade then
 * drops every model that already has rows in the new table. Finally, old2NewTable reads the
 * remaining ids' template rows from t_bcm_invrelation_temp and t_bcm_dynstockratiotemp and inserts
 * them with new entry ids in one transaction.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.util.BatchProcessHelper;

/**
 *
 * 投资穿透模板配置结构发生变更，
 * 此处升级将旧结构的模板配置迁移到 t_bcm_invrlteffecttemp
 *
 */
public class InvRltEffectTempUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        doUpgrade(queryAllModel());
        return success();
    }

    /**
     * Model ids are added to the batch one at a time. A full batch of ten is migrated as soon as
     * it fills, and any partial batch is migrated after the loop.
     */
    public void doUpgrade(Collection<Long> modelIds) {
        Iterator<Long> iterator = modelIds.iterator();
        List<String> batch = new LinkedList<>();
        while(iterator.hasNext()) {
            Long modelId = iterator.next();
            batch.add(String.valueOf(modelId));
            upgradeIfTrue(batch.size() == 10, batch);
        }
        upgradeIfTrue(!batch.isEmpty(), batch);
    }

    private void upgradeIfTrue(boolean isUpgrade, List<String> modelIds) {
        if (isUpgrade) {
            Pair<Map<String,Long>,Multimap<Long,String>> pair = queryRltByModel(modelIds);
            // A group whose models have no relations returns here, before the batch is cleared.
            if (pair.p2.isEmpty()) {
                return;
            }
            List<String> needUpdateRltIds = findNeedUpgrade(pair);
            old2NewTable(needUpdateRltIds);
            modelIds.clear();
        }
    }

    private List<String> findNeedUpgrade(Pair<Map<String,Long>,Multimap<Long,String>> pair) {
        Map<String,Long> id2Model = pair.p1;
        Multimap<Long,String> model2Ids = pair.p2;
        // Existing ids are checked in chunks of 5000 to keep each IN list bounded. If any relation
        // id of a model is already present, all of that model's ids are removed. For example, if
        // model 7 has ids a and b and a already exists, b is skipped as well.
        BatchProcessHelper.batchConsume(new ArrayList<>(id2Model.keySet()),5000, group -> {
                    String sql = "select fid from t_bcm_invrlteffecttemp where fid in (%1$s)";
                    String sql_ = String.format(sql,String.join(",",group));
                    DataSet rs = DB.queryDataSet("select_Rlt_temp_001", DBRoute.of("bcm"),sql_);
                    while (rs.hasNext()) {
                        Row row = rs.next();
                        String id = row.getString("fid");
                        // An id that is missing from the map falls back to model 0.
                        Long modelId = id2Model.getOrDefault(id,0L);
                        model2Ids.removeAll(modelId);
                    }
        });

        List<String> rltIds = new LinkedList<>();
        // The multimap's values are flattened into one list of ids that still need migrating.
        model2Ids.forEach((k,v)->{
            rltIds.add(v);
        });
        return rltIds;
    }

    private void old2NewTable(Collection<String> needUpdateRltIds) {
        if (needUpdateRltIds.isEmpty()) {
            return;
        }

        List<Object[]> modelIds = new LinkedList<>();
        GlobalIdDistributer idBuilder = new GlobalIdDistributer();
        // Both old template tables are read in chunks of 5000, and their rows go into one list of
        // insert parameters.
        BatchProcessHelper.batchConsume(new ArrayList<>(needUpdateRltIds),5000,group-> {
            String querySql = "select fid,fpkid,fbasedataid from t_bcm_invrelation_temp where fid in (%1$s)";
            String finalSql = String.format(querySql,String.join(",",group));
            DataSet rs = DB.queryDataSet("select_Rlt_temp_000",DBRoute.of("bcm"),finalSql);
            while (rs.hasNext()) {
                Row next = rs.next();
                Object[] row = new Object[3];
                // Each row keeps the old template fid and gets a new entry id from the shared
                // distributer. Its base data id becomes the new template id.
                row[0] = next.getLong("fid");
                row[1] = idBuilder.getLongId();
                row[2] = next.getLong("fbasedataid");
                modelIds.add(row);
            }
        });
        BatchProcessHelper.batchConsume(new ArrayList<>(needUpdateRltIds),5000,group-> {
            String querySqlDy = "select fid,fpkid,fbasedataid from t_bcm_dynstockratiotemp where fid in (%1$s)";
            String finalSqlDy = String.format(querySqlDy,String.join(",",group));
            DataSet rsDy = DB.queryDataSet("select_RltDy_temp_000",DBRoute.of("bcm"),finalSqlDy);
            while (rsDy.hasNext()) {
                Row next = rsDy.next();
                Object[] row = new Object[3];
                row[0] = next.getLong("fid");
                row[1] = idBuilder.getLongId();
                row[2] = next.getLong("fbasedataid");
                modelIds.add(row);
            }
        });

        // Fixed values: sequence 0, template type "bcm_invelimtemplatebase", an exception flag of
        // '0' and group 0.
        String insertSql = "INSERT INTO t_bcm_invrlteffecttemp (fid, fentryid, fseq, ftemtype, ftempid, fisexcept, fgroupid) VALUES(?, ?, 0, 'bcm_invelimtemplatebase', ?, '0', 0)";
        if (!modelIds.isEmpty()) {
            // All inserts for the current group of models run in a single transaction.
            PlatUtil.executeWithTX(tx->{
                DB.executeBatch(DBRoute.of("bcm"),insertSql,modelIds);

            });
        }
    }

    private List<Long> queryAllModel() {
        String sql = "select fid from t_bcm_model";
        DataSet rs = DB.queryDataSet("select_model_000",DBRoute.of("bcm"),sql);
        List<Long> modelIds = new LinkedList<>();
        while (rs.hasNext()) {
            Row next = rs.next();
            Long id = next.getLong("fid");
            modelIds.add(id);
        }
        return modelIds;
    }

    /**
     * Returns two views of the same relation ids: id to model, and model to ids. Rows from both
     * relation tables are merged, and an id found in both tables keeps the model from the second
     * query.
     */
    private Pair<Map<String,Long>,Multimap<Long,String>> queryRltByModel(Collection<String> modelStrIds) {
        String sql = "select fid,fmodelid from t_bcm_invrelation where fmodelid in (%1$s)";
        String finalSql = String.format(sql,String.join(",",modelStrIds));
        Map<String,Long> id2Model = new HashMap<>(16);
        Multimap<Long,String> model2Ids = HashMultimap.create();
        try(DataSet ds = DB.queryDataSet("select_InvRlt_000",DBRoute.of("bcm"),finalSql)){
            while (ds.hasNext()) {
                Row next = ds.next();
                Long modelId = next.getLong("fmodelid");
                String id = next.getString("fid");
                id2Model.put(id,modelId);
                model2Ids.put(modelId,id);
            }
        }
        String sqlDy = "select fid,fmodelid from t_bcm_dynamicstockratio where fmodelid in (%1$s)";
        String finalSqlDy = String.format(sqlDy,String.join(",",modelStrIds));
        try(DataSet rsDy = DB.queryDataSet("select_InvRltDy_000",DBRoute.of("bcm"),finalSqlDy)){
            while (rsDy.hasNext()) {
                Row next = rsDy.next();
                Long modelId = next.getLong("fmodelid");
                String id = next.getString("fid");
                id2Model.put(id,modelId);
                model2Ids.put(modelId,id);
            }
        }
        return Pair.onePair(id2Model,model2Ids);
    }
}
