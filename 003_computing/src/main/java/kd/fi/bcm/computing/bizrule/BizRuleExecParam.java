package kd.fi.bcm.computing.bizrule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * What one business rule run gets: the model, the rules (id, script) and the members fixed for
 * the run (dimension -> member id and number).
 */
public class BizRuleExecParam {

    private final String modelNum;
    private final CommonParam commonParam = new CommonParam();
    private List<Pair<Long, String>> bizRuleList = new ArrayList<>(4);

    public BizRuleExecParam(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getModelNum() {
        return modelNum;
    }

    public CommonParam getCommonParam() {
        return commonParam;
    }

    public List<Pair<Long, String>> getBizRuleList() {
        return bizRuleList;
    }

    public void setBizRuleList(List<Pair<Long, String>> bizRuleList) {
        this.bizRuleList = bizRuleList;
    }

    /**
     * The members fixed for a run, by dimension number.
     */
    public static class CommonParam {

        private final Map<String, Pair<Long, String>> members = new LinkedHashMap<>(8);

        public CommonParam addCommonParamPair(String dimNumber, Long memberId, String memberNumber) {
            members.put(dimNumber, Pair.onePair(memberId, memberNumber));
            return this;
        }

        public Pair<Long, String> get(String dimNumber) {
            return members.get(dimNumber);
        }

        /**
         * e.g. "Entity:A,Year:FY2024".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            members.forEach((dim, member) -> sb.append(sb.length() == 0 ? "" : ",").append(dim).append(':').append(member.p2));
            return sb.toString();
        }
    }
}
