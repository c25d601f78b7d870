package kd.fi.bcm.business.innertrade.model;

/**
 * A template that already uses an extended data model: an intercompany paper template (its merge
 * node) or a report template.
 */
public class ExtTemplateDto {

    private final Long id;
    private final String number;
    private final String name;
    /**
     * True for an intercompany paper template, false for a report template.
     */
    private final boolean intr;

    public ExtTemplateDto(Long id, String number, String name, boolean intr) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.intr = intr;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isIntr() {
        return intr;
    }
}
