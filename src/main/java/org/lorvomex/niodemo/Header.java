/*
 * Reads and writes little-endian chunk headers that begin with a four-byte signature and a
 * four-byte size, leaving the rest of the layout to subclasses through readSpecific,
 * writeSpecific, readChildren, getSignature and getSize. There are three read paths: from a mapped
 * region at a given offset, from the channel's current position, and from a buffer, and only the
 * last recurses into nested headers via readChildren. Decoded values are kept in two arrays
 * addressed by the index constants, ints 0 to 17 and objects 100 to 103, and are reached through
 * get, getInt and set. asInt and asString convert between four-character tags and their int form.
 */
package org.lorvomex.niodemo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Basisklasse für alle Formate, die in Form von verschachtelten Dateiabschnitten
 * geliefert werden.
 * <p>
 * Die Eigenschaften des Headers werden als int- oder Objekt-Arrays vorgehalten.
 * Die konkrete Belegung dieser Eigenschaften und die Serialisierung geschieht
 * in den abgeleiteten Klassen.
 * </p>
 */
public abstract class Header {
    /**
     * Indices 0 to 17 address intValues and 100 to 103 address objValues; every accessor rejects
     * the gap from 18 to 99.
     */
    public static final int SIGNATURE = 0;
    public static final int SIZE = 1;
    public static final int TOTAL_SIZE = 2;
    public static final int LIST_TYPE = 3;
    public static final int NUM_ENTRIES = 4;
    public static final int NUM_ATTRIBUTES = 5;
    public static final int IDENTIFIER = 6;
    public static final int VBR = 7;
    public static final int LENGTH = 8;
    public static final int YEAR = 9;
    public static final int TRACK = 10;
    public static final int ENCODING = 11;
    public static final int BITRATE = 12;
    public static final int VOLUME = 13;
    public static final int START = 14;
    public static final int END = 15;
    public static final int FILE_SIZE = 16;
    public static final int DATA_TYPE = 17;

    public static final int START_INT_INDEX = SIGNATURE;
    public static final int END_INT_IDX = DATA_TYPE;

    public static final int CREATE_DATE = 100;
    public static final int MODIFIED_DATE = 101;
    public static final int LAST_DATE = 102;
    public static final int DATA = 103;

    public static final int START_OBJ_INDEX = CREATE_DATE;
    public static final int END_OBJ_IDX = DATA;

    /** Internes Array für die Ganzzahl-Eigenschaften ({@link #START_INT_INDEX} bis
     *  {@link #END_INT_IDX}).
     */
    protected int[] intValues = new int [END_INT_IDX - START_INT_INDEX + 1];

    /** Internes Array für die Objekt-Eigenschaften ({@link #START_OBJ_INDEX} bis
     *   {@link #END_OBJ_IDX}).
     */
    protected Object[] objValues = new Object [END_OBJ_IDX - START_OBJ_INDEX + 1];

    /** Differenz in Sekunden zwischen dem 1.1.1970 und dem 1.1.1904. */
    protected static int dateDelta;

    static {
        // Because the second calendar is a clone, both carry the same time of day from
        // getInstance, so the difference is whole days: 24107 days times 86400 gives 2082844800
        // seconds, which still fits in an int.
        Calendar tmpCal1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        tmpCal1.set(1970, Calendar.JANUARY, 1);
        Calendar tmpCal2 = (Calendar) tmpCal1.clone();
        tmpCal2.set(1904, Calendar.JANUARY, 1);
        dateDelta = (int)((tmpCal1.getTimeInMillis() - tmpCal2.getTimeInMillis()) / 1000);
    }

    /**
     * Lesen des Headers aus der angegebenen Datei ab der angegebenen Position.
     * Der Bereich wird dazu in den Speicher eingeblendet.
     *
     * @param fileChannel Kanal mit der Datei, aus der der Header gelesen werden
     *        soll.
     * @param readPosition Position des Headers in der Datei.
     * @return die Position hinter dem Header.
     * @throws IOException bei Unterschied zwischen der Soll- und der Ist-Signatur.
     */
    public int read(FileChannel fileChannel, int readPosition) throws IOException {
        // Maps getSize() bytes, the size the subclass expects, rather than the size stored in the
        // file.
        ByteBuffer byteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, readPosition, getSize()).order(ByteOrder.LITTLE_ENDIAN);

        // The signature is checked before anything else is decoded, so a wrong chunk fails with
        // both tags shown in hex and as text.
        intValues[SIGNATURE - START_INT_INDEX] = byteBuffer.getInt();
        if (getSignature() != intValues[SIGNATURE - START_INT_INDEX]) {
            throw new IOException(new StringBuffer("Unexpected signature 0x").append(Integer.toHexString(intValues[SIGNATURE - START_INT_INDEX])).append("(").append(asString(intValues[SIGNATURE - START_INT_INDEX])).append(") where 0x").append(Integer.toHexString(getSignature())).append(" was expected.").toString());
        }
        intValues[SIZE - START_INT_INDEX] = byteBuffer.getInt();
        // The SIZE stored in the file may not exceed the mapped getSize() bytes; a smaller value
        // is accepted.
        if (byteBuffer.capacity() < intValues[SIZE - START_INT_INDEX]) {
            throw new IOException(new StringBuffer("Real header size ").append(intValues[SIZE - START_INT_INDEX]).append(" exceeds the buffer capacity.").toString());
        }
        readSpecific(byteBuffer);
        // Advances by the stored SIZE, not getSize(): a header at 100 with SIZE 24 returns 124,
        // ready to serve as readPosition for the next header.
        return readPosition + intValues[SIZE - START_INT_INDEX];
    }

    /**
     * Lesen des Headers ab der aktuellen Position der angegebenen Datei.
     *
     * @param fileChannel Kanal mit der Datei, aus der der Header gelesen werden
     *        soll.
     * @throws IOException bei Unterschied zwischen der Soll- und der Ist-Signatur.
     */
    public void read(FileChannel fileChannel) throws IOException {
        // Only the eight fixed bytes are read first, because the full length is known only once
        // SIZE is decoded.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(8).order(ByteOrder.LITTLE_ENDIAN);

        fileChannel.read(byteBuffer);
        byteBuffer.rewind();			// von 0 bis 8 verfügbar...
        intValues[SIGNATURE - START_INT_INDEX] = byteBuffer.getInt();
        if (getSignature() != intValues[SIGNATURE - START_INT_INDEX]) {
            throw new IOException(new StringBuffer("Unexpected signature 0x").append(Integer.toHexString(intValues[SIGNATURE - START_INT_INDEX])).append("(").append(asString(intValues[SIGNATURE - START_INT_INDEX])).append(") where 0x").append(Integer.toHexString(getSignature())).append(" was expected.").toString());
        }
        intValues[SIZE - START_INT_INDEX] = byteBuffer.getInt();
        // SIZE must cover the eight bytes already read, and the remaining SIZE minus 8 bytes must
        // fit into what is left of the file; 8L makes the subtraction long. At position 8 in a
        // 30-byte file, a SIZE of 40 needs 32 more bytes but only 22 remain, so it throws.
        if (intValues[SIZE - START_INT_INDEX] < 8
                || intValues[SIZE - START_INT_INDEX] - 8L > fileChannel.size() - fileChannel.position()) {
            throw new IOException(new StringBuffer("Header size ").append(intValues[SIZE - START_INT_INDEX]).append(" does not fit into the file.").toString());
        }

        // The buffer has the full SIZE but starts at position 8, so the remaining SIZE minus 8
        // bytes land at the same offsets they have in the header and readSpecific sees offsets
        // from the header start; the byte order must be set again because a new buffer is
        // big-endian.
        byteBuffer = ((ByteBuffer) ByteBuffer.allocateDirect(intValues[SIZE - START_INT_INDEX]).position(8)).order(ByteOrder.LITTLE_ENDIAN);
        fileChannel.read(byteBuffer);
        // The channel read left the position at the end, so it is reset to 8 for readSpecific to
        // start after signature and size.
        byteBuffer.position(8);
        if (byteBuffer.capacity() < intValues[SIZE - START_INT_INDEX]) {
            throw new IOException(new StringBuffer("Real header size ").append(intValues[SIZE - START_INT_INDEX]).append(" exceeds the buffer capacity.").toString());
        }
        // Unlike the mapped variant, nothing is returned; the channel position is left just after
        // the header.
        readSpecific(byteBuffer);
    }

    /**
     * Schreiben des Headers in die angegebene Datei.
     *
     * @param fileChannel Kanal mit der Datei, in die der Header geschrieben werden
     *        soll.
     * @throws IOException bei Schreibfehlern.
     */
    public void write(FileChannel fileChannel) throws IOException {
        // Writes getSize() as the size, not the value stored in intValues, so the size in the file
        // always matches the subclass layout.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(getSize()).order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putInt(getSignature());
        byteBuffer.putInt(getSize());
        writeSpecific(byteBuffer);
        // rewind sets the position to 0 but keeps the limit at capacity, so all getSize() bytes
        // are written, including zero bytes that writeSpecific leaves untouched.
        byteBuffer.rewind();
        fileChannel.write(byteBuffer);
    }

    /**
     * Lesen des Headers aus dem angegebenen Speicher.
     * <blockquote><pre>
     * <p>Dieser Aufruf erlaubt die Deserialisierung von Headern beim rekursiven
     *    Abarbeiten von nested Headern.</p>
     * </pre></blockquote>
     * @param buffer Zeiger auf den Speicherinhalt, der den Header enthält.
     *        Ausgangssituation ist, daß auf dem Header steht.
     * @throws IOException bei Unterschied zwischen der Soll- und der Ist-Signatur.
     */
    public void read(ByteBuffer buffer) throws IOException {
        // The buffer must be little-endian, and the header must start at index 0, since
        // position(SIZE) below is absolute.
        intValues[SIGNATURE - START_INT_INDEX] = buffer.getInt();
        if (getSignature() != intValues[SIGNATURE - START_INT_INDEX]) {
            throw new IOException(new StringBuffer("Unexpected signature 0x").append(Integer.toHexString(intValues[SIGNATURE - START_INT_INDEX])).append("(").append(asString(intValues[SIGNATURE - START_INT_INDEX])).append(") where 0x").append(Integer.toHexString(getSignature())).append(" was expected.").toString());
        }
        intValues[SIZE - START_INT_INDEX] = buffer.getInt();
        readSpecific(buffer);
        // Slices from SIZE to the limit, giving the children a buffer that again begins at index 0
        // with their header, so they meet the same precondition; a slice is big-endian, hence the
        // order is set again, and the caller's buffer is left at position SIZE.
        buffer = ((ByteBuffer) buffer.position(intValues[SIZE - START_INT_INDEX])).slice().order(ByteOrder.LITTLE_ENDIAN);
        readChildren(buffer);
    }

    /** Lesen der spezifischen Daten aus der Fortsetzung des Headers.
     *  @param buffer die Bytes, aus denen die Header-Spezifika gelesen werden
     *         sollen.
     */
    public abstract void readSpecific(ByteBuffer buffer);

    /** Schreiben der Spezial-Headerdaten.
     *  @param buffer der Bereich, in den geschrieben werden soll.
     */
    public abstract void writeSpecific(ByteBuffer buffer);

    /**
     * Rekursives Lesen der inhärenten Header.
     *
     * @param buffer Zeiger auf den ständig delta-weise im Eingabebereich nachrutschenden
     *        Speicherbereich
     * @throws IOException bei Unterschied zwischen der Soll- und der Ist-Signatur.
     */
    public abstract void readChildren(ByteBuffer buffer) throws IOException;

    /**
     * Signatur des Headers.
     *
     * @return den Identifikations-String als Tag, bzw. in den Integer, standard-codiert.
     */
    public abstract int getSignature();

    /**
     * Header-Größe.
     *
     * @return die Größe, die der Header gemäß der Headerbeschreibung haben muß,
     *         <b>inkl.</b> der Bytes, die vom Format für die Signatur und die
     *         Größenangabe reserviert sind.
     */
    public abstract int getSize();

    /**
     * Ausgabe des Eigenschaftenwertes, mit Einpacken in das zugehörige
     * Wrapper-Objekt.
     *
     * @param index LfdNr und Arrayposition des gesuchten Eigenschaftenwertes.
     * @return den Inhalt der Eigenschaft als Objekt, als Objekt in ein passendes
     *        Wrapper-Objekt eingepackt.
     */
    public Object get(int index) {
        // Object indices are tested first; the two ranges never overlap.
        if (index >= START_OBJ_INDEX && index <= END_OBJ_IDX) {
            return objValues[index - START_OBJ_INDEX];
        }
        if (index < START_INT_INDEX || index > END_INT_IDX) {
            throw new IllegalArgumentException(new StringBuffer("Index ").append(index).append(" is out of range.").toString());
        }
        // Int properties are boxed anew on every call.
        return new Integer(intValues[index - START_INT_INDEX]);
    }

    /**
     * Zum {@link #get Get} analoge Zugriffsmethode für nicht-Objektdaten, d.h.
     * primitive Datentypen (vorerst).
     *
     * @param index LfdNr der gesuchten Eigenschaft.
     * @return Inhalt der Eigenschaft.
     */
    public int getInt(int index) {
        // Only int indices are accepted here; an object index such as DATA throws.
        if (index < START_INT_INDEX || index > END_INT_IDX) {
            throw new IllegalArgumentException(new StringBuffer("Index ").append(index).append(" is out of range.").toString());
        }
        return intValues[index - START_INT_INDEX];
    }

    /**
     * Zum {@link #get Get} analoge Zugriffsmethode für nicht-Objektdaten, d.h.
     * primitive Datentypen (vorerst).
     *
     * @param index LfdNr der gesuchten Eigenschaft.
     * @param value zu setzender Eigenschaftenwert.
     */
    public void set(int index, int value) {
        // Object indices throw here, so object properties can only be set through set(int,
        // Object).
        if (index < START_INT_INDEX || index > END_INT_IDX) {
            throw new IllegalArgumentException(new StringBuffer("Index ").append(index).append(" is out of range.").toString());
        }
        intValues[index - START_INT_INDEX] = value;
    }

    /**
     * Setze den Inhalt der angegebenen Objekteigenschaft.
     * <blockquote><pre>
     * Bei String-Daten wird bei DATA zusätzlich die Länge der Daten in LENGTH eingetragen.
     * </pre></blockquote>
     * @param index Der LfdNr und Arrayposition der zu setzenden Eigenschaft
     * @param value zu setzender Eigenschaftenwert. Bei numerischen Daten muß
     *        das der Wrapper sein.
     */
    public void set(int index, Object value) {
        if (index >= START_OBJ_INDEX && index <= END_OBJ_IDX) {
            objValues[index - START_OBJ_INDEX] = value;
            // LENGTH counts two bytes per character, so "abc" gives 6; DATA values that are not
            // Strings leave LENGTH unchanged.
            if (index == DATA && (value instanceof String)) {
                intValues[LENGTH - START_INT_INDEX] = ((String)value).length() * 2;
            }
            return;
        }
        if (index >= START_INT_INDEX && index <= END_INT_IDX) {
            // The value must be an Integer: anything else throws ClassCastException, and null
            // throws NullPointerException on unboxing.
            intValues[index - START_INT_INDEX] = ((Integer)value).intValue();
            return;
        }
        throw new IllegalArgumentException(new StringBuffer("Index ").append(index).append(" is out of range.").toString());
    }

    public String toString() {
        // The signature is printed as a decimal int, not as tag text.
        return new StringBuffer("Header ").append(getInt(SIGNATURE)).append(" size ").append(getInt(SIZE)).toString();
    }

    /**
     * String mit Tag in Integer verwandeln.
     * @param str der String mit dem Textinhalt.
     * @return Integer mit dem Tag.
     */
    public static int asInt(String str) {
        try {
            // Each character becomes one ISO-8859-1 byte, and the first lands in the low byte:
            // "abcd" gives 0x64636261. Exactly four characters are needed: more throw
            // BufferOverflowException on put, and fewer leave the limit below 4, so getInt throws
            // BufferUnderflowException.
            return ((ByteBuffer) ByteBuffer.allocate(4).put(str.getBytes("ISO8859_1")).order(ByteOrder.LITTLE_ENDIAN).flip()).getInt();
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalArgumentException(new StringBuffer("Can't represent  ").append(str).append(" as int").toString());
        }
    }

    /**
     * Integer mit Tag in String verwandeln.
     *
     * @param value der Integer mit dem Tag.
     * @return String mit dem Textinhalt.
     */
    public static String asString(int value) {
        // Inverse of asInt: the int is written little-endian and its four bytes decoded, so
        // asString(asInt("abcd")) returns "abcd".
        Charset charset = Charset.forName("ISO8859_1");
        return charset.decode((ByteBuffer) ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).flip()).toString();
    }
}
