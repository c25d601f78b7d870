/*
 * Parses spreadsheet-style references such as "B2" or "B2:C3" into zero-based inclusive column (x)
 * and row (y) bounds and answers queries on that rectangle. The string constructor splits on the
 * colon and finds where the letters end in each half. It then converts the letters to a column
 * index and the digits to a row index; the int constructor takes bounds directly. Containment,
 * size, enumeration and formatting methods all read the same four fields, which setters can change
 * after construction; sizes and loops assume start does not exceed end.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.domain.Cell;

/**
 * 表格范围模型
 */
public final class RangeModel {
    /**
     * Each parse failure logs the current thread's stack trace through this logger before
     * throwing.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(RangeModel.class);
    /**
     * x坐标表示列索引,剪切板默认起点为0,此时x_start的值应该为0
     */
    private int x_start;
    /**
     * x坐标表示列索引,終点
     */
    private int x_end;
    /**
     * y坐标表示行索引,剪切板默认起点为0,此时y_start的值应该为0
     */
    private int y_start;
    /**
     * y坐标表示行索引,終点
     */
    private int y_end;

    /**
     * '0'的Ascii码
     */
    private static final int ZeroCharValue = (int)'0';

    /**
     * 获取坐标[start, end)中列字母部分结束（行号开始）的索引
     * @param pos
     * @return 行号部分起始索引
     */
    private static int getColAxisIndex(String pos,int start,int end){
        // A reference needs at least one letter and one digit, so a span of under two characters
        // is rejected at once.
        if(end-start <= 1){
            log.error(ThrowableHelper.generateThreadStackTraceMessageInfo(30));
            throw new KDBizException(String.format(ResManager.loadKDString("表格区域坐标无效：“%s”。", "RangeModel_0", "fi-bcm-common"), pos));
        }
        if(!Character.isLetter(pos.charAt(start))){
            log.error(ThrowableHelper.generateThreadStackTraceMessageInfo(30));
            throw new KDBizException(String.format(ResManager.loadKDString("表格区域坐标无效：“%s”。", "RangeModel_0", "fi-bcm-common"), pos));
        }
        // Returns the index of the first non-letter: for "AB12" from 0, A and B are letters and
        // the scan stops at 2. A span with no digits runs off the end and throws below.
        if(!Character.isLetter(pos.charAt(start + 1))){
            return start + 1;
        }else{
            for(int index = start + 2;index < end;++index){
                if(!Character.isLetter(pos.charAt(index))){
                    return index;
                }
            }
        }
        log.error(ThrowableHelper.generateThreadStackTraceMessageInfo(30));
        throw new KDBizException(String.format(ResManager.loadKDString("表格区域坐标无效：“%s”。", "RangeModel_0", "fi-bcm-common"), pos));
    }

    private static int pos2X(String pos,int start,int colAxisIndex){
        int count = -1;
        for (int i = start; i < colAxisIndex; i++) {
            char c = pos.charAt(i);
            if(c >= 'a' && c <= 'z'){
                // Letters act as base-26 digits with A or a worth 1, and count starts at -1 to
                // make the result zero-based: "A" gives 0, "Z" 25, "AB" 26 + 2 - 1 = 27. The
                // exponent uses the absolute index i, which stays right because colAxisIndex is
                // absolute too; += casts the double back to int.
                count += ((int)c - 96) * Math.pow(26, colAxisIndex - 1 - i);
            }else{
                count += ((int)c - 64) * Math.pow(26, colAxisIndex - 1 - i);
            }
        }
        return count;
    }

    private static int pos2Y(String pos,int colAxisIndex,int end){
        int result = 0;
        // Digits are read right to left with j growing 1, 10, 100. "B12" gives 12, and subtracting
        // 1 below makes row 12 index 11. Any non-digit after the letters, as in "B1C", throws.
        for (int i = end-1, j = 1; i >= colAxisIndex; i--, j *= 10) {
            char c = pos.charAt(i);
            if(c < '0' || c > '9'){
                log.error(ThrowableHelper.generateThreadStackTraceMessageInfo(30));
                throw new KDBizException(String.format(ResManager.loadKDString("表格区域坐标无效：“%s”。", "RangeModel_1", "fi-bcm-common"), pos));
            }
            result += ((int)c - ZeroCharValue) * j;
        }
        return result - 1;
    }

    public RangeModel(String area) {
        Objects.requireNonNull(area);
        int colonIndex = area.indexOf(':');
        if (colonIndex < 0) {
            // Without a colon the reference is a single cell, so start and end coordinates are
            // equal.
            int colAxisIndex = getColAxisIndex(area,0,area.length());
            this.x_start = this.x_end = pos2X(area,0,colAxisIndex);
            this.y_start = this.y_end = pos2Y(area,colAxisIndex,area.length());
        } else {
            // Only a leading colon reaches this check, as in ":A1". Each half is then parsed
            // separately, so "B2:C3" yields x 1 to 2 and y 1 to 2.
            if (colonIndex <= 0) {
                log.error(ThrowableHelper.generateThreadStackTraceMessageInfo(30));
                throw new KDBizException(String.format(ResManager.loadKDString("表格区域坐标无效：“%s”。", "RangeModel_0", "fi-bcm-common"), area));
            }
            int colAxisIndex = getColAxisIndex(area,0,colonIndex);
            this.x_start = pos2X(area,0,colAxisIndex);
            this.y_start = pos2Y(area,colAxisIndex,colonIndex);
            colAxisIndex = getColAxisIndex(area,colonIndex+1,area.length());
            this.x_end = pos2X(area,colonIndex+1,colAxisIndex);
            this.y_end = pos2Y(area,colAxisIndex,area.length());
        }
    }

    /**
     * Takes zero-based bounds as given, with no parsing or ordering check.
     */
    public RangeModel(int x_start, int x_end, int y_start, int y_end) {
        this.x_start = x_start;
        this.x_end = x_end;
        this.y_start = y_start;
        this.y_end = y_end;
    }

    /**
     * 获取当前模板选定区域的行大小
     *
     * @return
     */
    public Integer getRowSize() {
        int startRowIndex = getY_start();
        int endRowIndex = getY_end();
        // Bounds are inclusive, so rows 1 to 2 give a size of 2 and a single cell gives 1.
        return endRowIndex - startRowIndex + 1;
    }

    /**
     * 获取当前模板选定区域的列大小
     *
     * @return
     */

    public Integer getColSize() {
        int startColIndex = getX_start();
        int endColIndex = getX_end();
        return endColIndex - startColIndex + 1;
    }

    /**
     * 判断当前区域是否在 range 内
     *
     * @param range
     *            区域对象
     * @return
     */
    public boolean checkIsInArea(RangeModel range) {
        // True when this area lies wholly inside range; equal areas count as inside.
        if (x_start >= range.x_start && y_start >= range.y_start && x_end <= range.x_end && y_end <= range.y_end) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断坐标的是否在区域内
     *
     * @param range
     *            区域对象
     * @return
     */
    public boolean checkIsInArea(Cell range) {
        // Here the roles are reversed: true when the cell's column and row fall within this area,
        // edges included.
        if (x_start <= range.getCol() && y_start <= range.getRow() && x_end >= range.getCol()
                && y_end >= range.getRow()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 判断行索引是否在区域内
     * @param idx
     * @return
     */
    public boolean isRowInArea(int idx) {
        if (y_start <= idx && y_end >= idx) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断列索引是否在区域内
     * @param idx
     * @return
     */
    public boolean isColInArea(int idx) {
        if (x_start <= idx && x_end >= idx) {
            return true;
        } else {
            return false;
        }
    }
    /***
     * 获取当前区域在有左上角有挤占情况下的坐表范围字符串，如 : B2:C2
     * @param rowOffset  占行大小
     * @param colOffset 占列大小
     * @return
     */
    public String getLeft_UpOne(int rowOffset,int colOffset) {
        // rowOffset moves y (the row) and colOffset moves x (the column).
        if (x_start == x_end && y_start == y_end) {// 区分单多区域情况
            // A single cell returns one reference without a colon. For B2:C3, offsets of 1 row and
            // 1 column move the bounds from (1,1)-(2,2) to (0,0)-(1,1).
            return ExcelUtils.xy2Pos(x_start - colOffset, y_start - rowOffset);
        }
        return ExcelUtils.xy2Pos(x_start - colOffset, y_start - rowOffset) + ":"
                + ExcelUtils.xy2Pos(x_end - colOffset, y_end - rowOffset);
    }
    /**
     * 获取全部坐标组合
     * @return
     */
    public Set<String> getCombination(){
        Set<String> set = new HashSet<>();
        for (int i = x_start; i <= x_end; i++) {
            for (int j = y_start; j <= y_end; j++) {
                // Keys are "column_row" in zero-based indices, so columns 0-1 by rows 0-1 yield
                // "0_0", "0_1", "1_0" and "1_1".
                set.add(i+ "_" + j);
            }
        }
        return set;
    }

    /**
     * 将表格区域按行进行拆分，
     * 返回区域内各行的行号（从1开始）
     * @return
     */
    public Collection<String> spiltToRow(){
        Collection<String> collection = new ArrayList<>(y_end-y_start+1);
        for (int i = y_start; i <= y_end; i++) {
            // Adding 1 turns zero-based indices back into one-based row numbers, so rows 0 to 2
            // yield "1", "2" and "3".
            collection.add(String.valueOf(i + 1));
        }

        return collection;
    }

    /**
     * 将表格区域按列进行拆分，返回区域内各列的列标
     * 例：
     *      A;B;C;D
     * @return
     */
    public Collection<String> spiltToCol() {
        Collection<String> collection = new ArrayList<>(y_end - y_start + 1);
        for (int i = x_start; i <= x_end; i++) {
            collection.add(ExcelUtils.int2pos(i));
        }

        return collection;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares, so equal ranges always hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + x_start;
        result = prime * result + x_end;
        result = prime * result + y_start;
        result = prime * result + y_end;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RangeModel) {
            RangeModel o = (RangeModel) obj;
            return o.x_start == this.x_start && o.x_end == this.x_end && o.y_start == this.y_start
                    && o.y_end == this.y_end;
        }
        return false;
    }

    @Override
    public String toString() {
        String a = ExcelUtils.xy2Pos(x_start, y_start);
        String b = ExcelUtils.xy2Pos(x_end, y_end);

        // A single cell is printed without a colon, unlike getAreaRangeStr, which always prints a
        // start:end pair.
        if (a.equals(b)) {
            return a;
        } else {
            return ExcelUtils.xy2Pos(x_start, y_start) + ":" + ExcelUtils.xy2Pos(x_end, y_end);
        }

    }

    /**
     * 获取当前选定区域的坐标范围字符串
     *
     * @return
     */
    public String getAreaRangeStr() {

        return ExcelUtils.xy2Pos(x_start, y_start) + ":" + ExcelUtils.xy2Pos(x_end, y_end);
    }

    public int getX_start() {
        return x_start;
    }

    public int getX_end() {
        return x_end;
    }

    public int getY_start() {
        return y_start;
    }

    public int getY_end() {
        return y_end;
    }

    public void setX_start(int x_start) {
        this.x_start = x_start;
    }

    public void setX_end(int x_end) {
        this.x_end = x_end;
    }

    public void setY_start(int y_start) {
        this.y_start = y_start;
    }

    public void setY_end(int y_end) {
        this.y_end = y_end;
    }

    /**
     * 获取当前区域起点位置的坐标点
     *
     * @return
     */
    public Point getStartPoint() {
        return new Point(getX_start(), getY_start());
    }

    /**
     * 获取当前区域结束位置的坐标点
     *
     * @return
     */
    public Point getEndPoint() {
        return new Point(getX_end(), getY_end());
    }


    /**
     * 获取指行/列坐标索引
     *
     * @param isRow true 行索引, false 列索引
     *
     * @return
     */
    public List<Integer> getRangeRowOrCols(boolean isRow) {
        List<Integer> indexs = new ArrayList<>(16);
        // isRow picks the y bounds, otherwise the x bounds; the list holds every index from start
        // to end inclusive and is empty when start exceeds end.
        int start = isRow ? y_start : x_start;
        int end = isRow ? y_end : x_end;
        for (int i = start; i <= end; i++) {
            indexs.add(i);
        }

        return indexs;
    }
}
