/*
 * Maintains epbs_datasource records. One method flags a data source as referenced, and the other
 * creates or updates the source for a server address and port after confirming that the OLAP
 * endpoint answers with the given credentials. The password is converted to an encrypted, prefixed
 * form before both the check and storage.
 */
package kd.fi.bcm.business.datasource;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

public class DatasourceHelper {

    /**
     * 将数据源标记为已引用，仅修改引用标识
     */
    public static void CreatedataSourceQuote(long datasource) {
        // Saves only when quote is not already "1", so repeated calls on a referenced source write
        // nothing.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(datasource, "epbs_datasource");
        String quote = obj.getString("quote");
        if (!"1".equals(quote)) {
            obj.set("quote", "1");
            SaveServiceHelper.save(new DynamicObject[]{obj});

        }
    }

    /**
     * MC推送新建或修改 save
     */
    public static void updateDataSource(String serverAddress, String port, String username, String password) {
        String dataConnect = "http://" + serverAddress + ":" + port + "/bos-olap-webserver/services/httpolap";
        QFilter filter = new QFilter("serveraddress", QCP.equals, serverAddress);
        // The port is compared as an integer; a non-numeric port makes parseInt throw before any
        // load or save.
        filter.and(new QFilter("port", QCP.equals, Integer.parseInt(port)));
        DynamicObject[] dys = BusinessDataServiceHelper.load("epbs_datasource", "id,dataconnect,username,password,serveraddress,port,modifytime,modifier,discription", filter.toArray());
        Date time = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        //先解密再加密
        String pwd;
        // A password that decrypts is treated as already encrypted, and its plain text is used. If
        // decryption throws, the input is taken as plain text. Either way it is re-encrypted and
        // given the OlapPwd_ prefix, the form used for both the online check and the stored value.
        try {
            pwd = EncrypterFactory.getAesEncrypter().decrypt(password);
        } catch (Exception ex) {
            pwd = password;
        }
        password = "OlapPwd_" + EncrypterFactory.getAesEncrypter().encrypt(pwd);
        //验证接口连通性
        if (!OlapServiceHelper.checkIsOnline(dataConnect, username, password)) {
            return;
        }
        // With no match, a new unreferenced source is created whose number and name are
        // address:port; otherwise every matching record gets the new user name, password and
        // description.
        if (dys.length == 0) {
            DynamicObject newSource = BusinessDataServiceHelper.newDynamicObject("epbs_datasource");
            newSource.set("number", serverAddress + ":" + port);
            newSource.set("name", serverAddress + ":" + port);
            newSource.set("serveraddress", serverAddress);
            newSource.set("port", port);
            newSource.set("username", username);
            newSource.set("password", password);
            newSource.set("dataconnect", dataConnect);
            newSource.set("quote", 0);//未引用状态
            newSource.set("modifier", userId);
            newSource.set("creator", userId);
            newSource.set("createtime", time);
            newSource.set("modifytime", time);
            newSource.set("accountid", RequestContext.get().getAccountId());
            newSource.set("discription", ResManager.loadKDString("MC推送新增","DatasourceHelper_1","fi-bcm-business"));
            SaveServiceHelper.save(new DynamicObject[]{newSource});
        } else {
            for (DynamicObject dy : dys) {
                dy.set("username", username);
                dy.set("password", password);
                dy.set("modifytime", time);
                dy.set("discription", ResManager.loadKDString("MC推送修改","DatasourceHelper_2","fi-bcm-business"));
                dy.set("modifier", userId);
            }
            SaveServiceHelper.update(dys);
        }
    }
}
