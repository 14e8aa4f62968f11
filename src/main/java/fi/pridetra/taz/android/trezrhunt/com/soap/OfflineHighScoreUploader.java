/*
 * Talks to the high score service over HTTP with signed SOAP envelopes. upload builds an insert
 * envelope with getInsertMessage, and getOfflineHighScores builds a query with
 * getOfflineHighScoreMessage. Both sign the text with a private key from R.raw.key, check that
 * signature locally with the public key from the same resource, and POST it to a fixed port and
 * path. Query responses go to parseHighScores or parseGameNames, chosen by the criteria's
 * game-name flag. All methods are static with no shared state, and failures come back as false or
 * null rather than exceptions.
 */
package fi.pridetra.taz.android.trezrhunt.com.soap;

import android.content.res.Resources;

import fi.pridetra.taz.android.security.RSAKeyReader;
import fi.pridetra.taz.android.security.SimpleSOAPSecurity;
import fi.pridetra.taz.android.trezrhunt.HighScoreValue;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.util.MD5;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class OfflineHighScoreUploader {

	/** Licensor ID. */
    public static final String LICENSOR_ID = "TAZ";
	/** Max amount of game names requested. */
	private static final int MAX_GAME_NAME_RESULTS = 20;
	/** Max amount of high scores requested. */
	private static final int MAX_HIGH_SCORE_RESULTS = 50;
	/** The port in the server to connect to. */
	public static final int PORT = 8080;
	/** Security profile ID. */
	private static final String SECURITY_PROFILE_ID = "2";

	/**
	 * Uploads high score to the server.
	 * @param hsv High score to be uploaded.
	 * @param server Server URL. Should not contain header, port or path.
	 * @param multiplayer True if high score is from a multiplayer game, false otherwise.
	 * @param res Resource from which RSA keys are loaded.
	 * @return True if upload succeeded, false otherwise.
	 */
	public static boolean upload(HighScoreValue hsv, String server, boolean multiplayer, Resources res, String imei) {
		// Stays false unless the server answers HTTP 200, so an early return or a caught exception
		// reports failure.
		boolean succeeded = false;
		try {
			SimpleSOAPSecurity signer = new SimpleSOAPSecurity();
			// Both keys come from the same raw resource, each read through its own stream from
			// openRawResource.
			RSAPrivateCrtKeyParameters privateKey = RSAKeyReader.readPrivateKey(res.openRawResource(R.raw.key));
	        RSAKeyParameters publicKey = RSAKeyReader.readPublicKey(res.openRawResource(R.raw.key));

			URL url = new URL("http://"+server+":"+PORT+"/TAZServer/HighScoreService");
			System.out.println("Connecting to url: "+url);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			// Needed before getOutputStream is allowed, since the signed envelope is sent as the
			// request body.
			conn.setDoOutput(true);
			System.out.println("Connected to url: "+conn.getURL());

			// Create message XML
			String message = getInsertMessage(hsv, multiplayer, imei);
			// Sign request
			String signedMessage = signer.signMessage(message, privateKey, SECURITY_PROFILE_ID);
			// The signature is checked before anything is written, and a failed check returns
			// false without contacting the server.
			if (!signer.verifyMessage(signedMessage, publicKey)) {
				System.out.println("Invalid message!");
				return succeeded;
			}
			System.out.println("Valid message.");
			
			// Content-Length uses the length of this byte array, not of the string, so the header
			// matches the bytes written below.
			byte[] msgBytes = signedMessage.getBytes();
		    
		    // Method and headers must be set before getOutputStream opens the connection;
		    // HttpURLConnection rejects them afterwards.
		    conn.setRequestProperty("Content-type", "text/xml; charset=utf-8");
		    conn.setRequestMethod("POST");
		    conn.setRequestProperty("Content-Length", Integer.toString(msgBytes.length));
		    
		    OutputStream out = conn.getOutputStream();
		    out.write(msgBytes);
		    out.flush();
		    // Closing the stream ends the request body before the status is read.
		    out.close();

		    System.out.println("");
			System.out.println("Message sent:");
			System.out.println(signedMessage);
		
		    // Only exactly 200 counts as success, so any other 2xx code also reports false.
		    int responseCode = conn.getResponseCode();
		    if (responseCode == HttpURLConnection.HTTP_OK) {
		    	succeeded = true;
		    } else {
		    	conn.getResponseMessage();
		    }
		} catch (Throwable t) {
			// Catches any Throwable, including key-reading and I/O errors, prints it and falls
			// through to return false.
			t.printStackTrace();
		}
		return succeeded;
	}

    /**
     * Returns a Vector of HighScoreValue for score queries or of String for game-name queries,
     * hence the wildcard; null means a failed signature check, a non-200 answer, an exception or a
     * parse error.
     */
    public static Vector<?> getOfflineHighScores(HighscoreCriteria criteria, String server, Resources res) {
        Vector<?> highScores = null;

        // sign the whole soap message
        SimpleSOAPSecurity signer = new SimpleSOAPSecurity();

        try {
            RSAPrivateCrtKeyParameters privateKey = RSAKeyReader.readPrivateKey(res.openRawResource(R.raw.key));
            RSAKeyParameters publicKey = RSAKeyReader.readPublicKey(res.openRawResource(R.raw.key));

            URL url = new URL("http://" + server + ":" + PORT + "/TAZServer/HighScoreService");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);

            // Create message XML
            String message = getOfflineHighScoreMessage(criteria);

            // Sign request
            String signedMessage = signer.signMessage(message, privateKey, SECURITY_PROFILE_ID);
            if (!signer.verifyMessage(signedMessage, publicKey)) {
                // highScores is still null here, so a failed check returns null.
                return highScores;
            }

            byte[] msgBytes = signedMessage.getBytes();

            conn.setRequestProperty("Content-type", "text/xml; charset=utf-8");
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", Integer.toString(msgBytes.length));

            OutputStream out = conn.getOutputStream();
            out.write(msgBytes);
            out.flush();
            out.close();

            // send the request
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                System.out.println("Error code: " + responseCode);
                System.out.println("Error message: " + conn.getResponseMessage());
                return highScores;
            }

            // parse data to objects...
            InputStream in = conn.getInputStream();
            // The same flag picked the request element in getOfflineHighScoreMessage, so the
            // parser matches the shape of the response.
            highScores = criteria.isGameNameCriteria() ? parseGameNames(in) : parseHighScores(in);
        }
        catch (Exception e) {
            // Only Exception is caught here, so an Error reaches the caller; the parsers catch
            // their own failures and return null.
            e.printStackTrace();
        }

        return highScores;
    }

    /** Escapes XML special characters in a value written into a message. */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // & must be replaced first, otherwise the & inside each &lt; or &gt; would be escaped
        // again; "a<b & c" becomes "a&lt;b &amp; c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Optional criteria fields are written only when non-null, always in the same element order.
     */
    private static String getOfflineHighScoreMessage(HighscoreCriteria hsc) {
        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://web.highscores.example/\">";
        xml += "<soapenv:Header></soapenv:Header>";
        xml += "<soapenv:Body>";

        // The flag chooses a game code query or a high score query, and the closing tags further
        // down must mirror this choice.
        if (hsc.isGameNameCriteria()) {
            xml += "<web:getGameCodes>";
        }
        else {
            xml += "<web:getOfflineHighScores>";
        }

        xml += "<criteria>";

        if (hsc.getClientId() != null) {
            xml += "<clientId>" + escapeXml(hsc.getClientId()) + "</clientId>";
        }
        if (hsc.getCountryCodes() != null) {
            // One countryCode element per list entry; each entry is cast to String, so any other
            // type throws ClassCastException, which the caller catches.
            for (int i = 0; i < hsc.getCountryCodes().size(); i++) {
                xml += "<countryCode>" + escapeXml((String) hsc.getCountryCodes().get(i)) + "</countryCode>";
            }
        }
        if (hsc.getGameCode() != null) {
            xml += "<gameCode>" + escapeXml(hsc.getGameCode()) + "</gameCode>";
        }
        if (hsc.getGameDifficulty() != null) {
            // Integer values are written in their toString form and need no escaping.
            xml += "<gameDifficulty>" + hsc.getGameDifficulty() + "</gameDifficulty>";
        }
        if (hsc.getGameSize() != null) {
            xml += "<gameSize>" + hsc.getGameSize() + "</gameSize>";
        }
        // Type and version are fixed on every query; gameTypeId 1 matches the single-player insert
        // message.
        xml += "<gameTypeId>1</gameTypeId>";
        xml += "<gameVersion>1.0.0</gameVersion>";
        if (hsc.getPlayerName() != null) {
            xml += "<playerName>" + escapeXml(hsc.getPlayerName()) + "</playerName>";
        }

        // The cap comes from the class constants: 20 for game names, 50 for scores.
        if (hsc.isGameNameCriteria()) {
        	xml += "<maxResults>" + MAX_GAME_NAME_RESULTS + "</maxResults>";
            xml += "</criteria>";
            xml += "</web:getGameCodes>";
        }
        else {
        	xml += "<maxResults>" + MAX_HIGH_SCORE_RESULTS + "</maxResults>";
            xml += "</criteria>";
            xml += "</web:getOfflineHighScores>";
        }


        xml += "</soapenv:Body>";
        xml += "</soapenv:Envelope>";

        return xml;
    }

	/**
	 * Composes SOAP request message from high score.
	 * @param hsv High score to be sent.
	 * @param multiplayer True for multiplayer, false for single-player.
	 * @return The SOAP message.
	 */
	private static String getInsertMessage(HighScoreValue hsv, boolean multiplayer, String imei) {
		// The branches differ in operation name, gameTypeId (2 or 1), the name element (name or
		// playerName) and extra fields: gameLength, gameType and licensorId for multiplayer;
		// countryCode, clientId and travelledDistance for single player.
		String message;
		if (multiplayer) { 
			/* Multiplayer high score */
			message  = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://web.highscores.example/\">";
			message += "<soapenv:Header></soapenv:Header>";
			message += "<soapenv:Body>";
			message += "<web:insertMultiplayerHighScore>";
			message += "<highScore>";
			message += "<gameCode>" + escapeXml(hsv.getGameCode()) + "</gameCode>";
			message += "<gameDifficulty>" + hsv.getDifficulty() + "</gameDifficulty>";
			message += "<gameSize>" + hsv.getSize() + "</gameSize>";
			message += "<gameTypeId>2</gameTypeId>";
			message += "<gameVersion>1.0.0</gameVersion>";
			message += "<licensorId>" + LICENSOR_ID + "</licensorId>";
			message += "<origoLatitude>" + hsv.getOrigoLat() + "</origoLatitude>";
			message += "<origoLongitude>" + hsv.getOrigoLng() + "</origoLongitude>";
			message += "<name>" + escapeXml(hsv.getPlayerName()) + "</name>";
			message += "<score>" + hsv.getScore() + "</score>";
			message += "<gameLength>" + hsv.getGameLength() + "</gameLength>";
			message += "<gameType>" + hsv.getGameType() + "</gameType>";
			message += "</highScore>";
			message += "</web:insertMultiplayerHighScore>";
			message += "</soapenv:Body>";
			message += "</soapenv:Envelope>";
		} else {
			/* Singleplayer high score */
			MD5 md5 = new MD5(imei);
			message  = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://web.highscores.example/\">";
			message += "<soapenv:Header></soapenv:Header>";
			message += "<soapenv:Body>";
			message += "<web:insertOfflineHighScore>";
			message += "<highScore>";
			// The country code is the same fixed value for every player.
			message += "<countryCode>FI</countryCode><!-- comment -->";
			message += "<gameCode>" + escapeXml(hsv.getGameCode()) + "</gameCode>";
			message += "<gameDifficulty>" + hsv.getDifficulty() + "</gameDifficulty>";
			message += "<gameSize>" + hsv.getSize() + "</gameSize>";
			message += "<gameTypeId>1</gameTypeId>";
			message += "<gameVersion>1.0.0</gameVersion>";
			message += "<clientId>" + md5.asHex() + "</clientId>"; // MD5 hash of ID
			message += "<origoLatitude>" + hsv.getOrigoLat() + "</origoLatitude>";
			message += "<origoLongitude>" + hsv.getOrigoLng() + "</origoLongitude>";
			message += "<playerName>" + escapeXml(hsv.getPlayerName()) + "</playerName>";
			message += "<score>" + hsv.getScore() + "</score>";
			message += "<travelledDistance>" + hsv.getDistance() + "</travelledDistance>";
			message += "</highScore>";
			message += "</web:insertOfflineHighScore>";
			message += "</soapenv:Body>";
			message += "</soapenv:Envelope>";
		}
		return message;
	}

	/**
	 * Each highScore start tag creates a fresh HighScoreValue, text events fill the field named by
	 * the latest start tag, and each highScore end tag appends the value; unknown tags are
	 * ignored.
	 */
	private static Vector<HighScoreValue> parseHighScores(InputStream in) {
		Vector<HighScoreValue> highScores = new Vector<HighScoreValue>();

		try {
			Reader reader = new InputStreamReader(in);

			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(reader);

			HighScoreValue hsv = null;
			String tagName = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// eventType is refreshed at the top of each pass and the parser advances at the
				// bottom, so the switch sees the current event.
				eventType = parser.getEventType();
				switch (eventType) {
					case XmlPullParser.START_TAG: {
						tagName = parser.getName();
						if (tagName.equalsIgnoreCase("highScore")) {
	                        System.out.println("Creating new value");
	                        hsv = new HighScoreValue();
						}
					}
						break;
					case XmlPullParser.TEXT: {
						// Text before the first highScore element, or after an end tag, has no
						// target and is skipped.
						if (tagName != null && hsv != null) {
	                        if (tagName.equalsIgnoreCase("gameCode")) {
	                            hsv.setGameCode(parser.getText());
	                        }
	                        else if (tagName.equalsIgnoreCase("gameDifficulty")) {
	                            // Difficulty and size use Integer.parseInt, so a value such as
	                            // "3.0" throws and the whole parse returns null.
	                            hsv.setDifficulty(Integer.parseInt(parser.getText()));
	                        }
	                        else if (tagName.equalsIgnoreCase("gameSize")) {
	                            hsv.setSize(Integer.parseInt(parser.getText()));
	                        }
	                        else if (tagName.equalsIgnoreCase("playerName")) {
	                        	String name = parser.getText();
	                        	// Names longer than 10 characters keep only their first 10, e.g.
	                        	// "Alexandrina" becomes "Alexandrin".
	                        	if (name.length() > 10) {
	                        		name = name.substring(0, 10);
	                        	}
	                            hsv.setPlayerName(name);
	                        }
	                        else if (tagName.equalsIgnoreCase("score")) {
	                            // Score and distance are parsed as double and truncated toward
	                            // zero, so "1500.0" gives 1500 and "12.7" gives 12.
	                            hsv.setScore((int) Double.parseDouble(parser.getText()));
	                        }
	                        else if (tagName.equalsIgnoreCase("travelledDistance")) {
	                            hsv.setDistance((int) Double.parseDouble(parser.getText()));
	                        }
						}
					}
						break;
					case XmlPullParser.END_TAG: {
						// Clearing tagName keeps whitespace between elements from being assigned
						// to the tag that just closed.
						tagName = null;
						if (parser.getName().equalsIgnoreCase("highScore")) {
							highScores.addElement(hsv);
							System.out.println("Adding highscore, "+highScores.size()+" scores parsed");
						}
					}
						break;
				}
				parser.next();
			}

		} catch (Throwable t) {
			t.printStackTrace();
			// Any failure discards the partial list and returns null; the finally block still
			// closes the stream on every path.
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
		
		System.out.println(highScores.size()+" high scores parsed");
		return highScores;
	}

    /**
     * Collects, in document order, the text of every element named exactly "return", compared
     * case-sensitively unlike parseHighScores.
     */
    private static Vector<String> parseGameNames(InputStream in) {
        final Vector<String> names = new Vector<String>();

        try {
            final Reader reader = new InputStreamReader(in);

            final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(reader);

            String rootTag = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG: {
                        if (rootTag == null) {
                            rootTag = parser.getName();
                        }
                        if (parser.getName().equals("return")) {
                            // Steps onto the event after the start tag, which for
                            // <return>name</return> is the text node holding the name.
                            parser.next();

                            names.addElement(parser.getText());
                        }
                    }
                    break;
                }
                // Advancing and then rereading eventType lets the loop stop as soon as
                // END_DOCUMENT is reached.
                parser.next();
                eventType = parser.getEventType();
            }
        }
        catch (Throwable t) {
            // Any failure returns null without logging; the stream is still closed below.
            return null;
        }
        finally {
            try {
                in.close();
            }
            catch (IOException e) {
                // ignore
            }
        }

        return names;
    }
}
