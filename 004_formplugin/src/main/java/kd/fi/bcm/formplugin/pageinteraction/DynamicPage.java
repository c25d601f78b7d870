package kd.fi.bcm.formplugin.pageinteraction;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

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

    /** The pages kept for their views (by setPage with keep), so later requests of the view find them. */
    Map<IFormView, Page> PAGES = Collections.synchronizedMap(new WeakHashMap<>());

    /** Binds the page to the view as above; with keep, getPage(view) returns it afterwards. */
    default void setPage(IFormView view, Page page, boolean keep) {
        setPage(view, page);
        if (keep) {
            // Without keep, any page kept earlier for the view stays in place.
            PAGES.put(view, page);
        }
    }

    /** The page kept for the view, or null. */
    default Page getPage(IFormView view) {
        return PAGES.get(view);
    }
}
