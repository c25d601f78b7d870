// Stand-in for the host platform's script object: a Java object a rule script can use.
package kd.bos.script;

public interface ScriptObject {

    /**
     * What the script reads as obj.name when the object has no such member; null reads as
     * undefined.
     */
    default Object __getUndefinedProperty(String name) {
        return null;
    }

    /**
     * What the script reads as obj[element] when the object has no such member: by default the
     * property of that name.
     */
    default Object __getUndefinedElement(Object element) {
        return element instanceof String ? __getUndefinedProperty((String) element) : null;
    }
}
