// Stand-in for the host platform's custom (front-end defined) control; records the data sent to it.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    private final List<Object> dataList = new ArrayList<Object>();

    public CustomControl() {
    }

    public CustomControl(String key) {
        super(key);
    }

    /** Sends data to the front end; here each value is recorded in order. */
    public void setData(Object data) {
        dataList.add(data);
    }

    /** Stand-in helper: every value set, in order. */
    public List<Object> getDataList() {
        return Collections.unmodifiableList(dataList);
    }
}
