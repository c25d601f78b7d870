package kd.fi.bcm.spread.domain.view.js;

/**
 * The names the client spread's methods take their arguments by.
 */
public class SpreadProperties {

    private SpreadProperties() {
    }

    /** The cell-value update: row, column and value of each cell. */
    public enum UpdataValueMethod {
        R("r"), C("c"), V("v");

        private final String k;

        UpdataValueMethod(String k) {
            this.k = k;
        }

        /**
         * The argument name the client reads. It must stay as the client expects, e.g. "r" for the
         * row.
         */
        public String k() {
            return k;
        }
    }
}
