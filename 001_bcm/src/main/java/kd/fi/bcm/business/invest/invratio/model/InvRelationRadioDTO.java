/*
 * Carries one investment ratio request: the model, year, period, scenario and organisation it
 * applies to, an optional scheme id, and the list of InvRelationRadioInfo rows. The annotations
 * are read by code outside this class; the class only stores and returns values.
 */
package kd.fi.bcm.business.invest.invratio.model;

import java.io.Serializable;
import java.util.List;

import kd.fi.bcm.business.invest.api.dto.MemberCheckEnum;
import kd.fi.bcm.business.invest.api.validator.MemberPerm;
import kd.fi.bcm.business.invest.api.validator.NotNull;

public class InvRelationRadioDTO implements Serializable {

    /**
     * The organisation is held twice: orgUnit as a string, which carries the non-null mark, and
     * orgUnitId as a member id, which carries the write-permission mark. They are set separately,
     * and nothing here keeps them consistent.
     */
    @NotNull
    private String orgUnit;

    /**
     * 组织成员ID
     */
    @MemberPerm(value = MemberCheckEnum.ENTITY_HAVE_WRITE_PERM)
    private Long orgUnitId;

    @NotNull
    private Long model;

    @NotNull
    @MemberPerm(value = MemberCheckEnum.YEAR_HAVE_WRITE_PERM)
    private Long year;

    @NotNull
    @MemberPerm(value = MemberCheckEnum.PERIOD_HAVE_WRITE_PERM)
    //期间
    private Long period;

    @MemberPerm(value = MemberCheckEnum.SCENARIO_HAVE_WRITE_PERM)
    //情景
    @NotNull
    private Long scenario;

    /**
     * 方案
     */
    private Long cslscheme;

    /**
     * No default is assigned, so this is null until the setter is called; the setter stores the
     * caller's list reference.
     */
    private List<InvRelationRadioInfo> invRelationRadioInfos;

    public List<InvRelationRadioInfo> getInvRelationRadioInfos() {
        return invRelationRadioInfos;
    }

    public void setInvRelationRadioInfos(List<InvRelationRadioInfo> invRelationRadioInfos) {
        this.invRelationRadioInfos = invRelationRadioInfos;
    }

    public Long getCslscheme() {
        return cslscheme;
    }

    public void setCslscheme(Long cslscheme) {
        this.cslscheme = cslscheme;
    }

    public String getOrgUnit() {
        return orgUnit;
    }

    public void setOrgUnit(String orgUnit) {
        this.orgUnit = orgUnit;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getYear() {
        return year;
    }

    public void setYear(Long year) {
        this.year = year;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getScenario() {
        return scenario;
    }

    public void setScenario(Long scenario) {
        this.scenario = scenario;
    }


    public Long getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(Long orgUnitId) {
        this.orgUnitId = orgUnitId;
    }
}
