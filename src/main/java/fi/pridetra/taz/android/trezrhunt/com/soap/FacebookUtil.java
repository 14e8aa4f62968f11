/*
 * Offers one static helper that walks a string character by character, swapping nine listed
 * characters for their %XX escapes; a null argument returns null.
 */
package fi.pridetra.taz.android.trezrhunt.com.soap;

public class FacebookUtil {

    /**
     * Percent-encodes a fixed set of characters in the string.
     */
    public static String urlEncode(String string) {
        if(string != null) {
            StringBuffer resultStr = new StringBuffer(string.length());
            for(int ix=0; ix < string.length(); ix++) {
                char tmpChar = string.charAt(ix);
                switch(tmpChar) {
                    case ' ': resultStr.append("%20"); break;
                    case '/': resultStr.append("%2F"); break;
                    case '?': resultStr.append("%3F"); break;
                    case '#': resultStr.append("%23"); break;
                    case '=': resultStr.append("%3D"); break;
                    case '-': resultStr.append("%2D"); break;
                    case ':': resultStr.append("%3A"); break;
                    case '\r': resultStr.append("%0D"); break;
                    case '\n': resultStr.append("%0A"); break;
                    // Everything else, including '%', '&', '+' and non-ASCII letters, is copied as
                    // is, so "a b&c" becomes "a%20b&c".
                    default: resultStr.append(tmpChar); break;
                }
            }
            return resultStr.toString();
        }
        else {
            return null;
        }
    }
}
