/*
 * Runs the client's signed upload and query calls against a local high-score server, which is
 * started on the uploader's port before each test and stopped after it. The server is given the
 * public key read from the key file, and the client reads the same file through the test's
 * Resources subclass, so both ends use one key pair. The remaining tests sign SOAP envelopes with
 * SimpleSOAPSecurity and check that verification accepts them unchanged and refuses altered ones,
 * and that a Base64-encoded public key can be read.
 */
package fi.pridetra.taz.android.trezrhunt.com.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;

import fi.pridetra.taz.android.security.RSAKeyReader;
import fi.pridetra.taz.android.security.SignatureException;
import fi.pridetra.taz.android.security.SimpleSOAPSecurity;
import fi.pridetra.taz.android.trezrhunt.HighScoreValue;
import fi.pridetra.taz.android.trezrhunt.R;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.spongycastle.asn1.x509.RSAPublicKeyStructure;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.spongycastle.util.encoders.Base64;

import stubs.highscore.HighScoreServer;

/**
 * The client's signed upload and query round trip against the high-score stand-in, on a plain JVM.
 */
public class OfflineHighScoreUploaderTest {
	/**
	 * RSAKeyReader reads both the private key for signing and the public key for verifying from
	 * this one file.
	 */
	private static final String KEY = "src/main/res/raw/key";

	private HighScoreServer server;
	/** Serves res/raw/key from the source tree, as the app's resources would. */
	private final Resources res = new Resources((ClassLoader) null) {
		@Override
		public InputStream openRawResource(int id) {
			assertEquals(R.raw.key, id);
			try {
				return new FileInputStream(KEY);
			} catch (FileNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	};

	@Before
	public void startServer() throws Exception {
		server = new HighScoreServer(RSAKeyReader.readPublicKey(new FileInputStream(KEY)));
		server.start(OfflineHighScoreUploader.PORT);
	}

	@After
	public void stopServer() {
		// Stopping the server after each test frees the port for the next test's server.
		server.stop();
	}

	@Test
	public void uploadedScoresComeBackFilteredAndHighestFirst() {
		// Three uploads are at size 1, difficulty 2, and one is at size 2. Only ABCD and abXY
		// match size 1 and contain "ab" regardless of case, so the query returns two rows, highest
		// score first.
		upload("ABCD", 1, 2, 100, "Anna");
		upload("abXY", 1, 2, 300, "Bert & Co");
		upload("ZZZZ", 1, 2, 500, "Cecilia");
		upload("ABCD", 2, 2, 900, "Dave");

		HighscoreCriteria hsc = new HighscoreCriteria();
		hsc.setGameSize(1);
		hsc.setGameDifficulty(2);
		hsc.setGameCode("ab");
		Vector<?> scores = OfflineHighScoreUploader.getOfflineHighScores(hsc, "localhost", res);
		assertEquals(2, scores.size());
		HighScoreValue first = (HighScoreValue) scores.get(0);
		assertEquals("abXY", first.getGameCode());
		// The ampersand in the player name survives the XML round trip.
		assertEquals("Bert & Co", first.getPlayerName());
		assertEquals(300, first.getScore(), 0);
		assertEquals(1, first.getSize());
		assertEquals(2, first.getDifficulty());
		// The distance 3 is the third constructor argument passed in upload.
		assertEquals(3, first.getDistance());
		assertEquals(100, ((HighScoreValue) scores.get(1)).getScore(), 0);

		// With game-name criteria on and an empty code, the query returns the distinct game codes
		// as strings. ABCD appears once although it was uploaded twice, and the codes are in
		// natural string order, with upper case before lower case.
		hsc.setGameNameCriteria(true);
		hsc.setGameCode("");
		assertEquals(Arrays.asList("ABCD", "ZZZZ", "abXY"),
				OfflineHighScoreUploader.getOfflineHighScores(hsc, "localhost", res));
	}

	@Test
	public void anEncodedPublicKeyIsRead() throws Exception {
		RSAPrivateCrtKeyParameters key = RSAKeyReader.readPrivateKey(new FileInputStream(KEY));
		// Re-encodes the private key's modulus and public exponent as an ASN.1 RSA public key in
		// Base64, the form that readPublicKey must accept.
		byte[] encoded = Base64.encode(new RSAPublicKeyStructure(key.getModulus(), key.getPublicExponent()).getEncoded());
		RSAKeyParameters publicKey = RSAKeyReader.readPublicKey(new ByteArrayInputStream(encoded));
		assertEquals(key.getModulus(), publicKey.getModulus());
		assertEquals(key.getPublicExponent(), publicKey.getExponent());
	}

	@Test
	public void eachProfileRefusesAnAlteredAttribute() throws Exception {
		// Under each of the three profiles, changing the unit attribute from m to km after signing
		// must make verification fail.
		for (String profile : new String[] { "1", "1.1", "2" }) {
			String signed = sign("<highScore unit=\"m\"><score>5</score></highScore>", profile);
			assertTrue(profile, verify(signed));
			assertFalse(profile, verify(signed.replace("unit=\"m\"", "unit=\"km\"")));
		}
	}

	@Test
	public void anElementAddedAfterTheFirstInTheBodyIsRefused() throws Exception {
		String signed = sign("<highScore><score>5</score></highScore>", "2");
		// Appending a second element after the first one in the Body must make verification fail
		// under profile 2.
		assertFalse(verify(signed.replace("</highScore>", "</highScore><score>9</score>")));
	}

	/**
	 * Fails if signing and verifying an empty Body take longer than 20 s.
	 */
	@Test(timeout = 20000)
	public void anEmptyBodyIsSigned() throws Exception {
		assertTrue(verify(sign("", "2")));
	}

	@Test
	public void aMessageWithoutHeaderOrSignatureIsASignatureError() throws Exception {
		String message = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<score>5</score></soapenv:Body></soapenv:Envelope>";
		// Signing needs a Header element, so an envelope without one must raise
		// SignatureException.
		try {
			new SimpleSOAPSecurity().signMessage(message, RSAKeyReader.readPrivateKey(new FileInputStream(KEY)), "2");
			fail("signed without a Header");
		} catch (SignatureException e) {
		}
		// Verifying a message that has no signature must throw rather than return false.
		try {
			verify(message);
			fail("verified without a signature");
		} catch (SignatureException e) {
		}
	}

	/** A request with the given body, signed as the client signs it. */
	private static String sign(String body, String profile) throws Exception {
		return new SimpleSOAPSecurity().signMessage("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Header></soapenv:Header><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>",
				RSAKeyReader.readPrivateKey(new FileInputStream(KEY)), profile);
	}

	private static boolean verify(String message) throws Exception {
		return new SimpleSOAPSecurity().verifyMessage(message, RSAKeyReader.readPublicKey(new FileInputStream(KEY)));
	}

	/**
	 * All uploads use the same fixed constructor numbers, so only the code, size, difficulty,
	 * score and name differ between them. Each upload must report success.
	 */
	private void upload(String gameCode, int size, int difficulty, double score, String name) {
		HighScoreValue hsv = new HighScoreValue(score, 60000, 3, 10);
		hsv.setGameCode(gameCode);
		hsv.setSize(size);
		hsv.setDifficulty(difficulty);
		hsv.setPlayerName(name);
		assertTrue(OfflineHighScoreUploader.upload(hsv, "localhost", false, res, "123456789012345"));
	}
}
