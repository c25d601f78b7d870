// Stand-in for the host platform's event that collects the fields an operation loads (the stand-in loads whole rows).
package kd.bos.entity.plugin;

public class PreparePropertysEventArgs {
}
