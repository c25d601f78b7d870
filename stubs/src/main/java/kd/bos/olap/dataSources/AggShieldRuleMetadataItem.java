// Stand-in for the host platform's OLAP aggregation shield rule: the dimensions along which a member bound to it
// does not aggregate; a rule may also name the months of a year it leaves out.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class AggShieldRuleMetadataItem extends MetadataItem {

    private final List<String> dimensions = new ArrayList<String>();
    private final List<String> months = new ArrayList<String>();
    private String year;

    public AggShieldRuleMetadataItem(String name, List<String> dimensions) {
        super(name);
        this.dimensions.addAll(dimensions);
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public List<String> getMonths() {
        return months;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
