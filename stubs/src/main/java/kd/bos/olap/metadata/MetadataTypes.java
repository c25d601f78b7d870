// Stand-in for the host platform's OLAP metadata kinds a metadata command works on.
package kd.bos.olap.metadata;

public enum MetadataTypes {
    /** Members of a dimension; the owner is "cube.dimension" or "cube.dimension.parent". */
    Member,
    /** Aggregation factors of a member; the owner is "cube.dimension.member". */
    AggFactor,
    /** Piecewise formulas of a member; the owner is "cube.dimension.member". */
    PiecewiseExpression,
    /** Data scopes of the cube (owner "cube") or points of a scope's white item ("cube.scope.whites.item"). */
    CubeDataScope,
    /** Shield rules of the cube (owner "cube") or the rule of a member ("cube.dimension.member"). */
    AggShieldRule,
    /** The cube itself; the owner is "cube". */
    Cube
}
