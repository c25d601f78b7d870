package kd.fi.bcm.common.config;

/**
 * One entry row of parameter CM056: for a scenario and a current period, the period that stands
 * for the same period of last year.
 */
public class SamePeriodLastYearVo {

    /**
     * The field is spelled sceario, and its getter and setter follow that spelling. A bean-style
     * mapper takes the property name from them, so keep all three in step.
     */
    private String sceario;
    private String currentPeriod;
    private String exchangePeriod;

    public String getSceario() {
        return sceario;
    }

    public void setSceario(String sceario) {
        this.sceario = sceario;
    }

    public String getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(String currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    public String getExchangePeriod() {
        return exchangePeriod;
    }

    public void setExchangePeriod(String exchangePeriod) {
        this.exchangePeriod = exchangePeriod;
    }
}
