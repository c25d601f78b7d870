package kd.fi.bcm.business.bizrule.extendscript.extendmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.script.ScriptObject;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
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
    /**
     * Starts empty, so save writes nothing until values are set. Must not be set to null: save
     * reads it without a check.
     */
    private Map<Long, Map<String, Object>> updateValues = new HashMap<>(16);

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

    /**
     * Stored row id -> field number -> the new value, written by save.
     */
    public void setUpdateValues(Map<Long, Map<String, Object>> updateValues) {
        this.updateValues = updateValues;
    }

    /**
     * Writes the update values into the stored rows under the members the query fixed: each row
     * gets the new values of its fields, its other fields stay.
     */
    public void save() {
        // With nothing to write, no command is built and the data service is not called.
        if (updateValues.isEmpty()) {
            return;
        }
        // One SaveCommand carries one column list, so rows are grouped by the exact set of fields
        // they change. For example, row 1 changing {a, b}, row 2 changing {b, a} and row 3
        // changing {a} give two commands. The linked map saves the groups in the order they were
        // first met.
        Map<Set<String>, SaveCommand> commands = new LinkedHashMap<>(8);
        updateValues.forEach((pkId, values) -> {
            // Sorting makes the same fields in any order give one key. It also fixes the column
            // order that the row values below must follow.
            Set<String> fields = new TreeSet<>(values.keySet());
            SaveCommand saveCommand = commands.computeIfAbsent(fields, key -> {
                SaveCommand command = new SaveCommand(queryCommand.getShowNumber(), queryCommand.getExtGroup(), queryCommand.getDatamodel());
                // Every command carries the members the query fixed, so rows are written under the
                // members they were read under.
                command.setFixDim(queryCommand.getFixDims());
                command.setCols(key.toArray(new String[0]));
                return command;
            });
            List<Object> row = new ArrayList<>(fields.size());
            // Values are taken in the sorted field order, matching the columns set on the command.
            fields.forEach(field -> row.add(values.get(field)));
            saveCommand.putUpdateValues(pkId, row.toArray(), new String[0]);
        });
        // Each distinct field set gets its own save call.
        for (SaveCommand saveCommand : commands.values()) {
            ExtDataServiceHelper.saveData(saveCommand);
        }
    }

    @Override
    public Iterator<EDRow> iterator() {
        // Reads the result set's rows when called. The list view cannot remove, so the iterator's
        // remove is not supported.
        return Arrays.asList(edResultSet.getRows()).iterator();
    }
}
