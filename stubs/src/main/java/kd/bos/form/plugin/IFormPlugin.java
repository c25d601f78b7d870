// Stand-in for the host platform's form plug-in as a confirm box's listener sees it.
package kd.bos.form.plugin;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {

    /** The confirm box the plug-in showed was answered. */
    void confirmCallBack(MessageBoxClosedEvent evt);
}
