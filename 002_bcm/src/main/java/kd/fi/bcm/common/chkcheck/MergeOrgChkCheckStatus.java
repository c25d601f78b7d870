/*
 * Holds one check-up status query for merge organizations, with every field set once in the
 * constructor. The scenario, year and period getters read their values from the DimensionVO
 * objects, so each of these must be non-null when its getter is called. getOrgIds and
 * getProcessIds map their lists to ids in list order and build a new list on each call.
 */
package kd.fi.bcm.common.chkcheck;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A query for the check-up status of merge organizations: model, scenario, year and period (ids and
 * numbers), the organizations and the processes.
 */
public class MergeOrgChkCheckStatus {

    private final String modelNumber;
    private final DimensionVO scenario;
    private final DimensionVO year;
    private final DimensionVO period;
    private final List<EntityDimensionVO> org;
    private final List<DimensionVO> process;

    /**
     * The lists are stored as passed and not copied, so later changes the caller makes to them
     * show through getOrg and getProcess.
     */
    public MergeOrgChkCheckStatus(String modelNumber, DimensionVO scenario, DimensionVO year, DimensionVO period,
                                  List<EntityDimensionVO> org, List<DimensionVO> process) {
        this.modelNumber = modelNumber;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.org = org;
        this.process = process;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public Long getScenarioId() {
        return scenario.getId();
    }

    public String getScenarioNumber() {
        return scenario.getNumber();
    }

    public Long getYearId() {
        return year.getId();
    }

    public String getYearNumber() {
        return year.getNumber();
    }

    public Long getPeriodId() {
        return period.getId();
    }

    public String getPeriodNumber() {
        return period.getNumber();
    }

    public List<EntityDimensionVO> getOrg() {
        return org;
    }

    /**
     * For example, orgs with ids 11 and 12 give [11, 12], and an org whose id is null adds a null
     * element.
     */
    public List<Long> getOrgIds() {
        return org.stream().map(DimensionVO::getId).collect(Collectors.toList());
    }

    public List<DimensionVO> getProcess() {
        return process;
    }

    public List<Long> getProcessIds() {
        return process.stream().map(DimensionVO::getId).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        // Uses DimensionVO.toString for the members, for example "M1 S1(5) Y1(7) P01(9)
        // org=[A(11)] process=[EIRpt(3)]".
        return modelNumber + " " + scenario + " " + year + " " + period + " org=" + org + " process=" + process;
    }
}
