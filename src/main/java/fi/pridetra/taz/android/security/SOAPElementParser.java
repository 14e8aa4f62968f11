/*
 * Finds a named element in raw SOAP text by plain string search and cuts out its contents, without
 * an XML parser.
 */
package fi.pridetra.taz.android.security;

public class SOAPElementParser {
	public String parseElementContents(String soapMessage,
			ElementInformation elementInfo) {
		if (elementInfo.getStartElement() == null) {
			return null;
		}

		// The closing tag comes from the start tag, e.g. "<soap:Body>" gives "</soap:Body>", and
		// its first occurrence anywhere in the message is used; if there is none, null is
		// returned.
		String endElement = "</"
				+ elementInfo.getStartElement().substring(1);
		int endElementEndInd = soapMessage.indexOf(endElement);

		String s;
		if (endElementEndInd == -1) {
			s = null;
		} else {
			endElementEndInd += endElement.length();
			// Example: in "<a><soap:Body>X</soap:Body></a>" the start tag is at 3 with length 11
			// and the end tag is at 15, so the contents are substring(14, 15) = "X".
			s = soapMessage.substring(elementInfo.getStartIndex()
					+ elementInfo.getStartElement().length(), endElementEndInd
					- endElement.length());
		}
		return s;
	}

	public String parseElementContents(String soapMessage, String elementName) {
		ElementInformation elementInfo = findStartElement(soapMessage,
				elementName);
		return parseElementContents(soapMessage, elementInfo);
	}

	public ElementInformation findStartElement(String soapMessage,
			String elementName) {
		ElementInformation info = new ElementInformation();

		// This matches only a name directly followed by '>', so a tag that carries attributes is
		// not found.
		int endIndex = soapMessage.indexOf(elementName + ">");
		if (endIndex == -1) {
			return info;
		}
		endIndex += elementName.length() + 1;
		// The search walks back from the matched '>' to the nearest '<', which picks up any
		// namespace prefix in the start tag.
		for (int ind = endIndex - 1; ind >= 0; ind--) {
			if (soapMessage.charAt(ind) == '<') {
				info.setStartIndex(ind);
				break;
			}
		}
		info.setStartElement(soapMessage.substring(info.getStartIndex(),
				endIndex));
		return info;
	}
}
