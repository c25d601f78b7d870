package kd.fi.bcm.common.chkcheck;

/**
 * One dimension member asked about in a check-up status query: its id and number.
 */
public class DimensionVO {

    private final Long id;
    private final String number;

    public DimensionVO(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // Shows as number(id), e.g. "A01(123)"; a null id or number prints as the text null.
        return number + "(" + id + ")";
    }
}
