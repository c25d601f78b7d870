/*
 * Holds shared sets of Process member numbers for data tracing: the members used in currency
 * conversion, the members that cannot be expanded, and the preScheme key.
 */
package kd.fi.bcm.formplugin.linkdata;

import com.google.common.collect.Sets;

import java.util.Set;

public class DataTraceSchemeConstant {



    public static final Set<String>convertCurrencyProcessSet= Sets.newHashSet("CCTotal","CCADJ","CC","EJE","PRPT",
            "CADJ","ARPT","ADJ","Rpt","IRpt","RAdj");

    /**
     * 不可拓展维度
     */
    public static final Set<String>canNotExpandNumberSet= Sets.newHashSet("CCADJ","EJE","CADJ","ADJ","RAdj",
            "ERAdj","CSTE","DADJ","DEJE","EIT","EICA","EOE","ECF","EOther");

    public static final String PRE_SCHEME_NUMBER="preScheme";
}
