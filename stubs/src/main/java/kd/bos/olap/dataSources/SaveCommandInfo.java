// Stand-in for the host platform's OLAP save command: the fixed members every cell gets, the dimensions and
// measures of the cells it writes, and measures with one value for every cell.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SaveCommandInfo {

    private final List<FixedDimension> fixedDimensions = new ArrayList<FixedDimension>();
    private final List<String> dimensions = new ArrayList<String>();
    private String[] measures = new String[0];
    private final Map<String, Object> fixedMeasures = new LinkedHashMap<String, Object>();

    /** {dimension, member}. */
    public void addfixedDimension(String[] dimensionAndMember) {
        addfixedDimension(dimensionAndMember[0], dimensionAndMember[1]);
    }

    public void addfixedDimension(String dimension, String member) {
        fixedDimensions.add(new FixedDimension(dimension, member));
    }

    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }

    public void addDimensions(String[] names) {
        dimensions.addAll(Arrays.asList(names));
    }

    public void setDimensions(String[] names) {
        dimensions.clear();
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

    /** The measure gets this value in every cell the command writes a value to. */
    public void addFixedMeasure(String measure, Object value) {
        fixedMeasures.put(measure, value);
    }

    public Map<String, Object> getFixedMeasures() {
        return fixedMeasures;
    }
}
