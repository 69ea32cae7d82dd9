/*
 * XORs data with the UTF-8 bytes of a key, repeated as needed, and returns uppercase hex with two
 * characters per byte. Data comes in as UTF-8 text or as hex; decryptHexString applies the same
 * XOR to hex input and decodes the result as UTF-8, so it reverses encrypt under the same key.
 */
package net.calrotia.demo.wallet.crypto;

import java.io.UnsupportedEncodingException;

/**
 * XOR 암호화 기능을 제공하는 클래스
 */
public class XOR {
	
	public static String encrypt(String data, String key) {
		try {
			byte[] mData = data.getBytes("UTF-8");
			byte[] mKey = key.getBytes("UTF-8");
			return encrypt(mData, mKey);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String encryptHexString(String data, String key) {
		try {
			int len = data.length() / 2;
			byte[] mData = new byte[len]; 
			// Parses each pair of hex digits; an odd trailing character is ignored.
			for(int i = 0; i < len; i++)	mData[i] = (byte) Integer.parseInt(data.substring(i*2, i*2+2), 16);
			byte[] mKey = key.getBytes("UTF-8");
			return encrypt(mData, mKey);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static String encrypt(byte[] data, byte[] key) {
		StringBuilder sb = new StringBuilder();
		// j wraps to 0 at the key length, e.g. with a 3-byte key, data byte 3 uses key byte 0; an
		// empty key throws ArrayIndexOutOfBoundsException.
		for(int i = 0, j = 0; i < data.length; i++, j++) {
			if(j == key.length) j = 0;
			sb.append(String.format("%02X", (byte)(data[i] ^ key[j]) & 0xFF));
		}
		return sb.toString();
	}
	
	
	public static String decryptHexString(String data, String key) {
		try {
			byte[] mKey = key.getBytes("UTF-8");
			int len = data.length() / 2;
			byte[] mData = new byte[len];
			for(int i = 0, j = 0; i < len; i++, j++) {
				if(j == mKey.length) j = 0;
				mData[i] = (byte) ( (Integer.parseInt(data.substring(i*2, i*2+2), 16)) ^ mKey[j]);
			}
			return new String(mData, "UTF-8");
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
}
