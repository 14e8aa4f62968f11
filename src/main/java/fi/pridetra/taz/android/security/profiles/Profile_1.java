/*
 * Signs and verifies byte messages with RSA-PSS over SHA-1 using a one-byte salt, with signatures
 * carried as Base64 bytes. It also turns an XML string into a normalized string by writing its
 * parse events back out. Signing and verifying each build their own PSSSigner from the same
 * digest, engine and salt constant, so both sides agree on the scheme. Crypto and parser
 * exceptions are rethrown as SignatureException carrying the library message.
 */
package fi.pridetra.taz.android.security.profiles;

import fi.pridetra.taz.android.security.Profile;
import fi.pridetra.taz.android.security.SignatureException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.spongycastle.crypto.signers.PSSSigner;
import org.spongycastle.util.encoders.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Profile_1 implements Profile {

	/**
	 * Signer and verifier must use the same salt length; changing it makes signatures produced
	 * with the old value fail verification.
	 */
	private final static int SALT_LENGTH = 1;

	public byte[] signMessage(byte[] message, RSAPrivateCrtKeyParameters privateKey) throws SignatureException {
		try {
			SHA1Digest dig = new SHA1Digest();
			RSAEngine eng = new RSAEngine();
			PSSSigner signer = new PSSSigner(eng, dig, SALT_LENGTH);
			// The true flag puts the signer in signing mode, which needs the private key.
			signer.init(true, privateKey);
			signer.update(message, 0, message.length);

			byte[] signature = signer.generateSignature();
			// The raw signature is Base64-encoded before it is returned; verifyMessage decodes it
			// again before checking.
			byte[] base64signature = Base64.encode(signature);
			return base64signature;
		} catch (CryptoException ex) {
			throw new SignatureException(ex.getMessage());
		}
	}

	public boolean verifyMessage(byte[] message, byte[] base64Signature, RSAKeyParameters publicKey) throws SignatureException {
		SHA1Digest dig = new SHA1Digest();
		RSAEngine eng = new RSAEngine();
		PSSSigner verifier = new PSSSigner(eng, dig, SALT_LENGTH);
		verifier.init(false, publicKey);
		verifier.update(message, 0, message.length);

		// The digest has already been fed above, so decoding here does not change what is
		// verified.
		byte[] signature = Base64.decode(base64Signature);

		// A mismatching signature yields false rather than an exception.
		return verifier.verifySignature(signature);
	}
	
	public String canonicalizeXml(String xmlString) throws SignatureException {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			byte[] xmlBytes = xmlString.getBytes();
			ByteArrayInputStream is = new ByteArrayInputStream(xmlBytes);
			parser.setInput(is, "UTF-8");

			// Loop through the individual events
			StringBuffer sb = new StringBuffer();
			int eventType = parser.getEventType();
			// The loop ends at END_DOCUMENT; eventType is refreshed only by next() at the bottom
			// of each pass.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (parser.getEventType()) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					sb.append("<");
					sb.append(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						// Attribute values come back from the parser unescaped, so '&' and '"' are
						// re-escaped before being put inside double quotes; for example a value
						// x&"y is written as "x&amp;&quot;y".
						sb.append(" ").append(parser.getAttributeName(i)).append("=\"").append(parser.getAttributeValue(i)
								.replace("&", "&amp;").replace("\"", "&quot;")).append("\"");
					}
					// The parser still reports a matching END_TAG for an empty element, so <a/> is
					// written as <a/></a>.
					if (parser.isEmptyElementTag()) {
						sb.append("/");
					}
					sb.append(">");
					break;
				case XmlPullParser.END_TAG:
					sb.append("</");
					sb.append(parser.getName());
					sb.append(">");
					break;
				case XmlPullParser.TEXT:
					// Text is appended as the parser returns it, including whitespace-only runs
					// between elements.
					sb.append(parser.getText());
					break;
				}
				// Events not listed in the switch add nothing to the output.
				eventType = parser.next();
			}

			return sb.toString();
		} catch (XmlPullParserException ex) {
			throw new SignatureException(ex.getMessage());
		} catch (IOException ex) {
			throw new SignatureException(ex.getMessage());
		}
	}

}
