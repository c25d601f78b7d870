package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;

/**
 * The amounts of one adjustment entry row that the balance checks read.
 */
public interface IAdjustDataModel {

    boolean isdefaultcurrency();

    BigDecimal getDebit();

    BigDecimal getCredit();

    /**
     * The amounts before conversion, kept next to debit and credit.
     */
    BigDecimal getCvtbeforedebit();

    BigDecimal getCvtbeforecredit();

    String getEntryrowtype();
}
