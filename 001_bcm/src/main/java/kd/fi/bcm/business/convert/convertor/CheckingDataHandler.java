package kd.fi.bcm.business.convert.convertor;

/**
 * Checks of organization paths used when data is converted and checked between organizations.
 */
public class CheckingDataHandler {

    private CheckingDataHandler() {
    }

    /**
     * The long number of the nearest common parent of two organizations, given by their long
     * numbers ("Entity!A!A1"): the longest run of leading '!'-separated segments both share, e.g.
     * "Entity!A" for "Entity!A!A1" and "Entity!A!A2". Two organizations with only the root in
     * common give "Entity".
     */
    public static String getTheSameParentLongNum(String longNumber1, String longNumber2) {
        // Example: "Entity!A!A1" and "Entity!A!B" give "Entity!A". A long number with one segment
        // gives an empty result.
        String[] path1 = longNumber1.split("!");
        String[] path2 = longNumber2.split("!");
        StringBuilder common = new StringBuilder();
        // the organizations themselves are not their own parents
        for (int i = 0; i < Math.min(path1.length, path2.length) - 1 && path1[i].equals(path2[i]); i++) {
            // The separator goes only between segments, so the result never starts or ends with
            // '!'.
            if (common.length() > 0) {
                common.append('!');
            }
            common.append(path1[i]);
        }
        // Identical long numbers give the parent path, not the number itself. "Entity!A" and
        // "Entity!A" give "Entity".
        return common.toString();
    }
}
