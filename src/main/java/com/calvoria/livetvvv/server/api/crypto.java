/*
 * Decrypts Base64 AES-CBC payloads whose first 16 bytes are the IV, and returns the plaintext with
 * the IV as hex, or an error message in place of both. Only decrypt creates instances, since the
 * constructor is private.
 */
package com.calvoria.livetvvv.server.api;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class crypto {

	protected String text;
	protected String iv;
	protected String error;

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
	 
    private crypto(String iv, String text , String error){
		this.iv = iv;
		this.text = text;
		this.error = error;
    }
 
    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so {0x3F, 0xA0} gives "3FA0".
     */
    public static String toHex(byte[] bytes) {
         
        char[] hexChars = new char[bytes.length * 2];
        
        for (int i = 0; i < bytes.length; i++) {
            
            // Masking turns a negative byte into 0..255 so the table index stays in range, e.g.
            // (byte)-1 becomes 255, then "FF".
            int b = bytes[i] & 0xFF;
            int idx = i * 2;
            
            hexChars[idx] = HEX_CHARS[b >>> 4];
            hexChars[idx + 1] = HEX_CHARS[b & 0x0F];
        }
        
        return new String(hexChars);
    }
    
	public static crypto decrypt(String key, String encoded) {

		try {
			// The check counts characters, while the key bytes come from UTF-8, so 16, 24 or 32
			// characters give a 128, 192 or 256-bit key only when each character is one byte.
			if (!isValidKeyLength(key)) {
				throw(new Exception("Secret key's length must be 128, 192 or 256 bits"));
			}
	
			byte[] encrypted = Base64.getDecoder().decode(encoded);
	
			// Input shorter than 16 bytes throws here and comes back as an error result.
			IvParameterSpec ivSpec = new IvParameterSpec(encrypted,0,16);
	
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
	
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
	
			// The plaintext bytes are decoded with the platform default charset.
			String plain = new String(cipher.doFinal(encrypted, 16, encrypted.length - 16));			
			return(new crypto(toHex(ivSpec.getIV()),plain, null));
			
		} catch (Throwable t) {
			t.printStackTrace();
			// Any Throwable, including a bad key or padding, yields null text and IV with the
			// message kept in error.
			return(new crypto(null,null, t.getMessage()));
		}
		
	}

	public String getText() {
		return text;
	}

	public static boolean isValidKeyLength(String key) {
		switch (key.length()) {
			case 16:
			case 24:
			case 32:
				return true;
			default:
				return false;
		}
	}
     
	@Override
	public String toString() {
		return(this.getText());
	}
}
