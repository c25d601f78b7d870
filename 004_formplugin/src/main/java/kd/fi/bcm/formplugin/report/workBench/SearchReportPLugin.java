/*
 * Popup that lists report tabs from a serialized "data" form parameter, narrows them by template
 * name as the user searches, and returns the chosen row's tab key to the parent. The list is
 * deserialized again on every search, so each filter starts from the full list rather than from
 * the previous result.
 */
package kd.fi.bcm.formplugin.report.workBench;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.workBench.util.ReportWorkBenchUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SearchReportPLugin extends AbstractBaseFormPlugin {

	private static final String SEARCHAP = "searchap";

	private static final String ENTRYENTITY = "entryentity";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Template-column hyperlinks return a selection, and Enter in the search box filters the
		// grid using the trimmed text.
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		entryGrid.addHyperClickListener(this);
		Search sl = this.getControl(SEARCHAP);
		sl.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(final SearchEnterEvent event) {
				filterEntryData(event.getText().trim());
			}
		});
	}
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent arg0) {
		super.hyperLinkClick(arg0);
		String col = arg0.getFieldName();
		// Only clicks on the template column return anything; the value sent back is that row's
		// "tabkey", after which the popup closes.
		if (col.equals("template")) {
			Object object = this.getModel().getValue("tabkey", arg0.getRowIndex());
			if (object != null) {
				this.returnDataToParent(object.toString());
				this.getView().close();
			}
		}
	}
	
	public void filterEntryData(String text) {
		Object data = this.getFormCustomParam("data");
		// With no "data" parameter, the grid is left untouched.
		if (data != null) {
			updateEntryEntity((List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(data.toString()), text);
		}
	}

	/**
	 * 更新分录信息，按模板名称过滤
	 * 
	 * @param pairs
	 */
	private void updateEntryEntity(List<Map<String, Object>> pairs , String text) {
		// Empty text or an empty list keeps all rows. Matching is a case-sensitive substring test:
		// "Bal" matches "Balance sheet" but not "balance".
		if(CollectionUtils.isNotEmpty(pairs) && StringUtils.isNotEmpty(text)) {
			pairs = pairs.stream().filter(e -> e.get("template") != null && e.get("template").toString().contains(text)
							).collect(Collectors.toList());
		}
		ReportWorkBenchUtil.updateEntryEntity(pairs, this.getView(), 0L, ENTRYENTITY);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Null text fills the grid with every row when the form opens.
		this.filterEntryData(null);
	}
}
