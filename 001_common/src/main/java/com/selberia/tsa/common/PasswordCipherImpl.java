/*
 * Encrypts and decrypts password strings with SEED in CBC mode with PKCS5 padding through the
 * Bouncy Castle provider, passing ciphertext as Base64 text. Both directions first call
 * generateKeyAndIV, which derives the key and IV from the constant driveKey, so every instance
 * shares one key and IV and the same plaintext always gives the same ciphertext. Checked crypto
 * failures are printed and reported as one generic TSACommonException per direction.
 */
package com.selberia.tsa.common;

import com.selberia.tsa.common.util.HashUtil;
import com.selberia.tsa.common.util.Utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PasswordCipherImpl implements PasswordCipher {
	static {
		// Runs once when the class loads; without it the BC lookups below throw
		// NoSuchProviderException.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	private final String PROVIDER_BC = "BC";
	
	private final String driveKey = "com.mobileader.tsa.driveKey";
	private final String cryptoAlgorithm = "SEED";
	
	/**
	 * Refilled by generateKeyAndIV before each use; SEED needs a 16-byte key and, in CBC, a
	 * 16-byte IV.
	 */
	private byte[] baKey = new byte[16];
	private byte[] baIV = new byte[16];
	
	@Override
	public String encrypt(String password) throws TSACommonException {
		try {			
			generateKeyAndIV();
			
			Cipher cipher = Cipher.getInstance(cryptoAlgorithm+"/CBC/PKCS5Padding", PROVIDER_BC);

			Key key = new SecretKeySpec(baKey, cryptoAlgorithm);

			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(baIV)); 
			
			byte[] input = password.getBytes("UTF-8");
			// Padding adds 1 to 16 bytes: a 5-byte password becomes 16 bytes, or 24 Base64
			// characters, and a 16-byte one becomes 32 bytes.
			byte[] output = cipher.doFinal(input);

			return Utils.encodeBase64String(output);
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch( NoSuchProviderException e ) {
			e.printStackTrace();
		}
		catch( NoSuchPaddingException e ) {
			e.printStackTrace();
		}
		catch( InvalidKeyException e ) {
			e.printStackTrace();
		}
		catch( InvalidAlgorithmParameterException e ) {
			e.printStackTrace();
		}
		catch( IllegalBlockSizeException e ) {
			e.printStackTrace();
		}
		catch( BadPaddingException e ) {
			e.printStackTrace();
		}
	
		// Reached only after one of the eight checked exceptions above; other exceptions are not
		// caught here.
		throw new TSACommonException("PasswordCipherImpl encrypt fail");
	}
	
	@Override
	public String decrypt(String encPassword) throws TSACommonException {
		try {			
			byte[] password = Utils.decodeBase64(encPassword);
						
			generateKeyAndIV();
			
			Cipher cipher = Cipher.getInstance(cryptoAlgorithm+"/CBC/PKCS5Padding", PROVIDER_BC);

			Key key = new SecretKeySpec(baKey, cryptoAlgorithm);

			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(baIV)); 
			
			// Ciphertext whose length is not a multiple of 16 or whose padding does not check out
			// ends here in the generic decrypt failure.
			byte[] output = cipher.doFinal(password);

			return new String( output, "UTF-8" );
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch( NoSuchProviderException e ) {
			e.printStackTrace();
		}
		catch( NoSuchPaddingException e ) {
			e.printStackTrace();
		}
		catch( InvalidKeyException e ) {
			e.printStackTrace();
		}
		catch( InvalidAlgorithmParameterException e ) {
			e.printStackTrace();
		}
		catch( IllegalBlockSizeException e ) {
			e.printStackTrace();
		}
		catch( BadPaddingException e ) {
			e.printStackTrace();
		}
	
		throw new TSACommonException("PasswordCipherImpl decrypt fail");
	}
		
	// IV는 driveKey의 SHA-256 앞 16바이트, key는 뒤 16바이트를 다시 SHA-256한 값의 앞 16바이트
	private void generateKeyAndIV() throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// The digest must be at least 32 bytes or an arraycopy throws IndexOutOfBoundsException.
		byte[] hashed = HashUtil.digestSHA256(driveKey.getBytes("UTF-8"));
		
		System.arraycopy(hashed, 0, baIV, 0, 16);
		
		byte[] temp = new byte[16];
		System.arraycopy(hashed, 16, temp, 0, 16);

		hashed = HashUtil.digestSHA256(temp);
		System.arraycopy(hashed, 0, baKey, 0, 16);
	}
	

	private static void printOptions() {
		System.out.println("error (Invalid Options)");
		System.out.println("Options :");
		
		System.out.println("\t-encrypt {plaintext}");
		System.out.println("\t-decrypt {encryptedtext}");
	}

	/**
	 * Input is trimmed, so edge spaces of a password are not encrypted; fewer than two arguments
	 * or an unknown option print usage.
	 */
	public static void main(String[] args) throws TSACommonException {
		if (args.length >= 2) {
			String  option = args[0];
			String  text = args[1];
			
			PasswordCipher cipher = new PasswordCipherImpl();
			
			if (option.equals("-encrypt")) {
				String encPassword = cipher.encrypt(text.trim());
				System.out.println("encrypted: " + encPassword);
			}
			else if (option.equals("-decrypt")) {
				String decPassword = cipher.decrypt(text.trim());
				System.out.println("decrypted: " + decPassword);
			}
			else {
				printOptions();
			}
		}
		else {
			printOptions();
		}
	}
}
