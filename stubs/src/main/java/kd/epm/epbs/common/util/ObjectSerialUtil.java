// Stand-in for the sibling library's object serializer (Java serialization carried as Base64 text).
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

public final class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    /** The object whose serialized bytes the Base64 text carries. */
    public static Object deSerializedBytes(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("text is no serialized object: " + e.getMessage(), e);
        }
    }
}
