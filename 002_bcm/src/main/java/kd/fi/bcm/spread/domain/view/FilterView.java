package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.domain.AbstractDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * A sheet's filter: its view-point dimensions and its page dimensions.
 */
public class FilterView implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ViewPointDimDomain viewPointDomain;
    private final PageDimDomain pageDomain;

    public FilterView(ViewPointDimDomain viewPointDomain, PageDimDomain pageDomain) {
        this.viewPointDomain = viewPointDomain;
        this.pageDomain = pageDomain;
    }

    public ViewPointDimDomain getViewPointDomain() {
        return viewPointDomain;
    }

    public PageDimDomain getPageDomain() {
        return pageDomain;
    }

    /**
     * The page dimensions by number with the number of the member each is set to (null when unset).
     */
    public Map<String, String> getPageFilterDim2MembNums() {
        return dim2MembNums(pageDomain);
    }

    /**
     * The view-point dimensions by number with the number of the member each is set to (null when unset).
     */
    public Map<String, String> getViewFilterDim2MembNums() {
        return dim2MembNums(viewPointDomain);
    }

    /**
     * A LinkedHashMap keeps the dimensions in order. A null domain gives an empty map.
     */
    private static Map<String, String> dim2MembNums(AbstractDimDomain domain) {
        Map<String, String> dim2MembNums = new LinkedHashMap<>(16);
        if (domain != null) {
            for (IDimension dimension : domain.getDimensions()) {
                List<IDimMember> members = dimension.getMembers();
                // Only the first member counts, and a dimension without members maps to null. A
                // repeated dimension number keeps its first position but takes the later member.
                dim2MembNums.put(dimension.getNumber(), members == null || members.isEmpty() ? null : members.get(0).getNumber());
            }
        }
        return dim2MembNums;
    }
}
