// Stand-in for the sibling library's builder of an audit-log list's search conditions.
package kd.epm.epbs.business.log;

import org.elasticsearch.index.query.BoolQueryBuilder;

import kd.epm.epbs.business.log.audit.AuditLogQueryParam;

public interface IOlapLogListFunction {

    /** Adds the operation-type condition of the query to the search. */
    void buildOperateType(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam);
}
