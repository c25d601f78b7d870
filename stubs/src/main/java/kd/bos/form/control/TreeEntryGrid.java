// Stand-in for the host platform's tree entry grid: an entry grid whose rows nest by their parent row ("pid").
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    private boolean collapse = true;

    public TreeEntryGrid(String key) {
        super(key);
    }

    /** Whether the grid shows its rows folded up (false: every level open). */
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
