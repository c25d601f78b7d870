package kd.fi.bcm.business.adjust.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Helpers of the adjustment checks and of releasing adjustments into the cube.
 */
public class AdjustCheckServiceHelper {

    private AdjustCheckServiceHelper() {
    }

    /**
     * The merge org's direct child on the org's long number path, as its parent-son number
     * ("Group!B!B1" under "Group" gives "Group_B"), which is how data of a related process is kept;
     * empty when the org is not below the merge org.
     */
    public static String getParentDirectChild(String mergeNumber, String orgLongNumber) {
        // "Group!B!B1" splits into Group, B, B1.
        String[] path = orgLongNumber.split("!");
        // Stops before the last element so that path[i + 1] exists; when the merge org is the last
        // element, or absent, the result is empty. The first occurrence wins.
        for (int i = 0; i < path.length - 1; i++) {
            if (path[i].equals(mergeNumber)) {
                return mergeNumber + "_" + path[i + 1];
            }
        }
        return "";
    }

    /**
     * Releases the adjustments into the cube: the default-currency rows are summed per cell (the
     * row's org on "olaporg" and its members on the other dimensions) and the sums saved in the
     * adjustments' scenario, year and period.
     */
    public static void doSysToMdd(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> adjustIds, boolean isNeedUpdateDataStatus) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        List<String> crossDims = new ArrayList<>(16);
        List<Dimension> dims = new ArrayList<>(16);
        for (Dimension dim : SchemeContext.getInstance(modelId).getDimensions()) {
            // Scenario, Year and Period are fixed dimensions of the save, so they stay out of the
            // cell key. The order of dims must match crossDims, because key positions are read
            // against crossDims.
            if (!"Scenario".equals(dim.getNumber()) && !"Year".equals(dim.getNumber()) && !"Period".equals(dim.getNumber())) {
                crossDims.add(dim.getNumber());
                dims.add(dim);
            }
        }
        Map<List<String>, BigDecimal> cells = new LinkedHashMap<>(16);
        // Only default-currency rows are released.
        QFilter filter = new QFilter("adjust", "in", adjustIds).and("isdefaultcurrency", "=", "1");
        StringBuilder selectFields = new StringBuilder("id,olaporg,summoney");
        for (Dimension dim : dims) {
            // Entity has no field of its own in this query; its position is filled from olaporg.
            if (!"Entity".equals(dim.getNumber())) {
                selectFields.append(',').append(dim.getFieldmapped());
            }
        }
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_rptadjustdata", selectFields.toString(), filter.toArray())) {
            List<String> key = new ArrayList<>(dims.size());
            for (Dimension dim : dims) {
                if ("Entity".equals(dim.getNumber())) {
                    key.add(row.getString("olaporg"));
                } else {
                    long memberId = DynUtils.getBaseId(row, dim.getFieldmapped());
                    // A row with no member on a dimension puts null at that key position.
                    key.add(memberId == 0L ? null : BcmThreadCache.findNodeById(modelNum, dim.getNumber(), memberId).getNumber());
                }
            }
            BigDecimal money = row.getBigDecimal("summoney");
            // Rows with equal member numbers fall into one cell, since list keys compare by
            // content. Null amounts count as zero: 100 and -30 on the same cell save 70.
            cells.merge(key, money == null ? BigDecimal.ZERO : money, BigDecimal::add);
        }
        List<Pair<String[], Object>> values = new ArrayList<>(cells.size());
        // Cells go to the save in the order their first row was read.
        cells.forEach((key, money) -> values.add(Pair.onePair(key.toArray(new String[0]), money)));
        OlapSaveBuilder builder = new OlapSaveBuilder(modelNum);
        builder.addFixedDimension("Scenario", MemberReader.findScenaMemberById(modelId, scenarioId).getNumber());
        builder.addFixedDimension("Year", MemberReader.findFyMemberById(modelId, yearId).getNumber());
        builder.addFixedDimension("Period", MemberReader.findPeriodMemberById(modelId, periodId).getNumber());
        builder.setCrossDimensions(crossDims.toArray(new String[0]));
        builder.setSourceEnum(OlapSourceEnum.J1);
        builder.setNeedMonitorDataStatus(isNeedUpdateDataStatus);
        builder.setCellSet(values);
        builder.doSave();
    }

    /**
     * Releases the adjustments into the cube as doSysToMdd does; each row stays on its own
     * process member.
     */
    public static void doSysToMddSameProcess(long modelId, long scenarioId, long yearId, long periodId, List<Long> adjustIds, boolean isNeedUpdateDataStatus) {
        // Duplicate ids are dropped before the query.
        doSysToMdd(modelId, scenarioId, yearId, periodId, new HashSet<>(adjustIds), isNeedUpdateDataStatus);
    }
}
