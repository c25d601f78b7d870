package kd.fi.bcm.formplugin.report;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * Base of the quick form-adjustment dialog: a report area's cells are shown one per row with their
 * value before adjustment, the other adjustments, the form adjustment (kept under the adjustment
 * audit-trail member the opener names) and the adjusted total. The common dimensions of the area
 * are shown on a panel above the grid.
 *
 * The three values of a row are read under three member combinations of the same cell: the cell
 * itself (process EIRpt, audit trail ATTotal), the adjusted total (process ERpt, ATTotal) and the
 * form adjustment (process ERAdj, the adjustment audit member); report-currency processes use RAdj
 * and their own member instead.
 */
public class BaseTableAdjustplugin extends AbstractBaseFormPlugin implements DynamicPage {

    /** Custom params of the opener: the area's cells (dimension number to member number, one map per cell). */
    protected static final String SELECTCELL = "selectcell";
    /** The members common to every cell of the area. */
    protected static final String COMMONMEMBER = "commonmember";
    /** The cells and common members before the area's currency rule resolved PC/EC/DC. */
    protected static final String ORI_SELECTCELL = "oriselectcell";
    protected static final String ORI_COMMONMEMBER = "oricommonmember";
    /** The audit-trail member (number) the form adjustment is kept under; also kept in the page cache for the save. */
    protected static final String ADJUST_AT_MEM = "adjustatmem";
    /** Colour of the editable columns. */
    protected static final String COLOR = "#0E5FD8";
    /** The panel holding the common dimensions. */
    protected static final String DIM_PANEL = "dimpanel";

    private static final String PROCESS = DimEntityNumEnum.PROCESS.getNumber();
    private static final String AUDITTRAIL = DimEntityNumEnum.AUDITTRIAL.getNumber();
    private static final String ATTOTAL = "ATTotal";

    protected String adjAtMem;
    protected String adjAtName;

    /**
     * Not serialized with the plugin. bindCtrlMapping does nothing while it is null.
     */
    private transient Area dimPanel;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        adjAtMem = (String) getFormCustomParam(ADJUST_AT_MEM);
        // The member is looked up in the cube whose number the opener passes as "cube".
        IDNumberTreeNode node = MemberReader.findMemberByNumber((String) getFormCustomParam("cube"), AUDITTRAIL, adjAtMem);
        // A member that is not found shows its number as its name.
        adjAtName = node == null || node == IDNumberTreeNode.NotFoundTreeNode ? adjAtMem : node.getName();
        // The save reads the member from the page cache, not from this field.
        getPageCache().put(ADJUST_AT_MEM, adjAtMem);
    }

    /** The field key of a common dimension on the panel. */
    protected String sugarF7Key(String dimModelNum, String dimNumber) {
        // For example, model "m" with dimension "Entity" gives "m_entity".
        return dimModelNum + "_" + dimNumber.toLowerCase();
    }

    /** Lays out the panel: one read-only field per common dimension (member model number to dimension row). */
    protected void initNewStylePageViewPanel(Map<String, DynamicObject> commonDimModelNum2dimDy) {
        dimPanel = new Area(DIM_PANEL);
        for (Map.Entry<String, DynamicObject> entry : commonDimModelNum2dimDy.entrySet()) {
            TextEditElement element = createTextEditElement(entry.getValue().getString("name"),
                    sugarF7Key(entry.getKey(), entry.getValue().getString("number")), null, 0, true);
            dimPanel.addElement(element);
            element.addToFront();
        }
    }

    /** Gives the panel's fields their data properties and controls on the view. */
    protected void bindCtrlMapping(Map<String, DynamicObject> commonDimModelNum2dimDy) {
        // There is nothing to bind until initNewStylePageViewPanel has run on this instance.
        if (dimPanel == null) {
            return;
        }
        for (Element element : dimPanel.getElements()) {
            element.bindCtrlMapping(getView());
        }
    }

    /** A text column or field; a locked one cannot be edited. */
    protected TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle, boolean lock) {
        TextEditElement element = new TextEditElement(name, sign, "");
        element.setEditStyle(editStyle);
        element.setWidth(width);
        if (lock) {
            // The lock covers the new, edit and view states.
            element.setLock("new,edit,view");
        }
        return element;
    }

    /** The member of the form adjustment: process ERAdj (RAdj for a report-currency process) and the adjustment audit member. */
    protected String dealProcessAndAudit(String dim, String mem, String adjustAtMem) {
        if (PROCESS.equals(dim)) {
            // A process number starting with "E" counts as an entity process. For example, "EIRpt"
            // gives "ERAdj", and any other process gives "RAdj".
            return isEntityProcess(mem) ? "ERAdj" : "RAdj";
        }
        return AUDITTRAIL.equals(dim) ? adjustAtMem : mem;
    }

    /** The member of the adjusted total: process ERpt and audit trail ATTotal. */
    protected String dealProcessAndAudit4Attotal(String dim, String mem) {
        return processOrATTotal(dim, mem, "ERpt");
    }

    /** The member of the value before adjustment: process EIRpt and audit trail ATTotal. */
    protected String dealProcessAndAudit4Cell(String dim, String mem) {
        return processOrATTotal(dim, mem, "EIRpt");
    }

    /** The entity process member for an entity process, audit trail ATTotal, other members as they are. */
    private static String processOrATTotal(String dim, String mem, String entityProcess) {
        if (PROCESS.equals(dim)) {
            // For example, with "EIRpt" asked for, process "ERpt" becomes "EIRpt", while a process
            // not starting with "E" stays as it is.
            return isEntityProcess(mem) ? entityProcess : mem;
        }
        return AUDITTRAIL.equals(dim) ? ATTOTAL : mem;
    }

    /** The name shown for a member: the audit trail (by number or member model) shows the adjustment audit member. */
    protected String dealProcessAndAuditname(String dim, String adjatName, String name) {
        // dim may be the dimension's number or its entity number, so both are matched.
        return AUDITTRAIL.equals(dim) || DimEntityNumEnum.AUDITTRIAL.getEntityNum().equals(dim) ? adjatName : name;
    }

    private static boolean isEntityProcess(String mem) {
        // A null member is not an entity process.
        return mem != null && mem.startsWith("E");
    }

    /** The sum of the values; an empty value counts as zero. */
    protected Object add(Object... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object value : values) {
            // For example, add(1.5, null, "2") gives 3.5.
            sum = sum.add(toDecimal(value));
        }
        return sum;
    }

    /** The first value less the others; an empty value counts as zero. */
    protected Object subtract(Object first, Object... others) {
        BigDecimal result = toDecimal(first);
        for (Object value : others) {
            // For example, subtract("10", 3, "") gives 7.
            result = result.subtract(toDecimal(value));
        }
        return result;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Numbers other than BigDecimal go through their text, so a Double 0.1 becomes exactly
        // 0.1. Non-numeric text throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
