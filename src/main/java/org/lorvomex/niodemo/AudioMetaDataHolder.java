/*
 * Collects a song's metadata in a map keyed by display name and renders it as one CSV line or one
 * XML song element. The int constants index META_NAMES, which turns each of them into its map key,
 * so set(int) and set(Object) with the matching name reach the same entry. Both renderers walk
 * LEGEND in its order, which fixes the column and element order and leaves out fields such as file
 * type and equalizer setting even when they are set.
 */
package org.lorvomex.niodemo;

import java.util.HashMap;
import java.util.Map;

/**
 *  Metadata-Summenobjekt für einen Songdatensatz.
 */
public class AudioMetaDataHolder {

    /** Titel des Songs */
    public static final int TITLE = 1;
    /** Filename ohne Pfad */
    public static final int FILENAME = 2;
    /** Album, in dem der Song erschienen ist*/
    public static final int ALBUM = 3;
    /** Artist */
    public static final int ARTIST = 4;
    /** Genre */
    public static final int GENRE = 5;
    /** Dateityp */
    public static final int FILETYPE = 6;
    /** Equalizer Voreinstellung */
    public static final int EQ_SETTING = 7;
    /** Kommentar */
    public static final int COMMENT = 8;
    
    public static final int COMPOSER = 12;

    public static final String[] META_NAMES;
    static {
        // Size 13 lets COMPOSER (12) serve as an index; slots 0 and 9 to 11 stay null, so set(int)
        // with those indices stores under a null key, and indices outside 0 to 12 throw
        // ArrayIndexOutOfBoundsException.
        META_NAMES = new String[13];
        META_NAMES[TITLE] = "Title";
        META_NAMES[FILENAME] = "Filename";
        META_NAMES[ALBUM] = "Album";
        META_NAMES[ARTIST] = "Artist";
        META_NAMES[GENRE] = "Genre";
        META_NAMES[FILETYPE] = "Filetype";
        META_NAMES[EQ_SETTING] = "Equalizersetting";
        META_NAMES[COMMENT] = "Comment";
        META_NAMES[COMPOSER] = "Composer";
    }

    /** Liste der im CSV- bzw. XML-Format auszugebenden Felder */
    public static final String[] LEGEND
        = new String[] { META_NAMES[TITLE],
                         META_NAMES[ALBUM],
                         META_NAMES[ARTIST],
                         META_NAMES[COMPOSER],
                         META_NAMES[GENRE],
                         META_NAMES[COMMENT],
                         META_NAMES[FILENAME] };
    /**
     * Keys are META_NAMES strings or any key the caller passes; the CSV and XML output only sees
     * entries stored under the names in LEGEND.
     */
    protected Map objects = new HashMap(13);

    public void set(int index, Object obj) {
        objects.put(META_NAMES[index], obj);
    }

    public void set(Object key, Object obj) {
        objects.put(key, obj);
    }

    public Object get(int index) {
        return objects.get(META_NAMES[index]);
    }

    public Object get(Object key) {
        return objects.get(key);
    }

    /** Ausgabe des Songdatensatzes als Zeichenkette im CSV-Format.
     *
     *  @return das Einzelfeld als Zeile im CSV-Format.
     */
    public String toCSVString() {
        StringBuffer result = new StringBuffer(120);

        for (int idx = 0; idx < LEGEND.length; ++idx) {
            Object obj = objects.get(LEGEND[idx]);

            // A comma precedes every field but the first even when the field has no value, so each
            // line always has six commas, and a missing album gives "Title",,"Artist",...
            if (idx > 0) {
                result.append(',');
            }
            if (obj != null) {
                // Quotes inside a value are doubled, as in CSV: He said "hi" becomes "He said
                // ""hi""".
                result.append('"').append(obj.toString().replace("\"", "\"\"")).append('"');
            }
        }
        result.append("\r\n");
        return result.toString();
    }

    /** Ausgabe des Songdatensatzes als Zeichenkette im XML-Format.
     *
     *  @return das Einzelfeld als song-Element im XML-Format.
     */
    public String toXMLString() {
        StringBuffer result = new StringBuffer(120);

        result.append("\t<song>\r\n");
        for (int idx = 0; idx < LEGEND.length; ++idx) {
            Object obj = objects.get(LEGEND[idx]);

            if (obj != null) {
                result.append("\t\t<").append(LEGEND[idx]).append('>');
                // The ampersand is replaced first so that the ampersands of the later &lt; and
                // &gt; are not escaped again; quotes stay as they are, and fields without a value
                // produce no element at all.
                result.append(obj.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</");
                result.append(LEGEND[idx]).append(">\r\n");
            }
        }
        result.append("\t</song>\r\n");
        return result.toString();
    }

    public String toString() {
        return objects.toString();
    }
}
