/*
 * Describes one single-line text field in a page model and turns it into three linked forms. At
 * design time, addToFront builds a FieldAp that carries a TextField and appends it to the owning
 * entry's layout or to the area's container. At runtime, bindCtrlMapping registers a text property
 * on the form's main entity type when none exists yet for the sign. getControl returns a TextEdit
 * bound to the view and model. The sign is used as key and id throughout, so the layout item, the
 * entity property and the runtime control all find each other by that one value.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class TextEditElement extends Element {

    private static final long serialVersionUID = 1L;
    private String number;
    private String entity;
    /**
     * Copied onto the generated TextField in addToFront; the constructor starts it at 1.
     */
    private int    editStyle;
    private int    fieldStyle;               // 0 底部实线 2 无
    private boolean showTitle;
    // 功能提示
    private Tips tips;

    private String color;

    public boolean isShowTitle() {
        return showTitle;
    }

    public final void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public int getEditStyle() {
        return editStyle;
    }

    public final void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public int getFieldStyle() {
        return fieldStyle;
    }

    public final void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    public Tips getTips() {
        return this.tips;
    }

    public void setTips(Tips tips) {
        this.tips = tips;
    }

    public String getColor() {
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * The sign given here later becomes the key and id of the layout item, the text field and the
     * runtime control. Defaults are edit style 1, field style 0 and a visible title.
     */
    public TextEditElement(String name, String sign, String entity) {
        setName(name);
        setSign(sign);
        this.entity = entity;
        this.setEditStyle(1);
        this.setFieldStyle(0);
        this.setShowTitle(true);
    }

    @Override
    public void addToFront() {
        // An EntryFieldAp is created when the element belongs to an entry, otherwise a plain
        // FieldAp. The same getEntry() test further down picks the destination list, so both
        // checks must stay in step.
        FieldAp ap = getEntry() != null ? new EntryFieldAp() : new FieldAp();
        ap.setFireUpdEvt(true);
        ap.setName(new LocaleString(this.getName()));
        ap.setKey(this.getSign());
        TextField basedata = new TextField();
        basedata.setEditStyle(this.getEditStyle());
        // Layout id, field id and field key all take the sign, matching the key that getControl
        // and bindCtrlMapping use.
        ap.setId(this.getSign());
        basedata.setId(this.getSign());
        basedata.setKey(this.getSign());
        ap.setShowTitle(this.isShowTitle());
        ap.setField((Field) basedata);
        ap.setLock(this.getLock());
        // The default style is applied first and the element's own field style afterwards, so the
        // field style set next wins over any default for it.
        setDefaultStyle(ap);
        ap.setFieldStyle(getFieldStyle());
        // Tips and colour are optional; when null, nothing is set and the layout keeps its own
        // values.
        if (this.getTips() != null) {
            ap.setCtlTips(this.getTips());
        }
        if (this.getColor() != null) {
            ap.setForeColor(this.getColor());
        }
        if (getEntry() != null) {
            getEntry().getEntryAp().getItems().add(ap);
        } else {
            getArea().getContainerap().getItems().add(ap);
        }
    }

    @Override
    public void bindCtrlMapping(IFormView view) {
        MainEntityType mainEntityType = (MainEntityType) view.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // The property is added only when the sign is not yet a property of the main entity type,
        // so binding again for the same sign does not register it twice.
        if (!props.containsKey(this.getSign())) {
            addTextFieldToMainEntity(this.getContainer(view), mainEntityType, this.entityMeta, this.getSign(), view.getModel(), view, this.isDbIgnore());
        }
    }

    @Override
    public Control getControl(IFormView view) {
        // A new control is built on each call. For an element inside an entry, the entry's sign
        // becomes the entry key, tying the control to that entry.
        TextEdit edit = new TextEdit();
        edit.setKey(this.getSign());
        edit.setModel(view.getModel());
        edit.setView(view);
        if (getEntry() != null) {
            edit.setEntryKey(getEntry().getSign());
        }
        return edit;
    }

    /**
     * Registers fieldKey as a TextProp (with the given dbIgnore flag) on the main entity type. It
     * then builds a FieldAp/TextField pair, adds the field to entityMeta when one is given, turns
     * the layout item into a runtime FieldEdit bound to model and view, and appends it to the
     * container.
     */
    public static void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view, boolean isDbIgnore) {
        // 添加数据映射
        TextProp fieldprop = new TextProp();
        fieldprop.setName(fieldKey);
        fieldprop.setDbIgnore(isDbIgnore);
        targetEntity.addProperty(fieldprop);
        // For an EntryGrid container the same property is also added to the entry's row type; the
        // cast requires that the property stored under the grid's key is an EntryProp.
        if ((Object) targContainer instanceof EntryGrid) {
            EntryProp entryProp = (EntryProp) targetEntity.getProperties().get(targContainer.getKey());
            entryProp._collectionItemPropertyType.addProperty(fieldprop);
        }
        // 生成界面标签
        FieldAp field = new FieldAp();
        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);
        // 生成文本字段模型
        TextField textFiled = new TextField();
        textFiled.setKey(fieldKey);
        if (entityMeta != null) {
            textFiled.setEntityMetadata(entityMeta);
            entityMeta.getItems().add(textFiled);
        }
        // 关联界面标签与数据模型
        field.setField((Field) textFiled);
        // The runtime control is built only after the TextField is attached to the layout item, so
        // the field definition is in place when the control is created.
        FieldEdit control = (FieldEdit) ((ControlAp) field).buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add((Control) control);
    }
}
