/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. encrypt puts a fresh
 * 16-byte random IV before the cipher text, and decrypt reads it back from there, both with the
 * same derived key.
 */
package jp.weldelor.Library;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what XadPush stores on the device with AES/CBC. Each result is a random IV followed by
 * the cipher text, so decrypt reverses encrypt.
 */
public class CryptUtil {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static byte[] encrypt(byte[] data) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(data);
		// copyOf sizes the output for IV plus body, and the cipher text fills from byte 16. A
		// 20-byte input gives 32 cipher bytes, so 48 in all.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
		System.arraycopy(body, 0, out, IV_LENGTH, body.length);
		return out;
	}

	public static byte[] decrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	// 保存データ用の鍵: パッケージ名から作る
	private static SecretKeySpec key() throws Exception {
		// The first 16 bytes of the SHA-256 digest of this class's qualified name form an AES-128
		// key, so renaming or moving the class changes the key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(CryptUtil.class.getName().getBytes("UTF-8"));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
