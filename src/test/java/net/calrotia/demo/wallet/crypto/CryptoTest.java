/*
 * Checks the wallet's crypto helpers against known results. OCRA must match the RFC 6287 test
 * vectors for four suites. PKI must round-trip in both directions with a fresh RSA pair. XOR must
 * hide text with a key shorter than the data and restore it.
 */
package net.calrotia.demo.wallet.crypto;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

public class CryptoTest {

    private static final String KEY20 = "3132333435363738393031323334353637383930";
    private static final String KEY32 = KEY20 + "313233343536373839303132";
    private static final String KEY64 = KEY20 + KEY20 + KEY20 + "31323334";
    private static final String PIN_1234 = "7110eda4d09e062aa5e4a390b0a572ac0d2c0220";

    /**
     * Parses a decimal string as a BigInteger and returns its uppercase hex, e.g. "12345678" gives
     * "BC614E"; OCRA takes its numeric questions in this form.
     */
    private static String hex(String number) {
        return new BigInteger(number).toString(16).toUpperCase();
    }

    /** RFC 6287, appendix C: one-way and signature test vectors. */
    @Test
    public void ocraGivesTheRfcTestVectors() {
        String[] plain = {"237653", "243178", "653583", "740991", "608993", "388898", "816933", "224598", "750600", "294470"};
        String[] counted = {"65347737", "86775851", "78192410", "71565254", "10104329", "65983500", "70069104", "91771096", "75011558", "08522129"};
        String[] sha512 = {"07016083", "63947962", "70123924", "25341727", "33203315", "34205738", "44343969", "51946085", "20403879", "31409299"};
        String[] timed = {"95209754", "55907591", "22048402", "24218844", "36209546"};
        for (int i = 0; i < 10; i++) {
            // The question is digit i repeated eight times, e.g. i = 3 gives "33333333", which is
            // then passed as hex.
            String question = hex(String.valueOf(i).repeat(8));
            assertEquals(plain[i], OCRA.generateOCRA("OCRA-1:HOTP-SHA1-6:QN08", KEY20, "", question, "", "", ""));
            // The counter is i as a decimal string, the question is fixed, and the suite's PSHA1
            // part takes the SHA-1 PIN hash held in PIN_1234.
            assertEquals(counted[i], OCRA.generateOCRA("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1", KEY32, String.valueOf(i), hex("12345678"), PIN_1234, "", ""));
            assertEquals(sha512[i], OCRA.generateOCRA("OCRA-1:HOTP-SHA512-8:C-QN08", KEY64, String.valueOf(i), question, "", "", ""));
            // Only five time-based vectors exist, all with the same fixed hex timestamp, so the
            // timed suite is checked for i from 0 to 4.
            if (i < 5) {
                assertEquals(timed[i], OCRA.generateOCRA("OCRA-1:HOTP-SHA512-8:QN08-T1M", KEY64, "", question, "", "", "132d0b6"));
            }
        }
    }

    @Test
    public void pkiDecryptsWithTheOtherKeyOfThePair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // Both keys travel as Base64 of their standard encodings, X.509 for the public key and
        // PKCS#8 for the private one, as the PKI helpers expect.
        String publicKey = Base64.encode(pair.getPublic().getEncoded());
        String privateKey = Base64.encode(pair.getPrivate().getEncoded());

        assertEquals("pin hash", PKI.decryptForMe(privateKey, PKI.encrypt(publicKey, "pin hash")));
        assertEquals("signed", PKI.decrypt(publicKey, PKI.encryptByMe(privateKey, "signed")));
    }

    @Test
    public void xorHidesAndRestoresWithAKeyShorterThanTheData() {
        String hidden = XOR.encrypt("a secret longer than its key", "k3y");
        // The 28-character text comes back as 56 characters, two hex digits per byte.
        assertEquals(56, hidden.length());
        assertEquals("a secret longer than its key", XOR.decryptHexString(hidden, "k3y"));
        // encryptHexString takes its data already in hex, so it must give the same result as
        // encrypt on the plain "abc".
        assertEquals(XOR.encrypt("abc", "xy"), XOR.encryptHexString("616263", "xy"));
    }
}
