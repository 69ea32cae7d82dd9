/*
 * Hashes bytes with SHA-1, SHA-256 or SHA-512 and returns the digest as uppercase hex, two
 * characters per byte, e.g. 64 characters for SHA-256. The String overloads hash the UTF-8 bytes
 * first, and a missing algorithm or charset is rethrown as RuntimeException.
 */
package net.calrotia.demo.wallet.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA 암호화 기능을 지원하는 클래스
 */
public class SHA {

	private SHA() {}

	
	//byte array data
	public static String sha1(byte[] data){
		return sha("SHA1",data);
	}
	public static String sha256(byte[] data){
		return sha("SHA-256",data);
	}
	public static String sha512(byte[] data){
		return sha("SHA-512",data);
	}
	
	
	//utf-8 string
	public static String sha1(String data){
		try{
			return sha("SHA1",data.getBytes("UTF-8"));
		} catch(UnsupportedEncodingException e){
			throw new RuntimeException(e);
		}
	}
	public static String sha256(String data){
		try{
			return sha("SHA-256",data.getBytes("UTF-8"));
		} catch(UnsupportedEncodingException e){
			throw new RuntimeException(e);
		}
	}
	public static String sha512(String data){
		try{
			return sha("SHA-512",data.getBytes("UTF-8"));
		} catch(UnsupportedEncodingException e){
			throw new RuntimeException(e);
		}
	}
	
    private static String sha(String algorithm, byte[] data){
    	try{
    		// Create SHA Hash
    		MessageDigest digest = MessageDigest.getInstance (algorithm);
    		digest.update(data);
    		return bytesToHex(digest.digest());
    	}catch(NoSuchAlgorithmException e){
    		throw new RuntimeException(e);
    	}
    }
    
    private static String bytesToHex(byte[] b) {
		StringBuilder hexStr = new StringBuilder();
		for (byte element : b) {
			// Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero, e.g.
			// 0x0a becomes "10a" and then "0a".
			hexStr.append(Integer.toString( (element & 0xFF) + 0x100, 16).substring(1));
		}
		return hexStr.toString().toUpperCase();
	}
    
}
