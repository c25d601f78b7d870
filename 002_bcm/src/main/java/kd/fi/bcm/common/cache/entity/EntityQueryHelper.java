/*
 * Loads, for one model found by number, the change history of its entity members and returns it
 * grouped per member id. Business changes come from a direct SQL join on the bcm database route,
 * and name changes from an ORM query on bcm_entitymembertree. Both keep the sequence order within
 * each list. Each method wraps every list and the map as unmodifiable before returning, and an
 * empty result gives an empty map.
 */
package kd.fi.bcm.common.cache.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

public class EntityQueryHelper {
    /**
     * 查询业务变更缓存信息
     *
     * @param modelNum modelNum
     * @return 变更数据
     */
    public static Map<Long,List<EntityBizRecord>> queryBizChangeRecord( String modelNum ) {
       Long modelId=MemberReader.findModelIdByNum(modelNum);
        Map<Long,List<EntityBizRecord>> result = new HashMap<>(16);
        // Rows are keyed by the structure row's fid and ordered by fseq, so appending them one by
        // one leaves each member's list in sequence order.
        String sql="select b.fid, a.fentityid, a.fchangetype, a.feffdate, a.fexpdate from t_bcm_entitybizrecord a inner join t_bcm_structofent b on b.fid=a.fid where b.fmodelid = ? order by A.fseq asc";
        // The try-with-resources block closes the DataSet even when reading a row fails.
        try(DataSet ds=DB.queryDataSet("find_bizchange_bcm_entitymembertree",DBRoute.of("bcm"),sql,new Object[]{modelId});) {
            while (ds != null && ds.hasNext()) {
                Row row=ds.next();
                result.computeIfAbsent(row.getLong("fid"),k->new LinkedList<>())
                        .add(new EntityBizRecord(row.getLong("fentityid"), row.getString("fchangetype"), row.getDate("feffdate"), row.getDate("fexpdate")));
            }
        }
        for(Map.Entry<Long, List<EntityBizRecord>> entry : result.entrySet()){
            // Replacing values through the entry does not change the map's structure, so it is
            // allowed while iterating.
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * 查询名称变更缓存信息
     *
     * @param modelNum modelNum
     * @return 变更数据
     */
    public static Map<Long,List<EntityNameRecord>> queryNameChangeRecord( String modelNum ) {
        Long modelId=MemberReader.findModelIdByNum(modelNum);
        Map<Long,List<EntityNameRecord>> result = new HashMap<>(16);

        // Filtering on the model and sorting by the entry seq makes each member's list follow
        // entry order, as with the business records.
        DynamicObjectCollection doc=QueryServiceHelper.query("bcm_entitymembertree",
                "id,namechangerds.id,namechangerds.nameeffdate,namechangerds.nameexpdate,namechangerds.namerds, namechangerds.simplenamerds",
                new QFilter[]{new QFilter("model","=",modelId)},"namechangerds.seq asc");
       if(doc!=null&&!doc.isEmpty()){
           doc.forEach(e->{
              // Rows whose entry id is 0 carry no name change and are skipped, so such members get
              // no key in the result.
              if(e.getLong("namechangerds.id")!=0){
                  result.computeIfAbsent(e.getLong("id"), k->new LinkedList<>())
                          .add(new EntityNameRecord(e.getLong("namechangerds.id"),
                          e.getString("namechangerds.namerds"), e.getString("namechangerds.simplenamerds"),e.getDate("namechangerds.nameeffdate"), e.getDate("namechangerds.nameexpdate")));
              }
           });
       }
        for(Map.Entry<Long, List<EntityNameRecord>> entry : result.entrySet()){
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        return Collections.unmodifiableMap(result);
    }
}
