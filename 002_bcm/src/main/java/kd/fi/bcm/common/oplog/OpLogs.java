package kd.fi.bcm.common.oplog;

import java.io.Serializable;

/**
 * Operation audit log records.
 */
public class OpLogs {

    /**
     * One operation on a model; its log goes to the model's operation-log index.
     */
    public static class OpEventLog implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Selects the model's operation-log index, so it has to be set before the event is logged.
         */
        private String modelNumber;

        public String getModelNumber() {
            return modelNumber;
        }

        public void setModelNumber(String modelNumber) {
            this.modelNumber = modelNumber;
        }
    }
}
