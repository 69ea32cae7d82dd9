/*
 * Builds a ten-character code of decimal digits, each drawn on its own from one shared
 * SecureRandom, so leading zeros can occur.
 */
package net.calrotia.demo.wallet.crypto;

import java.security.SecureRandom;

public class MCodeGen {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getMatchingCode() {
        StringBuilder code = new StringBuilder(10);
        for (int i = 0; i < 10; i++) {
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

}
