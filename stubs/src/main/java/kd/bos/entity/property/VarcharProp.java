// Stand-in for the host platform's variable-length text property of an entity.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
}
