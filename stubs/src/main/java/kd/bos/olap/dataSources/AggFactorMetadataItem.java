// Stand-in for the host platform's OLAP aggregation factor: a member that adds into its parent with an operator.
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem extends MetadataItem {

    private final String id;
    private final AggOperators operator;

    public AggFactorMetadataItem(String number, AggOperators operator) {
        this(null, number, operator);
    }

    public AggFactorMetadataItem(String id, String number, AggOperators operator) {
        super(number);
        this.id = id;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    public AggOperators getOperator() {
        return operator;
    }
}
