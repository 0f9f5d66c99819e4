/*
 * Encrypts and decrypts strings locally with AES in CBC mode, using a 16-byte key hashed from a
 * constant passphrase. encrypt prepends a fresh random IV to the ciphertext and Base64-encodes the
 * pair; decrypt splits the first 16 bytes back off as the IV. markEncrypt and markDecrypt wrap
 * these with the MARKER prefix, so stored values can mix plaintext and ciphertext and still be
 * told apart. Both wrappers return their input unchanged when the inner call yields an empty
 * string.
 */
package com.im.app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地加密工具（AES-128-CBC）。
 *
 * <p>密钥由硬编码口令经 MD5 派生（共 16 字节），随 APK 分发，与服务器无关。
 * 口令写死在代码里，反编译即可得。密钥派生方式须稳定不变，否则已加密数据将无法解密。</p>
 *
 * <p>加密格式：Base64( IV(16字节) + 密文 )，CBC 模式 + PKCS5Padding。
 * 每次加密使用随机 IV，避免相同明文产生相同密文。</p>
 */
public class AesUtil {

    /** 加密标记前缀："enc:v1:"。检测到此前缀才解密，否则当明文。 */
    public static final String MARKER = "enc:v1:";

    /** 硬编码口令。修改后历史数据解不开。 */
    private static final String PASSPHRASE = "REPLACE_WITH_PASSPHRASE";

    /** 由口令派生 16 字节 AES 密钥（MD5）。 */
    private static SecretKeySpec key() throws Exception {
        // An MD5 digest is always 16 bytes, so the key is AES-128. It is recomputed on every call.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] k = md5.digest(PASSPHRASE.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(k, "AES");
    }

    /** 加密明文，返回 Base64(IV+密文)。明文为空返回空串；任何异常兜底返回空串（不抛错）。 */
    public static String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] cipherText = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is IV in bytes 0 to 15, then the ciphertext. For example, a 5-byte UTF-8
            // plaintext pads to one 16-byte block, so out is 32 bytes and the Base64 text is 44
            // characters.
            byte[] out = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
            return b64Encode(out);
        } catch (Exception e) {
            return "";
        }
    }

    /** 解密密文 Base64(IV+密文)，返回明文。失败/异常返回空串（不抛错）。 */
    public static String decrypt(String b64) {
        if (b64 == null || b64.isEmpty()) return "";
        try {
            byte[] data = b64Decode(b64);
            // Sixteen bytes or fewer cannot hold an IV plus at least one cipher block. A wrong key
            // or corrupt data instead fails in doFinal, and the catch turns that into the empty
            // string.
            if (data.length <= 16) return "";
            byte[] iv = Arrays.copyOfRange(data, 0, 16);
            byte[] cipherText = Arrays.copyOfRange(data, 16, data.length);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(iv));
            return new String(c.doFinal(cipherText), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** 判断某字符串是否是「带加密标记」的密文。 */
    public static boolean isMarked(String s) {
        return s != null && s.startsWith(MARKER);
    }

    /** 加密并加上标记前缀。 */
    public static String markEncrypt(String plain) {
        // Null stays null and empty stays empty; neither gets a marker.
        if (plain == null || plain.isEmpty()) return plain == null ? null : plain;
        if (isMarked(plain)) return plain; // 已是密文，不重复加密
        // On success the result is MARKER followed by the Base64 text, e.g. 7 + 44 characters for
        // a short input.
        String enc = encrypt(plain);
        return enc.isEmpty() ? plain : MARKER + enc; // 加密失败：保留原文
    }

    /** 去掉标记并解密；非密文原样返回。 */
    public static String markDecrypt(String value) {
        if (!isMarked(value)) return value;
        // Bad Base64, a wrong key or bad padding all come back as the empty string, so the marked
        // value itself is returned unchanged. A null value is not marked and is returned as null.
        String plain = decrypt(value.substring(MARKER.length()));
        return plain.isEmpty() ? value : plain; // 解密失败：返回原文
    }

    /**
     * java.util.Base64 exists on Android only from API level 26. On older runtimes the class
     * lookup raises NoClassDefFoundError and the Android encoder with NO_WRAP is used, giving the
     * same single-line standard-alphabet output.
     */
    private static String b64Encode(byte[] data) {
        try {
            return java.util.Base64.getEncoder().encodeToString(data);
        } catch (NoClassDefFoundError e) {
            return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        }
    }

    /**
     * Decoding falls back the same way. Malformed input throws IllegalArgumentException, which
     * decrypt catches.
     */
    private static byte[] b64Decode(String s) {
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (NoClassDefFoundError e) {
            return android.util.Base64.decode(s, android.util.Base64.NO_WRAP);
        }
    }
}
