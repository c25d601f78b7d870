// Stand-in for the host platform's form plug-in base: the view it serves and the events of the form's life, each doing nothing until a plug-in overrides it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;

public abstract class AbstractFormPlugin implements IDataModelChangeListener, kd.bos.form.control.events.ItemClickListener,
        kd.bos.form.control.events.ClickListener, kd.bos.form.field.events.BeforeF7SelectListener,
        kd.bos.form.events.HyperLinkClickListener, IFormPlugin {

    private IFormView view;

    /** The host gives the plug-in its view before the form opens. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Registers the plug-in for the clicks of the controls (buttons) with the keys; the host then calls click. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.addClickListener(this);
            }
        }
    }

    /** Registers the plug-in as listener of the items of the toolbars with the keys. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control instanceof kd.bos.form.control.Toolbar) {
                ((kd.bos.form.control.Toolbar) control).addItemClickListener(this);
            }
        }
    }

    /** The host calls it first, once the plug-in has its view: the place to add the controls' listeners. */
    public void initialize() {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    public void entryRowClick(RowClickEvent evt) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
    }

    /** The form is about to close; setCancel(true) keeps it open. */
    public void beforeClosed(kd.bos.form.events.BeforeClosedEvent e) {
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    @Override
    public void hyperLinkClick(kd.bos.form.events.HyperLinkClickEvent evt) {
    }

    /** The view hands out the control of the key (e.getKey()). */
    public void onGetControl(kd.bos.form.events.OnGetControlArgs e) {
    }

    /** An operation of the form is about to run; setCancel(true) stops it. */
    public void beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs args) {
    }

    /** An operation of the form has run. */
    public void afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs args) {
    }

    /** The form's page is released. */
    public void destory() {
    }
}
