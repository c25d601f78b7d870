// Stand-in for the host platform's OLAP aggregation target: a dimension and, optionally, one member of it.
package kd.bos.olap.dataSources;

public class AggPair {

    private final String dimension;
    private final String member;

    public AggPair(String dimension, String member) {
        this.dimension = dimension;
        this.member = member;
    }

    public String getDimension() {
        return dimension;
    }

    /** null for the whole dimension. */
    public String getMember() {
        return member;
    }
}
