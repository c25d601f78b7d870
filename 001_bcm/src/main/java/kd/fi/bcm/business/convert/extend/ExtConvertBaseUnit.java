package kd.fi.bcm.business.convert.extend;

import java.util.List;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;

/**
 * One extension data conversion to run: the org's rows of the process in the source currency,
 * converted into the target currency, for each of the extension models.
 */
public class ExtConvertBaseUnit {

    private final BaseData baseData;
    private final SimpleVo org;
    private final String process;
    private final String orginCurrency;
    private final String targetCurrency;
    private final List<SimpleVo> extModels;

    /**
     * Every argument is stored as given. The extModels list is the caller's own list, so later
     * changes to it show here.
     */
    public ExtConvertBaseUnit(BaseData baseData, SimpleVo org, String process, String orginCurrency, String targetCurrency, List<SimpleVo> extModels) {
        this.baseData = baseData;
        this.org = org;
        this.process = process;
        this.orginCurrency = orginCurrency;
        this.targetCurrency = targetCurrency;
        this.extModels = extModels;
    }

    public BaseData getBaseData() {
        return baseData;
    }

    public SimpleVo getOrg() {
        return org;
    }

    public String getProcess() {
        return process;
    }

    public String getOrginCurrency() {
        return orginCurrency;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    /**
     * This is the same list the caller passed in. ExtConvertUnitsUtil iterates it per unit to
     * group orgs by model.
     */
    public List<SimpleVo> getExtModels() {
        return extModels;
    }
}
