package kd.fi.bcm.business.bizrule.extendscript.extendmodel;

import java.util.Arrays;
import java.util.Iterator;

import kd.bos.script.ScriptObject;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;

/**
 * The rows of an extension data model a rule script queried (getXDMSet), with the query that
 * read them.
 */
public class ExtendResultSet implements ScriptObject, Iterable<EDRow> {

    private final QueryCommand queryCommand;
    private final ExtendsModel extendsModel;
    private final EDResultSet edResultSet;
    private String colSumSetNumber;

    public ExtendResultSet(QueryCommand queryCommand, ExtendsModel extendsModel, EDResultSet edResultSet) {
        this.queryCommand = queryCommand;
        this.extendsModel = extendsModel;
        this.edResultSet = edResultSet;
    }

    public QueryCommand getQueryCommand() {
        return queryCommand;
    }

    public ExtendsModel getExtendsModel() {
        return extendsModel;
    }

    public EDResultSet getEdResultSet() {
        return edResultSet;
    }

    /**
     * The field the rows were summed by (getColSumSet), empty when they were not.
     */
    public String getColSumSetNumber() {
        return colSumSetNumber;
    }

    public void setColSumSetNumber(String colSumSetNumber) {
        this.colSumSetNumber = colSumSetNumber;
    }

    @Override
    public Iterator<EDRow> iterator() {
        return Arrays.asList(edResultSet.getRows()).iterator();
    }
}
