/*
 * Signing and DES helpers for the request beans. buildSignString gathers a bean's non-empty fields
 * through collectFields, sorts them by name and joins them as name=value pairs, giving text that
 * sha1Hex can hash. encryptDesBase64 and decryptDesBase64 wrap the DES routines with UTF-8 and
 * Base64 conversion.
 */
package com.veltefen.identitysdk.common;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class SignUtils {
    // Unused key; placeholder value
    private static byte[] defaultKey = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Example: an ApiAuthen holding app_id A, biz_time T, biz_type B, sequence_id S and sign X
     * produces app_id=A&biz_time=T&biz_type=B&sequence_id=S.
     */
    public static String buildSignString(Object target) {
        StringBuffer result = new StringBuffer();
        LinkedHashMap<String, String> fieldValueMap = collectFields(target);
        List<Map.Entry<String, String>> entries = new ArrayList<>(fieldValueMap.entrySet());
        // String.compareTo orders by UTF-16 code unit, so an underscore sorts before lower-case
        // letters and app_id comes before appeidcode.
        Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> mapping1, Map.Entry<String, String> mapping2) {
                return mapping1.getKey().compareTo(mapping2.getKey());
            }
        });
        int i = 0;
        for (Map.Entry<String, String> entry : entries) {
            String fieldName = entry.getKey();
            String fieldValue = entry.getValue();
            // sign and the listed names, plus any name ending in decode_suffix, never enter the
            // text. Empty values are skipped, so an unset field and an empty one sign the same; i
            // counts written pairs, so & never leads.
            if (!TextUtils.isEmpty(fieldValue) && !TextUtils.isEmpty(fieldName) && !fieldName.equals("sign") && !fieldName.endsWith("decode_suffix") && !fieldName.equals("app_key_factor") && !fieldName.equals("asid") && !fieldName.equals("app_id_vals") && !fieldName.equals("app_id_eid") && !fieldName.equals("mobile_param")) {
                if (i != 0) {
                    result.append("&");
                }
                result.append(entry.getKey());
                result.append("=");
                result.append(fieldValue);
                i++;
            }
        }
        return result.toString();
    }

    /**
     * Returns the SHA-1 digest as 40 lower-case hex characters, hashing text in the platform
     * default charset; a null text throws NullPointerException.
     */
    public static String sha1Hex(String text) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(text.getBytes());
            byte[] sha1bytes = sha1.digest();
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < sha1bytes.length; i++) {
                // & 255 maps the signed byte to 0..255, and one-digit results get a leading 0:
                // byte -1 gives ff, byte 10 gives 0a.
                String val = Integer.toHexString(sha1bytes[i] & 255);
                if (val.length() < 2) {
                    result.append(0);
                }
                result.append(val);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any failure, including a key shorter than the 8 bytes DESKeySpec needs, returns an empty
     * string. With PKCS5 padding, a 5-byte text becomes one 8-byte block and 12 Base64 characters.
     */
    public static String encryptDesBase64(String text, String key) {
        try {
            return Base64.encodeToString(encryptDes(text.getBytes("UTF-8"), key.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * DESKeySpec uses only the first 8 key bytes. ECB takes no IV, so the same key and data always
     * give the same ciphertext whatever the SecureRandom supplies.
     */
    private static byte[] encryptDes(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecureRandom sr = new SecureRandom();
        SecretKey secureKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secureKey, sr);
        return cipher.doFinal(data);
    }

    public static byte[] decryptDes(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecureRandom sr = new SecureRandom();
        SecretKey secureKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secureKey, sr);
        return cipher.doFinal(data);
    }

    /**
     * A null text returns null; unlike encryptDesBase64, errors propagate to the caller, and the
     * key is converted with the default charset.
     */
    public static String decryptDesBase64(String text, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (text == null) {
            return null;
        }
        return new String(decryptDes(Base64.decode(text, Base64.NO_WRAP), key.getBytes()), "UTF-8");
    }

    /**
     * Walks from the object's class up to, but not including, Object, recording every declared
     * field, static ones included, whose value is non-null and non-empty as text. Any exception,
     * such as a null object, is printed, and the fields gathered so far are returned.
     */
    public static LinkedHashMap<String, String> collectFields(Object object) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        try {
            Class classObject = object.getClass();
            List<Class<?>> classes = new ArrayList<>();
            do {
                classes.add(classObject);
                classObject = classObject.getSuperclass();
            } while (!classObject.equals(Object.class));
            Iterator it = classes.iterator();
            while (it.hasNext()) {
                for (Field field : ((Class) it.next()).getDeclaredFields()) {
                    field.setAccessible(true);
                    if (field.get(object) != null) {
                        String fieldValue = String.valueOf(field.get(object));
                        if (!TextUtils.isEmpty(fieldValue)) {
                            // A name declared in both a class and its superclass keeps its first
                            // position in the map but takes the superclass value, because
                            // superclasses are visited later.
                            fields.put(field.getName(), fieldValue);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fields;
    }
}
