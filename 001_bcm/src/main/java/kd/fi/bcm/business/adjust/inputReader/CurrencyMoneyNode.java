/*
 * Holds one resolved amount as a plain serializable value: an account number with debit, credit
 * and net amount, each of which may be null because no setter checks its argument.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * An amount that typed input resolved to: the account it is booked on and its debit, credit and
 * net amount.
 */
public class CurrencyMoneyNode implements Serializable {

    private String accNum;
    private BigDecimal debit;
    private BigDecimal credit;
    private BigDecimal summoney;

    public String getAccNum() {
        return accNum;
    }

    public void setAccNum(String accNum) {
        this.accNum = accNum;
    }

    public BigDecimal getDebit() {
        return debit;
    }

    public void setDebit(BigDecimal debit) {
        this.debit = debit;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    public BigDecimal getSummoney() {
        return summoney;
    }

    public void setSummoney(BigDecimal summoney) {
        this.summoney = summoney;
    }

    @Override
    public String toString() {
        // The account number is left out; a node with nothing set prints as debit=null,
        // credit=null, summoney=null.
        return "debit=" + debit + ", credit=" + credit + ", summoney=" + summoney;
    }
}
