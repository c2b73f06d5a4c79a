package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.PublicKey;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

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
