package app.ui;

import android.util.Base64;
import android.util.Patterns;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String helpers. Lists are stored comma-separated, so join and splitByComma read each other's
 * output; encrypt and decrypt keep stored values unreadable without the installation's key.
 */
public class StringUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean hasText(String text) {
        return !isBlank(text);
    }

    /**
     * Null or empty text gives no parts, so "" never yields a single empty part.
     */
    public static String[] split(String text, String separator) {
        if (isEmpty(text)) {
            return new String[0];
        }
        return text.split(Pattern.quote(separator));
    }

    public static String[] split(String text) {
        return split(text, ",");
    }

    public static List<String> splitByComma(String text) {
        return new ArrayList<String>(Arrays.asList(split(text, ",")));
    }

    /**
     * Null gives null, so a column stays NULL; each item is written through String.valueOf.
     */
    public static String join(Collection<?> items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        Iterator<?> iterator = items.iterator();
        while (iterator.hasNext()) {
            builder.append(String.valueOf(iterator.next()));
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static String join(Collection<?> items) {
        return join(items, ",");
    }

    public static String joinList(Collection<?> items) {
        return join(items, ",");
    }

    public static String joinCommaSeparated(Collection<?> items) {
        return join(items, ",");
    }

    public static String replace(String text, String target, String replacement) {
        return text == null ? null : text.replace(target, replacement);
    }

    public static String generateGuid() {
        return UUID.randomUUID().toString();
    }

    public static boolean isValidEmail(CharSequence text) {
        return isNotEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * A password needs at least 6 characters.
     */
    public static boolean isValidPasswordLength(CharSequence text) {
        return text != null && text.length() >= 6;
    }

    /**
     * The form in which a password is sent to the server: its UTF-8 bytes in Base64.
     */
    public static String encode(String text) {
        return text == null ? null : Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    /**
     * AES-GCM with a key made from the SHA-256 of the given key text; the random IV is stored in
     * front of the cipher text, all in Base64.
     */
    public static String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
            byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }

    /**
     * Gives null for empty input and for text that this key did not encrypt.
     */
    public static String decrypt(String encrypted, String key) {
        if (isEmpty(encrypted)) {
            return null;
        }
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
        return new SecretKeySpec(digest, "AES");
    }
}
