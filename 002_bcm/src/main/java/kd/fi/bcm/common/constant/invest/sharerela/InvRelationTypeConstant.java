package kd.fi.bcm.common.constant.invest.sharerela;

/**
 * Categories of investment share relation rows: a holding relation or a change type.
 */
public class InvRelationTypeConstant {

    public enum CatalogEnum {
        relation("1", "Relation"),
        change_type("2", "Change type");

        private final String code;
        private final String name;

        CatalogEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }
}
