package net.bridanor.bridanor;

import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import tgio.rncryptor.RNCryptorNative;

/**
 * Device RSA key pair, RNCryptor text, PBKDF2 hashes, random values and the camouflage file
 * trailer. The key pair is made on first use and kept Base64-encoded in the preferences.
 */
public class CryptoUtils {

    /** Encrypted block size of streamed video: one header byte and 65536 data bytes. */
    public static int videoBlockSize = 65537;

    private static final String PRIVATE_KEY_PREF = "device.rsa.private";
    private static final String PUBLIC_KEY_PREF = "device.rsa.public";
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    // Last two bytes of a camouflage file that carries a trailer
    private static final byte[] TRAILER_MAGIC = {'B', 'N'};

    private static final SecureRandom random = new SecureRandom();
    private static KeyPair keyPair;

    public static boolean loadNativeLibrary() {
        try {
            new RNCryptorNative();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // Block-encrypted video (CryptoUtils.videoBlockSize blocks, streamed through
    // MediaStreamCache): played in messages, sent in messages, played on pages. All on.

    public static boolean isPlayMessagesEnabled() {
        return true;
    }

    public static boolean isSendMessagesEnabled() {
        return true;
    }

    public static boolean isSendPagesEnabled() {
        return true;
    }

    // Random values

    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }

    public static byte[] randomSeed() {
        byte[] seed = new byte[32];
        random.nextBytes(seed);
        return seed;
    }

    public static String newFileStamp() {
        return System.currentTimeMillis() + "-" + randomString(6);
    }

    public static Map<String, String> newFileKeys() {
        Map<String, String> keys = new HashMap<>();
        keys.put("idKey", randomString(32));
        keys.put("fileId", randomString(24));
        return keys;
    }

    // Device key pair

    private static synchronized KeyPair getKeyPair() {
        if (keyPair != null) {
            return keyPair;
        }
        try {
            SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
            String privateKey = prefs.getString(PRIVATE_KEY_PREF, "");
            String publicKey = prefs.getString(PUBLIC_KEY_PREF, "");
            KeyFactory factory = KeyFactory.getInstance("RSA");

            if (privateKey.length() > 0 && publicKey.length() > 0) {
                keyPair = new KeyPair(
                        factory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
                prefs.edit()
                        .putString(PRIVATE_KEY_PREF, Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP))
                        .putString(PUBLIC_KEY_PREF, Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP))
                        .commit();
            }
        } catch (Exception e) {
            keyPair = null;
        }
        return keyPair;
    }

    public static PrivateKey loadPrivateKey() {
        KeyPair pair = getKeyPair();
        return pair == null ? null : pair.getPrivate();
    }

    public static PublicKey loadPublicKey() {
        KeyPair pair = getKeyPair();
        return pair == null ? null : pair.getPublic();
    }

    /** This device's public key as PEM, as the server hands it to senders. */
    public static String getPublicKeyPem() {
        PublicKey key = loadPublicKey();
        return key == null ? "" : "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP) + "\n-----END PUBLIC KEY-----";
    }

    public static PublicKey parsePublicKey(String pem) {
        try {
            String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
        } catch (Exception e) {
            return null;
        }
    }

    // RSA: PKCS#1 v1.5 padding, or raw RSA on the zero-filled block without it

    private static Cipher rsaCipher(int mode, java.security.Key key, boolean padding) throws Exception {
        Cipher cipher = Cipher.getInstance(padding ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding");
        cipher.init(mode, key);
        return cipher;
    }

    public static String encryptWithPublicKey(String text, PublicKey key, boolean padding) {
        try {
            byte[] encrypted = rsaCipher(Cipher.ENCRYPT_MODE, key, padding).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decryptRsaBase64(String base64, PrivateKey key, boolean padding) {
        try {
            return rsaDecrypt(Base64.decode(base64, Base64.DEFAULT), key, padding);
        } catch (Exception e) {
            return null;
        }
    }

    public static String rsaDecrypt(byte[] data, PrivateKey key, boolean padding) {
        try {
            byte[] plain = rsaCipher(Cipher.DECRYPT_MODE, key, padding).doFinal(data);
            if (!padding) {
                // Raw RSA returns the whole block; the text follows the leading zeros.
                int start = 0;
                while (start < plain.length && plain[start] == 0) start++;
                plain = Arrays.copyOfRange(plain, start, plain.length);
            }
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // RNCryptor text

    public static String encryptString(String text, String password) {
        return new String(new RNCryptorNative().encrypt(text, password), StandardCharsets.UTF_8);
    }

    /** Returns an empty string when the data does not decrypt with the password. */
    public static String decryptString(String base64, String password) {
        return new String(new RNCryptorNative().decrypt(base64, password), StandardCharsets.UTF_8);
    }

    /** Base64 PBKDF2-HMAC-SHA1 hash (10000 rounds, 256 bits) of the password. */
    public static String pbkdf2Key(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    // Upload payload and the camouflage file trailer.
    // A camouflage file is: image | int32 n | sync blob (n - 4 bytes) | payload | int32 (n + payload length) | "BN".
    // The sync blob and the payload info are form strings (key=value&...); values of keys ending in
    // "Data" are Base64 bytes.

    public static byte[] toPayloadBytes(JSONObject info) {
        StringBuilder builder = new StringBuilder();
        try {
            Iterator<String> keys = info.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (builder.length() > 0) builder.append('&');
                builder.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(info.get(key).toString(), "UTF-8"));
            }
        } catch (Exception ignored) {
        }
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static JSONObject parseFormString(String form) {
        JSONObject object = new JSONObject();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                object.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        return object;
    }

    /** The user password is padded with spaces to 32 characters before it keys a file. */
    public static String padPassword(String password) {
        return String.format("%-32s", password);
    }

    public static boolean hasTrailer(byte[] file) {
        return file != null && file.length >= 6
                && file[file.length - 2] == TRAILER_MAGIC[0] && file[file.length - 1] == TRAILER_MAGIC[1];
    }

    public static int readTrailerLength(byte[] file) {
        return readIntAt(file, file.length - 6);
    }

    public static int readIntAt(byte[] data, int offset) {
        if (offset < 0 || offset + 4 > data.length) return -1;
        return ByteBuffer.wrap(data, offset, 4).getInt();
    }

    public static byte[] sliceBytes(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    /** The blob still starts with its int32 length, which is skipped. Null when unreadable. */
    public static Map<String, Object> parseSyncBlob(byte[] blob) {
        if (blob == null || blob.length < 4) return null;
        JSONObject fields = parseFormString(new String(blob, 4, blob.length - 4, StandardCharsets.UTF_8));
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = fields.optString(key);
            try {
                map.put(key, key.endsWith("Data") ? Base64.decode(value, Base64.DEFAULT) : value);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return map;
    }
}
