/*
 * Defines one property-access contract over a backing data object of type T: typed getters, a
 * setter, a presence check and direct access to the backing object through getData and setData.
 * Extending Cloneable lets implementations copy themselves via Object.clone.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public interface IDynamicObjectModel<T> extends Cloneable {

    String getString(String propertyName);

    ILocaleString getLocaleString(String propertyName);

    int getInt(String propertyName);

    long getLong(String propertyName);

    boolean getBoolean(String propertyName);

    BigDecimal getBigDecimal(String propertyName);

    Date getDate(String propertyName);

    DynamicObject getDynamicObject(String propertyName);

    DynamicObjectCollection getDynamicObjectCollection(String propertyName);

    long getBaseDataId(String propertyName);

    Object get(String propertyName);

    boolean containsProperty(String propertyName);

    void set(String propertyName, Object value);

    T getData();

    void setData(T data);
    
    /**
     * The default returns null, so only implementations that override it produce a copy, and
     * callers must handle null.
     */
    default IDynamicObjectModel copy(boolean isOrmCopy) {
    	
    	return null;
    }

    /**
     * 获取当前dataModel的算法key，用于缓存处理，是model的一个不可变标记，一个model在生命周期内，它的算法key是不变的
     * 如果它的key发生变化，则视为一个全新的model
     *
     * @return 算法key
     */
    String getAlgoKey();
}
