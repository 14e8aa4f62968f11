/*
 * Signs a message with raw RSA over a block built by hand: the SHA-1 digest placed after 00 01, a
 * run of FF bytes and a 00 separator. No digest identifier is included in the block. Verification
 * rebuilds that expected block from the message and compares it with the public-key RSA output,
 * checking every byte before deciding. Canonicalization drops whitespace-only text, and the digest
 * and block buffers are zeroed after use.
 */
package fi.pridetra.taz.android.security.profiles;

import fi.pridetra.taz.android.security.Profile;
import fi.pridetra.taz.android.security.SignatureException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.spongycastle.util.encoders.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Profile_2 implements Profile {

	public byte[] signMessage(byte[] message, RSAPrivateCrtKeyParameters privateKey)
			throws SignatureException {
		// Sign the message
		RSAEngine eng = new RSAEngine();
		SHA1Digest sha = new SHA1Digest();

		// init must come before getOutputBlockSize, because the block size depends on the key and
		// on signing mode.
		eng.init(true, privateKey);

		// SHA-1 gives a 20-byte digest.
		byte[] result = new byte[sha.getDigestSize()];
		sha.update(message, 0, message.length);
		sha.doFinal(result, 0);

		// In signing mode this is the modulus length in bytes, e.g. 256 for a 2048-bit key.
		byte[] pkcs1_padding = new byte[eng.getOutputBlockSize()];
		
		pkcs1_padding[0] = 0x00;
		pkcs1_padding[1] = 0x01;
		
		// With a 256-byte block and 20-byte digest, indices 2..234 are FF, 235 is the 00 separator
		// and 236..255 hold the digest.
		for(int i=2; i<pkcs1_padding.length-result.length-1; ++i) {
			pkcs1_padding[i] = (byte)0xFF;
		}
		
		pkcs1_padding[pkcs1_padding.length-result.length-1] = 0x00;
		System.arraycopy(result, 0, pkcs1_padding, pkcs1_padding.length-result.length, result.length);
				
		// The leading 00 keeps the block's numeric value below the modulus.
		byte[] signature = eng.processBlock(pkcs1_padding, 0, pkcs1_padding.length);

		clearBlock(result);
		clearBlock(pkcs1_padding);
		
		byte[] base64signature = Base64.encode(signature);
		return base64signature;
	}

	public boolean verifyMessage(byte[] message, byte[] base64signature, RSAKeyParameters publicKey)
			throws SignatureException {
		boolean verified = false;
		
		byte[] signature = Base64.decode(base64signature);
		
		// Verify the signature
		RSAEngine eng = new RSAEngine();
		SHA1Digest sha = new SHA1Digest();

		eng.init(false, publicKey);

		byte[] result = new byte[sha.getDigestSize()];
		sha.update(message, 0, message.length);
		sha.doFinal(result, 0);

		// The code allows this public-key output to be shorter than the modulus length; the
		// missing leading bytes are handled by start_offset below.
		byte[] decrypted = eng.processBlock(signature, 0, signature.length);

		// The whole decrypted block is compared against the padded digest
		int blockSize = (publicKey.getModulus().bitLength() + 7) / 8;
		// Rejects keys too small for 00, 01, the separator and the 20-byte digest (23 bytes), and
		// outputs longer than the block; this also keeps start_offset non-negative.
		if (blockSize < result.length + 3 || decrypted.length > blockSize) {
			clearBlock(result);
			clearBlock(decrypted);
			return verified;
		}

		byte[] expected = new byte[blockSize];
		
		expected[0] = 0x00;
		expected[1] = 0x01;
		
		for(int i=2; i<expected.length-result.length-1; ++i) {
			expected[i] = (byte)0xFF;
		}
		
		expected[expected.length-result.length-1] = 0x00;
		System.arraycopy(result, 0, expected, expected.length-result.length, result.length);

		// Number of leading bytes of expected that have no counterpart in decrypted.
		int start_offset = expected.length-decrypted.length;
		int diff = 0;
		// Those leading bytes must be zero. With start_offset 1 only expected[0], which is 0, is
		// checked; with 2 or more the 01 byte makes diff non-zero and verification fails.
		for(int i=0; i<start_offset; ++i) {
			diff |= expected[i];
		}
		// Every byte is compared and differences are OR-ed, with no early exit, so timing does not
		// depend on where the first mismatch lies.
		for(int i=0; i<decrypted.length; ++i) {
			diff |= decrypted[i] ^ expected[start_offset+i];
		}
		
		clearBlock(result);
		clearBlock(decrypted);
		clearBlock(expected);

		if(diff != 0) {
			return verified;
		}
		
		verified = true;
		
		return verified;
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
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (parser.getEventType()) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					sb.append("<");
					sb.append(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						sb.append(" ").append(parser.getAttributeName(i)).append("=\"").append(parser.getAttributeValue(i)
								.replace("&", "&amp;").replace("\"", "&quot;")).append("\"");
					}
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
					// Whitespace-only text is dropped, as in Profile_1_1, so indentation does not
					// affect the canonical string.
					if (!parser.isWhitespace()) {
						sb.append(parser.getText());
					}
					break;
				}
				
				eventType = parser.next();
			}

			return sb.toString();
		} catch (XmlPullParserException ex) {
			throw new SignatureException(ex.getMessage());
		} catch (IOException ex) {
			throw new SignatureException(ex.getMessage());
		}
	}

	/**
	 * Overwrites every byte of the array with zero in place.
	 */
	private void clearBlock(
            byte[]    block)
        {
                for (int i = 0; i != block.length; i++)
                {
                        block[i] = 0;
                }
        }
	
}
