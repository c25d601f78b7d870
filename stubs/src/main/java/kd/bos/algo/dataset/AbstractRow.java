// Stand-in for the host platform's base data set row (typed reads over positional values).
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.ObjectConverter;

/** Typed reads convert the stored value; a null value reads as null. */
public abstract class AbstractRow implements Row {

    public abstract RowMeta getRowMeta();

    @Override
    public abstract Object get(int index);

    /** A detached copy of this row that stays valid after the data set moves on. */
    public abstract AbstractRow persist();

    @Override
    public Object get(String field) {
        int index = getRowMeta().getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + field + " in the row");
        }
        return get(index);
    }

    @Override
    public String getString(String field) {
        return ObjectConverter.convert(get(field), String.class, false);
    }

    @Override
    public Long getLong(String field) {
        return ObjectConverter.convert(get(field), Long.class, false);
    }

    @Override
    public Integer getInteger(String field) {
        return ObjectConverter.convert(get(field), Integer.class, false);
    }

    @Override
    public Long getLong(int index) {
        return ObjectConverter.convert(get(index), Long.class, false);
    }

    @Override
    public Integer getInteger(int index) {
        return ObjectConverter.convert(get(index), Integer.class, false);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return ObjectConverter.convert(get(field), BigDecimal.class, false);
    }

    @Override
    public Boolean getBoolean(String field) {
        return ObjectConverter.convert(get(field), Boolean.class, false);
    }

    @Override
    public Date getDate(String field) {
        return ObjectConverter.convert(get(field), Date.class, false);
    }
}
