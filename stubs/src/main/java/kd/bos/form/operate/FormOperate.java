// Stand-in for the host platform's form operation (known by its operation key).
package kd.bos.form.operate;

public class FormOperate {

    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
