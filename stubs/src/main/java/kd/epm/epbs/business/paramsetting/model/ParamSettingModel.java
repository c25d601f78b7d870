// Stand-in for the sibling library's parameter definition: built up and turned into an epbs_preset_param row.
package kd.epm.epbs.business.paramsetting.model;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;

public class ParamSettingModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "epbs_preset_param";

    private boolean sys;
    private String number;
    private ILocaleString name;
    private ILocaleString desc;
    private boolean isolate;
    private boolean show;
    private List<Long> nodes;
    private PsDataTypeEnum type;
    private int formType;
    private transient ParamSetFormModel form;
    private String params;
    private long modelId;

    public String getNumber() {
        return number;
    }

    public ILocaleString getName() {
        return name;
    }

    public ILocaleString getDesc() {
        return desc;
    }

    /** The model whose value the parameter form edits; 0 when none. */
    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /**
     * The value as its data type: a switch as Boolean, a parameter with several fields (MULTI) as a
     * JSONObject, a text as the text; null when there is no value.
     */
    public Object getParamsWithDateType() {
        if (params == null) {
            return null;
        }
        if (type == PsDataTypeEnum.CHECKBOX) {
            return "1".equals(params.trim()) || Boolean.parseBoolean(params.trim());
        }
        if (type == PsDataTypeEnum.MULTI) {
            return params.trim().isEmpty() ? null : JSONObject.parseObject(params);
        }
        return params;
    }

    public void setSys(boolean sys) {
        this.sys = sys;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public void setDesc(ILocaleString desc) {
        this.desc = desc;
    }

    public void setIsolate(boolean isolate) {
        this.isolate = isolate;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    /** The tree nodes the parameter hangs under. */
    public void setNodes(List<Long> nodes) {
        this.nodes = nodes;
    }

    public void setType(PsDataTypeEnum type) {
        this.type = type;
    }

    public void setFormType(int formType) {
        this.formType = formType;
    }

    public void setFormWithFormModel(ParamSetFormModel form) {
        this.form = form;
    }

    /** The default value. */
    public void setParams(String params) {
        this.params = params;
    }

    /**
     * A new epbs_preset_param row of the definition, with an empty "entryentity" for the values
     * per model (model, params); texts are kept as plain strings, the form model and the nodes
     * as JSON text.
     */
    public DynamicObject genDynamicObject() {
        DynamicObject row = new DynamicObject(ENTITY);
        row.set("number", number);
        row.set("name", name == null ? null : name.getLocaleValue());
        row.set("description", desc == null ? null : desc.getLocaleValue());
        row.set("issys", sys);
        row.set("isolate", isolate);
        row.set("isshow", show);
        row.set("nodes", JSON.toJSONString(nodes));
        row.set("type", type == null ? 0 : type.getIndex());
        row.set("formtype", formType);
        row.set("form", JSON.toJSONString(form));
        row.set("defaultparams", params);
        row.set("entryentity", new DynamicObjectCollection());
        return row;
    }
}
