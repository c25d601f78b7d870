/*
 * Holds one template's import outcome, set once in a constructor and read through getters; it is
 * Serializable so it can travel in the lists of PaperTmplImportResult.
 */
package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;

/**
 * One template of an import: its number, name and version, and why it failed when it did.
 */
public class PaperTmplImportInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final String versionNumber;
    /**
     * Null when the three-argument constructor was used.
     */
    private final String failMsg;

    /**
     * Delegates with a null failMsg, the form for a template that did not fail.
     */
    public PaperTmplImportInfo(String number, String name, String versionNumber) {
        this(number, name, versionNumber, null);
    }

    public PaperTmplImportInfo(String number, String name, String versionNumber, String failMsg) {
        this.number = number;
        this.name = name;
        this.versionNumber = versionNumber;
        this.failMsg = failMsg;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public String getFailMsg() {
        return failMsg;
    }
}
