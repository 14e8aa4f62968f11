package fi.pridetra.taz.android.trezrhunt.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string's UTF-8 bytes, so that every device derives the same value from it.
 */
public class MD5 {

	private final byte[] digest;

	public MD5(String text) {
		try {
			digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The digest as 32 lowercase hex characters. */
	public String asHex() {
		StringBuilder hex = new StringBuilder(32);
		for (byte b : digest) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
