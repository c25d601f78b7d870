package kd.fi.bcm.business.integration.di.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One condition on a source column: the column, the SQL after it (" = ?", " in (?,?)" ...) with its
 * parameters, and the source member it was made from.
 */
public class CellFilterInfo {

    private final String srcDim;
    /**
     * Starts with a space and holds one "?" for each entry of sqlParam, in the same order.
     */
    private final String sql;
    private final List<Object> sqlParam;
    private final String member;

    public CellFilterInfo(String srcDim, String sql, List<Object> sqlParam, String member) {
        this.srcDim = srcDim;
        this.sql = sql;
        // The parameters are copied. A caller passing a subList view or a list it later changes
        // does not alter this condition.
        this.sqlParam = new ArrayList<>(sqlParam);
        this.member = member;
    }

    public String getSrcDim() {
        return srcDim;
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getSqlParam() {
        return sqlParam;
    }

    public String getMember() {
        return member;
    }
}
