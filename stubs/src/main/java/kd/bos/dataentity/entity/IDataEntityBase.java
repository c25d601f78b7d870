// Stand-in for the host platform's base type of data entities.
package kd.bos.dataentity.entity;

/**
 * A data entity (the host's rows are data entities).
 */
public interface IDataEntityBase {
}
