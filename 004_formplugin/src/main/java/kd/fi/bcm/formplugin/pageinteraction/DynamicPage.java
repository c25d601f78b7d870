package kd.fi.bcm.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.page.model.Page;

/**
 * A form whose layout is built at runtime as a {@link Page}: the page is bound to the view.
 */
public interface DynamicPage {

    /** Binds the page to the view: each of its elements gets its control in its entry grid or panel. */
    default void setPage(IFormView view, Page page) {
        page.bindTo(view);
    }
}
