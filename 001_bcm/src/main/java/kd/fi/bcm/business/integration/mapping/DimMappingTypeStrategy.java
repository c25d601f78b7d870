package kd.fi.bcm.business.integration.mapping;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * 维度映射类型策略：维度映射表单（bcm_isdimmap）按映射类型调用的回调。
 */
interface DimMappingTypeStrategy {

    /** The mapping type was chosen: shows the type's fields and fills its defaults. */
    void dimTypeChanged(IFormView formView, IDataModel model);

    /** The stored mapping src is shown: fills the display fields of the model. */
    void fillData(IDataModel model, DynamicObject src);

    /** Before the mapping is saved; false (with a message shown) refuses the save. */
    boolean validateSave(IFormView formView, IDataModel model);

    /** A picker opened by the form closed. */
    void closeCallBack(IFormView formView, IDataModel model, ClosedCallBackEvent closedCallBackEvent);

    /** The mapping's rows as the mapping list shows them. */
    List<DefaultMappingVO> generateVO(DynamicObject dataEntity, Boolean isExtendsTable);

    /**
     * Only member and combined mapping types produce a display object.
     */
    MemAndComVO generateMemAndComVO(DynamicObject mappingDyn);

    /** Whether the scheme's source product is the extension-dimension integration. */
    default boolean isXExtendProduct(long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        // A missing scheme or source product gives false; the constant is compared first, so a
        // null number is not a problem.
        return scheme != null && IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"));
    }

    /**
     * Whether another mapping of the scheme (not dimMapId) already has the target dimension, as a
     * target entry of any mapping type.
     */
    default boolean existTargDimSingle(long targDimId, long schemeId, Long dimMapId) {
        // A null dimMapId is compared as 0, so every mapping of the scheme is checked. A dimension
        // used by any mapping type counts.
        return QueryServiceHelper.exists("bcm_isdimmap", new QFilter[]{new QFilter("scheme", "=", schemeId),
                new QFilter("isdimmaptargentry.tagdimension", "=", targDimId),
                new QFilter("id", "!=", dimMapId == null ? 0L : dimMapId)});
    }
}
