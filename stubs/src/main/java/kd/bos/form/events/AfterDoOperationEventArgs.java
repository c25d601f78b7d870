// Stand-in for the host platform's event after a form operation ran (its source is the operation).
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {

    public AfterDoOperationEventArgs(Object operation) {
        super(operation);
    }
}
