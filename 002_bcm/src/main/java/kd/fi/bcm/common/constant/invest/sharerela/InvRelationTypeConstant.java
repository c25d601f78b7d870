package kd.fi.bcm.common.constant.invest.sharerela;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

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

    /**
     * A linked map, so iteration gives D, A, M, DLU, SLU in the order they were put.
     */
    private static final Map<String, InvRelaTypeEnum> CODE_2_INV_RELA_TYPE = new LinkedHashMap<>(8);

    static {
        CODE_2_INV_RELA_TYPE.put("D", InvRelaTypeEnum.DirectRelaType);
        CODE_2_INV_RELA_TYPE.put("A", InvRelaTypeEnum.INDirectRelaType);
        CODE_2_INV_RELA_TYPE.put("M", InvRelaTypeEnum.MultiRelaType);
        CODE_2_INV_RELA_TYPE.put("DLU", InvRelaTypeEnum.MinRelaType);
        CODE_2_INV_RELA_TYPE.put("SLU", InvRelaTypeEnum.SameLevelRelaType);
    }

    /**
     * Share type code a rule names (D direct, A equivalent by addition, M equivalent by
     * multiplication, DLU cross-level joint, SLU same-level joint) -> its relation type.
     */
    public static Map<String, InvRelaTypeEnum> getCode2InvRelaTypeEnum() {
        // The map itself is returned, so a caller's put or remove changes it for every later
        // lookup.
        return CODE_2_INV_RELA_TYPE;
    }
}
