/*
 * Stand-in for the native RNCryptor library (tgio rncryptor-native with the app's block and file
 * additions), which is not served. Whole messages use the real RNCryptor v3 data format through
 * JNCryptor. The block methods encrypt video in fixed blocks that each decrypt on their own: one
 * byte holding the block's zero-padding count, then AES-256-CBC without padding under a key and IV
 * derived from the password (PBKDF2). A block of blockSize bytes thus holds blockSize - 1 bytes,
 * which must be a multiple of 16. Decryption failures give an empty array.
 */
package tgio.rncryptor;

import android.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RNCryptorNative {

    private static final byte[] BLOCK_SALT = "RNCryptorNative.block".getBytes(StandardCharsets.UTF_8);
    private static final Map<String, byte[]> blockKeys = new HashMap<>();

    private final AES256JNCryptor cryptor = new AES256JNCryptor();

    /** Base64 RNCryptor text in, plaintext out. */
    public byte[] decrypt(String encrypted, String password) {
        try {
            return decrypt(Base64.decode(encrypted, Base64.DEFAULT), password);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Raw RNCryptor data in, plaintext out. */
    public byte[] decrypt(byte[] encrypted, String password) {
        try {
            return cryptor.decryptData(encrypted, password.toCharArray());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Returns the Base64 RNCryptor text as bytes. */
    public byte[] encrypt(String raw, String password) {
        return encryptBytes(raw.getBytes(StandardCharsets.UTF_8), password);
    }

    public byte[] encryptBytes(byte[] raw, String password) {
        return Base64.encode(encryptBytesNoBase64(raw, password), Base64.NO_WRAP);
    }

    public byte[] encryptBytesNoBase64(byte[] raw, String password) {
        try {
            return cryptor.encryptData(raw, password.toCharArray());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Encrypts inPath into outPath and returns the encrypted bytes. */
    public byte[] encryptFileNoBase64(String inPath, String password, String outPath) {
        try {
            byte[] encrypted = encryptBytesNoBase64(Files.readAllBytes(new File(inPath).toPath()), password);
            write(outPath, encrypted);
            return encrypted;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** Writes nothing when the data does not decrypt. */
    public void decryptFileNoBase64(String inPath, String password, String outPath) {
        try {
            byte[] plain = decrypt(Files.readAllBytes(new File(inPath).toPath()), password);
            if (plain.length > 0) {
                write(outPath, plain);
            }
        } catch (IOException ignored) {
        }
    }

    public byte[] encryptFileWithBlock(String inPath, String password, int blockSize, String outPath) {
        try {
            byte[] plain = Files.readAllBytes(new File(inPath).toPath());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int chunk = blockSize - 1;
            for (int offset = 0; offset < plain.length; offset += chunk) {
                byte[] part = Arrays.copyOfRange(plain, offset, Math.min(plain.length, offset + chunk));
                int padding = (16 - part.length % 16) % 16;
                out.write(padding);
                out.write(blockCipher(Cipher.ENCRYPT_MODE, password).doFinal(Arrays.copyOf(part, part.length + padding)));
            }
            byte[] encrypted = out.toByteArray();
            write(outPath, encrypted);
            return encrypted;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Decrypts whole blocks, the last one may be shorter. The last argument is not used. */
    public byte[] decryptBytesWithBlock(byte[] data, String password, int blockSize, Object unused) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int offset = 0; offset < data.length; offset += blockSize) {
                int end = Math.min(data.length, offset + blockSize);
                int padding = data[offset];
                byte[] plain = blockCipher(Cipher.DECRYPT_MODE, password).doFinal(data, offset + 1, end - offset - 1);
                if (padding < 0 || padding > 15 || padding > plain.length) {
                    return new byte[0];
                }
                out.write(plain, 0, plain.length - padding);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public void decryptFileWithBlock(String inPath, String password, int blockSize, String outPath) {
        try {
            byte[] plain = decryptBytesWithBlock(Files.readAllBytes(new File(inPath).toPath()), password, blockSize, null);
            if (plain.length > 0) {
                write(outPath, plain);
            }
        } catch (IOException ignored) {
        }
    }

    private static Cipher blockCipher(int mode, String password) throws Exception {
        byte[] keyAndIv;
        synchronized (blockKeys) {
            keyAndIv = blockKeys.get(password);
            if (keyAndIv == null) {
                PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), BLOCK_SALT, 10000, 384);
                keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
                blockKeys.put(password, keyAndIv);
            }
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new IvParameterSpec(keyAndIv, 32, 16));
        return cipher;
    }

    private static void write(String path, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }
}
