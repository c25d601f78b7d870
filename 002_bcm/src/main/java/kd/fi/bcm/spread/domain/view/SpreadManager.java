package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A report sheet as its book of sheets and its areas: each area lists, per dimension number, the
 * member numbers its cells take (an empty list: the area does not fix the dimension).
 */
public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Book book = new Book();

    private List<Map<String, List<String>>> areas = new ArrayList<>(4);

    public Book getBook() {
        return book;
    }

    public List<Map<String, List<String>>> getAreas() {
        return areas;
    }

    public void setAreas(List<Map<String, List<String>>> areas) {
        this.areas = areas;
    }
}
