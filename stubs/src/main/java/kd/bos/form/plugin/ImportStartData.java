// Stand-in for the host platform's data of the start page of an import.
package kd.bos.form.plugin;

public class ImportStartData {

    /** How imported rows meet the rows already there. */
    public enum ImportStartTypeEnum {
        /** The imported rows replace the ones there. */
        OVERRIDENEW("overridenew");

        private final String type;

        ImportStartTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
