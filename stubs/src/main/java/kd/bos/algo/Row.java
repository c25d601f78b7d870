// Stand-in for the host platform's data set row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(int index);

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    Long getLong(int index);

    Integer getInteger(int index);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);
}
