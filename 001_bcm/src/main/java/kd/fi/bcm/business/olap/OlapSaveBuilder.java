/*
 * Collects the parts of an OLAP save command for one model and writes them with
 * OlapServiceHelper.saveData when doSave is called. The parts are fixed dimension members, cross
 * dimension names, measures, an optional source and the cell values. Setters may be called in any
 * order, but cross dimensions must be set before doSave once values are present.
 */
package kd.fi.bcm.business.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;

/**
 * olap数据保存构造器
 */
public class OlapSaveBuilder {

    private String modelNum;
    private List<Pair<String, String>> fixDimensions = new ArrayList<>();
    private String[] crossDimensions;
    private String[] measures;
    /**
     * Each pair is a coordinate array, ordered like crossDimensions, together with its value;
     * doSave removes entries from this collection, so it must be mutable.
     */
    private Collection<Pair<String[], Object>> values;
    private boolean isNeedUpdateDataStatus = true;
    private OlapSourceEnum sourceEnum;
    public OlapSaveBuilder(String modelNum) {
        this.modelNum = modelNum;
    }

    public void setSourceEnum(OlapSourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }
    /**
     * 添加固定维度组合
     * @param dimNum 维度编码
     * @param dimMemNum 维度成员编码
     */
    public void addFixedDimension(String dimNum, String dimMemNum) {
        fixDimensions.add(Pair.onePair(dimNum, dimMemNum));
    }

    public void setCrossDimensions(String... dimNums) {
        crossDimensions = dimNums;
    }

    public void setMeasures(String... measures) {
        this.measures = measures;
    }

    public void setCellSet(Collection<Pair<String[], Object>> values) {
        this.values = values;
    }

    public void doSave() {
        if (values == null) {
            return;
        }
        checkCondition();
        SaveCommandInfo info = new SaveCommandInfo();
        fixDimensions.forEach(e -> info.addfixedDimension(new String[] {e.p1, e.p2}));
        // The default is written back to the field, so later saves from the same builder keep the
        // money measure.
        measures =  measures == null ? new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()} : measures;
        info.setMeasures(measures);
        info.addDimensions(crossDimensions);
        if(sourceEnum != null){
            OlapCommandUtil.addSourceMeasure(modelNum, info, sourceEnum);
        }
        CellSet cellSets = new CellSet(crossDimensions, measures);
        cellSets.setFromQuery(false);
        // Drops every cell that has a null member at any coordinate position, which also changes
        // the caller's collection.
        values.removeIf(p -> Arrays.stream(p.p1).anyMatch(dim -> dim == null));
        // Every value is written to measures[0] only, so extra measures appear in the command but
        // receive no cell values.
        values.iterator().forEachRemaining(v -> cellSets.set(v.p1, measures[0], v.p2));
        OlapServiceHelper.saveData(info, cellSets, modelNum, isNeedUpdateDataStatus);
    }

    private void checkCondition() {
        if (crossDimensions == null) {
            throw new RuntimeException(ResManager.loadKDString("交叉维度组合未设置。", "OlapSaveBuilder_0", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Returns the flag that doSave passes to saveData; it starts as true.
     */
    public boolean isNeedMonitorDataStatus() {
        return isNeedUpdateDataStatus;
    }

    public void setNeedMonitorDataStatus(boolean isNeedUpdateDataStatus) {
        this.isNeedUpdateDataStatus = isNeedUpdateDataStatus;
    }
}
