package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.HashMap;
import java.util.Map;

/**
 * What a transfer is asked: its kind, the target model's show number and name, and its parameters
 * (e.g. "olapsource": the data source of the target's cube).
 */
public class TransferContext {

    private final ModelTransferType transferType;
    private final String targetModelShowNumber;
    private final String targetModelName;
    /**
     * Holds a copy of the given parameters. A null argument leaves it empty, so getParam never
     * returns null.
     */
    private final Map<String, Long> param = new HashMap<>(4);

    public TransferContext(ModelTransferType transferType, String targetModelShowNumber, String targetModelName, Map<String, Long> param) {
        this.transferType = transferType;
        this.targetModelShowNumber = targetModelShowNumber;
        this.targetModelName = targetModelName;
        if (param != null) {
            this.param.putAll(param);
        }
    }

    public ModelTransferType getTransferType() {
        return transferType;
    }

    public String getTargetModelShowNumber() {
        return targetModelShowNumber;
    }

    public String getTargetModelName() {
        return targetModelName;
    }

    public Map<String, Long> getParam() {
        // Returns the context's own map, so changes to it are seen by later readers.
        return param;
    }
}
