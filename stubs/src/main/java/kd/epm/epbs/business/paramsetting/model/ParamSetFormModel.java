// Stand-in for the sibling library's form model of a parameter: its controls.
package kd.epm.epbs.business.paramsetting.model;

import java.util.List;

public class ParamSetFormModel {

    private List<ParamSetControl> controls;

    public List<ParamSetControl> getControls() {
        return controls;
    }

    public void setControls(List<ParamSetControl> controls) {
        this.controls = controls;
    }
}
