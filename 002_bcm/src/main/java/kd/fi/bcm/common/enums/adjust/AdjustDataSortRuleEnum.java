package kd.fi.bcm.common.enums.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * How adjustment rows are ordered when their show sequences are filled: as they come, or by group
 * number and then sequence.
 */
public enum AdjustDataSortRuleEnum {
    NO_SORT {
        @Override
        public List<DynamicObject> reSort(Collection<DynamicObject> adjustDatas) {
            // A new list in the input's iteration order, so the caller may change it without
            // touching the input.
            return new ArrayList<>(adjustDatas);
        }
    },
    GROUPSEQ_SORT {
        @Override
        public List<DynamicObject> reSort(Collection<DynamicObject> adjustDatas) {
            List<DynamicObject> sorted = new ArrayList<>(adjustDatas);
            // Both keys compare as text, so group "10" sorts before "9"; String.valueOf turns a
            // null field into "null" instead of throwing.
            sorted.sort(Comparator.comparing((DynamicObject e) -> String.valueOf(e.getString("groupnum")))
                    .thenComparing(e -> String.valueOf(e.getString("dseq"))));
            return sorted;
        }
    };

    public abstract List<DynamicObject> reSort(Collection<DynamicObject> adjustDatas);
}
