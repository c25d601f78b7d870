package kd.fi.bcm.business.innertrade.model;

import kd.fi.bcm.common.Pair;

/**
 * What an internal-trade merge works on: model, template, org, scenario, year, period and
 * currency, each as (id, number).
 */
public class IntrMergeParam {

    private final Pair<Long, String> model;
    private final Long templateId;
    private final Pair<Long, String> entity;
    private final Pair<Long, String> scenario;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> currency;

    public IntrMergeParam(Pair<Long, String> model, Long templateId, Pair<Long, String> entity, Pair<Long, String> scenario,
                          Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency) {
        this.model = model;
        this.templateId = templateId;
        this.entity = entity;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Pair<Long, String> getEntity() {
        return entity;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }
}
