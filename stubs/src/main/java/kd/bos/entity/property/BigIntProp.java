// Stand-in for the host platform's big-integer property of an entity (a kind of decimal property).
package kd.bos.entity.property;

public class BigIntProp extends DecimalProp {
}
