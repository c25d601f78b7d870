// Stand-in for the host platform's modifier property of an entity.
package kd.bos.entity.property;

public class ModifierProp extends UserProp {

}
