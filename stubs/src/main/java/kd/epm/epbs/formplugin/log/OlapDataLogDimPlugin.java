// Stand-in for the sibling library's dimension filter form plug-in of the cube data log: one member field per dimension, picks kept in the page cache, returned on OK.
package kd.epm.epbs.formplugin.log;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.Member;

/**
 * The form's custom parameter "model" names the model. Each dimension of getDimensionList() has a
 * member field "f7_" + its lower-case number: a click on it opens the picker (openF7), the picker's
 * answer (the picked rows) or typed member numbers (comma separated; unknown ones are named in a
 * tip and left out) are the field's picks, kept in the page cache as member ids and numbers.
 * "btnok" returns getMemberMap() to the parent and closes the form.
 */
public abstract class OlapDataLogDimPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String IDS = "ids_";
    private static final String NUMBERS = "numbers_";

    protected abstract List<Dimension> getDimensionList();

    protected abstract void openF7(String f7Key, String dimNumber);

    protected abstract Map<String, Set<String>> getMemberMap();

    /** The member of the dimension with the number; null when there is none. */
    protected abstract Member getMemberByNumber(String dimNumber, String memberNumber);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
        addClickListeners(getDimMapping().keySet().toArray(new String[0]));
    }

    /** Lays out the member fields: titled with the dimension name, then customStyle; tips show as the field's metadata. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        for (Dimension dimension : getDimensionList()) {
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setKey(f7Key(dimension.getNumber()));
            f7Field.setName(new LocaleString(dimension.getName()));
            customStyle(f7Field);
            if (f7Field.getCtlTips() != null) {
                Map<String, Object> metadata = new LinkedHashMap<>();
                metadata.put("tips", f7Field.getCtlTips().getContent().getLocaleValue());
                getView().updateControlMetadata(f7Field.getKey(), metadata);
            }
        }
    }

    /** The base layout of a member field: its title shows. */
    protected void customStyle(EntryFieldAp f7Field) {
        f7Field.setShowTitle(true);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            getView().returnDataToParent(getMemberMap());
            getView().close();
            return;
        }
        Map<String, String> dimMapping = getDimMapping();
        if (dimMapping.containsKey(key)) {
            openF7(key, dimMapping.get(key));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if (getDimMapping().containsKey(key) && evt.getReturnData() instanceof ListSelectedRowCollection) {
            List<Long> ids = new ArrayList<>();
            List<String> numbers = new ArrayList<>();
            for (ListSelectedRow row : (ListSelectedRowCollection) evt.getReturnData()) {
                ids.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
                numbers.add(row.getNumber());
            }
            putPicks(key, ids, numbers);
            getModel().setValue(key, String.join(",", numbers));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Map<String, String> dimMapping = getDimMapping();
        if (!dimMapping.containsKey(key)) {
            return;
        }
        Object value = e.getChangeSet()[0].getNewValue();
        String text = value == null ? "" : value.toString().trim();
        if (text.equals(String.join(",", nullToEmpty(getMemberNumbersFromCache(key))))) {
            return;
        }
        if (text.isEmpty()) {
            getPageCache().remove(IDS + key);
            getPageCache().remove(NUMBERS + key);
            return;
        }
        List<Long> ids = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        for (String number : text.split(",")) {
            Member member = getMemberByNumber(dimMapping.get(key), number.trim());
            if (member == null) {
                unknown.add(number.trim());
            } else {
                ids.add(member.getId());
                numbers.add(member.getNumber());
            }
        }
        putPicks(key, ids, numbers);
        if (!unknown.isEmpty()) {
            getView().showTipNotification("Members not found: " + String.join(",", unknown));
        }
    }

    protected Long getModelId() {
        Object model = getView().getFormShowParameter().getCustomParam("model");
        return model == null ? 0L : Long.valueOf(model.toString());
    }

    /** Member field key -> dimension number, in the order of the dimensions. */
    protected Map<String, String> getDimMapping() {
        Map<String, String> mapping = new LinkedHashMap<>();
        getDimensionList().forEach(dimension -> mapping.put(f7Key(dimension.getNumber()), dimension.getNumber()));
        return mapping;
    }

    /** The picked member ids of the field; null when nothing is picked. */
    protected List<Long> getMemberIdsFromCache(String f7Key) {
        String ids = getPageCache().get(IDS + f7Key);
        return ids == null ? null : JSON.parseArray(ids, Long.class);
    }

    /** The picked member numbers of the field; null when nothing is picked. */
    protected List<String> getMemberNumbersFromCache(String f7Key) {
        String numbers = getPageCache().get(NUMBERS + f7Key);
        return numbers == null ? null : JSON.parseArray(numbers, String.class);
    }

    private void putPicks(String f7Key, List<Long> ids, List<String> numbers) {
        getPageCache().put(IDS + f7Key, JSON.toJSONString(ids));
        getPageCache().put(NUMBERS + f7Key, JSON.toJSONString(numbers));
    }

    private static List<String> nullToEmpty(List<String> list) {
        return list == null ? new ArrayList<>(0) : list;
    }

    private static String f7Key(String dimNumber) {
        return "f7_" + dimNumber.toLowerCase(Locale.ENGLISH);
    }
}
