/*
 * Inflates GZIP bytes in memory into their uncompressed form.
 */
package kd.fi.bcm.spread.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

/**
 * GZIP 解压：报表保存的样式 json 为 GZIP 压缩后 Base64 编码
 */
public class GZIPUtils {

    public static byte[] uncompress(byte[] bytes) {
        // Null and empty input come back unchanged, and no GZIP header is read.
        if (bytes == null || bytes.length == 0) {
            return bytes;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            // Corrupt or non-GZIP input surfaces as an unchecked IllegalStateException wrapping
            // the IOException.
            throw new IllegalStateException(e);
        }
    }
}
