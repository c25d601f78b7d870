/*
 * Tests DatasourceHelper.updateDataSource. It creates an epbs_datasource row with a composed
 * connect URL and a password encrypted with AES behind the "OlapPwd_" prefix, and it updates a row
 * matching the given address and port in place. When the password passed in is already that cipher
 * text, it is not encrypted a second time. CreatedataSourceQuote sets quote to "1", and an empty
 * user name saves nothing.
 */
package kd.fi.bcm.business.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;

class DatasourceHelperTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    @Test
    void pushedSourceIsCreatedThenUpdatedWithThePasswordEncryptedOnce() {
        DatasourceHelper.updateDataSource("10.0.0.5", "8080", "olap", "secret");
        List<DynamicObject> rows = MemoryStore.rows("epbs_datasource");
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("http://10.0.0.5:8080/bos-olap-webserver/services/httpolap", row.getString("dataconnect"));
        assertEquals("0", row.getString("quote"));
        // The 8-character "OlapPwd_" prefix is stripped before decrypting.
        String cipher = row.getString("password").substring("OlapPwd_".length());
        assertEquals("secret", EncrypterFactory.getAesEncrypter().decrypt(cipher));

        // This row matches the next call's address and port and starts with user "old" and quote
        // "1".
        DynamicObject pushed = StandIn.row("epbs_datasource", "serveraddress", "10.0.0.6", "port", 9090, "username", "old", "quote", "1");
        // The cipher text from the first row is passed as the password. It must still decrypt to
        // "secret", which shows it was not encrypted twice.
        DatasourceHelper.updateDataSource("10.0.0.6", "9090", "admin", cipher);
        pushed = MemoryStore.get("epbs_datasource", pushed.getPkValue());
        assertEquals("admin", pushed.getString("username"));
        assertEquals("secret", EncrypterFactory.getAesEncrypter().decrypt(pushed.getString("password").substring(8)));
        // The update changed the matching row and added none, so the store holds exactly the two
        // rows.
        assertEquals(2, MemoryStore.rows("epbs_datasource").size());

        DatasourceHelper.CreatedataSourceQuote(row.getLong("id"));
        assertEquals("1", MemoryStore.get("epbs_datasource", row.getPkValue()).getString("quote"));
    }

    @Test
    void sourceThatIsNotOnlineIsNotSaved() {
        // The user name is empty here.
        DatasourceHelper.updateDataSource("10.0.0.5", "8080", "", "secret");
        assertTrue(MemoryStore.rows("epbs_datasource").isEmpty());
    }
}
