/*
 * Reports whether the OLAP cube holds an M1-sourced value at one member combination. It queries
 * the source measure with one single-value filter per entry of memberMap, after mapping
 * EIRpt/ERAdj to IRpt/RAdj, and returns true when any returned row's source maps to M1.
 */
package kd.fi.bcm.formplugin.intergration.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class OlapUtil {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,OlapUtil.class);
    /**
     * 获取m标识
     */
    public static Boolean getMMarkStatus(String modelNum, Set<String> dims, Map<String, String> memberMap){
        // 判断olap cube中是否存在来源度量
        if(!OlapServiceHelper.checkMeasure(modelNum,FacTabFieldDefEnum.FIELD_SOURCE.getField())){
            // Without the source measure nothing is queried and the result is false.
            return false;
        }
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_SOURCE.getField()});
        sql.addSelectField(dims.toArray(new String[0]));
        // 按成员添加过滤条件，过程维度的EIRpt/ERAdj转换为IRpt/RAdj
        memberMap.forEach((k, v) -> {
            Set<String> set = new HashSet<>();
            if("Process".equals(k)){
                if("EIRpt".equals(v))
                    v="IRpt";
                else if("ERAdj".equals(v))
                    v="RAdj";
            }
            set.add(v);
            // Each map entry becomes a one-value filter on its dimension.
            sql.addFilter(k, set.toArray(new String[0]));
        });
        log.info("getMMarkStatus sql: "+ sql);
        MDResultSet olapData = OlapServiceHelper.queryData(sql);
        boolean flag = false;
        while (olapData.next()) {
            String mark = olapData.getString(FacTabFieldDefEnum.FIELD_SOURCE.getField());
            // The source comes back as text and is parsed to a long before being mapped to an enum
            // number.
            Long source = Long.parseLong(mark);
            if (OlapSourceEnum.M1.getNumber().equals(OlapSourceEnum.getNumber(source))) {
                flag = true;
            }
        }
        // No rows, or no M1 row, gives false.
        return flag;
    }
}
