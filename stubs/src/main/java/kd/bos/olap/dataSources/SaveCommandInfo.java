// Stand-in for the host platform's OLAP save command: the dimensions and measures of the cells it writes.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveCommandInfo {

    private final List<String> dimensions = new ArrayList<String>();
    private String[] measures = new String[0];

    public void addDimensions(String[] names) {
        dimensions.addAll(Arrays.asList(names));
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public String[] getMeasures() {
        return measures;
    }

    public void setMeasures(String[] measures) {
        this.measures = measures;
    }
}
