/*
 * Holds one font's name, its letters and its parsed JSON glyph data, and orders fonts by name.
 */
package eu.caltazo.textinflames;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONObject;

final class Font implements Comparator<Font> {
    public String    windowsName;          // = jFontsInfo.optString("name");
    public ArrayList<Letter> arLetters;
    public JSONObject jFontsInfo = null;

    public Font() {
        arLetters = new ArrayList<Letter>();
    }

    public Font(String winName) {
        windowsName = winName;
        // The name's length only sets the list's starting capacity; the list still starts empty.
        arLetters = new ArrayList<Letter>(winName.length());
    }

    @Override
public int compare(Font f1, Font f2) {
    // Both fonts need a non-null windowsName; the order is case-sensitive String order.
    return f1.windowsName.compareTo(f2.windowsName);
}
}
