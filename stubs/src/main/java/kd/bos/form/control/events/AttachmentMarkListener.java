// Stand-in for the host platform's listener of an attachment panel's marks (the stand-in's panel raises no mark events).
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
}
