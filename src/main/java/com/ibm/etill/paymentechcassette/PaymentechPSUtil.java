/*
 * Turns card fields into DESede ciphertext for storage and back again. encrypt blank-pads the text
 * to a fixed length and writes upper-case hex, and decrypt accepts that hex or the raw ISO-8859-1
 * bytes. Both run through crypt, which builds the key from the int array and turns any failure
 * into ETillAbortOperation 56. The same key and padded length must be used both ways, since the
 * cipher mode adds no padding of its own.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Encrypts card data (card number, expiry, card verify code) for the database with the cassette's
 * "3DES" key, and decrypts it again.
 */
public class PaymentechPSUtil implements PaymentechConstants
{
	/**
	 * Pads the text with blanks to the given length, a multiple of 8, and encrypts it with
	 * DESede. The result is written as hexadecimal.
	 */
	public static String encrypt(String text, int length, int[] key) throws ETillAbortOperation
	{
		// Text already at or over the length is not cut. Its byte count must still be a multiple
		// of 8, for example 16 for a 16-digit card number, or doFinal fails.
		StringBuffer padded = new StringBuffer(text);
		while (padded.length() < length)
			padded.append(' ');

		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, padded.toString().getBytes(StandardCharsets.ISO_8859_1), key);

		StringBuffer hex = new StringBuffer(encrypted.length * 2);
		for (int i = 0; i < encrypted.length; i++)
			hex.append(String.format("%02X", encrypted[i] & 0xFF));
		return hex.toString();
	}

	/**
	 * Decrypts what encrypt wrote. When hexEncoded is false the stored text holds the encrypted
	 * bytes as ISO8859_1 characters. The padding blanks are left for the caller to trim.
	 */
	public static String decrypt(String stored, int[] key, boolean hexEncoded) throws ETillAbortOperation
	{
		byte[] encrypted;
		if (hexEncoded)
		{
			// There are two hex digits per byte, so 32 digits give 16 bytes; an odd last digit is
			// ignored.
			encrypted = new byte[stored.length() / 2];
			for (int i = 0; i < encrypted.length; i++)
				encrypted[i] = (byte) Integer.parseInt(stored.substring(2 * i, 2 * i + 2), 16);
		}
		else
			encrypted = stored.getBytes(StandardCharsets.ISO_8859_1);

		return new String(crypt(Cipher.DECRYPT_MODE, encrypted, key), StandardCharsets.ISO_8859_1);
	}

	private static byte[] crypt(int mode, byte[] data, int[] key) throws ETillAbortOperation
	{
		try
		{
			// Only the low 8 bits of each int are kept, and DESedeKeySpec needs at least 24 bytes.
			byte[] keyBytes = new byte[key.length];
			for (int i = 0; i < key.length; i++)
				keyBytes[i] = (byte) key[i];

			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(keyBytes)));
			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			// Any failure of the key or the data is reported as a key failure, as a missing key is.
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("Paymentech", "PaymentechPSUtil encryption failed: " + e +
						"\n\tPRC = 56\n\tSRC = 23006");
			throw new ETillAbortOperation((short) 56, PaymentechReturnCodes.SRC_ORDER_UNABLE_TO_OBTAIN_CRYPTO_KEY);
		}
	}
}
