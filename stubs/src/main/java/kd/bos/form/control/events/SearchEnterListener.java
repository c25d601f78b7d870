// Stand-in for the host platform's listener of a search box's enter.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent event);
}
