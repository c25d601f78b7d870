// Stand-in for the host platform's spread (sheet) control actions a form serves as a view service.
package kd.bos.form.spread.event;

public interface ISpreadAction {
}
