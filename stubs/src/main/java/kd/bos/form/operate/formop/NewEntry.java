// Stand-in for the host platform's operation that adds a row to an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
}
