// Stand-in for the sibling library's member picked in a range picker: the member (or property value), its range and kind.
package kd.epm.epbs.formplugin.member.f7;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

public class SelectedMember implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Kind "1": a member of the dimension; "2": a value of one of its custom properties. */
    public static final String TYPE_MEMBER = "1";

    private Long id;
    private String number;
    private String name;
    private int scope;
    private String type;
    private boolean exclude;

    /**
     * Reads the member (kind "1", among the members the parameter's tree shows: its model, dimension
     * and the members the user may see) or property value (kind "2", from its property value entity)
     * with the id; null when there is none.
     */
    public SelectedMember loadMember(Long id, String type, AbstractMemberF7Parameter f7Param) {
        String entity = TYPE_MEMBER.equals(type) ? f7Param.getEntityNumber() : f7Param.getCustomPropertyValueForm();
        QFilter filter = new QFilter("id", "=", id);
        QFilter[] shownFilters = TYPE_MEMBER.equals(type) ? f7Param.filters(true) : new QFilter[]{new QFilter("model", "=", f7Param.getModelId())};
        for (QFilter shown : shownFilters) {
            filter.and(shown);
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id,number,name", new QFilter[]{filter});
        if (row == null) {
            return null;
        }
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
        this.type = type;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }
}
