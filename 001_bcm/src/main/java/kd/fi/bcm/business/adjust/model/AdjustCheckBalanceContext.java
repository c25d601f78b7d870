/*
 * Holds the adjustments of one model for a balance check, split into linkage and source
 * adjustments. Their data rows are arranged per adjustment as a table of group number by sequence.
 * The constructor fills the lookup maps from the adjustment headers, groups the data rows by the
 * adjustment id from AdjustmentServiceHelper.transformDimid, and hands that grouping to
 * initAdjustData. initData must run first, because setGroupMap reads the scheme context it loads.
 */
package kd.fi.bcm.business.adjust.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;

public class AdjustCheckBalanceContext {
    private long modelId = 0L;
    private SchemeContext schemeContext;
    private Map<String, Long> numberMap;
    protected Map<Object, DynamicObject> sourceAdjusts;
    protected Map<Object, DynamicObject> linkAdjusts;
    private Map<Long, Table<String, String, List<IAdjustDataModel>>> adjustDatas;
    private Map<Long,List<DynamicObject>>adjustDataDys;


    public AdjustCheckBalanceContext(Long modelid, List<DynamicObject> adjusts,List<DynamicObject>adjustDatas) {
        initData(modelid);
        adjusts.forEach(adjustDy -> {
            this.numberMap.put(adjustDy.getString("number"), adjustDy.getLong("id"));
            // Headers whose entrysource is share linkage or source linkage go to linkAdjusts, and
            // all others go to sourceAdjusts. A repeated number keeps the id of the last header.
            boolean isLinkAdjust = ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjustDy.getString("entrysource"))
                    || ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(adjustDy.getString("entrysource"));
            (isLinkAdjust ? this.linkAdjusts : this.sourceAdjusts).put(adjustDy.getLong("id"), adjustDy);
        });
        // Replaces the empty map created in initData with the grouping, keyed by adjustment id.
        adjustDataDys = adjustDatas.stream()
                .collect(Collectors.groupingBy(adjustData -> AdjustmentServiceHelper.transformDimid(adjustData, "adjust")));
        initAdjustData(adjustDataDys);
    }

    protected final void initData(long modelId) {
        this.modelId = modelId;
        this.numberMap = new HashMap(16);
        this.sourceAdjusts = new HashMap(16);
        this.linkAdjusts = new HashMap(16);
        this.adjustDatas = new HashMap(16);
        this.adjustDataDys = new HashMap(16);
        this.schemeContext = SchemeContext.getInstance(modelId);
    }

    public Map<Long, List<DynamicObject>> getAdjustDataDys() {
        return adjustDataDys;
    }

    public final void initAdjustData(Map<Long,List<DynamicObject>> adjustDataMap){
        adjustDataMap.forEach((adjustid,adjustDataList)->{
            // Clears an adjustment's existing table before refilling it. Calling again replaces
            // that adjustment's rows, while adjustments absent from the argument keep theirs.
            if(adjustDatas.get(adjustid)!=null) {
                adjustDatas.get(adjustid).clear();
            }
            adjustDataList.forEach(adjustData->{
                setGroupMap(adjustid,adjustData,adjustDatas);
            });
        });
    }

    private void setGroupMap(long adjustid, DynamicObject adjustData, Map<Long, Table<String,String, List<IAdjustDataModel>>>tableMap) {
        tableMap.computeIfAbsent(adjustid,id->HashBasedTable.create());
        AdjustDataCheckBM adjustDataCheckBM = new AdjustDataCheckBM(adjustData,schemeContext);
        // Rows sharing a group number and sequence go into one cell list; two rows with group 1
        // and sequence 2 give one cell holding both.
        if (tableMap.get(adjustid).get(adjustDataCheckBM.getGroumnum(),adjustDataCheckBM.getSeq())==null) {
            tableMap.get(adjustid).put(adjustDataCheckBM.getGroumnum(),adjustDataCheckBM.getSeq(),new ArrayList<>(10));
        }
        tableMap.get(adjustid).get(adjustDataCheckBM.getGroumnum(),adjustDataCheckBM.getSeq()).add(adjustDataCheckBM);
    }

    public Long getIdByNumber(String adjustnumber) {
        return this.numberMap.get(adjustnumber);
    }

    public long getModelId() {
        return this.modelId;
    }

    public Map<Long, Table<String, String, List<IAdjustDataModel>>> getAdjustDatas() {
        return adjustDatas;
    }

    public Map<String, Long> getNumberMap() {
        return numberMap;
    }
}
