package kd.fi.bcm.business.formula.model.external;

import java.util.List;

/**
 * A formula that can hand out its parameters as plain values.
 */
public interface IFormatParam {

    List<Object> formatParam();
}
