package kd.fi.bcm.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;

/**
 * Objects to text and back: Java serialization carried as Base64 text for messages and stored
 * parameters, and JSON for what the front end sends.
 */
public class ObjectSerialUtil {

    /**
     * Base64 text of the value's Java serialization. A value that holds something not serializable
     * throws IllegalArgumentException.
     */
    public static String toByteSerialized(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("object is not serializable: " + e.getMessage(), e);
        }
        // The bytes are read only after the stream is closed, because closing flushes the last
        // block.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializedBytes(String text) {
        // Text that is not valid Base64 throws from the decoder. The serialized classes must be on
        // this side's classpath.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("text is no serialized object: " + e.getMessage(), e);
        }
    }

    /**
     * The spread an adjustment template stores: its data text, which is the sheet JSON.
     */
    public static Object deSerializedBytesAdjust(String text) {
        return JsonSerializerUtil.toSpreadManager(text);
    }

    /**
     * Parses with fastjson into the given class.
     */
    public static <T> T parseObject(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
