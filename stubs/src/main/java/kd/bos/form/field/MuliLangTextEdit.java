// Stand-in for the host platform's multi-language text field control (the host's spelling).
package kd.bos.form.field;

public class MuliLangTextEdit extends FieldEdit {
}
