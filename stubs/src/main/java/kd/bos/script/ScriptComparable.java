// Stand-in for the host platform's script comparison: how a script compares the object with ==, < and >.
package kd.bos.script;

public interface ScriptComparable {

    int scriptCompareTo(Object other);
}
