/*
 * Carries a dimension property's id, number, display name and owning dimension for scripts, which
 * see the number as the object's text form.
 */
package kd.fi.bcm.computing;

import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * 维度节点属性实体
 *
 *
 */
@KSObject
public class ScriptProperty implements ScriptObject {

    /**
     * Field id taken from the dimension property list in ScriptMember.property.
     */
    private Long id;
    private String number;
    private String name;
    private ScriptDimension dimension;

    public ScriptProperty(Long id, String number, String name, ScriptDimension dimension) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dimension = dimension;
    }

    /**
     * Unlike the other accessors, the id getter and setter carry no KSMethod annotation.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @KSMethod
    public String getNumber() {
        return number;
    }

    @KSMethod
    public void setNumber(String number) {
        this.number = number;
    }

    @KSMethod
    public String getName() {
        return name;
    }

    @KSMethod
    public void setName(String name) {
        this.name = name;
    }

    @KSMethod
    public ScriptDimension getDimension() {
        return dimension;
    }

    @KSMethod
    public void setDimension(ScriptDimension dimension) {
        this.dimension = dimension;
    }

    @KSMethod
    public String toString() {
        return this.number;
    }
}
