package kd.fi.bcm.formplugin.template.util;

import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;

/**
 * Sequence numbers of templates and reports.
 */
public class TemplateSeqUtil {

    /**
     * The value a sequence cell shows for the number: the number itself.
     */
    public static Object generateCellValueForSequence(SequenceInfo sequenceInfo, int value) {
        // The sequence info is not read. Every number shows as itself.
        return value;
    }
}
