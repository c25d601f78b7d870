package kd.fi.bcm.common.enums;

/**
 * Row and column operations on a sheet, by the method name the spread control sends.
 */
public enum RowColExcuteEnum {

    /**
     * The method text must equal what the control sends, camel case included.
     */
    INSERTROW("insertRow"),
    DELETEROW("deleteRow"),
    INSERTCOL("insertCol"),
    DELETECOL("deleteCol");

    private final String method;

    RowColExcuteEnum(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
