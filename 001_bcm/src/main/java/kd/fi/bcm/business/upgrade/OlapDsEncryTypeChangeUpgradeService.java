/*
 * Re-encodes every password in t_bcm_datasource as OlapPwd_ followed by its AES encryption. A
 * password already in the OlapPwd_ Base64 serialized form is first decoded back to plain text. All
 * updates go out in one batch at the end.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.login.actions.SerializationUtils;
import kd.epm.epbs.common.util.EncryptUtils;

/**
 * Olap数据源密码加密方式更变迁移服务
 *
 */
public class OlapDsEncryTypeChangeUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        try {
            String updateSql = "update t_bcm_datasource set fpassword = ? where fid = ?";
            String datasourceSql = "select fid, fpassword from t_bcm_datasource";
            DataSet results = DB.queryDataSet("select_all_datasource", DBRoute.of("bcm"), datasourceSql);
            List<Object[]> paramsList = new ArrayList<>(8);
            while (results != null && results.hasNext()) {
                Row datasource = results.next();
                String password = datasource.getString("fpassword");
                long id = datasource.getLong("fid");
                if (password.startsWith("OlapPwd_")) {
                    // Eight characters is the length of the OlapPwd_ prefix.
                    String subPwd = password.substring(8);
                    password = (String) SerializationUtils.deSerializeFromBase64(subPwd);
                }
                password = "OlapPwd_" + EncryptUtils.aesEncrypt(password);
                Object[] params = {password, id};
                paramsList.add(params);
            }
            if (paramsList.size() > 0) {
                DB.executeBatch(DBRoute.of("bcm"), updateSql, paramsList);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return super.upgrade();
    }
}
