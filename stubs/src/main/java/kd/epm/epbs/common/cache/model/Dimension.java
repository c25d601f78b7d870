// Stand-in for the sibling library's cached dimension of a model.
package kd.epm.epbs.common.cache.model;

import java.io.Serializable;

public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    private final String memberModel;
    private final boolean sysDimension;

    /** memberModel: the member entity of the dimension. */
    public Dimension(long id, String number, String name, String memberModel, boolean sysDimension) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.memberModel = memberModel;
        this.sysDimension = sysDimension;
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

    public String getMemberModel() {
        return memberModel;
    }

    public boolean isSysDimension() {
        return sysDimension;
    }
}
