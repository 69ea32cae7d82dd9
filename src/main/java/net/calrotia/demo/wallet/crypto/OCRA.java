/*
 * Computes a numeric one-time code from a suite string shaped as name:crypto-function:data-input,
 * a hex key and hex operands. The crypto function picks the HMAC hash and the digit count, and the
 * data input picks which of counter, question, password, session and timestamp take part. Each
 * chosen operand is padded to a fixed hex width and copied as bytes after the suite bytes and a
 * zero byte. The HMAC of that buffer is truncated to 31 bits and reduced to the digit count.
 */
package net.calrotia.demo.wallet.crypto;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OCRA 구현 클래스
 */
public class OCRA { 
 
	/**
	 * Indexed by the digit count, so codeDigits must be 0 to 8; 9 or more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] 	DIGITS_POWER
    	// 0 1  2   3    4     5      6       7        8
    	= {1,10,100,1000,10000,100000,1000000,10000000,100000000 };

    // Constructors.

 
    private OCRA(){} 
 
    /**
     * hmacSuite is a JCA Mac name such as HmacSHA256; any failure, including an empty name when
     * the suite named no hash, is printed and rethrown as RuntimeException.
     */
    private static byte[] hmacSha(String hmacSuite, byte[] keyBytes,byte[] text){ 
    	try { 
    		Mac hmac;
    		hmac = Mac.getInstance(hmacSuite);
    		SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");
    		hmac.init(macKey);
    		return hmac.doFinal(text);
    	} catch (Exception gse) {
    		gse.printStackTrace();
    		throw new RuntimeException("hmac-sha1 error");
    	}
    } 
 
 
 
 
    /**
     * The "10" prefix keeps leading zero bytes and a positive sign, and dropping the first array
     * byte removes it again, e.g. "00ff" gives 0x1000ff, bytes 10 00 FF, result 00 FF.
     */
    private static byte[] hexStr2Bytes(String hex){
    	// 16진수 문자열을 바이트 배열로 변환하기 위한 도우미 메서드
    	byte[] bArray = new BigInteger("10" + hex,16).toByteArray();
    	byte[] ret = new byte[bArray.length - 1];
    	for (int i = 0; i < ret.length; i++)
    		ret[i] = bArray[i+1];
    	return ret;	
    }


	public static String generateOCRA(String ocraSuite, String key,
									  String counter, String question, String password, String sessionInformation, String timeStamp) {
    	// OCRA Suite에 대해 레이아웃에 따라 암호를 생성한다.
    	//  format 	:  OCRA-<Crypto Function>:<Data Input>"
    	//  example :  OCRA-1:HOTPSHA1-8:QN08

        int codeDigits;
    	int counterLength;
    	int questionLength;
    	int passwordLength;
    	int sessionInformationLength;
    	int timeStampLength;
    	String cryptoFunction;
    	String dataInput;
    	String hmacShaAlgo = "";

    	// Counted with the platform default charset, as in the copy below, so the zero separator
    	// lands right after the suite.
    	int sLen = ocraSuite.getBytes().length;
    	// The suite needs at least three colon-separated parts, or the indexing throws.
    	cryptoFunction = ocraSuite.split(":")[1];
    	dataInput = ocraSuite.split(":")[2];
    	// Each check needs the marker past index 1, e.g. "hotp-sha1-6" has "sha1" at index 5; a
    	// later match overrides an earlier one.
    	if(cryptoFunction.toLowerCase().indexOf("sha1") > 1) hmacShaAlgo = "HmacSHA1";
    	if(cryptoFunction.toLowerCase().indexOf("sha256") > 1) hmacShaAlgo = "HmacSHA256";
    	if(cryptoFunction.toLowerCase().indexOf("sha512") > 1) hmacShaAlgo = "HmacSHA512";
    	// The digit count follows the last hyphen, e.g. "HOTP-SHA1-6" gives 6.
    	codeDigits = Integer.decode(cryptoFunction.substring(cryptoFunction.lastIndexOf("-")+1));

    	//  시도 카운터 피연산자 (C), 8  바이트(in HEX)게 참여하는 경우 체크
    	counterLength=0;
    	// Only a data input that starts with C adds the counter, left-padded with zeros to 16 hex
    	// digits, which is 8 bytes.
    	if(dataInput.toLowerCase().startsWith("c")) {
    		counterLength=8;
    		while (counter.length() < 16) counter = "0" + counter;
    	}

    	// 질문 피 연산자 (Q), 128  바이트(in HEX)짝에 적용 참여하는 경우 체크
    	if(dataInput.toLowerCase().startsWith("q") || dataInput.toLowerCase().indexOf("-q") >= 0) {
    		// Unlike the other operands, the question is padded on the right, to 256 hex digits or
    		// 128 bytes.
    		questionLength=128;
    		while (question.length() < 256) question = question + "0";
    	}else questionLength=0;

    	// Password 피 연산자 (P), sha1 패스워드 (20)   / sha256 Password (32)   / sha512 Password (64)
    	passwordLength=0;
    	// The password width matches the hash output (20, 32 or 64 bytes), padded on the left.
    	if (dataInput.toLowerCase().indexOf("psha1") > 1 ) {
    		passwordLength=20;
    		while (password.length() < 40) password = "0" + password;
    	}

    	if (dataInput.toLowerCase().indexOf("psha256") > 1) {
    		passwordLength=32;
    		while (password.length() < 64) password = "0" + password;
    	}

    	if (dataInput.toLowerCase().indexOf("psha512") > 1) {
    		passwordLength=64;
    		while (password.length() < 128) password = "0" + password;
    	}

    	// The Session Information 피 연산자 (S), 문자열  64, 128, 256, 512 바이트(in HEX)게 참여하는 경우 체크
    	sessionInformationLength=0;
    	// Session information takes 64, 128, 256 or 512 bytes by its S marker, padded on the left.
    	if (dataInput.toLowerCase().indexOf("s064") > 1) {
    		sessionInformationLength=64;
    		while (sessionInformation.length() < 128) sessionInformation = "0" + sessionInformation;
    	}
     
    	if (dataInput.toLowerCase().indexOf("s128") > 1) {
    		sessionInformationLength=128;
    		while (sessionInformation.length() <  256) sessionInformation = "0" + sessionInformation;
    	}


    	if (dataInput.toLowerCase().indexOf("s256") > 1) {
    		sessionInformationLength=256;
    		while (sessionInformation.length() < 512) sessionInformation = "0" + sessionInformation;
    	}

    	if (dataInput.toLowerCase().indexOf("s512") > 1) {
    		sessionInformationLength=512;
    		while (sessionInformation.length() < 1024) sessionInformation = "0" + sessionInformation;
    	}

    	// 시간 피 연산자 (t), 8 바이트(in HEX)게 적용 참여하는 경우 체크
    	if (dataInput.toLowerCase().startsWith("t") || dataInput.toLowerCase().indexOf("-t") > 1)  {
    		// The timestamp takes 8 bytes, left-padded to 16 hex digits, when the input starts
    		// with T or has "-t" past index 1.
    		timeStampLength=8;
    		while (timeStamp.length() < 16) timeStamp = "0" + timeStamp;
    	}else timeStampLength=0;

    	// 실제 버퍼 길이 계산을 기반으로 암호를 계산하기 전에 버퍼를 준비
    	// 총 길이의 계산은 HMAC에 대해 전송 된 버퍼에 대한 참조
    	byte[] msg = new byte[sLen + counterLength + questionLength + passwordLength + sessionInformationLength + timeStampLength + 1] ;
    	// The buffer holds the suite bytes, one zero separator, then each operand's width; e.g.
    	// "OCRA-1:HOTP-SHA1-6:QN08" is 23 bytes, so with its question the buffer is 23 + 1 + 128 =
    	// 152 bytes.
    	byte[] ocraSuiteBytes = ocraSuite.getBytes();
    	System.arraycopy(ocraSuiteBytes, 0, msg, 0, ocraSuiteBytes.length) ;
    	msg[ocraSuiteBytes.length] = 0x00;
		if (counterLength>0) {
			byte[] bArray = hexStr2Bytes(counter);
			// Operands follow in a fixed order (counter, question, password, session, timestamp),
			// each placed after the widths of those before it.
			System.arraycopy(bArray, 0, msg, sLen + 1, bArray.length) ;
		}
		if (questionLength>0) {
			byte[] bArray = hexStr2Bytes(question);
			System.arraycopy(bArray, 0, msg, sLen + 1 + counterLength, bArray.length) ;
		}
		if (passwordLength>0) {
			byte[] bArray = hexStr2Bytes(password);
			System.arraycopy(bArray, 0, msg, sLen + 1 + counterLength + questionLength, bArray.length) ;
		}
		if (sessionInformationLength>0) {
			byte[] bArray = hexStr2Bytes(sessionInformation);
			System.arraycopy(bArray, 0, msg, sLen + 1 + counterLength + questionLength + passwordLength, bArray.length) ;
		}
		if (timeStampLength>0) {
			byte[] bArray = hexStr2Bytes(timeStamp);
			System.arraycopy(bArray, 0, msg, sLen + 1 + counterLength + questionLength + passwordLength + sessionInformationLength, bArray.length) ;
		}
    	// The key arrives as hex and is turned into raw bytes for the MAC.
    	byte[] hs = hmacSha(hmacShaAlgo, hexStr2Bytes(key), msg);

		// The low 4 bits of the last byte give an offset of 0 to 15, so offset + 3 stays inside
		// even a 20-byte SHA-1 result.
		int offset = hs[hs.length - 1] & 0xf;
    	// Masking the top byte with 0x7f clears the sign bit, so binary is never negative.
    	int binary =
    			((hs[offset] & 0x7f) << 24) |
    			((hs[offset + 1] & 0xff) << 16) |
    			((hs[offset + 2] & 0xff) << 8) |
    			(hs[offset + 3] & 0xff);
   

    	// For example, binary 1234567890 with 6 digits gives 567890.
    	int otp = binary % DIGITS_POWER[codeDigits];

		String result = Integer.toString(otp);
    	// Leading zeros restore the width, e.g. 42 with 6 digits becomes "000042".
    	while (result.length() < codeDigits) {
    		result = "0" + result;
    	}
    	return result;
    } 

}
