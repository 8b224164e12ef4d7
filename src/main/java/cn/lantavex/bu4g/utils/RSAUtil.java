package cn.lantavex.bu4g.utils;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts reports for the server with the bundled RSA public key (assets/report_public_key.pem).
 */
public class RSAUtil {
    private static final String KEY_FILE = "report_public_key.pem";
    /**
     * PKCS#1 v1.5 padding takes 11 bytes of a 2048-bit (256-byte) block.
     */
    private static final int MAX_CHUNK = 245;

    /**
     * Returns Base64 (no line breaks) of the RSA/ECB/PKCS1Padding blocks of the UTF-8 text, split
     * into 245-byte chunks, or null when encryption fails.
     */
    public static String encrypt(Context context, String text) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, loadKey(context));
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += MAX_CHUNK) {
                out.write(cipher.doFinal(data, i, Math.min(MAX_CHUNK, data.length - i)));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.e("RSAUtil", android.util.Log.getStackTraceString(e));
            return null;
        }
    }

    private static PublicKey loadKey(Context context) throws Exception {
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open(KEY_FILE)) {
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                pem.write(buf, 0, n);
            }
        }
        String body = pem.toString(StandardCharsets.UTF_8.name())
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
    }
}
