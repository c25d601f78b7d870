package kd.fi.bcm.common.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;

/**
 * Builds adjustments of one model version (scenario, year, period) one after another: a new head
 * becomes the current adjustment, entries are added to the current one.
 */
public class AdjustBuilder<T extends IAdjustHead> {

    private final Long modelId;
    private final Long scenarioId;
    private final Long yearId;
    private final Long periodId;
    private final Supplier<T> headCreator;
    private final List<T> heads = new ArrayList<>(16);
    /**
     * Null until the first newAdjustHead, so addEntry before that throws NullPointerException.
     */
    private T current;

    public AdjustBuilder(Long modelId, Long scenarioId, Long yearId, Long periodId, Supplier<T> headCreator) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.headCreator = headCreator;
    }

    /**
     * Starts a new adjustment in the builder's version, filled by the given consumer; it becomes
     * the current one.
     */
    public void newAdjustHead(Consumer<T> headFiller) {
        // headCreator must give a new head on every call, or the same head would be listed and
        // built twice.
        T head = headCreator.get();
        head.set("model", modelId);
        head.set("scenario", scenarioId);
        head.set("year", yearId);
        head.set("period", periodId);
        // The filler runs after the version fields are set, so it can overwrite model, scenario,
        // year or period.
        headFiller.accept(head);
        heads.add(head);
        // Later entries go to this head until the next newAdjustHead.
        current = head;
    }

    /**
     * Adds an entry in the given group to the current adjustment, then lets the consumer fill it
     * (the consumer may remove it again from the head's entries).
     */
    public void addEntry(String groupNum, BiConsumer<T, IAdjustEntry> entryFiller) {
        // newEntry is expected to add the entry to the head, so it counts in getEntrys.
        IAdjustEntry entry = current.newEntry(groupNum);
        entryFiller.accept(current, entry);
    }

    public T getCurrent() {
        return current;
    }

    /**
     * The rows of the adjustments that have entries, and their entry rows by adjustment id.
     */
    public Pair<Collection<DynamicObject>, Map<Long, Collection<DynamicObject>>> buildDynamic() {
        Collection<DynamicObject> adjusts = new ArrayList<>(heads.size());
        // Keeps the entries in the order of the heads.
        Map<Long, Collection<DynamicObject>> entries = new LinkedHashMap<>(16);
        for (T head : heads) {
            // Heads without entries are dropped, including those whose filler removed every entry
            // again.
            if (head.getEntrys().isEmpty()) {
                continue;
            }
            Pair<DynamicObject, Collection<DynamicObject>> adjust = head.genDynamic();
            adjusts.add(adjust.p1);
            // Keyed by the row id that genDynamic assigns; two heads with the same id would keep
            // only the later one's entries.
            entries.put(adjust.p1.getLong("id"), adjust.p2);
        }
        return Pair.onePair(adjusts, entries);
    }
}
