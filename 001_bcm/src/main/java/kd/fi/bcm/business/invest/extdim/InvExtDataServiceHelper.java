package kd.fi.bcm.business.invest.extdim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * Reads and writes the extension data of equity working paper models (bcm_extenddata_inv): one
 * stored row per account (extend member) of a holding relation, with the model show number,
 * extension group, data model, the fixed dimension members (each in the column named after its
 * dimension in lower case), the paper's org, the shareholder (internalcompany), the invested org
 * (entity), relation type (or change type) and category, template number, data type and the value in the column of
 * its data type.
 */
public class InvExtDataServiceHelper {

    private static final String ENTITY = "bcm_extenddata_inv";

    private InvExtDataServiceHelper() {
    }

    /**
     * The rows of the data model whose fixed dimensions are among the members of the dimension
     * filters and that match the custom filter, with the selected fields.
     */
    public static InvEDResultSet queryData(EdQueryComInfo info) {
        QFilter filter = new QFilter("modelnumber", "=", info.getShowNumber())
                .and(new QFilter("extendsgroup", "=", info.getExtGroup()))
                .and(new QFilter("datamodel", "=", info.getDatamodel()));
        // The filter returned by and is not kept, so each condition counts only as far as and adds
        // it to filter itself.
        info.getDimFilter().forEach((dim, members) -> filter.and(new QFilter(dimColumn(dim), "in", members)));
        if (info.getCustomFilter() != null) {
            filter.and(info.getCustomFilter());
        }
        // The selected fields are joined with commas into one select list.
        return new InvEDResultSet(new ArrayList<>(QueryServiceHelper.query(ENTITY, String.join(",", info.getExtselects()), filter.toArray())));
    }

    /**
     * Stores one row per column of each save; a column with the id of a stored row updates that
     * row, a column with a new id adds a row under that id.
     */
    public static void saveData(List<InvEDSaveComInfo> saveInfos) {
        List<DynamicObject> rows = new ArrayList<>(16);
        for (InvEDSaveComInfo info : saveInfos) {
            for (EDColumn col : info.getCols()) {
                DynamicObject row = col.getId() != null && QueryServiceHelper.exists(ENTITY, col.getId())
                        ? BusinessDataServiceHelper.loadSingle(col.getId(), ENTITY)
                        : BusinessDataServiceHelper.newDynamicObject(ENTITY);
                if (col.getId() != null) {
                    row.set("id", col.getId());
                }
                row.set("modelnumber", info.getShowNumber());
                row.set("extendsgroup", info.getExtGroup());
                row.set("datamodel", info.getDatamodel());
                info.getfixedDimension().forEach((dim, member) -> row.set(dimColumn(dim), member));
                row.set("org", info.getUnitOrg());
                row.set("internalcompany", info.getSharehold());
                row.set("entity", info.getInvestOrg());
                row.set("relationtype", storedRelationType(info));
                row.set("categorized", info.getCategorized());
                row.set("templatenumber", info.getTemplateNumber());
                row.set("account", col.getMdName());
                row.set("datatype", col.getDataType());
                // Only the value column of the current type is written. A loaded row whose type
                // changed keeps its old value in the other column.
                row.set(InvExtDataSaveService.getValueField(col.getDataType()), col.getValue());
                rows.add(row);
            }
        }
        // All rows of all saves go into a single save call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Removes the stored rows with these ids; returns how many were removed.
     */
    public static int deleteDataBySaveInfo(Collection<Long> ids) {
        return DeleteServiceHelper.delete(ENTITY, new QFilter("id", "in", ids).toArray());
    }

    /**
     * A holding relation is stored under its relation type (the share type code D, A, M, ... a
     * rule names maps to it), a change type under its own number.
     */
    private static String storedRelationType(InvEDSaveComInfo info) {
        // Only the relation category is mapped. A code with no mapping is stored as given.
        InvRelaTypeEnum relaType = InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(info.getCategorized())
                ? InvRelationTypeConstant.getCode2InvRelaTypeEnum().get(info.getRelationType()) : null;
        return relaType == null ? info.getRelationType() : relaType.getType();
    }

    private static String dimColumn(String dim) {
        // Locale.ENGLISH keeps "I" becoming "i" under any default locale, such as Turkish.
        return dim.toLowerCase(Locale.ENGLISH);
    }
}
