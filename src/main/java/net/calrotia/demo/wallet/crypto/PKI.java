/*
 * Wraps RSA with PKCS#1 v1.5 padding for text. Keys arrive as Base64 text, public keys in X.509
 * form and private keys in PKCS#8; ciphertext leaves and enters as Base64, and plaintext is UTF-8.
 * encrypt pairs with decryptForMe under matching keys, and encryptByMe pairs with decrypt. Each
 * method builds its key and cipher anew on every call, and every failure is printed and rethrown
 * as RuntimeException.
 */
package net.calrotia.demo.wallet.crypto;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 보안을 위한 거래 간의 PKI 암호화 부호를 처리하는 클래스
 */
public class PKI {

	private PKI() {}

	/**
	 * The plaintext must fit one RSA block less 11 bytes of padding, e.g. at most 245 UTF-8 bytes
	 * for a 2048-bit key.
	 */
	public static String encrypt(String pubKey, String cleartext) {
		try {
	        byte[] keyData = Base64.decode(pubKey);
	        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyData);
	        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	        PublicKey publicKey = keyFactory.generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); 	        
	        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
	        return Base64.encode(cipher.doFinal(cleartext.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
    
    /**
     * Reverses encryptByMe by using the public key in decrypt mode.
     */
    public static String decrypt(String pubKey, String cipertext) {
        try { 
            byte[] keyData = Base64.decode(pubKey);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyData);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
    
            return new String(cipher.doFinal(Base64.decode(cipertext)), "UTF-8"); 
        } catch (Exception e) {
        	e.printStackTrace();
			throw new RuntimeException(e);
        }
    }

	/**
	 * Uses the private key in encrypt mode, so anyone holding the matching public key can read the
	 * result through decrypt.
	 */
	public static String encryptByMe(String privateKey, String cleartext) {
		try {
			byte[] keyData = Base64.decode(privateKey);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyData);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PrivateKey rsaPrivateKey = keyFactory.generatePrivate(keySpec);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, rsaPrivateKey);
			return Base64.encode(cipher.doFinal(cleartext.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reverses encrypt with the private key that matches the public key used there.
	 */
	public static String decryptForMe(String privateKey, String cipertext) {
		try {
			byte[] keyData = Base64.decode(privateKey);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyData);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PrivateKey rsaPrivateKey = keyFactory.generatePrivate(keySpec);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey);
			return new String(cipher.doFinal(Base64.decode(cipertext)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
