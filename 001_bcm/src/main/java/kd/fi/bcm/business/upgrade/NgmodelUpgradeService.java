/*
 * Links each non-local record in t_bcm_isngmodel to a data center record in t_bcm_tdp_datacenter,
 * and creates a data center when none matches the record's address and data source. It first loads
 * the existing data centers into a map keyed by trimmed address plus data source, and collects
 * their numbers into a set. The second pass looks up each model in that map and inserts a new data
 * center under the next free NgModel number when the lookup misses. All writes run in one new
 * transaction. The map and set are updated after each insert, so later rows with the same key
 * reuse the new record.
 */
package kd.fi.bcm.business.upgrade;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.util.EncryptUtils;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 数据集成(推送上报)连接tdp 数据中心 迁移
 */
public class NgmodelUpgradeService extends BcmUpgradeService {

    /**
     * Cached password, built lazily by getThirdAppPassword; it is volatile so the double-checked
     * lock publishes the value to other threads.
     */
    private static volatile String APP_SECU = null;

    @Override
    public Map<String, Object> upgrade() {
        TXHandle tx = TX.requiresNew();
        try{
            Map<String, Long> existDataSourceMap = new HashMap<>(16);
            Set<String> numberSet = new HashSet<>(16);
            String sql = "select fid, fnumber, faddress, fdatasource from t_bcm_tdp_datacenter";
            DataSet datacenter = DB.queryDataSet("NgmodelUpgradeService", BCMConstant.DBROUTE, sql);
            while (datacenter.hasNext()) {
                Row next = datacenter.next();
                String address = next.getString("faddress");
                address = BCMStringUtil.deleteEndsStr(address);
                String number = next.getString("fnumber");
                String datasource = next.getString("fdatasource");
                Long id = next.getLong("fid");
                // The key joins the trimmed address and the data source with a semicolon. It must
                // match the key built later from the trimmed fuserurl, so both sides must be
                // trimmed the same way.
                existDataSourceMap.put(address + ";" + datasource, id);
                numberSet.add(number);
            }

            String accountId = RequestContext.get().getAccountId();
            String sql1 = "select fid, fusertype, fdatasource, fuserurl,ftdpdatacenterid from t_bcm_isngmodel";
            DataSet isngmodel = DB.queryDataSet("NgmodelUpgradeService1", BCMConstant.DBROUTE, sql1);
            while (isngmodel.hasNext()) {
                Row next = isngmodel.next();
                String usertype = next.getString("fusertype");
                String datasource = next.getString("fdatasource");
                // A row of user type 1 whose data source equals the current account is the local
                // site and gets no data center.
                if ("1".equals(usertype) && accountId.equals(datasource)) {//本地自己
                    continue;
                }
                String userurl = next.getString("fuserurl");
                userurl = BCMStringUtil.deleteEndsStr(userurl);
                Long id = next.getLong("fid");
                String checkStr = userurl + ";" + datasource;
                Long newNgModelId = existDataSourceMap.get(checkStr);

                if (newNgModelId != null) {
                    String sql2 = "update t_bcm_isngmodel set ftdpdatacenterid = " + newNgModelId + " where fid = "+id+";";
                    DB.execute(BCMConstant.DBROUTE, sql2);
                    continue;
                }

                //生产外网地址新编码
                String ngModelNumber = getNgModelInfo(numberSet, 1);

                Long addId = GlobalIdUtil.genGlobalLongId();
                StringBuilder sb = new StringBuilder(16);
                sb.append("insert into t_bcm_tdp_datacenter ");
                sb.append("(fid,fnumber,fname,faddress,fdatasource,fapptype,fisspemodel,fstatus,fteststatus,fcreatorid,fmodifierid,fdescription,fappid,fpassword)");
                sb.append(" values ");
                sb.append("(").append(addId).append(",");
                sb.append("'").append(ngModelNumber).append("',");
                sb.append("'").append(ngModelNumber).append("',");
                sb.append("?,");
                sb.append("?,");
                sb.append("'").append("1").append("',");
                sb.append("'").append("0").append("',");
                sb.append("'").append("C").append("',");
                sb.append("'").append("1").append("',");
                sb.append(1L).append(",");
                sb.append(1L).append(",");
                sb.append("'UpgradeService',");
                sb.append("'bcm_peer',");
                // The stored password is the AES-encrypted app password behind a DataPwd_ prefix.
                String secret = "DataPwd_" + EncryptUtils.aesEncrypt(getThirdAppPassword());
                sb.append("'").append(secret).append("')");
                // The address and data source are bound as parameters, while the other columns are
                // written as literals in the statement.
                DB.execute(BCMConstant.DBROUTE, sb.toString(), new Object[]{userurl, datasource});

                //更新关联关系
                String sql2 = "update t_bcm_isngmodel set ftdpdatacenterid = " + addId + " where fid = "+id+";";
                DB.execute(BCMConstant.DBROUTE, sql2);

                //更新站点缓存,防止边界数据
                numberSet.add(ngModelNumber);
                existDataSourceMap.put(checkStr, addId);
            }

        }catch(Exception e){
            // Any failure rolls back every insert and update of the run, then is rethrown as a
            // business exception carrying the exception's text.
            tx.markRollback();
            throw new KDBizException(e.toString());
        } finally {
            tx.close();
        }
        return success();
    }

    private static String getThirdAppPassword(){
        // Loads bcm/cm.properties from the classpath only once and combines a fixed prefix with
        // one property value. A read failure becomes a business exception.
        if(Objects.isNull(APP_SECU)){
            synchronized (DimMappingHelper.class){
                if(Objects.isNull(APP_SECU)){
                    Properties p = new Properties();
                    try(InputStream in = OlapServiceHelper.class.getClassLoader().getResourceAsStream("bcm/cm.properties")) {
                            p.load(in);
                            APP_SECU = "V0ahHDEEDE" + p.getProperty("lynt_cyru");
                    } catch (IOException e) {
                        throw new KDBizException(ThrowableHelper.toString(e));
                    }
                }
            }
        }
        return APP_SECU;
    }

    /**
     * Each taken number adds one recursive call, so the call depth grows with the count of
     * consecutive used numbers starting from the given seq.
     */
    private String getNgModelInfo(Set<String> numberSet, int seq){
        String number = "NgModel" + seq;
        if (numberSet.contains(number)) {
        	seq = seq + 1;
            return getNgModelInfo(numberSet, seq);
        }
        return number;
    }
}
