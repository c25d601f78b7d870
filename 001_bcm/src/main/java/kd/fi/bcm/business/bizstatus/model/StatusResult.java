package kd.fi.bcm.business.bizstatus.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The status of one cell of a status query: the codes (BizStatusAccessFactory.StatusCodeEnum) of
 * the checks that stop it.
 */
public class StatusResult {

    private final List<Integer> statusCodes = new ArrayList<>(2);

    public void addStatusCode(int code) {
        // Codes are kept in the order added, duplicates included.
        statusCodes.add(code);
    }

    public List<Integer> getStatusCodes() {
        return statusCodes;
    }
}
