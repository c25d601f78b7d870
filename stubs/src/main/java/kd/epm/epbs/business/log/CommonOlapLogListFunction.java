// Stand-in for the sibling library's plain audit-log search conditions.
package kd.epm.epbs.business.log;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

import kd.epm.epbs.business.log.audit.AuditLogQueryParam;

public class CommonOlapLogListFunction implements IOlapLogListFunction {

    /** The log's "optype" is one of the asked types; no types asked, no condition. */
    @Override
    public void buildOperateType(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam) {
        if (!queryParam.getOperateTypes().isEmpty()) {
            conditionBuilder.filter(QueryBuilders.termsQuery("optype", queryParam.getOperateTypes()));
        }
    }
}
