package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;
import java.util.List;

/**
 * The outcome of a template import: the templates imported, those that became a new version of a
 * template already there, and those that failed.
 */
public class PaperTmplImportResult implements Serializable {

    /**
     * Nothing here creates a list, so each getter returns null until its setter has run.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each list is the one the setter was given and is stored without a copy.
     */
    private List<PaperTmplImportInfo> successTmpls;
    private List<PaperTmplImportInfo> needUpdateTmpls;
    private List<PaperTmplImportInfo> failTmpls;

    public List<PaperTmplImportInfo> getSuccessTmpls() {
        return successTmpls;
    }

    public void setSuccessTmpls(List<PaperTmplImportInfo> successTmpls) {
        this.successTmpls = successTmpls;
    }

    public List<PaperTmplImportInfo> getNeedUpdateTmpls() {
        return needUpdateTmpls;
    }

    public void setNeedUpdateTmpls(List<PaperTmplImportInfo> needUpdateTmpls) {
        this.needUpdateTmpls = needUpdateTmpls;
    }

    public List<PaperTmplImportInfo> getFailTmpls() {
        return failTmpls;
    }

    public void setFailTmpls(List<PaperTmplImportInfo> failTmpls) {
        this.failTmpls = failTmpls;
    }
}
