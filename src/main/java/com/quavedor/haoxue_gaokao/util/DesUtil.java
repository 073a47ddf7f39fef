package com.quavedor.haoxue_gaokao.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Decrypts what the backend encrypts for the app (the payment api_key): DES/CBC/PKCS5Padding
 * under the key the two share, as Base64 text.
 */
public class DesUtil {
    private static final String TAG = DesUtil.class.getSimpleName();
    private static final String KEY = "hx_gk_18";
    private static final byte[] IV = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Null when the text is not what the backend encrypts.
     */
    public static String decryptDES(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes("UTF-8"))),
                    new IvParameterSpec(IV));
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            MLog.w(TAG, "Decryption failed: " + e);
            return null;
        }
    }
}
