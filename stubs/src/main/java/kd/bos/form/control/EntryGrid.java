// Stand-in for the host platform's entry grid control (its key is the entry's name).
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class EntryGrid extends Container {

    public EntryGrid(String key) {
        super(key);
    }
}
