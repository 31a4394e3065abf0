/*
 * Encrypts and decrypts trace text with AES-GCM under a key that PBKDF2 derives from a passcode
 * and a 32-byte salt. The passcode constructor makes a fresh salt and a 24-byte IV buffer, then
 * saves the passcode, salt and IV buffer through DBMgr. The no-argument constructor reads those
 * saved values back to rebuild the same key, and cleanPassCodeSaltIVBuffer deletes them. encrypt
 * uses the instance's IV buffer, while decrypt takes one from the caller, such as one read from a
 * trace file.
 */
package com.pelviza.dimensions.enterprise.logging;

import com.pelviza.dimensions.enterprise.data.DBMgr;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * The following java class is to support encryption/decryption during log trace.
 * 
 */
public class LogSupport {

	private static final Charset ENC = StandardCharsets.UTF_8;

	private byte[] pbeAlgSalt;

	private byte[] ivBuffer;

	private SecretKey secKey;

	private final static String ALGORITHM = "AES/GCM/NoPadding";

	private final static int IV_LENGTH_BYTES = 12;

	/**
	 * Only IV_LENGTH_BYTES of this buffer feed the cipher, starting at offset 3, which means bytes
	 * 3 through 14 of the 24.
	 */
	private final static int IV_BUFFER_LENGTH_BYTES = 24;

	private final static int AUTH_TAG_LENGTH_BITS = 128;

	/**
	 * PBKDF2 output size in bits, so 128 bits gives a 16-byte AES key.
	 */
	private final static int KEY_LENGTH = 128;

	private final static int SALT_LENGTH = 32;

	private final static int ITERATIONS_COUNT = 1000;

	private final static String SEC_RANDOM_ALGORITHM = "SHA1PRNG";

	private final static String KEY_ALGORITHM = "AES";

	private final static String KEYFACTORY_ALGORITHM = "PBKDF2WithHmacSHA1";
	
	protected static final String FAIL_TO_RETRIEVE = "Failed to retrieve salt and pass code from the local database.";

	/**
	 * Create instance for encryption. 
	 * 
	 * @param passCode
	 * 
	 * @throws Exception
	 */
	public LogSupport(String passCode) throws Exception {

		// generateKey with a null salt also fills pbeAlgSalt with new random bytes.
		// insertSaltPasscodeIVBuffer then saves that salt, so the key has to be made before the
		// store.
		secKey = generateKey(passCode, null);
		ivBuffer = generateIVBuffer();

   		insertSaltPasscodeIVBuffer(passCode);

	}
	
	
	/**
	 * Create instance for decryption.
	 * 
	 * @throws Exception
	 */
	public LogSupport() throws Exception {

		// We should always get the last used values. Update if found and do decryption 
		// when encryption key isn't present.
		String encPassCode = getDBMgr().getLogTracePassCode();
		String saltStr = getDBMgr().getLogTraceSalt();
		String ivBufStr = getDBMgr().getIVBuffer();
		// An empty value for any of the three stops construction with FAIL_TO_RETRIEVE, which
		// WFDLogger.initLogSupport catches and answers by switching tracing off.
		if(encPassCode.isEmpty() || saltStr.isEmpty() || ivBufStr.isEmpty()){
            throw new RuntimeException(FAIL_TO_RETRIEVE);
		}

		// The same passcode and stored salt through generateKey give the same key the encrypting
		// instance had, so lines written earlier can still be decrypted.
		secKey = generateKey(encPassCode, fromBase64(saltStr));

		ivBuffer = fromBase64(ivBufStr);
	}

	/**
	 * Only the key and salt are set here and ivBuffer stays null, so callers pass their own IV
	 * buffer to decrypt.
	 */
	public LogSupport(String passCode, byte[] salt) throws Exception {
		secKey = generateKey(passCode, salt);
	}

	public byte[] getSalt() {
		return pbeAlgSalt;
	}

	public byte[] getIvBuffer() {
		return ivBuffer;
	}

	public String encrypt(String plainText) throws Exception {

		byte[] input = plainText.getBytes(ENC);

		Cipher cipher = Cipher.getInstance(ALGORITHM);

		// The IV is taken from the buffer starting at offset 3
		GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(
				AUTH_TAG_LENGTH_BITS, ivBuffer, 3, IV_LENGTH_BYTES);

		cipher.init(Cipher.ENCRYPT_MODE, secKey, gcmParameterSpec);

		// doFinal returns the ciphertext with the 128-bit authentication tag appended, and decrypt
		// checks that tag.
		byte[] cipherText = cipher.doFinal(input);

		// Base64 text keeps each encrypted message on a single line of the trace file.
		return new String(Base64.encodeBase64(cipherText));
	}

	public String decrypt(String encryptedText, byte[] givenIvBuffer)
			throws Exception {

		byte[] cipherText = Base64
				.decodeBase64(encryptedText.getBytes(ENC));
		
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(
				AUTH_TAG_LENGTH_BITS, givenIvBuffer, 3, IV_LENGTH_BYTES);
		cipher.init(Cipher.DECRYPT_MODE, secKey, gcmParameterSpec);
		// A wrong key, a wrong IV buffer or altered text fails the GCM tag check, so doFinal
		// throws and the exception reaches the caller.
		byte[] decryptedPlainText = cipher.doFinal(cipherText);
		return new String(decryptedPlainText);
	}

	/**
	 * After this the no-argument constructor throws FAIL_TO_RETRIEVE until a passcode instance
	 * saves fresh values.
	 */
	public void cleanPassCodeSaltIVBuffer() {

		getDBMgr().deleteLogTracePassCode();
		getDBMgr().deleteLogTraceSalt();
		getDBMgr().deleteIVBuffer();
	}

	private byte[] generateSalt(int size, String algorithm)
			throws NoSuchAlgorithmException {

		SecureRandom random = SecureRandom.getInstance(algorithm);

		byte[] saltBytes = new byte[size];

		random.nextBytes(saltBytes);

		return saltBytes;
	}

	private byte[] generateIVBuffer() throws NoSuchAlgorithmException {

		SecureRandom random = SecureRandom.getInstance(SEC_RANDOM_ALGORITHM);

		byte[] bytes = new byte[IV_BUFFER_LENGTH_BYTES];

		random.nextBytes(bytes);

		return bytes;
	}

	public static String toBase64(byte[] bytes) {

		return new String(Base64.encodeBase64(bytes));
	}

	public static byte[] fromBase64(String base64) throws Exception {

		byte[] enc = base64.getBytes(ENC);

		return Base64.decodeBase64(enc);
	}
	
	private SecretKey generateKey(String passCode, byte[] salt) throws Exception {

		// A null salt means a new key with 32 fresh random bytes. A given salt is cloned, so later
		// changes to the caller's array do not change getSalt.
		if(salt == null)
		{			
		   this.pbeAlgSalt = generateSalt(SALT_LENGTH, SEC_RANDOM_ALGORITHM);   
		}
		else {
			this.pbeAlgSalt = salt.clone();
		}
			
		char[] password = passCode.toCharArray();

		PBEKeySpec spec = new PBEKeySpec(password, pbeAlgSalt,
				ITERATIONS_COUNT, KEY_LENGTH);

		SecretKeyFactory secretKeyFactory = SecretKeyFactory
				.getInstance(KEYFACTORY_ALGORITHM);

		SecretKey key = secretKeyFactory.generateSecret(spec);

		// Rewraps the 16 derived bytes under the AES algorithm name for use with the cipher.
		return new SecretKeySpec(key.getEncoded(), KEY_ALGORITHM);
	}

	 /**
	  * The passcode is stored as given, and the no-argument constructor feeds it back to
	  * generateKey. Salt and IV buffer are stored as Base64 text and decoded with fromBase64.
	  */
	 protected void insertSaltPasscodeIVBuffer(String passCode) {
		 getDBMgr().setLogTracePassCode(passCode);
		 getDBMgr().setLogTraceSalt(toBase64(pbeAlgSalt));
		 getDBMgr().setLogTraceIVBuffer(toBase64(ivBuffer));
	 }

	protected DBMgr getDBMgr(){
		return DBMgr.getInstance();
	}
}
