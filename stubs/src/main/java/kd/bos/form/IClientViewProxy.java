// Stand-in for the host platform's proxy of the client side of a view (actions sent to the browser).
package kd.bos.form;

public interface IClientViewProxy {

    /** Sends the client an action (e.g. "download" with the file's URL). */
    void addAction(String action, Object param);
}
