/*
 * Import dialog for a scheme's special conversion rules, opened by a caller that passes "title",
 * "schemeId" and "schemeName" as custom parameters. An upload stores the file URL in "filepath"
 * and swaps the upload panel for the file panel; OK hands that URL, the scheme id and the chosen
 * import type to DIDeriveRuleImportImp and then opens the di_membmapimporttip modal with the
 * result. Download builds a template workbook with DIDeriveRuleExportImp and sends it to the
 * client as a download action.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.service.IDIExportService;
import kd.fi.bcm.business.integration.di.service.IDIImportService;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.intergration.di.importexport.DIDeriveRuleExportImp;
import kd.fi.bcm.formplugin.intergration.di.importexport.DIDeriveRuleImportImp;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * special rules start
 *
 *
 */
public class DIDeriveRuleStartPlugin extends ImportStartPlugin {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DIDeriveRuleStartPlugin.class);


    @Override
    public void initialize() {
        // btnupload gets an upload listener rather than a click listener, so its events arrive in
        // upload().
        this.addClickListeners(new String[]{"btnok", "btndownload", "btnresetfile", "btnimgzipdelete"});
        Image uploadBtn = this.getControl("btnupload");
        uploadBtn.addUploadListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The file panel stays hidden until a file has been uploaded.
        getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});

        FormShowParameter showParam = this.getView().getFormShowParameter();
        // The caller has to pass a "title" parameter, because toString is called on it directly.
        String titleName = showParam.getCustomParam("title").toString();
        Label title = this.getControl("title");
        title.setText(titleName);

        // 设置导入方式
        this.getModel().setValue("importtype", ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType());

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch(key) {
            case "btnresetfile":
                // Clearing filepath makes importData refuse to run until another file is uploaded.
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"uploadpanel"});
                break;
            case "btnok":
                this.importData();
                break;
            case "btndownload":
                FormShowParameter parameter = this.getView().getFormShowParameter();
                Long schemeId = (Long) parameter.getCustomParam("schemeId");
                String schemeName = (String) parameter.getCustomParam("schemeName");

                IDIExportService exportService = new DIDeriveRuleExportImp();
                XSSFWorkbook workbook = exportService.exportTemplate(schemeId);
                String url;
                try {
                    // The file name comes from a localized pattern filled with the scheme name,
                    // and the client is told to download only when a URL is returned.
                    url = ImportAndExportUtil.writeFile(workbook,
                            String.format(
                                    ResManager.loadKDString("%1$s_特殊转换规则导出模板","DIDeriveRuleStartPlugin_2","fi-bcm-formplugin", new Object[0]),
                                    schemeName));
                    if (StringUtils.isNotEmpty(url)) {
                        ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download", url);
                    }
                } catch (IOException e) {
                    logger.error(e.getMessage());
                    // The IOException is logged, then rethrown as a business exception so that the
                    // user sees a failure message.
                    throw new KDBizException(ResManager.loadKDString("导出模板失败","DIDeriveRuleStartPlugin_1",
                            "fi-bcm-formplugin", new Object[0]));
                }


                break;
            default:
                break;

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    /**
     * Refuses to run without an uploaded file; otherwise it runs the import and reports the error
     * messages and the success count that the service collected.
     */
    private void importData(){
        String url = (String) this.getModel().getValue("filepath");
        FormShowParameter parameter = this.getView().getFormShowParameter();

        Long schemeId = (Long) parameter.getCustomParam("schemeId");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(url)){
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。",  "DIDeriveRuleStartPlugin_3","fi-bcm-formplugin", new Object[0]));
        } else {
            IDIImportService importService = new DIDeriveRuleImportImp();
            String importModel = this.getModel().getValue("importtype").toString();
            importService.importData(url, schemeId, importModel);

            this.openTipsPage(importService.getErrorMsgs(),importService.getSuccessCount());
        }
    }

    /**
     * 打开提示界面
     */
    private void openTipsPage(List<Object> errorMsgs,Integer successCount) {
        String titleInfo ;
        if(errorMsgs.size() > 0){
            titleInfo = String.format(ResManager.loadKDString("导入成功%1$s行，展开详情查看失败数据", "DIDeriveRuleStartPlugin_5"
                    ,"fi-bcm-formplugin", new Object[0]) ,successCount) ;
        }else {
            titleInfo = String.format(ResManager.loadKDString("成功导入%1$s行。", "DIDeriveRuleStartPlugin_4"
                    ,"fi-bcm-formplugin", new Object[0]) ,successCount) ;
        }

        String detailInfo = "";
        // 查看错误信息数量  , 不能大于 2000
        // 如果大于,看前 1999 条数据
        if(errorMsgs.size() > 2000) {
            detailInfo = errorMsgs.subList(0,1999).stream().map(Object::toString).collect(Collectors.joining(""));
        } else {
            detailInfo = errorMsgs.stream().map(Object::toString).collect(Collectors.joining(""));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_membmapimporttip");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title",titleInfo);
        // isAllSuccess is true only when the import returned no error messages.
        showParameter.setCustomParam("isAllSuccess",errorMsgs.size() == 0);
        showParameter.setCustomParam("detail", detailInfo);
        this.getView().showForm(showParameter);

    }


    @Override
    public void upload(UploadEvent evt) {
        // Only the first URL is used; its file name is the text after the last "/", so
        // ".../a/rules.xlsx" gives "rules.xlsx".
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = (String)urls[0];
            IFormView view = this.getView();
            view.setVisible(Boolean.TRUE, new String[]{"filepanel"});
            view.setVisible(Boolean.FALSE, new String[]{"uploadpanel"});
            IDataModel model = this.getModel();
            model.setValue("filename", url.substring(url.lastIndexOf("/") + 1));
            model.setValue("filepath", url);
        }

    }

}
