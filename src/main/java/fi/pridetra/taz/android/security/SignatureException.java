/*
 * Checked exception for failures in signing, verification and profile lookup, with an optional
 * message.
 */
package fi.pridetra.taz.android.security;

public class SignatureException extends Exception {

	public SignatureException() {
		super();
	}

	public SignatureException(String message) {
		super(message);
	}
}
