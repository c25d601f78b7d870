package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A page dimension of a template that takes its member by member properties: the first member
 * of the dimension whose properties hold the given values.
 */
public class PageDimPropEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;
    /** The custom property fields of the member rows -> the value each must hold. */
    private final Map<String, Object> customProperties = new LinkedHashMap<>(4);
    /** The built-in property fields of the member rows (storagetype...) -> the value each must hold. */
    private final Map<String, Object> allMembProperties = new LinkedHashMap<>(4);

    public PageDimPropEntry(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /**
     * Both maps are returned live, and callers fill them directly. A member is picked only when it
     * holds every value in them.
     */
    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public Map<String, Object> getAllMembProperties() {
        return allMembProperties;
    }
}
