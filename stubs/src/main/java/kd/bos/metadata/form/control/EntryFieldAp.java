// Stand-in for the host platform's design layout of a field shown as an entry grid column.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
