/*
 * Rewrites plain data source passwords into a Base64 serialized form behind an OlapPwd_ prefix.
 * Records are read from the epbs_datasource entity, and rows whose password is empty or already
 * prefixed are skipped. The new values are written by id into t_bcm_datasource in batches.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.fel.common.StringUtils;

public class OlapDataSourceUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        QFilter qf = new QFilter("password", "is not null", null);
        DynamicObjectCollection result = QueryServiceHelper.query("epbs_datasource", "id,password", qf.toArray());
        // Skipping passwords that already carry the OlapPwd_ prefix means a rerun leaves converted
        // passwords untouched.
        List<DynamicObject> dys = result.stream().filter(x-> StringUtils.isNotEmpty(x.getString("password"))).filter(x-> !x.getString("password").startsWith("OlapPwd_")).collect(Collectors.toList());
        dys = dys.stream().map(x -> {
            x.set("password", "OlapPwd_" + SerializationUtils.serializeToBase64(x.getString("password")));
            return x;
        }).collect(Collectors.toList());
        List<Object[]> paramsList = new ArrayList<>();
        String sql = "update t_bcm_datasource set fpassword = ? where fid = ?";
        dys.forEach(p->{
            Object[] param = new Object[2];
            param[0] = p.getString("password");
            param[1] = p.getLong("id");
            paramsList.add(param);
            // The list is flushed only once its size exceeds 2000, so each batch sent inside the
            // loop holds 2001 rows; the remainder is written after the loop.
            if(paramsList.size() > 2000){
                DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
                paramsList.clear();
            }
        });
        if(paramsList.size() > 0){
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }
        return super.upgrade();
    }
}
