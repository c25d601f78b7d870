// Stand-in for the host platform's description of a database index: its name and its columns in order.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

public class IndexInfo {

    private final String indexName;
    private final List<IndexFieldInfo> indexFieldInfo = new ArrayList<IndexFieldInfo>();

    public IndexInfo(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }

    public List<IndexFieldInfo> getIndexFieldInfo() {
        return indexFieldInfo;
    }

    /** One column of an index. */
    public static class IndexFieldInfo {

        private final String fieldName;

        public IndexFieldInfo(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
