/*
 * Turns Base64-encoded DER RSA key text into Spongy Castle key parameters. Both readers read the
 * whole stream, close it, decode the text and parse one ASN.1 sequence. The public reader accepts
 * either a two-field public key or a private key structure, and from either it keeps only the
 * modulus and public exponent.
 */
package fi.pridetra.taz.android.security;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERObject;
import org.spongycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.spongycastle.asn1.x509.RSAPublicKeyStructure;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.spongycastle.util.encoders.Base64;

public final class RSAKeyReader {
	private RSAKeyReader() {
		// prevent instantiating.
	}

	public static RSAKeyParameters readPublicKey(InputStream is)
			throws IOException {
		int chars;
		StringBuffer sb = new StringBuffer();
		// Each byte read is cast straight to a char, so the input is expected to be plain ASCII
		// Base64 text.
		while ((chars = is.read()) != -1) {
			sb.append((char) chars);
		}
		String publicKeyString = sb.toString();
		is.close();

		ASN1InputStream asn1is = new ASN1InputStream(Base64
				.decode(publicKeyString));
		DERObject obj = asn1is.readObject();
		
		// A public key sequence holds just the modulus and exponent, so any other size is parsed
		// as a private key, and a private key file therefore also yields its public half.
		if (((ASN1Sequence) obj).size() == 2) {
			RSAPublicKeyStructure pub = new RSAPublicKeyStructure((ASN1Sequence) obj);
			return new RSAKeyParameters(false, pub.getModulus(), pub.getPublicExponent());
		}
		RSAPrivateKeyStructure rsa = new RSAPrivateKeyStructure((ASN1Sequence) obj);
		
		return new RSAKeyParameters(false, rsa.getModulus(),
				rsa.getPublicExponent());
	}

	public static RSAPrivateCrtKeyParameters readPrivateKey(InputStream is)
			throws IOException {
		int chars;
		StringBuffer sb = new StringBuffer();
		while ((chars = is.read()) != -1)
			sb.append((char) chars);
		String privateKeyString = sb.toString();
		is.close();

		ASN1InputStream asn1is = new ASN1InputStream(Base64
				.decode(privateKeyString));
		DERObject obj = asn1is.readObject();
		
		RSAPrivateKeyStructure rsa = new RSAPrivateKeyStructure((ASN1Sequence) obj);
		
		BigInteger mod = rsa.getModulus();
		BigInteger pubExp = rsa.getPublicExponent();
		
		BigInteger privExp = rsa.getPrivateExponent();
		BigInteger p1 = rsa.getPrime1();
		BigInteger p2 = rsa.getPrime2();
		BigInteger exp1 = rsa.getExponent1();
		BigInteger exp2 = rsa.getExponent2();
		BigInteger crtCoef =  rsa.getCoefficient();
		
		// All eight CRT fields are taken from the parsed structure as stored; none are recomputed.
		return new RSAPrivateCrtKeyParameters(
				mod, pubExp, privExp, p1, p2, exp1, exp2, crtCoef);
	}
}
