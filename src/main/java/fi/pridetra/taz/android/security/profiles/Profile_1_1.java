package fi.pridetra.taz.android.security.profiles;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Profile_1_1 extends Profile_1 {

	@Override
	public String canonicalizeXml(String xmlString) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			byte[] xmlBytes = xmlString.getBytes();
			ByteArrayInputStream is = new ByteArrayInputStream(xmlBytes);
			parser.setInput(is, "UTF-8");

			// Loop through the individual events
			StringBuffer sb = new StringBuffer();
			String rootTag = null;
			boolean endTagFound = false;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT && !endTagFound) {
				switch (parser.getEventType()) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (rootTag == null)
						rootTag = parser.getName();
					sb.append("<");
					sb.append(parser.getName());
					if (parser.isEmptyElementTag()) {
						sb.append("/");
					}
					sb.append(">");
					break;
				case XmlPullParser.END_TAG:
					sb.append("</");
					sb.append(parser.getName());
					sb.append(">");
					if (parser.getName().equals(rootTag))
						endTagFound = true;
					break;
				case XmlPullParser.TEXT:
					if (!parser.isWhitespace()) {
						sb.append(parser.getText());
					}
					break;
				}
				parser.next();
			}

			return sb.toString();
		} catch (XmlPullParserException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return null;
	}
}
