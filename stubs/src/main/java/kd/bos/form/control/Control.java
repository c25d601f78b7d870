// Stand-in for the host platform's form control base (a control known by its key).
package kd.bos.form.control;

public class Control {

    private String key;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
