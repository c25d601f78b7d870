/*
 * Copies models from t_bcm_model to t_epbs_model on the EPM route, keeping only models whose
 * freporttype is the CM, RPT or PUB index. It also copies every row of t_bcm_model_l to
 * t_epbs_model_l. The report type column is dropped and replaced by fappnum, the lower-case enum
 * name. Two queries build the parameter arrays first, and if no model passed the filter the method
 * returns before writing anything. Both deletes and then both inserts run in one new transaction,
 * which rolls back on any failure.
 */
package kd.fi.bcm.business.upgrade.epbs;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.CloudTypeEnum;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;
import kd.fi.bcm.business.util.UpgradeUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

/** 
 * 模型
 *  */
public class EpbsModelUpgradeService extends BcmUpgradeService {
    
    @Override
    public Map<String, Object> upgrade() {
        
        List<Object[]> params = new ArrayList<>(16);
        List<Object[]> multiLangParams = new ArrayList<>(16);
        
        // Indexes of the application types whose models are migrated; rows with any other report
        // type are skipped.
        Set<String> epbslist = Sets.newHashSet(ApplicationTypeEnum.CM.getOIndex(), ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex());
        
        String field = "fid,fnumber,fshownumber,fname,fdescription,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fstatus,fenable,freporttype,fdatasource";
        DataSet pageddataSet = DB.queryDataSet(this.getClass().getSimpleName() + ".upgrade", BCMConstant.DBROUTE,
                String.format("select %s from t_bcm_model", field));
        List<Long> pkIds = new ArrayList<Long>(16);
        String[] split = field.split(",");
        while (pageddataSet.hasNext()) {
            Row next = pageddataSet.next();
            String freporttype = next.getString("freporttype");
            if (!epbslist.contains(freporttype)) {
                continue;
            }
            List<Object> tmpList = new ArrayList<>(16);
            // Skipping freporttype leaves the values in the order fid through fenable, then
            // fdatasource. With fappnum appended, this matches epbsField position by position.
            for (String s : split) {
                if (Objects.equals("freporttype", s)) {
                    continue;
                }
                Object o = next.get(s);
                tmpList.add(o);
            }
            // For example, a row whose freporttype is the CM index gets the fappnum value cm.
            tmpList.add(ApplicationTypeEnum.getEnumByIndex(freporttype).name().toLowerCase(Locale.ROOT));
            params.add(tmpList.toArray());
            pkIds.add(next.getLong("fid"));
        }
        pageddataSet.close();
        
        String multiLangField = "fpkid,fid,flocaleid,fname,fdescription";
        pageddataSet = DB.queryDataSet(this.getClass().getSimpleName() + ".upgrade", BCMConstant.DBROUTE,
                String.format("select %s from t_bcm_model_l", multiLangField));
        // Counting on a copy leaves the original data set unread for the loop below. The count
        // sets how many fpkid values are generated.
        int count = pageddataSet.copy().count("fpkid", false);
        
        String[] pkId = DB.genStringIds("t_epbs_model_l", count);
        
        int i = 0;
        String[] multiLangSplit = multiLangField.split(",");
        while (pageddataSet.hasNext()) {
            Row next = pageddataSet.next();
            List<Object> tmpList = new ArrayList<>(16);
            // The source fpkid is replaced by a new id, so index i must advance once per row to
            // stay within the array sized by the count.
            tmpList.add(pkId[i]);
            for (String s : multiLangSplit) {
                if (Objects.equals("fpkid", s)) {
                    continue;
                }
                Object o = next.get(s);
                tmpList.add(o);
            }
            multiLangParams.add(tmpList.toArray());
            i++;
        }
        pageddataSet.close();
        
        String deleteSql = String.format("delete from t_epbs_model where fid in (%s)", UpgradeUtil.placeHolder(pkIds.size()));
        
        String epbsField = "fid,fnumber,fshownumber,fname,fdescription,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fstatus,fenable,fdatasource,fappnum";
        String insertSql = String.format("insert into t_epbs_model (%s) values (%s)", epbsField,
                UpgradeUtil.placeHolder(epbsField.split(",").length));
        
        // The multi-language delete targets the same filtered model ids as the main delete.
        String deletemultiLangSql = String.format("delete from t_epbs_model_l where fid in (%s)", UpgradeUtil.placeHolder(pkIds.size()));
        String multiLangSql = String.format("insert into t_epbs_model_l (%s) values (%s)", multiLangField,
                UpgradeUtil.placeHolder(multiLangField.split(",").length));
        
        // An empty id list would produce an empty IN clause, so the method returns success without
        // touching the target tables.
        if (CollectionUtils.isEmpty(pkIds)) {
            return success();
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Target rows are deleted before the insert so that a rerun replaces earlier
                // copies instead of colliding on keys.
                DB.execute(DBRoute.of(CloudTypeEnum.EPM.name()), deleteSql, pkIds.toArray());
                
                DB.execute(DBRoute.of(CloudTypeEnum.EPM.name()), deletemultiLangSql, pkIds.toArray());
                
                DB.executeBatch(DBRoute.of(CloudTypeEnum.EPM.name()), insertSql, params);
                
                DB.executeBatch(DBRoute.of(CloudTypeEnum.EPM.name()), multiLangSql, multiLangParams);

            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("升级失败!", "EpbsParamSetUpgradeService_1", "fi-bcm-business")));
            }
        }
        return success();
    }
    
}
