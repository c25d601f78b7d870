/*
 * Wraps a DynamicObject as an IDynamicObjectModel, routing raw reads, writes and base data id
 * lookups through DynUtils together with the model's algorithm key, while each typed getter
 * converts the raw value with ObjectConverter. The key is fixed at construction and defaults to
 * the entity type name, so models over the same entity type share one key. copy clones the wrapper
 * and swaps in a copied DynamicObject.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.util.DynUtils;

public class LoadDynamicModel implements IDynamicObjectModel<DynamicObject> {

	
	private String algoKey;
	
	@Override
    public String getAlgoKey() {
        return algoKey;
    }

	private DynamicObject data;
	
	public LoadDynamicModel(DynamicObject data) {
		// The key is the name of the data's entity type, so data must not be null here.
		this(data.getDataEntityType().getName(), data);
	}
	
	public LoadDynamicModel(String algoKey, DynamicObject data) {
		super();
		this.algoKey = algoKey;
		this.data = data;
	}

	@Override
    public String getString(String propertyName) {
        // Every typed getter reads through get, so conversions see the value DynUtils resolves for
        // the key; only the String conversion passes true as the last argument.
        return ObjectConverter.convert(get(propertyName), String.class, true);
    }

    @Override
    public ILocaleString getLocaleString(String propertyName) {
        return new LocaleString(getString(propertyName));
    }

    @Override
    public int getInt(String propertyName) {
        return ObjectConverter.convert(get(propertyName), Integer.class, false);
    }

    @Override
    public long getLong(String propertyName) {
        return ObjectConverter.convert(get(propertyName), Long.class, false);
    }

    @Override
    public boolean getBoolean(String propertyName) {
        return ObjectConverter.convert(get(propertyName), Boolean.class, false);
    }

    @Override
    public BigDecimal getBigDecimal(String propertyName) {
        return ObjectConverter.convert(get(propertyName),BigDecimal.class, false);
    }

    @Override
    public Date getDate(String propertyName) {
        return ObjectConverter.convert(get(propertyName), Date.class, false);
    }

    @Override
    public DynamicObject getDynamicObject(String propertyName) {
        return ObjectConverter.convert(get(propertyName), DynamicObject.class, false);
    }

    @Override
    public DynamicObjectCollection getDynamicObjectCollection(String propertyName) {
        return ObjectConverter.convert(get(propertyName), DynamicObjectCollection.class, false);
    }

    @Override
    public DynamicObject getData(){
        return data;
    }
    
    @Override
	public void setData(DynamicObject data) {
		// Only the data is replaced; algoKey keeps the value given at construction.
		this.data = data;
	}

    @Override
    public Object get(String propertyName) {

        return DynUtils.getProperty(getAlgoKey(), getData(), propertyName, null);
    }

    @Override
    public boolean containsProperty(String propertyName) {

        // Asks the DynamicObject directly rather than DynUtils, so the algorithm key plays no
        // part.
        return getData().containsProperty(propertyName);

    }

    @Override
    public void set(String propertyName, Object value) {

    	DynUtils.setProperty(getAlgoKey(), getData(), propertyName, value);
    }

    @Override
    public long getBaseDataId(String propertyName) {
        return DynUtils.getBaseId(getAlgoKey(), data, propertyName);
    }
    
    @Override
    public IDynamicObjectModel copy(boolean isOrmCopy) {
    	try {
    		// clone is a shallow Object.clone, so the copy keeps the same algoKey; its data is
    		// then replaced by a copy made with the isOrmCopy flag.
    		IDynamicObjectModel copy = (IDynamicObjectModel) this.clone();
        	copy.setData(AdjustOperationUtils.copyDynamicObject(getData(), isOrmCopy));
        	return copy;
    	} catch (Throwable t) {
    		// Any failure while cloning or copying, errors included, yields null instead of
    		// propagating.
    		return null;
    	}
    }

}
