// Stand-in for the host platform's OLAP metadata item: a named piece of cube metadata (a member, a factor, a scope...).
package kd.bos.olap.dataSources;

public class MetadataItem {

    private final String name;

    public MetadataItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
