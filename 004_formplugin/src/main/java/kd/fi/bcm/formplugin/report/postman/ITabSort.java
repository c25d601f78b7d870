package kd.fi.bcm.formplugin.report.postman;

/**
 * How a report postman sorts its pairs into tabs: each sort names the entity whose rows give the
 * tab names.
 */
public interface ITabSort {

    /**
     * The sort this postman uses to build its tabs.
     */
    SortEnum getTabSort();

    enum SortEnum {
        /** One tab per report template. */
        SORT_TEMPLATE("bcm_templateentity");

        private final String entityNumber;

        SortEnum(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        /**
         * The entity whose rows name the tabs of this sort.
         */
        public String getEntityNumber() {
            return entityNumber;
        }
    }
}
