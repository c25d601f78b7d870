package kd.fi.bcm.business.scheme;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * One dimension of a model as read from bcm_dimension; as a template dimension its member entity
 * is getEntity().
 */
public class Dimension extends kd.fi.bcm.business.template.model.Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    private final String shortnum;
    private final String fieldmapped;
    private String membermodel;
    private final boolean issys;
    /** Order of the dimension in its model (dseq). */
    private int seq;

    public Dimension(DynamicObject row) {
        // The template dimension gets the number as its own number and no member entity, since
        // getMemberEntityNumber is overridden to return getEntity().
        super(row.getString("number"), null);
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
        this.shortnum = row.getString("shortnumber");
        this.fieldmapped = row.getString("fieldmapped");
        this.membermodel = row.getString("membermodel");
        // The flag is read only when the row has the property, so a row queried without
        // issysdimension gives false instead of failing.
        this.issys = row.containsProperty("issysdimension") && row.getBoolean("issysdimension");
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getShortnum() {
        return shortnum;
    }

    /** Whether it is a system dimension (preset with the model). */
    public boolean isIssys() {
        return issys;
    }

    public String getFieldmapped() {
        return fieldmapped;
    }

    /**
     * The member entity of the dimension; a dimension without one uses the preset entity of its
     * number.
     */
    public String getEntity() {
        // A null or empty membermodel falls back to the preset entity of the number, so
        // setMembermodel changes what getEntity and getMemberEntityNumber return.
        return StringUtils.isNotEmpty(membermodel) ? membermodel : DimEntityNumEnum.getEntieyNumByNumber(number);
    }

    @Override
    public String getMemberEntityNumber() {
        return getEntity();
    }

    public String getMembermodel() {
        return membermodel;
    }

    public void setMembermodel(String membermodel) {
        this.membermodel = membermodel;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
