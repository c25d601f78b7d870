package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Checks of the values a calculated formula was made of.
 */
public class FormarResultServiceHelper {

    private FormarResultServiceHelper() {
    }

    /**
     * The weak check of a calculated expression: every name (through the context's data provider)
     * and every calculated call (through the service's results) whose value is a text that is not a
     * number adds a message to sb. Nothing is thrown and the result is left as it is.
     */
    public static void weakCheckFormar(FelNode node, CalculateService service, StringBuffer sb) {
        Object value = null;
        if (node.getKind() == FelNode.Kind.NAME) {
            IExternalDataProvider provider = service.get_ctx().getExternalDataProvider();
            // A missing provider, or a name the provider lacks, gives null and so no message.
            value = provider != null && provider.containsKey(node.getText()) ? provider.get(node.getText()) : null;
        } else if (node.getKind() == FelNode.Kind.CALL) {
            value = service.getResultMap().get(node.getText());
        }
        // Only text values are checked; numbers, null and other types pass. The text is trimmed
        // first, so surrounding blanks do not count against it.
        if (value instanceof String && !StringUtil.checkNumber(((String) value).trim())) {
            // The message names the node first, then the value.
            sb.append(String.format(ResManager.loadKDString("%1$s取数结果“%2$s”不是数值。", "FormarResultServiceHelper_0", "fi-bcm-business", new Object[0]), node, value));
        }
        // The walk is pre-order, with one message per offending node and no separator between
        // messages.
        for (FelNode child : node.getChildren()) {
            weakCheckFormar(child, service, sb);
        }
    }
}
