// Stand-in for the host platform's multi-language text; here one plain string.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
