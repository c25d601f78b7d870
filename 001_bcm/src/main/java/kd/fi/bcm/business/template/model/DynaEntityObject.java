/*
 * Stores an entity's fields in a map whose keys are lowercased with the English locale on every
 * put, get, containsKey and remove, so a key reads the same whatever case it was written in. Id,
 * name, number and the target entity number are ordinary entries, and getId creates an id the
 * first time one is needed. The conversion methods build a platform DynamicObject of the named
 * entity type and copy each property that has a matching key. They turn nested objects into ids or
 * simple objects and expand lists through genDynamicObjectCollection.
 */
package kd.fi.bcm.business.template.model;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 非常规数据对象基类。
 *
 */
public class DynaEntityObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public DynaEntityObject() {
		super();
	}

	/*
	 * Entity基本元素：id/name/number，子类可继续添加属性。
	 */
	public long getId() {
		// A missing or zero id is replaced by one freshly generated id for the data entity number
		// and then stored, so later calls return the same value. The entity number must be set
		// before the first call.
		if (this.get("id") == null || (long) this.get("id") == 0L) {
			setId(DBServiceHelper.genLongIds(getDataEntityNumber(), 1)[0]);
		}
		return (long) this.get("id");
	}

	public void setId(long id) {
		this.put("id", id);
	}

	public String getName() {
		return (String) this.get("name");
	}

	public void setName(String name) {
		this.put("name", name);
	}

	public String getNumber() {
		return (String) this.get("number");
	}

	/**
	 * Lowercases every key on the way in, and the get, containsKey and remove overloads below do
	 * the same, so "dataEntityNumber" is stored and read as "dataentitynumber".
	 */
	@Override
	public Object put(String key, Object value) {
		return super.put(key.toLowerCase(Locale.ENGLISH), value);
	}

	public void setNumber(String number) {
		this.put("number", number);
	}

	public void setPermClass(Object permClass) {
		this.put("permclass", permClass);
	}

	public Object getPermClass() {
		return this.get("permclass");
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) super.get(key.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Returns defaultVal both when the key is absent and when it maps to null.
	 */
	public <T> T get(String key, T defaultVal) {
		return (T) (this.get(key) == null ? defaultVal : this.get(key));
	}

	public boolean containsKey(String key) {
		return super.containsKey(key.toLowerCase(Locale.ENGLISH));
	}

	@SuppressWarnings("unchecked")
	public <T> T remove(String key) {
		return (T) super.remove(key.toLowerCase(Locale.ENGLISH));
	}

	/*
	 * 对应的常规实体标识。
	 */
	public void setDataEntityNumber(String number) {
		this.put("dataEntityNumber", number);
	}

	public String getDataEntityNumber() {
		return (String) this.get("dataEntityNumber");
	}

	public String getCommonDataEntityNumber() {
		return "";
	}

	public String getSpreadDataEntityNumber() {
		return "";
	}

	/*
	 * 简单实体不包含子关系的信息，子Entity仅以id显示。
	 */
	public DynamicObject convert2SimpleDynamicObject() {
		// Calls getId, so converting an object that has no id yet also assigns it one.
		DynamicObject o = ORM.create().newDynamicObject(getDataEntityNumber());
		o.set("id", getId());
		// 对部分数据集，基类对应的entity是自定义实现不含name/number的。
		if (o.getDataEntityType().getProperties().containsKey("number")) {
			o.set("number", getNumber());
		}
		if (o.getDataEntityType().getProperties().containsKey("name")) {
			o.set("name", getName());
		}
		return o;
	}

	/*
	 * 创建当前类对应的Entity对象
	 */
	protected DynamicObject newSimpleDynamicObject() {
		// The new instance carries only the entity number, so its getId generates a fresh id and
		// its name and number stay null.
		DynaEntityObject newone = new DynaEntityObject();
		newone.setDataEntityNumber(getDataEntityNumber());
		return newone.convert2SimpleDynamicObject();
	}

	/*
	 * 此方法只生成主实体数据包，对于子关系仅以列表或集合对象形式存在。
	 */
	public DynamicObject genDynamicObject() {
		return cycleConvert2DynamicObject(this);
	}

	private DynamicObject cycleConvert2DynamicObject(DynaEntityObject entity) {
		DynamicObject dyna = entity.convert2SimpleDynamicObject();
		DataEntityPropertyCollection props = dyna.getDataEntityType().getProperties();
		Set<String> keys = entity.keySet();
		// Keys are stored lowercased, so only properties whose names are all lowercase can match
		// here. Properties without a key keep what convert2SimpleDynamicObject set.
		for (IDataEntityProperty p : props) {
			if (keys.contains(p.getName())) {
				Object v = this.get(p.getName());
				if (v instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<DynaEntityObject> entries = (List<DynaEntityObject>) this.get(p.getName());
					@SuppressWarnings("unchecked")
					DynamicObjectCollection dynaColl = (DynamicObjectCollection) dyna.getDynamicObjectCollection(p);
					// The collection is emptied before it is refilled. One counter starting at 1
					// is passed to every entry, so any sequence the entries draw from it continues
					// across the whole list instead of restarting for each entry.
					dynaColl.clear();
					AtomicInteger incrementer = new AtomicInteger(1);
					for (DynaEntityObject e : entries) {
						dynaColl.addAll(e.genDynamicObjectCollection(dyna, incrementer));
					}
				} else if (v instanceof DynaEntityObject) {
					// A nested object is stored only as its id, which getId may create at this
					// point.
					dyna.set(p, ((DynaEntityObject) v).getId());
				} else {
					dyna.set(p, v);
				}
			}
		}
		return dyna;
	}

	/*
	 * 数据包中子表关联的不是id，而是直接关联的表。
	 */
	public DynamicObject genAbsoluteDynamicObject() {
		return cycleConvert2AbsoluteDynamicObject(this);
	}

	private DynamicObject cycleConvert2AbsoluteDynamicObject(DynaEntityObject entity) {
		DynamicObject dyna = entity.convert2SimpleDynamicObject();
		DataEntityPropertyCollection props = dyna.getDataEntityType().getProperties();
		Set<String> keys = entity.keySet();
		for (IDataEntityProperty p : props) {
			if (keys.contains(p.getName())) {
				Object v = this.get(p.getName());
				if (v instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<DynaEntityObject> entries = (List<DynaEntityObject>) this.get(p.getName());
					@SuppressWarnings("unchecked")
					DynamicObjectCollection dynaColl = (DynamicObjectCollection) dyna.getDynamicObjectCollection(p);
					dynaColl.clear();
					AtomicInteger incrementer = new AtomicInteger(1);
					for (DynaEntityObject e : entries) {
						dynaColl.addAll(e.genDynamicObjectCollection(dyna, incrementer));
					}
				} else if (v instanceof DynaEntityObject) {
					// Unlike genDynamicObject, a nested object is stored here as its own simple
					// DynamicObject with id, name and number, not just its id.
					dyna.set(p, ((DynaEntityObject) v).convert2SimpleDynamicObject());
				} else {
					dyna.set(p, v);
				}
			}
		}
		return dyna;
	}

	/**
	 * Any subclass used as an element of a list property must override this, because the base
	 * version always throws with a localized message.
	 */
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		throw new RuntimeException(ResManager.loadKDString("未实现接口:genDynamicObjectCollection()。",
				"DynaEntityObject_0", "fi-bcm-business", new Object[0]));
	}

	/**
	 * Also records the type name of d as the entity number, so later conversions build the same
	 * entity type.
	 */
	protected void loadSimpleDynamicObject(DynamicObject d) {
		setId(d.getLong("id"));
		setName(d.getString("name"));
		setNumber(d.getString("number"));
		setDataEntityNumber(d.getDataEntityType().getName());
	}

	protected void loadSimpleDynamicObject(IDNumberTreeNode memberTreeNode, String entityName) {
		setId(memberTreeNode.getId());
		setName(memberTreeNode.getName());
		setNumber(memberTreeNode.getNumber());
		setDataEntityNumber(entityName);
	}

	@Override
	public int hashCode() {
		// Only number and name feed the hash, matching equals, so the id and every other entry are
		// ignored.
		return new HashCodeBuilder().append(getNumber()).append(getName()).toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		// o must be of this object's class or a subclass. A base instance can therefore equal a
		// subclass instance with the same number and name, while the reverse call returns false.
		if (null == o || !getClass().isAssignableFrom(o.getClass())) {
			return false;
		}
		if (o == this) {
			return true;
		}
		DynaEntityObject ot = (DynaEntityObject) o;
		return new EqualsBuilder().append(getNumber(), ot.getNumber()).append(getName(), ot.getName()).isEquals();
	}

	@Override
	public String toString() {
		@SuppressWarnings("rawtypes")
		ToStringBuilder builder = new ToStringBuilder(getClass().getSimpleName(), ToStringStyle.NO_CLASS_NAME_STYLE);
		this.forEach((k, v) -> {
			// 忽略null字段
			if (v != null && isIncludeField(k)) {
				builder.append(k, v);
			}
		});
		return builder.toString();
	}

	/**
	 * Subclasses can widen this to show more keys in toString; keys arrive already lowercased.
	 */
	protected boolean isIncludeField(Object key) {
		return "id".equals(key) || "name".equals(key) || "number".equals(key);
	}
}
