package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a combined mapping: the source items by source key and the target members by target
 * dimension number; a negated row collects the amounts with the opposite sign.
 */
public class MappedRow {

    private final long id;
    private final boolean negate;
    /**
     * Both maps keep insertion order.
     */
    private final Map<String, MappedSourceItem> srcMapped = new LinkedHashMap<>(8);
    private final Map<String, MappedDefaultVal> targMapped = new LinkedHashMap<>(8);

    /**
     * MappedRow has no equals or hashCode, so as a map key a row is found only by the same
     * instance, not by its id.
     */
    public MappedRow(long id, boolean negate) {
        this.id = id;
        this.negate = negate;
    }

    /** The formula of a formula-mapping row, null on other rows. */
    private String expression;

    /** The key the result of a formula-mapping row is kept under. */
    private String uuid;

    public Long getId() {
        return id;
    }

    public boolean isNegate() {
        return negate;
    }

    public Map<String, MappedSourceItem> getSrcMapped() {
        return srcMapped;
    }

    public Map<String, MappedDefaultVal> getTargMapped() {
        return targMapped;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
