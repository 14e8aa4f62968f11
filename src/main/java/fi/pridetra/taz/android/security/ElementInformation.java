/*
 * Holds where a start tag was found in a message and its exact text; -1 and null mean not found.
 */
package fi.pridetra.taz.android.security;

public class ElementInformation {
	private int startIndex = -1;
	private String startElement = null;

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public String getStartElement() {
		return startElement;
	}

	public void setStartElement(String startElement) {
		this.startElement = startElement;
	}
}
