/*
 * Adapts one algorithm dataset row to the IDynamicObjectModel contract. Scalar getters read the
 * stored row by field name, nested object and collection getters return shared empty placeholders,
 * and set stores nothing. The constructor and setData both take the RowMeta from the row they
 * receive, and containsProperty and getAlgoKey rely on that meta.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class DataSetDynamicModel implements IDynamicObjectModel<AbstractRow>{

    private static final DynamicObject EMPTY_DYNAMICOBJECT = new DynamicObject();

    private static final DynamicObjectCollection EMPTY_DYNAMICOBJECTCOLLECTION = new DynamicObjectCollection();
	
	private RowMeta rowMeta;
	
	private AbstractRow row;

    public DataSetDynamicModel(Row row) {
        // The stored row is what persist() returns, while the meta comes from the row passed in.
        this.row = ((AbstractRow) row).persist();
        this.rowMeta = ((AbstractRow) row).getRowMeta();
	}

    @Override
    public String getString(String propertyName) {
        return getData().getString(propertyName);
    }

    @Override
    public ILocaleString getLocaleString(String propertyName) {
        return new LocaleString(getString(propertyName));
    }

    @Override
    public int getInt(String propertyName) {
        return getData().getInteger(propertyName);
    }

    @Override
    public long getLong(String propertyName) {
        return getData().getLong(propertyName);
    }

    @Override
    public boolean getBoolean(String propertyName) {
        return getData().getBoolean(propertyName);
    }

    @Override
    public BigDecimal getBigDecimal(String propertyName) {
        return getData().getBigDecimal(propertyName);
    }

    @Override
    public Date getDate(String propertyName) {
        return getData().getDate(propertyName);
    }

    @Override
    public DynamicObject getDynamicObject(String propertyName) {
        // The same shared empty instance comes back for any property name; the row is not read.
        return EMPTY_DYNAMICOBJECT;
    }

    @Override
    public DynamicObjectCollection getDynamicObjectCollection(String propertyName) {
        return EMPTY_DYNAMICOBJECTCOLLECTION;
    }

    @Override
    public Object get(String propertyName) {
        return getData().get(propertyName);
    }

    @Override
    public boolean containsProperty(String propertyName) {
        // A name absent from the row meta has index -1 and so reports false.
        return getFieldIndex(propertyName) != -1;
    }

    @Override
    public void set(String propertyName, Object value) {
    }

    @Override
    public long getBaseDataId(String propertyName) {
        return getLong(propertyName);
    }

	@Override
    public AbstractRow getData() {
		return row;
	}

	@Override
    public void setData(AbstractRow data) {
        this.row = data;
        // Unlike the constructor, the new row is stored without persist(); the meta is re-read so
        // field checks follow the new row's layout.
        this.rowMeta = row.getRowMeta();
    }
	
	public int getFieldIndex(String propertyName) {
        return getRowMeta().getFieldIndex(propertyName);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * 算法key按RowMeta实例缓存，取值为其hashCode
     */
    @Override
    public String getAlgoKey() {
        // The cache is keyed by the RowMeta object itself, so within one thread rows sharing a
        // meta instance get one key, e.g. a meta whose hashCode is 12345 yields "12345".
        return ThreadCache.get(getRowMeta(), () -> Integer.toString(getRowMeta().hashCode()));
    }

}
