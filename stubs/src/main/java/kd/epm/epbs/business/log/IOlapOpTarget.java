// Stand-in for the sibling library's target of a logged cube operation (code and display text).
package kd.epm.epbs.business.log;

public interface IOlapOpTarget {

    String getCode();

    String getDesc();
}
