package kd.fi.bcm.formplugin.database;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;

/**
 * A base data field that picks one dimension member with the member F7; the form plug-in sets its
 * filter in AbstractBaseFormPlugin.setSingleF7Filter.
 */
public class BasedataEditSingleMemberF7 extends BasedataEdit {

    /** The picker of leaf members. */
    private static final String LEAF_MEMBER_F7 = "bcm_memberf7";

    private long modelId;
    private long dimensionId;
    private QFilter filter;
    private boolean entryField;
    /**
     * Until setMemberScope and setStatus are called, the field picks leaf members in view status.
     */
    private SingleF7TypeEnum f7Type = SingleF7TypeEnum.LEAF;
    private String f7title;
    private String callBackClassName;
    private OperationStatus status = OperationStatus.VIEW;

    /** The model and dimension whose members are picked, the extra member filter (or null), whether the field is an entry field, and which members. */
    public void setMemberScope(long modelId, long dimensionId, QFilter filter, boolean entryField, SingleF7TypeEnum f7Type) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.filter = filter;
        this.entryField = entryField;
        this.f7Type = f7Type;
    }

    public void setF7title(String f7title) {
        this.f7title = f7title;
    }

    /** The plug-in class that hears the picked member (close callback under the field key). */
    public void setCallBackClassName(String callBackClassName) {
        this.callBackClassName = callBackClassName;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** Opens the member picker of the dimension; the picked member comes back under the field key. */
    public void click() {
        Map<String, Object> params = new HashMap<>(8);
        params.put("model", modelId);
        params.put("dimension", dimensionId);
        // The field key tells the picker which field opened it.
        params.put("sign", getKey());
        // The type is passed by its enum name.
        params.put("f7type", f7Type.name());
        params.put("isentry", entryField);
        // The filter is passed as its text, and only when one is set.
        if (filter != null) {
            params.put("filter", filter.toString());
        }
        // The same picker form opens for every type, which travels in "f7type". The close
        // callback's action id is the field key, so one plug-in can tell several such fields
        // apart.
        FormShowParameter parameter = FormShowParameterUtil.getFormShowParameter(LEAF_MEMBER_F7, ShowType.Modal, f7title,
                new CloseCallBack(callBackClassName, getKey()), null, params);
        parameter.setStatus(status);
        getView().showForm(parameter);
    }
}
