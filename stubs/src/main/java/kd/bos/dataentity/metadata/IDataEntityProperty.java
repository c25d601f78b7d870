// Stand-in for the host platform's property metadata of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The column the property is stored in. */
    String getAlias();

    /** The name shown for the property; the stand-in's metadata has no captions, so the name. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }

    /** Whether the property may stay empty; the stand-in's metadata has no required marks, so true. */
    default boolean isEnableNull() {
        return true;
    }

    /** Whether the property is read-only; the stand-in's metadata marks none. */
    default boolean getReadOnly() {
        return false;
    }
}
