// Stand-in for the host platform's kinds of confirm box (the icon and tone it is shown with).
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
