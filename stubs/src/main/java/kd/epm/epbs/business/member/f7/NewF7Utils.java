// Stand-in for the sibling library's member picker opener: opens the picker form with the F7 parameter.
package kd.epm.epbs.business.member.f7;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

public class NewF7Utils {

    /** Opens the parameter's picker form (its F7 form) with the parameter as JSON; the parent's close callback gets the picks. */
    public static void openF7(IFormView view, AbstractMemberF7Parameter f7Param, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(f7Param.getF7FormId());
        parameter.setCustomParam("f7Parameter", JSON.toJSONString(f7Param));
        parameter.setCustomParam("f7ParameterClass", f7Param.getClass().getName());
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
