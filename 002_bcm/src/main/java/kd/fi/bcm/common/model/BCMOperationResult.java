/*
 * Extends the platform OperationResult with a map of success messages keyed by string. The map
 * starts empty, setSuccessMsgMap replaces it outright, and putSuccessMsgMap adds to whichever map
 * is current, overwriting an existing key.
 */
package kd.fi.bcm.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

public class BCMOperationResult  extends OperationResult{

    private Map<String,String> successMsgMap=new HashMap<String,String>();

    public Map<String, String> getSuccessMsgMap() {
        return successMsgMap;
    }

    public void setSuccessMsgMap(Map<String, String> successMsgMap) {
        this.successMsgMap = successMsgMap;
    }
    public void putSuccessMsgMap(String key,String value){
        this.successMsgMap.put(key,value);
    }
}
