/*
 * Maps dimension numbers to the member-tree entities that store their members, and uses that
 * mapping to look up member names. getDimMembEntityNumByDimNum picks an entity from the number and
 * the isbcm flag. getmenberNameMap calls it with isbcm true for each dimension in a multimap,
 * queries the model's members and indexes their names by dimension number and member number.
 */
package kd.fi.bcm.business.disclosure;

import com.google.common.collect.HashMultimap;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.map.MultiKeyMap;

/**
 * description：数据集相关
 */
public class DatasetServiceHelper {

    public static final String ORG_RELA_SIGN = "_";


    /**
     * 根据维度编码获取交易方的成员模型
     * 	情景、财年、期间、组织、币种、内部单位、多GAAP准则编码、过程、审计线索、版本、数据说明、数据来源、我的组织、度量维度、拓展维度、业务期间、业务补录
     * @param dimNum 维度编码
     * @param isbcm 是否是bcm
     *
     */
    public static String getDimMembEntityNumByDimNum(String dimNum, Boolean isbcm){
        // Matching is case-insensitive, and lower-casing with Locale.ENGLISH keeps the result
        // independent of the default locale. isbcm is unboxed in the branches that test it, so it
        // must not be null there.
        switch (dimNum.toLowerCase(Locale.ENGLISH)) {
            case "entity":
                if(isbcm){
                    return "bcm_entitymembertree";
                }
                return "epm_entitymembertree";

            case "account":
                if(isbcm){
                    return "bcm_accountmembertree";
                }
                return "epm_accountmembertree";
            case "year":
                if(isbcm){
                    return "bcm_fymembertree";
                }
                return "epm_yearmembertree";
            case "period":
                if(isbcm){
                    return "bcm_periodmembertree";
                }
                return "epm_periodmembertree";
            // budgetperiod, multigaap, datasort, mycompany, extends and bperiod each return one
            // entity whatever isbcm is.
            case "budgetperiod":
                return "epm_bperiodmembertree";
            case "scenario":
                if(isbcm){
                    return "bcm_scenemembertree";
                }
                return "epm_scenemembertree";
            case "process":
                if(isbcm){
                    return "bcm_processmembertree";
                }
                return "epm_processmembertree";
            case "currency":
                if(isbcm){
                    return "bcm_currencymembertree";
                }
                return "epm_currencymembertree";
            case "audittrail":
                if(isbcm){
                    return "bcm_audittrialmembertree";
                }
                return "epm_audittrialmembertree";
            case "changetype":
                if(isbcm){
                    return "bcm_changetypemembertree";
                }
                return "epm_changetypemembertree";
            case "internalcompany":
                if(isbcm){
                    return "bcm_icmembertree";
                }
                return "epm_icmembertree";
            case "multigaap":
                return "bcm_rulemembertree";
            case "version":
                if(isbcm){
                    return "bcm_eb_versionmembertree";
                }
                return "epm_versionmembertree";
            case "datatype":
                if(isbcm){
                    return "eb_datetypemembertree";
                }
                return "epm_datatypemembertree";
            case "datasort":
                return "bcm_datasortmembertree";
            case "mycompany":
                return "bcm_mycompanymembertree";
            case "metric":
                if(isbcm){
                    return "epm_metricmembertree";
                }
                return "eb_metricmembertree";
            case "extends":
                return "bcm_structofextend";
            case "bperiod":
                return "epm_bperiodmembertree";
            // Any number not listed, such as that of a user-defined dimension, falls back to the
            // user-defined member tree.
            default:
                if(isbcm){
                    return "bcm_userdefinedmembertree";
                }
                return "epm_userdefinedmembertree";
        }
    }

    /**
     * 此map的key为维度编码，值为 该编码下数据 number -> memName
     * @param dim2MembMap
     * @param modelNum
     * @return
     */
    public static MultiKeyMap getmenberNameMap(HashMultimap<String,String> dim2MembMap, String modelNum){
        // asMap groups the multimap's members under each dimension number, so each dimension costs
        // one dimension lookup and one member query.
        Map<String, Collection<String>> dim2members = dim2MembMap.asMap();
        MultiKeyMap map = new MultiKeyMap();
        QFilter modelqf = new QFilter("number", "=", modelNum);
        // The model is looked up by number once, and its id scopes every query below.
        final DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id,number", modelqf.toArray());
        for(Map.Entry<String,Collection<String>> data : dim2members.entrySet()){
            String entity = getDimMembEntityNumByDimNum(data.getKey(),true);
            // The dimension record supplies the id that, together with the model id, limits
            // members to this dimension.
            DynamicObject dim =  QueryDimensionServiceHelper.getDMDimByNumber(data.getKey(), model.getLong("id"), "bcm_dimension");
            QFBuilder qf = new QFBuilder("number","in", data.getValue());
            qf.and("dimension", "=", dim.getLong("id"));
            qf.and("model", "=", model.getLong("id"));
            DynamicObjectCollection allmembers = QueryServiceHelper.query(entity, "id,number,name", qf.toArray());
            allmembers.forEach(s-> {
                // Keys are the dimension number and the member number. For example, an Entity
                // member E01 named Head Office is read back with map.get("Entity","E01"). Numbers
                // with no stored member get no entry.
                map.put(data.getKey(),s.getString("number"),s.getString("name"));
            });
        }
        return map;
    }

}
