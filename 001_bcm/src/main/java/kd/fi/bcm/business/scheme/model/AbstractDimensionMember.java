/*
 * Base for a reference to one dimension member: the dimension, a member number, a member id, a
 * scope and an optional apply type. An instance is built either from a stored row (dimmembernum,
 * dimensionmember, scope) or from explicit values. toDy writes it back as a new row. Subclasses
 * render a display label and expand the member and scope into member numbers or ids.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;

/**
 * @Description 维度成员
 **/
public abstract class AbstractDimensionMember implements Serializable {


    protected Dimension dimension;
    //普通维度成员 number 代表成员编码；系统属性维度成员存的是linkfield;
    protected String number;
    protected Long id;
    protected int scope;
    protected int applyType;

    /**
     * The row constructor does not read applytype, so applyType keeps its default of 0.
     */
    public AbstractDimensionMember(Dimension dimension, DynamicObject dy) {
        this.dimension = dimension;
        this.number = dy.getString("dimmembernum");
        this.id = dy.getLong("dimensionmember");
        this.scope = dy.getInt("scope");
    }

    public AbstractDimensionMember(Dimension dimension, String number, Long id , int scope) {
        this.dimension = dimension;
        this.number = number;
        this.id = id;
        this.scope = scope;
    }

    public AbstractDimensionMember(Dimension dimension, String number, Long id , int scope, int applyType) {
        this.dimension = dimension;
        this.number = number;
        this.id = id;
        this.scope = scope;
        this.applyType = applyType;
    }

    /**
     * Appends a new row to the collection. applytype is written only when the row type declares
     * that property, so one method serves entry types with and without that column.
     */
    public void toDy(DynamicObjectCollection dys) {
        DynamicObject dy = dys.addNew();
        dy.set("dimension", this.dimension.getId());
        dy.set("dimmembernum", this.number);
        dy.set("dimensionmember", this.id);
        dy.set("scope", this.scope);
        if (dy.getDynamicObjectType().getProperties().containsKey("applytype")) {
            dy.set("applytype", this.applyType);
        }
    }
    public abstract String toString(final Map<String, String> dimensionMemberMap) ;

    public abstract Set<String> resolveItems(final String modelId, VersionParam param) ;

    public abstract Set<Long> resolveItemIds(final String modelId, VersionParam param) ;

    /**getters*/
    public Dimension getDimension() {
        return dimension;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public int getScope() {
        return scope;
    }

    public int getApplyType() {
        return applyType;
    }

    /**
     * Builds string entries for id, number and scope. The id must be non-null, because
     * getId().toString() is called on it.
     */
    public Map<String,String> getDimMember(){
        Map<String,String>  map=new HashMap<>();
        map.put("id",this.getId().toString());
        map.put("number",this.getNumber());
        map.put("scope",this.getScope()+"");
        return map;
    }




}
