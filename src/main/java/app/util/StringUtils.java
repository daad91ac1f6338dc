/*
 * Compresses strings to DEFLATE bytes and back, and tests strings for blankness; isBlank is the
 * check that the prefs, ads and speech code use.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class StringUtils {
    //Compresses a string
    public static byte[] compress(String s) {
        OutputStream os;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            os = new DeflaterOutputStream(baos);
            // Encoded as UTF-8 to match decompress; close() finishes the compressed stream, and
            // reading baos before that would give incomplete data.
            os.write(s.getBytes("UTF-8"));
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    //Decompresses a string
    public static String decompress(byte[] b) {
        String r = "";
        // The stream is closed, which ends its inflater.
        try (InputStream is = new InflaterInputStream(new ByteArrayInputStream(b))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // Reads in 8 KB chunks until the stream reports no more data.
            while ((len = is.read(buffer)) > 0) {
                bytes.write(buffer, 0, len);
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Input that compress did not produce fails to inflate, reaches the catch and yields an
        // empty string.
        return r;
    }

    public static boolean isBlank(String str) {
        // trim() drops characters up to the space character, so null, "" and "  " all count as
        // blank.
        return str == null || str.trim().length() == 0;
    }
}
