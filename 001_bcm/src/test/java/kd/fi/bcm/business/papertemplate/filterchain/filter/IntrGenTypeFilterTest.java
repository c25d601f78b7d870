/*
 * Checks IntrGenTypeFilter inside a PaperTmplChainFilter for model 1. A template is kept only when
 * an intercompany report row matches its org, scenario, year, period and generation type. The
 * first call passes currency EC (36) and still matches report 501, which is stored in the org's
 * own currency CNY (33).
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.Sets;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.innertrade.IntrRptGenTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

class IntrGenTypeFilterTest {

    /** Templates pass when the org has a report of that generation type in the version, in the org's real currency. */
    @Test
    void keepsTemplatesWithAReportOfTheGenerationType() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        DynamicObject cny = StandIn.row("bcm_currencymembertree", "id", 33L, "number", "CNY", "model", model);
        StandIn.row("bcm_currencymembertree", "id", 36L, "number", "EC", "model", model);
        // Org A carries CNY as its currency.
        StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "model", model, "currency", cny);
        // Report 501 is for template 201 with gentype "1". Report 502 is for template 203 with
        // gentype "0". Template 202 has no report.
        StandIn.row("bcm_intrreportentity", "id", 501L, "papertemplate", 201L, "entity", 11L, "scenario", 30L, "year", 31L,
                "period", 32L, "currency", 33L, "gentype", "1");
        StandIn.row("bcm_intrreportentity", "id", 502L, "papertemplate", 203L, "entity", 11L, "scenario", 30L, "year", 31L,
                "period", 32L, "currency", 33L, "gentype", "0");
        PaperTmplChainFilter chain = new PaperTmplChainFilter(1L, PaperTemplateTypeEnum.INNERTRADE, false);
        chain.addFilter(new IntrGenTypeFilter(11L, 30L, 31L, 32L, 36L, IntrRptGenTypeEnum.AUTO));
        // Only 201 passes: 202 has no report, and 203's report has the other generation type.
        assertEquals(Collections.singleton(201L), chain.doFilter(Sets.newHashSet(201L, 202L, 203L)));
        chain = new PaperTmplChainFilter(1L, PaperTemplateTypeEnum.INNERTRADE, false);
        // Period 99 matches no report, so even 201 is dropped and the result is empty.
        chain.addFilter(new IntrGenTypeFilter(11L, 30L, 31L, 99L, 33L, IntrRptGenTypeEnum.AUTO));
        assertEquals(Collections.emptySet(), chain.doFilter(Sets.newHashSet(201L, 203L)));
    }
}
