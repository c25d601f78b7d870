// Stand-in for the host platform's buttons a confirm box offers.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
