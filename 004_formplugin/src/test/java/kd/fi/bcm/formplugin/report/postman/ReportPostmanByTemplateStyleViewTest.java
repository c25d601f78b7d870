/*
 * Checks ReportPostmanByTemplateStyleView. The template ids it carries survive a byte
 * serialization round trip and serve as tab keys and sort keys against bcm_templateentity. Its
 * accessors for entity and sort view are refused.
 */
package kd.fi.bcm.formplugin.report.postman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class ReportPostmanByTemplateStyleViewTest {

    /**
     * Built with 1L and 21L, then 22L is added, giving two pairs. After the round trip, each
     * pair's sort PK equals its template id and pair 1 has tab key "22".
     */
    @Test
    void templatesTravelSerializedAndNameTheirTabsFromTheTemplateEntity() {
        ReportPostmanByTemplateStyleView pm = new ReportPostmanByTemplateStyleView(1L, 21L);
        pm.addTemplate(22L);
        // the report page carries the postman serialized in its custom params
        AbstractReportPostman back = (AbstractReportPostman) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(pm));

        List<Object> sortPKs = back.getPairs().stream().map(back::querySortPrimaryPK).collect(Collectors.toList());
        assertEquals(Arrays.asList(21L, 22L), sortPKs);
        assertEquals("bcm_templateentity", back.getFormEntityNumber());
        assertEquals(ITabSort.SortEnum.SORT_TEMPLATE, back.getTabSort());
        assertEquals("22", back.getTabKey(back.getPairs().get(1)));
        assertEquals(22L, back.getTemplatePK(back.getPairs().get(1)));
    }

    /**
     * The six-argument constructor still yields pairs, but getEntityPK and getSortViewPK both
     * throw KDException, and the first one's message is asserted word for word.
     */
    @Test
    void entityAndSortViewAreRefusedForATemplateOnlyPostman() {
        ReportPostmanByTemplateStyleView pm = new ReportPostmanByTemplateStyleView(21L, 5L, 6L, 7L, 8L, 1L);
        Pair<Object, Object> pair = pm.getPairs().get(0);
        assertEquals("不适用的参数获取。", assertThrows(KDException.class, () -> pm.getEntityPK(pair)).getMessage());
        assertThrows(KDException.class, pm::getSortViewPK);
    }
}
