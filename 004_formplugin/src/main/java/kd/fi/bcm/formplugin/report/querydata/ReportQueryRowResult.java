package kd.fi.bcm.formplugin.report.querydata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of one report (organisation and template): its page and view-point members by dimension
 * number, the template's number and name and the data of each of its areas.
 */
public class ReportQueryRowResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Page and view maps go from dimension number to member. The setters store the given map
     * itself, without copying, and accept null.
     */
    private Map<String, String> pageDims = new HashMap<>(16);
    private Map<String, String> viewDims = new HashMap<>(16);
    private String tempNum;
    private String tempName;
    /**
     * Starts empty. Each element holds the data of one area of the template.
     */
    private List<PositionRowDataInfo> areaInfos = new ArrayList<>(16);

    public Map<String, String> getPageDims() {
        return pageDims;
    }

    public void setPageDims(Map<String, String> pageDims) {
        this.pageDims = pageDims;
    }

    public Map<String, String> getViewDims() {
        return viewDims;
    }

    public void setViewDims(Map<String, String> viewDims) {
        this.viewDims = viewDims;
    }

    public String getTempNum() {
        return tempNum;
    }

    public void setTempNum(String tempNum) {
        this.tempNum = tempNum;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public List<PositionRowDataInfo> getAreaInfos() {
        return areaInfos;
    }

    public void setAreaInfos(List<PositionRowDataInfo> areaInfos) {
        this.areaInfos = areaInfos;
    }

    /**
     * The data of one area of a report: its range, its type (ReportAreaEnum number: fixed, float or
     * extension), its row and column dimensions, the dimensions hidden from it (fixed for the whole
     * area: dimension number -> "number|name"), its column headers, its rows and, for an extension
     * area, the extension model.
     */
    public static class PositionRowDataInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String area;
        private String areaType;
        /**
         * Row and column dimensions start as empty lists. They are null only if a setter passes
         * null.
         */
        private List<String> rowDims = new ArrayList<>(4);
        private List<String> colDims = new ArrayList<>(4);
        private Map<String, String> hideDims = new HashMap<>(4);
        private List<List<Object>> dataColFields = new ArrayList<>(16);
        /**
         * One inner list per data row. It starts empty, and setAllDatas replaces the list rather
         * than adding to it.
         */
        private List<List<Object>> allDatas = new ArrayList<>(16);
        private String extModel;

        public String getArea() {
            return area;
        }

        public void setArea(String area) {
            this.area = area;
        }

        public String getAreaType() {
            return areaType;
        }

        public void setAreaType(String areaType) {
            this.areaType = areaType;
        }

        public List<String> getRowDims() {
            return rowDims;
        }

        public void setRowDims(List<String> rowDims) {
            this.rowDims = rowDims;
        }

        public List<String> getColDims() {
            return colDims;
        }

        public void setColDims(List<String> colDims) {
            this.colDims = colDims;
        }

        public Map<String, String> getHideDims() {
            return hideDims;
        }

        public void setHideDims(Map<String, String> hideDims) {
            this.hideDims = hideDims;
        }

        public List<List<Object>> getDataColFields() {
            return dataColFields;
        }

        public void setDataColFields(List<List<Object>> dataColFields) {
            this.dataColFields = dataColFields;
        }

        public List<List<Object>> getAllDatas() {
            return allDatas;
        }

        public void setAllDatas(List<List<Object>> allDatas) {
            this.allDatas = allDatas;
        }

        public String getExtModel() {
            return extModel;
        }

        public void setExtModel(String extModel) {
            this.extModel = extModel;
        }
    }
}
