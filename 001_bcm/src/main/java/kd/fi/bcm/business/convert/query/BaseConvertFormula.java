package kd.fi.bcm.business.convert.query;

import java.io.Serializable;

import kd.fi.bcm.common.enums.ExchangeEnum;

/**
 * A model's basic conversion formula (bcm_basecvtformula): the exchange type (ExchangeEnum index)
 * for balance, profit-and-loss and equity accounts, the audit trail converted data is written to
 * (null: each row keeps its own) and the audit trail of conversion differences.
 */
public class BaseConvertFormula implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These three hold ExchangeEnum indexes. A new instance holds 0 in each until set.
     */
    private int balance;
    private int profitloss;
    private int rights;
    private String convertAudittrial;
    private String cvtDiffAudittrial;

    /**
     * For a model without a stored formula: closing rate for balance and equity, average rate for
     * profit and loss, no audit trails.
     */
    public static BaseConvertFormula getDefaultValue(long modelId) {
        BaseConvertFormula formula = new BaseConvertFormula();
        // getOIndex gives a string, so it is parsed. A non-numeric index would throw
        // NumberFormatException.
        formula.setBalance(Integer.parseInt(ExchangeEnum.TERMINAL.getOIndex()));
        formula.setProfitloss(Integer.parseInt(ExchangeEnum.AVERAGE.getOIndex()));
        formula.setRights(Integer.parseInt(ExchangeEnum.TERMINAL.getOIndex()));
        // Both audit trails stay null, so converted rows keep their own audit trail.
        return formula;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getProfitloss() {
        return profitloss;
    }

    public void setProfitloss(int profitloss) {
        this.profitloss = profitloss;
    }

    public int getRights() {
        return rights;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }

    public String getConvertAudittrial() {
        return convertAudittrial;
    }

    public void setConvertAudittrial(String convertAudittrial) {
        this.convertAudittrial = convertAudittrial;
    }

    public String getCvtDiffAudittrial() {
        return cvtDiffAudittrial;
    }

    public void setCvtDiffAudittrial(String cvtDiffAudittrial) {
        this.cvtDiffAudittrial = cvtDiffAudittrial;
    }
}
