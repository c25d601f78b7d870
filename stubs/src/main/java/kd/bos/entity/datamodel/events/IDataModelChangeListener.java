// Stand-in for the host platform's listener of a form data model's value changes.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {

    void propertyChanged(PropertyChangedArgs e);
}
