/*
 * Supports drilling from a cell to extended data. getTotalDimStr turns a dimension-to-member map
 * into "Dim.Member,Dim.Member" covering every dimension of the model. existExtData parses that
 * string back with DIM_SPLIT and MEM_SPLIT_REG to check the bcm_extendsynlog table and, unless
 * told otherwise, the OLAP source measure. getLinkExtDataParameter packs the map and the string
 * for the bcm_linkqueryextdimdata form.
 */
package kd.fi.bcm.formplugin.intergration.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class LinkExtDataUtil {
    public static final String DIM_SPLIT = ",";
    public static final String MEM_SPLIT = ".";
    /**
     * Regex-escaped form of MEM_SPLIT, needed because String.split takes a regular expression.
     */
    public static final String MEM_SPLIT_REG = "\\.";

    public static String getTotalDimStr(Map<String, String> targetDimMap, Long modelId) {
        StringBuilder sb = new StringBuilder();
        // Dimension order in the output follows this key set.
        Set<String> dims = MemberReader.getDimNumberMapNameById(modelId).keySet();
        int i = 0;
        String bpNum =  targetDimMap.get(DimTypesEnum.PROCESS.getNumber());
        String currencyNum = targetDimMap.get(DimTypesEnum.CURRENCY.getNumber()); // 本币处理
        // For EIRpt/ERAdj, the org's translated currency is looked up. If it equals the currency,
        // the leading E is dropped (EIRpt becomes IRpt) in the caller's map.
        if("EIRpt".equalsIgnoreCase(bpNum) || "ERAdj".equalsIgnoreCase(bpNum)){
            String modelNumber = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNumber, targetDimMap.get(DimTypesEnum.ENTITY.getNumber()));
            Pair<String, String> transOrgAndCurbyOrgId = TransMemberUtil.getTransOrgAndCurbyOrgId(entityNode, modelId, bpNum, currencyNum);
            String currency = transOrgAndCurbyOrgId.p2;
            if(currencyNum.equalsIgnoreCase(currency)){
                // The caller's map is changed, so later readers of targetDimMap see the shortened
                // process.
                targetDimMap.put(DimTypesEnum.PROCESS.getNumber(), bpNum.substring(1));
            }
        }
        for (String dim : dims) {
            // A dimension missing from the map is written with the member text "null". Entity=E1
            // and Process=IRpt give "Entity.E1,Process.IRpt".
            String memberNum = targetDimMap.get(dim);
            sb.append(dim).append(MEM_SPLIT).append(memberNum);
            if (i != dims.size() - 1){
                sb.append(DIM_SPLIT);
            }
            i++;
        }
        return sb.toString();
    }

    public static boolean existExtData(String dimStr, Long modelID) {
        // Runs the full check, including the source-measure test.
        return existExtData(dimStr, modelID,false);
    }

    public static boolean existExtData(String dimStr, Long modelID,boolean ignoreSource) {
        String modelNum = MemberReader.findModelNumberById(modelID);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelID));
        qfBuilder.add(new QFilter("dimstr", "=", dimStr));
        // An exact match on model and dimension string decides the first result.
        boolean exist = QueryServiceHelper.exists("bcm_extendsynlog", qfBuilder.toArray());
        // The OLAP check runs only when a log row exists, the source check is on, and the cube has
        // the source measure.
        if(exist && !ignoreSource && OlapCommandUtil.checkMeasure(modelNum,FacTabFieldDefEnum.FIELD_SOURCE.getField())){
            SQLBuilder sql = new SQLBuilder(modelNum);
            sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_SOURCE.getField()});
            sql.addSelectField(MemberReader.getDimNumberMapNameById(modelID).keySet().toArray(new String[0]));
            String[] splits = dimStr.split(DIM_SPLIT);
            for (String split : splits) {
                String[] dimAndMem = split.split(MEM_SPLIT_REG);
                // A segment that does not split into exactly dimension and member, such as
                // "Entity.A.B", adds no filter.
                if(dimAndMem.length == 2){
                    sql.addFilter(dimAndMem[0], new String[]{dimAndMem[1]});
                }
            }
            MDResultSet olapData = OlapServiceHelper.queryData(sql);
            boolean flag = false;
            while (olapData.next()) {
                int mark = olapData.getInt(FacTabFieldDefEnum.FIELD_SOURCE.getField());
                // One row whose source maps to X1 is enough to keep the result true; otherwise it
                // becomes false.
                if (OlapSourceEnum.X1 == OlapSourceEnum.getSourceEnumByType(mark)) {
                    flag = true;
                }
            }
            if(!flag){// x1不存在，olap数据不可用
                exist = flag;
            }
        }
        return exist;
    }

    public static FormShowParameter getLinkExtDataParameter(Long modelD, Map<String, String> dimNumber, String dimStr) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_linkqueryextdimdata");
        // The custom-parameter key "modelD" is spelled as shown and must match what the target
        // form reads.
        parameter.setCustomParam("modelD", modelD);
        parameter.setCustomParam("dimNumber", dimNumber);
        parameter.setCustomParam("dimStr", dimStr);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String name = ResManager.loadKDString("联查拓展数据","LinkExtDataUtil_0","fi-bcm-formplugin", new Object[0]);
        parameter.setCaption(name);
        return parameter;
    }

    public static final List<String> processByAdj = Lists.newArrayList("ADJ","CADJ","CCADJ","EJE");

    public static String parent2ChildEntity(Long modelID, Long memberID){
        IDNumberTreeNode member = MemberReader.findMemberById(modelID,"bcm_entitymembertree",memberID);
        // Returns "parentNumber_childNumber" for an entity member, e.g. "P1_E1".
        return member.getParent().getNumber() + "_" + member.getNumber();
    }
}
