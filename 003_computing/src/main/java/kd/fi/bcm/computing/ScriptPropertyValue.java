/*
 * Exposes one defined property value node to scripts together with the property it belongs to.
 * Scripts read number, name or longNumber from the node and can move to its parent or children.
 * Each step wraps the neighbouring node in a new object that carries the same ScriptProperty and
 * takes that node's id.
 */
package kd.fi.bcm.computing;

import java.util.List;
import java.util.stream.IntStream;

import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

import org.apache.commons.collections.CollectionUtils;
import org.mozilla.javascript.WrappedException;

@KSObject
public class ScriptPropertyValue implements ScriptObject {
    /**
     * Id supplied at construction; every shown caller passes the node's own id, and setId changes
     * this field without touching the node.
     */
    private Long id;
    private IDNumberTreeNode node;
    private ScriptProperty scriptProperty;

    public ScriptPropertyValue(Long id, IDNumberTreeNode node, ScriptProperty scriptProperty) {
        this.id = id;
        this.node = node;
        this.scriptProperty = scriptProperty;
    }

    @KSMethod
    public Long getId() {
        return id;
    }

    @KSMethod
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * String keys read the same properties as dot access; other key types throw with a message
     * naming the node number.
     */
    public Object __getUndefinedElement(Object element) {
        if (element instanceof String) {
            return __getUndefinedProperty((String) element);
        } else {
            throw new WrappedException(new UnsupportedOperationException(String.format("%s not supported property [%s] operate", node.getNumber(), element)));
        }
    }

    /**
     * Matches the three names exactly, case included; any other name throws an
     * UnsupportedOperationException wrapped for the script engine.
     */
    @Override
    public Object __getUndefinedProperty(String name) {
        if (name.equals("number")) {
            return node.getNumber();
        }else if(name.equals("name")){
            return node.getName();
        } else if(name.equals("longNumber")){
            return node.getLongNumber();
        }
        throw new WrappedException(new UnsupportedOperationException(String.format("%s not supported property [%s] operate", node.getNumber(), name)));
    }

    public String toString(){
        return node.getNumber();
    }

    /**
     * Returns null when the node has no parent.
     */
    @KSMethod
    public ScriptPropertyValue parent(){
        IDNumberTreeNode parent = node.getParent();
        if(parent!=null){
            return new ScriptPropertyValue(parent.getId(), parent, scriptProperty);
        }
        return null;
    }

    /**
     * A node without children returns an array holding only this object, as ScriptMember.children
     * does for a leaf; otherwise it returns one new wrapper per child, in list order.
     */
    @KSMethod
    public ScriptPropertyValue[] children(){
        List<IDNumberTreeNode> children = node.getChildren();
        if(CollectionUtils.isEmpty(children)){
            return new ScriptPropertyValue[]{this};
        }
        ScriptPropertyValue[] child=new ScriptPropertyValue[children.size()];
        IntStream.range(0, children.size()).forEach((i)->{
            child[i] = new ScriptPropertyValue(children.get(i).getId(), children.get(i), scriptProperty);
        });
        return child;
    }

}
