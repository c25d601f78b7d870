/*
 * Loads the report function definitions from a JSON resource on the classpath on the first lookup
 * and keeps them in a static list. getFormulaByNumber searches that list in file order for an
 * exact number match.
 */
package kd.fi.bcm.business.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.fi.bcm.business.model.formula.Formula;

import org.apache.commons.io.IOUtils;

/**
 * Definitions shipped as resources of this module.
 */
public class ResourcesLoaderUtil {

    private static final String FORMULAS = "formula/functions.json";

    private static List<Formula> formulas;

    /**
     * The report function of that number; null when none is defined.
     */
    public static Formula getFormulaByNumber(String number) {
        // This is a linear scan, so the first definition with that number wins if numbers repeat.
        for (Formula formula : getFormulas()) {
            if (formula.getNumber().equals(number)) {
                return formula;
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls parse the resource only once.
     */
    private static synchronized List<Formula> getFormulas() {
        if (formulas == null) {
            try (InputStream in = ResourcesLoaderUtil.class.getClassLoader().getResourceAsStream(FORMULAS)) {
                formulas = JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8), Formula.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return formulas;
    }
}
