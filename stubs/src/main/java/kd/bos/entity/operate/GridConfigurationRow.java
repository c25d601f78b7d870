// Stand-in for the host platform's saved setting of one column of a user's grid.
package kd.bos.entity.operate;

public class GridConfigurationRow {

    private final String fieldKey;
    private final boolean hide;

    public GridConfigurationRow(String fieldKey, boolean hide) {
        this.fieldKey = fieldKey;
        this.hide = hide;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isHide() {
        return hide;
    }
}
