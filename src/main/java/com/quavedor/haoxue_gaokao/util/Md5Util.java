/*
 * Computes MD5 hashes as lower-case hex, of a string or of a whole stream. Both paths get a fresh
 * digest from newDigest and format the result through toHex.
 */
package com.quavedor.haoxue_gaokao.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * The lower-case hex md5 of the text's UTF-8 bytes.
     */
    public static String md5(String text) {
        MessageDigest digest = newDigest();
        try {
            // UnsupportedEncodingException is an IOException. Java guarantees UTF-8, so this catch
            // only converts a checked exception that cannot occur.
            digest.update(text.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return toHex(digest.digest());
    }

    public static String md5Digest(InputStream in) throws IOException {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[8192];
        int read;
        // The loop reads until end of stream. The caller still owns the stream and must close it.
        while ((read = in.read(buffer)) > 0) {
            digest.update(buffer, 0, read);
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            // MD5 is required on every Java platform, so this catch only satisfies the checked
            // exception.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // %02x keeps leading zeros and maps negative bytes into 0-255: byte 10 gives 0a and
            // byte -1 gives ff. A 16-byte digest gives 32 characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
