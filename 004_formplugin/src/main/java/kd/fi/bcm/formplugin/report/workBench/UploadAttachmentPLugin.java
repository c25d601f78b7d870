/*
 * Dialog for attaching files to a report or to a multi-dimensional cell, driven by the form
 * parameters "modelid", "attachmenttype", "reportCellFilter", "cellFilter" and
 * "dimensioncombination". An upload is checked first: cell attachments need a dimension
 * combination, and a file name already used by an attachment of a matching note info cancels it.
 * After each upload, the new URL maps are added to a JSON list in the page cache under "urls".
 * Save hands that list to AttachmentUtil and returns the attachment type to the parent, while
 * cancel removes every uploaded file by uid; either way the dialog closes.
 */
package kd.fi.bcm.formplugin.report.workBench;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.workBench.util.AttachmentUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 报表任务上传附件插件
 * 
 *
 */
public class UploadAttachmentPLugin extends AbstractBaseFormPlugin implements UploadListener, AttachmentMarkListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_save", "bar_cancel");
		AttachmentPanel panel = this.getView().getControl("attachmentpanelap");
		panel.addUploadListener(this);
		panel.addMarkListener(this);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();

		if ("btn_save".equals(key)) {
			saveAttachment();

		} else if ("bar_cancel".equals(key)) {
			deleteAttachment();
		}
	}

	/**
	 * 取消时删除已上传的附件信息
	 */
	private void deleteAttachment() {
		// Uids go into a set so that each one is removed only once, even if it is listed twice.
		List<Map<String, Object>> urls = getUrls();
		if (CollectionUtils.isNotEmpty(urls)) {
			Set<String> uids = new HashSet<>(16);
			for (Object o : urls) {
				uids.add((String) ((Map) o).get("uid"));
			}
			for (String uid : uids) {
				AttachmentServiceHelper.remove("bcm_chknoteinfo", 0l, uid);
			}
		}
		this.getView().close();
	}

	private List<Map<String, Object>> getUrls() {
		// Returns null when nothing has been uploaded. If the cached JSON can't be parsed, the
		// error is logged and an empty list is returned.
		if (this.getPageCache().get("urls") == null) {
			return null;
		}
		List<Map<String, Object>> urls = new ArrayList<>(16);
		try {
			urls = (List<Map<String, Object>>) JSONUtils.cast(this.getPageCache().get("urls"), List.class);
		} catch (IOException e) {
			this.log.error("io error", e);
		}
		return urls;
	}

	/**
	 * 保存上传的附件的信息
	 */
	private void saveAttachment() {
		List<Map<String, Object>> urls = getUrls();
		if (CollectionUtils.isNotEmpty(urls)) {
			// The parent is told of the attachment type only when saving reports success; the view
			// closes regardless.
			boolean flag = AttachmentUtil.saveAttachmentDataForReport(urls, getCHKNoteInfo());
			if (flag) {
				this.returnDataToParent(this.isReportAttachment());
			}
		}
		this.getView().close();
	}

	private DynamicObject getCHKNoteInfo() {
		Map<String, Long> filterMap = getReportFilterMap();
		// The template id is the "bcm_templateentity" entry of the report filter map, or null when
		// that key is absent.
		return AttachmentUtil.getCHKNoteInfo(this.getFormCustomParam("modelid", 0L),
				filterMap.get("bcm_templateentity"), 
				filterMap, getDimensionCombination(),
				this.isReportAttachment());
	}

	@Override
	public void upload(UploadEvent evt) {
		// 检验维度组合
		if (getDimensionCombination() == null && !isReportAttachment()) {
			getView().showTipNotification(ResManager.loadKDString("仅支持多维单元格关联附件。", "CHKMultiTabReportProcessPlugin_0", "fi-bcm-formplugin", new Object[0]));
			evt.setCancel(true);
		}

		QFilter modelQf = new QFilter("model", "=", this.getFormCustomParam("modelid", 0L));
		QFilter typeQFilter = getQFilter(true);
		// Matches note infos by the report filter OR the cell filter. getQFilter throws when its
		// parameter is absent, so both parameters must be present for the check to run.
		typeQFilter.or(getQFilter(false));
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chknoteinfo", "id",
				new QFilter[] { modelQf, typeQFilter });

		Set<Long> ids = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
		DynamicObjectCollection attachments = QueryServiceHelper.query("bcm_chkattachment", "name",
				new QFilter[] { new QFilter("noteinfo", "in", ids) });

		// Names are collected across all attachments of the matched note infos. For example, an
		// existing "a.xlsx" cancels a new upload named "a.xlsx".
		Set<String> names = attachments.stream().map(a -> a.getString("name")).collect(Collectors.toSet());
		for (Object url : evt.getUrls()) {
			Map<String, Object> urlMap = (LinkedHashMap<String, Object>) url;
			String tempName = urlMap.get("name").toString();
			if (names.contains(tempName)) {
				getView().showTipNotification(ResManager.loadKDString("文件名称重复。", "CHKMultiTabReportProcessPlugin_012", "fi-bcm-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	public void afterUpload(UploadEvent evt) {
		List<Map<String, Object>> urls = new ArrayList<>(10);
		// Earlier uploads stay first and this upload's URLs follow, so the cache grows across
		// uploads until save or cancel.
		List<Map<String, Object>> cachedUrls = getUrls();
		if (cachedUrls != null) {
			urls.addAll(cachedUrls);
		}
		for (Object o : evt.getUrls()) {
			urls.add((Map<String, Object>) o);
		}
		try {
			// The latest upload's URL list is appended to the cached list, and the save and cancel
			// buttons later read it from there.
			this.getPageCache().put("urls",JSONUtils.toString(urls));
		} catch (IOException e) {
			// A failure to serialize the list is rethrown as a system error, not ignored.
			throw new KDException(e,BosErrorCode.systemError);
		}
	}

	private boolean isReportAttachment() {
		// Defaults to true, meaning a report attachment, when the parameter is absent.
		return this.getFormCustomParam("attachmenttype", true);
	}

	protected QFilter getAttachmentReportFilter(Map<String, Long> filterMap, boolean isDetails) {
		return AttachmentUtil.getAttachmentReportFilter(filterMap,
				filterMap.get("bcm_templateentity"), isDetails);
	}

	private Map<String, Long> getReportFilterMap() {
		Object param = this.getFormCustomParam("reportCellFilter");
		if (param != null) {
			// The parameter is expected to already be a map of entity key to id; when it is
			// absent, an empty map is returned.
			return (Map<String, Long>) param;
		}
		return new HashMap<>(16);
	}

	private QFilter getQFilter(boolean isReport) {
		String key = isReport ? "reportCellFilter" : "cellFilter";
		Object s = this.getFormCustomParam(key);
		if (s != null) {
			QFilter qFilter;
			// The report branch builds its filter from the filter map with isDetails false, while
			// the cell branch deserializes a stored QFilter from the parameter string.
			if (isReport) {
				qFilter = getAttachmentReportFilter(getReportFilterMap(), false);
			} else {
				qFilter = (QFilter) ObjectSerialUtil.deSerializedBytes(s.toString());
			}
			return qFilter;
		}
		throw new KDBizException(String.format("%s is not exit",s));
	}

	private DimensionCombination getDimensionCombination() {
		Object param = this.getFormCustomParam("dimensioncombination");
		// Null when the parameter is absent, which upload treats as having no combination.
		if (param != null) {
			return (DimensionCombination) ObjectSerialUtil.deSerializedBytes(param.toString());
		}
		return null;
	}
}
