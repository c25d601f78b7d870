// Stand-in for the host platform's answer given in a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No
}
