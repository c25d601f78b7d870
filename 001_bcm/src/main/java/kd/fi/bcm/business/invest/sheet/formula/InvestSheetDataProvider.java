package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.spread.datacollect.SheetDataProvider;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Gives a formula of an investment sheet the values of the cells it refers to, as on a report sheet.
 */
public class InvestSheetDataProvider extends SheetDataProvider {

    /**
     * Reads cells exactly as SheetDataProvider does for the given sheet.
     */
    public InvestSheetDataProvider(Sheet sheet) {
        super(sheet);
    }
}
