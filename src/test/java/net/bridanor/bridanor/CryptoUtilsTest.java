package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    /** Message text is RNCryptor data that JNCryptor reads, and only the right password opens it. */
    @Test
    public void rncryptorTextRoundTrip() throws Exception {
        String encrypted = CryptoUtils.encryptString("hello ünïcode", "pw-1");

        assertEquals("hello ünïcode", CryptoUtils.decryptString(encrypted, "pw-1"));
        assertEquals("", CryptoUtils.decryptString(encrypted, "pw-2"));
        byte[] plain = new AES256JNCryptor().decryptData(Base64.decode(encrypted, Base64.DEFAULT), "pw-1".toCharArray());
        assertEquals("hello ünïcode", new String(plain, StandardCharsets.UTF_8));
    }

    /** The device key pair opens what its public key (as PEM) sealed, with and without padding. */
    @Test
    public void rsaRoundTripWithDeviceKey() {
        PublicKey key = CryptoUtils.parsePublicKey(CryptoUtils.getPublicKeyPem());

        for (boolean padding : new boolean[]{true, false}) {
            String sealed = CryptoUtils.encryptWithPublicKey("aes-password", key, padding);
            assertEquals("aes-password", CryptoUtils.decryptRsaBase64(sealed, CryptoUtils.loadPrivateKey(), padding));
        }
    }
}
