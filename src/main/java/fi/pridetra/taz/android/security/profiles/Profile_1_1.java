/*
 * Keeps the RSA-PSS signing and verification inherited from Profile_1 and replaces only
 * canonicalization. The same event-by-event rewrite is used, but text made only of whitespace is
 * dropped. This way, indentation and line breaks between elements do not change the resulting
 * string.
 */
package fi.pridetra.taz.android.security.profiles;

import fi.pridetra.taz.android.security.SignatureException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Profile_1_1 extends Profile_1 {

	@Override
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
					// Whitespace-only text is skipped; for example "<a>\n  <b>x</b>\n</a>" becomes
					// "<a><b>x</b></a>", while text inside <b> is kept unchanged.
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
}
