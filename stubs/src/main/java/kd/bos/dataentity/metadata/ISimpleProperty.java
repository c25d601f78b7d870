// Stand-in for the host platform's simple (non-reference) property metadata.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
