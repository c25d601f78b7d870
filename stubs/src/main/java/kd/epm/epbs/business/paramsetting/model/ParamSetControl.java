// Stand-in for the sibling library's control of a parameter form.
package kd.epm.epbs.business.paramsetting.model;

public class ParamSetControl {

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
