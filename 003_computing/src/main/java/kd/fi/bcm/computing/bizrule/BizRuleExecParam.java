package kd.fi.bcm.computing.bizrule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

/**
 * What one business rule run gets: the model, the rules (id, script), the members fixed for the
 * run (dimension -> member id and number), and, for rules run from a paper template, the execute
 * type and the template.
 */
public class BizRuleExecParam {

    private final String modelNum;
    /**
     * Final and created here; runs fill it through addCommonParamPair.
     */
    private final CommonParam commonParam = new CommonParam();
    /**
     * Empty by default; the setter replaces it without copying.
     */
    private List<Pair<Long, String>> bizRuleList = new ArrayList<>(4);
    private BizRuleExecuteTypeEnum executeType;
    private String paperTemplateNumber;
    private long paperTemplateId;

    public BizRuleExecParam(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getModelNum() {
        return modelNum;
    }

    public CommonParam getCommonParam() {
        return commonParam;
    }

    public void addCommonParamPair(String dimNumber, Pair<Long, String> member) {
        // Putting a dimension again replaces its member but keeps its first position in the order.
        commonParam.put(dimNumber, member);
    }

    /**
     * The number of the process member fixed for the run, null when none is.
     */
    public String getProcessNumber() {
        Pair<Long, String> process = commonParam.get(PresetConstant.PROCESS_DIM);
        // p2 is the member number; p1 is the id.
        return process == null ? null : process.p2;
    }

    public List<Pair<Long, String>> getBizRuleList() {
        return bizRuleList;
    }

    public void setBizRuleList(List<Pair<Long, String>> bizRuleList) {
        // Kept as given, not copied.
        this.bizRuleList = bizRuleList;
    }

    public BizRuleExecuteTypeEnum getExecuteType() {
        return executeType;
    }

    public void setExecuteType(BizRuleExecuteTypeEnum executeType) {
        this.executeType = executeType;
    }

    public String getPaperTemplateNumber() {
        return paperTemplateNumber;
    }

    public void setPaperTemplateNumber(String paperTemplateNumber) {
        this.paperTemplateNumber = paperTemplateNumber;
    }

    /** The paper template whose rules run, by id. */
    public void setPaperTemplateId(long paperTemplateId) {
        this.paperTemplateId = paperTemplateId;
    }

    /**
     * The members fixed for a run, by dimension number.
     */
    public static class CommonParam extends LinkedHashMap<String, Pair<Long, String>> {

        public CommonParam addCommonParamPair(String dimNumber, Long memberId, String memberNumber) {
            // Returns this so that several members can be added in one chain.
            put(dimNumber, Pair.onePair(memberId, memberNumber));
            return this;
        }

        /**
         * e.g. "Entity:A,Year:FY2024".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Follows insertion order, with the comma before every entry but the first. An empty
            // map gives "".
            forEach((dim, member) -> sb.append(sb.length() == 0 ? "" : ",").append(dim).append(':').append(member.p2));
            return sb.toString();
        }
    }
}
