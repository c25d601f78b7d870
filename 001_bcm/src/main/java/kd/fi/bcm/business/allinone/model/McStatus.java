/*
 * Holds the raw status codes of one merge node, meaning one org in one scenario, year and period,
 * and interprets each code through the nested Status view. The static factories turn loose ids
 * into Long values and hand the lookup to MergeStatusHelper. The helper takes the org id last, so
 * each factory reorders its arguments. Each getter wraps one stored code in a new Status, whose
 * predicates map single-letter codes to states such as needed, success, processing, archived or
 * submitted.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.Collection;
import java.util.Map;

import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang.StringUtils;

public class McStatus {

    /**
     * Raw codes are kept as strings and only read through Status; getCalculate exposes ecStatus,
     * getConvert exposes pcStatus and getFlow exposes ecFlow, so the getter names differ from the
     * field names.
     */
    String ecStatus;
    String pcStatus;
    String ecFlow;
    String pcFlow;
    String convertFlow;
    String archiveStatus;
    String mergeStatus;
    String chkStatus;
    String pcChkStatus;

    /**
     * The constructor takes mergeStatus first, ahead of the field order; MergeData builds
     * instances by passing its arguments in exactly this order.
     */
    protected McStatus(String mergeStatus, String ecStatus, String pcStatus, String ecFlow, String pcFlow, String convertFlow, String archiveStatus, String chkStatus, String pcChkStatus) {
        this.mergeStatus = mergeStatus;
        this.ecStatus = ecStatus;
        this.pcStatus = pcStatus;
        this.ecFlow = ecFlow;
        this.pcFlow = pcFlow;
        this.convertFlow = convertFlow;
        this.archiveStatus = archiveStatus;
        this.chkStatus = chkStatus;
        this.pcChkStatus = pcChkStatus;
    }


    @SDKMark(description = "")
    public static McStatus getMcStatus(Object modelId, Object orgId, Object scenarioId, Object yearId, Object periodId){
        // Each Object id goes through LongUtil.toLong, and orgId moves from second position to
        // last to match the helper's signature.
        return MergeStatusHelper.getMcStatus(LongUtil.toLong(modelId),
                    LongUtil.toLong(scenarioId), LongUtil.toLong(yearId), LongUtil.toLong(periodId), LongUtil.toLong(orgId));
    }

    /**
     * 按币种获取合并节点状态
     * @param currencyNumber 币种number 'BB01'
     */
    public static McStatus getMcStatusByCurrencyNumber(Long modelId,Long orgId,Long scenarioId,Long yearId,Long periodId,String currencyNumber){

        // The ids are already Long, so only the order changes: org is passed last and the currency
        // number is appended after it.
        return MergeStatusHelper.getMcStatusByCurrencyNumber(modelId,scenarioId, yearId, periodId, orgId,currencyNumber);
    }


    public static Map<Long,McStatus> batchGetMcStatus(Object modelId, Collection<Long> orgIds, Object scenarioId,Object yearId, Object periodId){
        // Org ids pass through unchanged; the returned map is keyed by org id.
        return MergeStatusHelper.batchGetMcStatus(LongUtil.toLong(modelId),
                LongUtil.toLong(scenarioId), LongUtil.toLong(yearId), LongUtil.toLong(periodId), orgIds);
    }


    /**
     * @return key: orgid,scenarioId,yearId,periodId
     */
    public static Map<String,McStatus> batchGetMcStatus4Periods(Long modelId, Collection<Long> orgIds, Collection<Long> scenarioIds, Collection<Long> yearIds, Collection<Long> periodIds){
        // Scenario, year and period collections go before the org ids; the helper builds the
        // composite string keys described above.
        return MergeStatusHelper.batchGetMcStatus4Periods(modelId, scenarioIds,yearIds,periodIds,orgIds);
    }

    @Override
    public String toString() {
        return "McStatus{" +
                "mergeStatus='" + mergeStatus + '\'' +
                ", ecStatus='" + ecStatus + '\'' +
                ", pcStatus='" + pcStatus + '\'' +
                ", ecFlow='" + ecFlow + '\'' +
                ", pcFlow='" + pcFlow + '\'' +
                ", chkStatus='" + chkStatus + '\'' +
                ", pcChkStatus='" + pcChkStatus + '\'' +
                ", convertFlow='" + convertFlow + '\'' +
                ", archiveStatus='" + archiveStatus + '\'' +
                '}';
    }

    /**
     * A new Status is built on every call and nothing is cached, so a null code yields a Status
     * whose isNone is true.
     */
    public Status getMergeStatus() {
        return new Status(mergeStatus);
    }

    public Status getChkStatus() {
        return new Status(chkStatus);
    }

    public Status getPcChkStatus() {
        return new Status(pcChkStatus);
    }

    public Status getCalculate() {
        return new Status(ecStatus);
    }

    public Status getConvert() {
        return new Status(pcStatus);
    }

    public Status getFlow() {
        return new Status(ecFlow);
    }

    public Status getPcFlow() {
        return new Status(pcFlow);
    }

    public Status getConvertFlow() {
        return new Status(convertFlow);
    }

    public Status getArchive() {
        return new Status(archiveStatus);
    }

    public static class Status {
        private final String statusCode;

        protected Status(String statusCode) {
            this.statusCode = statusCode;
        }


        /**
         * B/空：未开始，需要执行
         * A：无需执行
         * C：成功
         * F：部份完成
         * D：归档
         * E：失败
         * Z：执行中
         */
        public String getStatus() {
            return statusCode;
        }

        /**
         * StringUtils.isBlank treats null, empty and whitespace-only codes alike, so all three
         * count as none.
         */
        public boolean isNone() {
            return StringUtils.isBlank(statusCode);
        }

        /**
         * Returns true for B, A, E, F or a blank code, and false for C, D and Z or any other
         * letter.
         */
        public boolean isNeeded() {
            return "B".equals(statusCode) || "A".equals(statusCode) || "E".equals(statusCode) || "F".equals(statusCode) || StringUtils.isBlank(statusCode);
        }


        /**
         * 成功
         */
        public boolean isSuccess() {
            return "C".equals(statusCode);
        }

        public boolean isProcessing() {
            return "Z".equals(statusCode);
        }


        /**
         * 已归档
         */
        public boolean isArchive() {
            return "D".equals(statusCode);
        }


        /**
         * 已归档或成功即视为已提交
         */
        public boolean isSubmit() {
            // C or D counts as submitted, so an archived step also counts as submitted even though
            // isSuccess is false for it.
            return isArchive() || "C".equals(statusCode);
        }

    }

}
