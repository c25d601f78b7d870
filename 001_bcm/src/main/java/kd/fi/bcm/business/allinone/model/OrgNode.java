package kd.fi.bcm.business.allinone.model;

/**
 * An org a consolidation step runs on.
 */
public class OrgNode {

    private final Long id;
    private final String number;

    public OrgNode(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
