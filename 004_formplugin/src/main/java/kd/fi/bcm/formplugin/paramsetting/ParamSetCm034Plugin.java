/*
 * Narrows the scenario lookup of a parameter setting form. registerListener attaches this class to
 * the scenario field, and beforeF7Select limits the list to members of the current model, leaving
 * out the member numbered Scenario.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.google.common.collect.Lists;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;

public class ParamSetCm034Plugin extends ParamSetEditOperation implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit scenario = this.getView().getControl("scenario");
        scenario.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String number = beforeF7SelectEvent.getProperty().getName();
        // Only the scenario property gets the model filter; any other property keeps its list
        // unchanged.
        if(number.equals("scenario")){
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter qf = new QFilter("model.id", "=", getModelId());
            qf.and("number", "!=", "Scenario");
            showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(qf), null));
        }
    }


}
