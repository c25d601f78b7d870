/*
 * Buckets formulas by getKey() so each kind, e.g. every ACCT call, can be handled together. Keys
 * keep the order of their first push, each list keeps push order, and repeated formulas are all
 * kept.
 */
package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The formulas waiting for calculation, grouped by formula key in the order they came.
 */
public class FormulaPoolManager {

    private final Map<String, List<IFormula>> pool = new LinkedHashMap<>(16);

    public void push(IFormula formula) {
        pool.computeIfAbsent(formula.getKey(), k -> new ArrayList<>()).add(formula);
    }

    public void pushBatchFormula(Collection<IFormula> formulas) {
        formulas.forEach(this::push);
    }

    /**
     * The action sees the live entries, so changing a list inside it changes the pool.
     */
    public void forEach(Consumer<Map.Entry<String, List<IFormula>>> action) {
        pool.entrySet().forEach(action);
    }

    public void clear() {
        pool.clear();
    }
}
