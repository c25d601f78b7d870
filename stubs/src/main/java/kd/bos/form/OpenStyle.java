// Stand-in for the host platform's style a form opens in.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;
    private StyleCss inlineStyleCss;
    private String targetKey;

    public String getTargetKey() {
        return targetKey;
    }

    /** The key of the container (e.g. a tab page) an in-container form is shown in. */
    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    /** The size the form opens with. */
    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
