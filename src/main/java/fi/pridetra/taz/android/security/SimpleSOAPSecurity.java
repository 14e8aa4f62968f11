/*
 * Signs the Body of a SOAP message, embeds the result in its Header, and verifies messages signed
 * this way. Signing takes the Body contents, trims them and canonicalizes them with the profile
 * the caller names, signs those bytes, then adds a tazSimpleSecurity block holding the profile id
 * and signature at the end of the Header contents. Verification reads that block back, selects the
 * same profile and trims and canonicalizes the Body again before checking the signature. Both
 * sides must therefore process the Body in exactly the same way.
 */
package fi.pridetra.taz.android.security;

import fi.pridetra.taz.android.security.profiles.Profile_1;
import fi.pridetra.taz.android.security.profiles.Profile_1_1;
import fi.pridetra.taz.android.security.profiles.Profile_2;

import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.params.RSAPrivateCrtKeyParameters;

public class SimpleSOAPSecurity {
	private static final String SECURITY_ELEMENT_NAME = "tazSimpleSecurity";
	public static final String PROFILE_ELEMENT_NAME = "profile";
	public static final String SIGNATURE_ELEMENT_NAME = "signature";

	public SimpleSOAPSecurity() {
	}

	/**
	 * Maps the profile id text to a new Profile instance; any other value, including null, throws.
	 */
	private Profile getProfile(String profileId) throws SignatureException {
		Profile profile;
		if ("1".equals(profileId)) {
			profile = new Profile_1();
		} else if ("1.1".equals(profileId)) {
			profile = new Profile_1_1();
		} else if ("2".equals(profileId)) {
			profile = new Profile_2();
		} else {
			throw new SignatureException("Invalid security profile "
					+ profileId);
		}
		return profile;
	}

	/**
	 * Sign the given SOAP message.
	 */
	public String signMessage(String soapMessage,
			RSAPrivateCrtKeyParameters privateKey, String profileId)
			throws SignatureException {
		try {
			SOAPElementParser soapParser = new SOAPElementParser();
			String bodyString = soapParser.parseElementContents(soapMessage,
					"Body");
			
			Profile profile = getProfile(profileId);
			// The message must contain a Body element with a closing tag, otherwise bodyString is
			// null here.
			bodyString = profile.canonicalizeXml(bodyString.trim());
			byte[] signature = profile.signMessage(bodyString.getBytes(),
					privateKey);
			// The signature bytes are turned into text with the platform default charset and
			// stored as element text.
			String signatureString = new String(signature);

			System.out.println("Signature: " + signatureString);
			System.out.println("Body: " + bodyString);

			// Attaching changes only the Header, so verifying the returned message canonicalizes
			// the same Body text that was signed.
			return attachSignature(soapMessage,
					signatureString, profileId);
		} catch (DataLengthException ex) {
			throw new SignatureException(ex.getMessage());
		}
	}

	/**
	 * Verify the signature of the given SOAP message.
	 * 
	 * @param soapMessage
	 *            The SOAP message including signature to be verified.
	 * @param publicKey
	 *            Public key
	 * @return true if signature matches, false if not
	 */
	public boolean verifyMessage(String soapMessage, RSAKeyParameters publicKey)
			throws SignatureException {
		SOAPElementParser soapParser = new SOAPElementParser();
		String securityElementContents = soapParser.parseElementContents(
				soapMessage, SECURITY_ELEMENT_NAME);
		if (securityElementContents == null) {
			throw new SignatureException("Message has no signature element.");
		}

		// A missing profile element gives null, which getProfile rejects.
		String profileId = soapParser.parseElementContents(
				securityElementContents, PROFILE_ELEMENT_NAME);
		
		Profile profile = getProfile(profileId);

		String signatureString = soapParser.parseElementContents(
				securityElementContents, SIGNATURE_ELEMENT_NAME);

		String bodyString = soapParser.parseElementContents(soapMessage,
				"Body");

		try {
			return profile.verifyMessage(profile.canonicalizeXml(
					bodyString.trim()).getBytes(), signatureString.getBytes(),
					publicKey);
		} catch (DataLengthException ex) {
			throw new SignatureException(ex.getMessage());
		}
	}

	private String attachSignature(String soapMessage, String signature,
			String profileId) throws SignatureException {
		// Any occurrence of the name, even inside text, counts as an existing signature.
		if (soapMessage.indexOf(SECURITY_ELEMENT_NAME) > -1) {
			throw new SignatureException(
					"Message already contains signature element.");
		}
		SOAPElementParser soapParser = new SOAPElementParser();
		ElementInformation headerElement = soapParser.findStartElement(
				soapMessage, "Header");
		if (headerElement.getStartElement() == null) {
			throw new SignatureException("Message has no Header element.");
		}
		String headerContents = soapParser.parseElementContents(soapMessage,
				headerElement);

		StringBuffer sb = new StringBuffer();
		// Example: "<Header>h</Header>" becomes
		// "<Header>h<tazSimpleSecurity><profile>1</profile><signature>S</signature></tazSimpleSecurity></Header>",
		// and the rest of the message follows on from the original closing tag.
		sb.append(soapMessage.substring(0, headerElement.getStartIndex()
				+ headerElement.getStartElement().length()));
		sb.append(headerContents);
		sb.append("<").append(SECURITY_ELEMENT_NAME).append(">");

		sb.append("<").append(PROFILE_ELEMENT_NAME).append(">");
		sb.append(profileId);
		sb.append("</").append(PROFILE_ELEMENT_NAME).append(">");

		sb.append("<").append(SIGNATURE_ELEMENT_NAME).append(">");
		sb.append(signature);
		sb.append("</").append(SIGNATURE_ELEMENT_NAME).append(">");
		
		sb.append("</").append(SECURITY_ELEMENT_NAME).append(">");
		sb.append(soapMessage.substring(headerElement.getStartIndex()
				+ headerElement.getStartElement().length()
				+ headerContents.length()));

		return sb.toString();
	}
}
