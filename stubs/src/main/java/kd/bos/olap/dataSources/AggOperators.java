// Stand-in for the host platform's OLAP aggregation operators of a factor.
package kd.bos.olap.dataSources;

public enum AggOperators {
    PLUS, SUBTRACT, MULTIPLY, DIVIDE, NoConsolidationInCurrentDimension, NoConsolidationInAnyDimension, ERROR
}
