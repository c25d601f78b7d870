/*
 * Describes the adjustment template fields, each with a field number, a visibility flag and a
 * localized name. It turns the visible ones into list columns and list fields for a list view. The
 * number serves as column key, field name and list field key, so both builders refer to the same
 * field. getNumbers returns every number regardless of visibility.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.list.ListColumn;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @Description 调整模板控制
 * 业务类型、执行顺序、平衡类型、联动生成方式、分录类型、是否多币种
 */
public enum AdjustTemplateControlEnum {

    BUSSINESS_TYPE("bussnesstype", true, new MultiLangEnumBridge("业务类型", AdjustTemplateControlEnum.class.getSimpleName() + "_1", "fi-bcm-common")),
    EXECUTEORDER("executeorder", true, new MultiLangEnumBridge("执行顺序", AdjustTemplateControlEnum.class.getSimpleName() + "_2", "fi-bcm-common")),
    BALANCE_TYPE("balancetype", true, new MultiLangEnumBridge("平衡类型", AdjustTemplateControlEnum.class.getSimpleName() + "_3", "fi-bcm-common")),
    LINK_CREATE_TYPE("linkcreatetype", false, new MultiLangEnumBridge("联动生成方式", AdjustTemplateControlEnum.class.getSimpleName() + "_4", "fi-bcm-common")),
    JOURNAL_TYPE("journaltype", false, new MultiLangEnumBridge("分录类型", AdjustTemplateControlEnum.class.getSimpleName() + "_5", "fi-bcm-common")),
    MULTIPLECURRENCY("multiplecurrency", false, new MultiLangEnumBridge("是否多币种", AdjustTemplateControlEnum.class.getSimpleName() + "_6", "fi-bcm-common"));

    private String number;
    /**
     * True only for business type, execute order and balance type, so only those three reach
     * getListColumn and getListField.
     */
    private boolean isVisible;
    private MultiLangEnumBridge name;

    AdjustTemplateControlEnum(String number, boolean isVisible, MultiLangEnumBridge name) {
        this.number = number;
        this.isVisible = isVisible;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public String getName() {
        return name.loadKDString();
    }


    /**
     * Builds one column per visible constant in declaration order, with the caption read from the
     * localized name at call time, so three columns result.
     */
    public static List<ListColumn> getListColumn() {
        return Arrays.stream(AdjustTemplateControlEnum.values()).filter(e -> e.isVisible).map(e -> {
            ListColumn listColumn = new ListColumn();
            listColumn.setKey(e.number);
            listColumn.setCaption(new LocaleString(e.getName()));
            listColumn.setFieldName(e.number);
            listColumn.setListFieldKey(e.number);
            listColumn.setVisible(11);
            return listColumn;
        }).collect(Collectors.toList());
    }


    /**
     * Uses the same visibility filter as getListColumn, so the field list lines up with the column
     * list by position; each field gets a simple property named after the number.
     */
    public static List<ListField> getListField() {
        return Arrays.stream(AdjustTemplateControlEnum.values()).filter(e -> e.isVisible).map(e -> {
            ListField listField = new ListField(e.number);
            listField.setListFieldKey(e.number);
            listField.setFieldName(e.number);
            DynamicSimpleProperty sourceSimpleProperty = new DynamicSimpleProperty();
            sourceSimpleProperty.setName(e.number);
            listField.setFieldProp(sourceSimpleProperty);
            return listField;
        }).collect(Collectors.toList());
    }

    /**
     * Includes all six numbers, hidden ones such as linkcreatetype too.
     */
    public static List<String> getNumbers() {
        return Arrays.stream(AdjustTemplateControlEnum.values()).map(e -> e.number).collect(Collectors.toList());
    }




}
