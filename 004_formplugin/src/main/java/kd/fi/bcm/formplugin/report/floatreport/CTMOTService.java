package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.querydata.ReportRowDataQueryParam;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Opens a report without a view: the template's sheet set to the page members and read from the
 * cube (the model's cube, numbered as the model), and its floating areas filled with the members
 * that hold data.
 */
public class CTMOTService {

    private static final String MONEY = FacTabFieldDefEnum.FIELD_MONEY.getField();

    /**
     * The template's spread with its page filter set to dim2Mems (dimension number -> member
     * number) and each data cell holding the cube's amount for its members under those page members.
     */
    public static Pair<SpreadManager, TemplateModel> getAndInitSpread(Long tmpId, Map<String, String> dim2Mems) {
        Pair<SpreadManager, TemplateModel> sm2Tmp = initSpread(tmpId, dim2Mems);
        // The cube is numbered as the template's model.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "model.number",
                new QFilter("id", "=", tmpId).toArray());
        String cube = template.getString("model.number");
        for (Sheet sheet : sm2Tmp.p1.getBook().getSheets()) {
            sheet.iteratorCells(cell -> {
                // Only data cells are read from the cube; other cells keep the template's values.
                if (cell.isMdDataDomain()) {
                    cell.setValue(queryAmount(cube, dim2Mems, cell.getNotNullMemberUserObject()));
                }
            });
        }
        return sm2Tmp;
    }

    /**
     * The template's spread with its page filter set to dim2Mems (dimension number -> member
     * number); its cells keep the template's values, for a caller that reads the data cells itself.
     */
    public static Pair<SpreadManager, TemplateModel> initSpread(Long tmpId, Map<String, String> dim2Mems) {
        TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(tmpId);
        SpreadManager sm = kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
        PageDimDomain pageDomain = new PageDimDomain();
        // Each page member becomes its own dimension holding only that member, with no name.
        dim2Mems.forEach((dim, memb) -> pageDomain.addDimension(member(dim, memb, null).getDimension()));
        // Any view-point domain already on the spread is kept; the page domain is replaced as a
        // whole.
        ViewPointDimDomain viewDomain = sm.getFilter() == null ? new ViewPointDimDomain() : sm.getFilter().getViewPointDomain();
        sm.setFilter(new FilterView(viewDomain, pageDomain));
        return Pair.onePair(sm, templateModel);
    }

    /**
     * Fills the floating areas of the spread: for each base point with floated lines, the base
     * members under each floated line's member that hold data in the cube (under the page members,
     * the organisation and the members the other lines fix) become the rows of the area's data
     * range, in member-number order, one row per combination; each row takes the column members of
     * the range's first row and the amounts of the cube. Ranges without base points keep their
     * cells; rows beyond the range are not added.
     */
    public static void autoFloat(String modelNum, long modelId, boolean withView, long orgId, String orgNum, SpreadManager sm,
                                 TemplateModel templateModel, ReportRowDataQueryParam param) {
        // A copy, so the organisation added here does not end up in param. The Entity of param, if
        // any, is overridden.
        Map<String, String> pageDims = new LinkedHashMap<>(param.getDim2Mems());
        pageDims.put("Entity", orgNum);
        Sheet sheet = sm.getBook().getSheet(0);
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            Map<String, RangeModel> floatArea2DataRanges = posInfo.getFloatArea2DataArea();
            for (BasePointInfo basePoint : posInfo.getBasePoints()) {
                RangeModel range = floatArea2DataRanges.get(basePoint.getOriginalDynaRange());
                if (range == null) {
                    continue;
                }
                // Starts again from the page members for each base point. The members of its
                // non-floated lines override page members of the same dimension.
                Map<String, String> fixed = new LinkedHashMap<>(pageDims);
                List<IDimMember> floatScopes = new ArrayList<>(2);
                for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
                    for (DynaMembScopeInfo scope : line.getDynaMembScopes()) {
                        if (line.isFloated()) {
                            floatScopes.add(scope.getMember());
                        } else {
                            fixed.put(scope.getMember().getDimension().getNumber(), scope.getMember().getNumber());
                        }
                    }
                }
                // A base point with no floated member leaves its range as it is.
                if (!floatScopes.isEmpty()) {
                    fillFloatRange(modelNum, sheet, range, fixed, floatScopes);
                }
            }
        }
    }

    private static void fillFloatRange(String modelNum, Sheet sheet, RangeModel range, Map<String, String> fixed,
                                       List<IDimMember> floatScopes) {
        // the column members come from the range's first row, as the template lays it out
        Map<Integer, List<IDimMember>> colMembers = new HashMap<>(16);
        // Keyed by column. Only data cells of the first row give column members.
        sheet.iteratorRangeCells(range.getY_start(), range.getY_start(), range.getX_start(), range.getX_end(), c -> {
            if (c.isMdDataDomain()) {
                colMembers.put(c.getCol(), c.getNotNullMemberUserObject());
            }
        });
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(MONEY);
        // The filters are the page members, the organisation and the members of the fixed lines.
        fixed.forEach((dim, memb) -> sql.addFilter(dim, memb));
        for (IDimMember scope : floatScopes) {
            sql.addSelectField(scope.getDimension().getNumber());
        }
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        List<List<String>> combos = new ArrayList<>(16);
        while (rs.next()) {
            List<String> combo = new ArrayList<>(floatScopes.size());
            boolean inScope = true;
            for (IDimMember scope : floatScopes) {
                String dim = scope.getDimension().getNumber();
                String number = rs.getString(dim);
                // A combination is kept only if each member is the floated line's member itself or
                // a base member under it. A null number drops the combination.
                inScope &= number != null && (number.equals(scope.getNumber()) || MemberReader.isBase(modelNum, dim, number, scope.getNumber()));
                combo.add(number);
            }
            if (inScope) {
                combos.add(combo);
            }
        }
        // Sorted by the member numbers joined by "|" (["A","B"] sorts as "A|B"), so every pass
        // lays out the rows in the same order.
        combos.sort((a, b) -> String.join("|", a).compareTo(String.join("|", b)));
        if (colMembers.isEmpty()) {
            // no data column: no cell to fill, no member name to look up
            return;
        }
        Set<String> floatDims = floatScopes.stream().map(s -> s.getDimension().getNumber()).collect(Collectors.toSet());
        // Capped at the range's rows. For example, 5 combinations in a 3-row range fill 3 rows,
        // and the rest are dropped. Rows of the range past the combinations keep what they held.
        int rowCount = Math.min(combos.size(), range.getY_end() - range.getY_start() + 1);
        for (int i = 0; i < rowCount; i++) {
            List<String> combo = combos.get(i);
            // the names of the row's float members, the same in each of its columns
            List<String> names = new ArrayList<>(combo.size());
            for (int j = 0; j < combo.size(); j++) {
                // Looked up once per row and reused in every column.
                names.add(MemberReader.findMemberByNumber(modelNum, floatScopes.get(j).getDimension().getNumber(), combo.get(j)).getName());
            }
            for (Map.Entry<Integer, List<IDimMember>> col : colMembers.entrySet()) {
                List<IDimMember> members = new ArrayList<>(col.getValue().size() + combo.size());
                for (IDimMember member : col.getValue()) {
                    // A column member of a floated dimension gives way to the row's member of that
                    // dimension.
                    if (!floatDims.contains(member.getDimension().getNumber())) {
                        members.add(member);
                    }
                }
                for (int j = 0; j < combo.size(); j++) {
                    String dim = floatScopes.get(j).getDimension().getNumber();
                    members.add(member(dim, combo.get(j), names.get(j)));
                }
                Cell cell = sheet.getCell(range.getY_start() + i, col.getKey());
                // A new list for each cell, so a filled cell's member object always differs from
                // the one it had before.
                cell.setUserObject("member", members);
                cell.setValue(queryAmount(modelNum, fixed, members));
            }
        }
    }

    /**
     * The cube's amount for the members (over the page members), summed over the dimensions
     * neither fixes; null when the cube holds nothing there.
     */
    private static Object queryAmount(String cube, Map<String, String> pageDims, List<IDimMember> members) {
        Map<String, String> filters = new LinkedHashMap<>(pageDims);
        for (IDimMember member : members) {
            // A member without a number does not filter, so the page member, or none, applies to
            // its dimension. Members override page members of the same dimension.
            if (member.getNumber() != null) {
                filters.put(member.getDimension().getNumber(), member.getNumber());
            }
        }
        return ReportDataRefleshService.queryAmount(cube, filters);
    }

    /**
     * A member of a dimension fixed to it alone.
     */
    private static IDimMember member(String dimNumber, String number, String name) {
        // The dimension number also serves as the dimension's other two arguments.
        Dimension dimension = new Dimension(dimNumber, dimNumber, dimNumber);
        DimMember member = new DimMember(name, number, null, dimension);
        dimension.addMember(member);
        return member;
    }

    private CTMOTService() {
    }

}
