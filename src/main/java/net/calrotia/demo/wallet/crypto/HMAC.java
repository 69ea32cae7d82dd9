package net.calrotia.demo.wallet.crypto;

import java.util.Formatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC 암호화 기능을 제공하는 클래스
 */
public class HMAC {

    /**
     * 지정된 암호화 키를 사용하여 데이터를 HMAC/SHA1 암호화.
     *
     * @param hmacKey 암호화에 사용할 키
     * @param data    암호화 할 데이터
     * @return 암호화 된 데이터
     */
    public static String hmacSHA1(String hmacKey, String data) {
    	try {
    		SecretKeySpec signingKey = new SecretKeySpec(hmacKey.getBytes(), "HmacSHA1");
    		Mac mac = Mac.getInstance("HmacSHA1");
    		mac.init(signingKey);
    		byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
    		return toHexString(rawHmac);
    	} catch(Exception e){
    		throw new RuntimeException(e);
    	}
    }
    
    private static String toHexString(byte[] bytes) {
    	Formatter formatter = new Formatter();
    	for (byte b : bytes) {
    		formatter.format("%02X", b);
    	}
    	return formatter.toString().toUpperCase();
    }
    

}
