// Stand-in for the host platform's creator property of an entity.
package kd.bos.entity.property;

public class CreaterProp extends UserProp {

}
