package fi.pridetra.taz.android.security;

import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.params.RSAPrivateCrtKeyParameters;

public interface Profile {
	/**
	 * Canonicalize the given XML String and return canonical form.
	 */
	public abstract String canonicalizeXml(String input) throws SignatureException;

	/**
	 * Sign the given message with the given private key.
	 * 
	 * @param message
	 *            The message to sign.
	 * @param key
	 *            The private key used to sign.
	 */
	public abstract byte[] signMessage(byte[] message,
			RSAPrivateCrtKeyParameters key) throws SignatureException;

	/**
	 * Verify a signature.
	 * 
	 * @param message
	 *            The message that was signed.
	 * @param key
	 *            The public key used to verify the signature.
	 */
	public abstract boolean verifyMessage(byte[] message, byte[] signature,
			RSAKeyParameters key) throws SignatureException;
}
