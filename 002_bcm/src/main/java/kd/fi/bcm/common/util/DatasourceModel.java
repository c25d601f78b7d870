package kd.fi.bcm.common.util;

import java.io.Serializable;

/**
 * How a model reaches its OLAP data source: the connection text, user and password.
 */
public class DatasourceModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All fields are set once in the constructor and never change.
     */
    private final String dataConnect;
    private final String userName;
    /**
     * Not transient, so Java serialization writes it along with the other fields.
     */
    private final String password;

    public DatasourceModel(String dataConnect, String userName, String password) {
        this.dataConnect = dataConnect;
        this.userName = userName;
        this.password = password;
    }

    public String getDataConnect() {
        return dataConnect;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
