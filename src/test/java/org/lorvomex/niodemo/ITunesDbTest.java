/*
 * Builds small databases of nested MHBD, MHSD, MHLT/MHIT, MHLP/MHYP/MHIP and MHOD records in a
 * temporary folder, then checks the readers, the CSV and XML exports and the song adder of
 * ITunesDb against them. drive writes two songs and two play lists through skip and close. skip
 * reserves each parent header's place, and close later fills it in with the byte size of
 * everything written after it, so parents must be closed innermost first. The STRINGS, FIELDS and
 * NUMBERS tables both drive the writing and give the expected values in assertSongs and
 * assertPlayLists.
 */
package org.lorvomex.niodemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test lays out its own drive folder, the stand-in for the player, in a temporary folder.
 */
public class ITunesDbTest {

	/**
	 * JUnit gives each test method a new folder, so the drives of different tests never share
	 * files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder ();

	/** MHOD types 1 to 4: title, file name, album, artist. */
	static final String[][] STRINGS = { { "Night Walk", "night walk.mp3", "Dusk & <Dawn>", "Ana Lim" }, { "Río Frío", "rio.mp3", null, "Bo Ek" } };
	/** MHIT fields below, and the holder keys they are read into. */
	static final int[] FIELDS = { 6, 8, 10, 9, 12, 16 };
	/**
	 * The null entry pairs with field 6, the song id, which the readers use as the directory key
	 * rather than as a holder key, so assertSongs starts at index 1.
	 */
	static final String[] KEYS = { null, "length", "track", "year", "bitrate", "file length" };
	/**
	 * There is one row per song in STRINGS order, with columns matching FIELDS: song 11 has length
	 * 245000, track 3, year 2004, bitrate 192 and file length 5880000.
	 */
	static final int[][] NUMBERS = { { 11, 245000, 3, 2004, 192, 5880000 }, { 22, 181000, 1, 1999, 128, 2900000 } };

	@Test
	public void readsSongsAndPlayListsByEveryStrategy () throws Exception {
		File drive = drive ();
		// readR leaves its result in the static MHBDHeader.directory, so the test checks that
		// field rather than a returned value.
		new MHBDHeader ().readR (channel (drive));
		assertSongs (MHBDHeader.directory);
		ITunesDb db = new ITunesDb ();
		db.read (channel (drive));
		assertSongs (db.directory);
		assertPlayLists (db);
		// A fresh ITunesDb for readDirect keeps its results apart from those of read.
		ITunesDb direct = new ITunesDb ();
		direct.readDirect (channel (drive));
		assertSongs (direct.directory);
		assertPlayLists (direct);
	}

	@Test
	public void exportsCsv () throws Exception {
		File out = new File (folder.getRoot (), "x.csv");
		ITunesDb.main (new String[] { drive ().getPath (), "-l", out.getPath () });
		// The lookbehind splits after each CRLF and keeps it on the row, and sorting makes the
		// check independent of row order.
		String[] lines = new String (Files.readAllBytes (out.toPath ()), StandardCharsets.UTF_8).split ("(?<=\r\n)");
		Arrays.sort (lines);
		// Each row holds title, album, artist, four empty columns and the file name, and the
		// second song's missing album gives an empty field.
		assertArrayEquals (new String[] { "\"Night Walk\",\"Dusk & <Dawn>\",\"Ana Lim\",,,,\"night walk.mp3\"\r\n",
			"\"Río Frío\",,\"Bo Ek\",,,,\"rio.mp3\"\r\n" }, lines);
	}

	@Test
	public void exportsXmlInTheGivenCharset () throws Exception {
		File out = new File (folder.getRoot (), "x.xml");
		ITunesDb.main (new String[] { drive ().getPath (), "-l", out.getPath (), "ISO-8859-1" });
		// The file is read back in the charset named on the command line, so Río Frío matches only
		// if it was written as ISO-8859-1.
		String xml = new String (Files.readAllBytes (out.toPath ()), StandardCharsets.ISO_8859_1);
		assertTrue (xml.startsWith ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n<iTunesDB>\r\n\t<song>\r\n"));
		// The second song has no album MHOD, so its elements go straight from Artist to Filename.
		assertTrue (xml.contains ("\t<song>\r\n\t\t<Title>Río Frío</Title>\r\n\t\t<Artist>Bo Ek</Artist>\r\n"
			+ "\t\t<Filename>rio.mp3</Filename>\r\n\t</song>\r\n"));
		// Parsing the file shows that the ampersand and angle brackets in the album were escaped
		// and come back as the same text.
		assertEquals ("Dusk & <Dawn>", DocumentBuilderFactory.newInstance ().newDocumentBuilder ().parse (out).getElementsByTagName ("Album").item (0).getTextContent ());
		assertTrue (xml.endsWith ("</song>\r\n</iTunesDB>"));
	}

	@Test
	public void addsOneSongThatThePlayListEntryReferences () throws Exception {
		File drive = newDrive ();
		// The extra arguments set title, artist and album in that order, as the asserts below
		// show.
		ITunesDb.main (new String[] { drive.getPath (), "-a", "music/Night Walk.mp3", "T", "A", "B" });
		ITunesDb db = new ITunesDb ();
		db.read (channel (drive));
		assertEquals (1, db.directory.size ());
		AudioMetaDataHolder song = (AudioMetaDataHolder) db.directory.get (new Integer (1));
		assertEquals ("T", song.get (AudioMetaDataHolder.TITLE));
		assertEquals ("A", song.get (AudioMetaDataHolder.ARTIST));
		assertEquals ("B", song.get (AudioMetaDataHolder.ALBUM));
		assertEquals ("music/Night Walk.mp3", song.get (AudioMetaDataHolder.FILENAME));
		assertEquals (new Integer (60000), song.get ("length"));

		// Without tags, the title is the file name with its extension removed, read back under id
		// 1.
		ITunesDb.main (new String[] { drive.getPath (), "-a", "song.mp3" });
		db.read (channel (drive));
		assertEquals ("song", ((AudioMetaDataHolder) db.directory.get (new Integer (1))).get (AudioMetaDataHolder.TITLE));
	}

	@Test
	public void rejectsWhatIsNoSuchDatabase () throws Exception {
		File drive = newDrive ();
		// Two hundred zero bytes hold no mhbd signature.
		Files.write (new File (drive + ITunesDb.ITUNESDB_PATH).toPath (), new byte[200]);
		assertTrue (assertThrows (IOException.class, () -> new ITunesDb ().read (channel (drive))).getMessage ().startsWith ("Unexpected signature"));

		// A database whose first section is a play list is refused before any song is read.
		sections (drive, MHSDHeader.TYPE_PLAY_LIST);
		assertEquals ("List of files expected.", assertThrows (IOException.class, () -> new ITunesDb ().read (channel (drive))).getMessage ());

		sections (drive, 3);
		assertEquals ("Unsupported mhsd type 3", assertThrows (IOException.class, () -> new MHBDHeader ().readR (channel (drive))).getMessage ());

		File cut = drive ();
		RandomAccessFile file = new RandomAccessFile (cut + ITunesDb.ITUNESDB_PATH, "rw");
		file.setLength (104 + 96 + 92 + 100); // inside the first mhit
		file.close ();
		// readDirect has to report the cut file with an IOException.
		assertThrows (IOException.class, () -> new ITunesDb ().readDirect (channel (cut)));
	}

	@Test
	public void leavesFilesAloneOnArgumentsItCannotUse () throws Exception {
		File drive = drive ();
		File out = new File (folder.getRoot (), "x.txt");
		// An output name ending in neither .csv nor .xml produces no file.
		ITunesDb.main (new String[] { drive.getPath (), "-l", out.getPath () });
		assertFalse (out.exists ());

		byte[] before = Files.readAllBytes (new File (drive + ITunesDb.ITUNESDB_PATH).toPath ());
		// Adding a name such as a.b leaves the database exactly as it was, byte for byte.
		ITunesDb.main (new String[] { drive.getPath (), "-a", "a.b" });
		assertArrayEquals (before, Files.readAllBytes (new File (drive + ITunesDb.ITUNESDB_PATH).toPath ()));
	}

	private static void assertSongs (Map directory) {
		assertEquals (2, directory.size ());
		for (int s = 0; s < 2; s++) {
			// Songs are looked up by their id in column 0 of NUMBERS, and song.get (t + 1) reads
			// MHOD types 1 to 4, so the missing album is expected as null.
			AudioMetaDataHolder song = (AudioMetaDataHolder) directory.get (new Integer (NUMBERS[s][0]));
			for (int t = 0; t < 4; t++)
				assertEquals (STRINGS[s][t], song.get (t + 1));
			for (int f = 1; f < FIELDS.length; f++)
				assertEquals (new Integer (NUMBERS[s][f]), song.get (KEYS[f]));
		}
	}

	private static void assertPlayLists (ITunesDb db) {
		assertEquals (2, db.playLists.size ());
		// Entries keep their MHIP order, 22 before 11, and equal the directory's holders; the list
		// titled by integer MHOD 7 is named List 7.
		assertEquals (Arrays.asList (db.directory.get (new Integer (22)), db.directory.get (new Integer (11))), db.playLists.get ("Favourites"));
		assertEquals (Arrays.asList (db.directory.get (new Integer (11))), db.playLists.get ("List 7"));
	}

	private static FileChannel channel (File drive) throws IOException {
		return new FileInputStream (drive + ITunesDb.ITUNESDB_PATH).getChannel ();
	}

	private File newDrive () throws IOException {
		File drive = folder.newFolder ();
		// The folders above the database file are created so the file itself can be opened for
		// writing.
		new File (drive + ITunesDb.ITUNESDB_PATH).getParentFile ().mkdirs ();
		return drive;
	}

	/** A drive whose database holds the songs above and two play lists, titled by a string and by an integer. */
	private File drive () throws IOException {
		File drive = newDrive ();
		FileChannel c = new RandomAccessFile (drive + ITunesDb.ITUNESDB_PATH, "rw").getChannel ();
		MHBDHeader mhbd = new MHBDHeader ();
		// Every parent is reserved by skip and filled in by close, and both MHSDs are closed
		// before mhbd so that its size spans them.
		long bd = skip (c, mhbd);
		MHSDHeader songs = new MHSDHeader ();
		songs.set (3, MHSDHeader.TYPE_FILE_LIST);
		long sd = skip (c, songs);
		MHLTHeader mhlt = new MHLTHeader ();
		// Field 4 of mhlt and mhlp is the number of records that follow: two songs, two play
		// lists.
		mhlt.set (4, 2);
		mhlt.write (c);
		for (int s = 0; s < 2; s++) {
			MHITHeader mhit = new MHITHeader ();
			for (int f = 0; f < FIELDS.length; f++)
				mhit.set (FIELDS[f], NUMBERS[s][f]);
			long it = skip (c, mhit);
			for (int t = 0; t < 4; t++)
				if (STRINGS[s][t] != null) {
					string (c, t + 1, STRINGS[s][t]);
					// Field 5 counts the MHOD children, ending at 4 for song 11 and at 3 for song
					// 22, which has no album.
					mhit.set (5, mhit.getInt (5) + 1);
				}
			close (c, mhit, it);
			// This comes after close because close rewrites the whole header; the 4-byte
			// little-endian value lands 36 bytes into the mhit.
			c.write (payload (NUMBERS[s][5], 4), it + 36); // the file length, which writeSpecific leaves out
		}
		close (c, songs, sd);
		MHSDHeader lists = new MHSDHeader ();
		lists.set (3, MHSDHeader.TYPE_PLAY_LIST);
		long sd2 = skip (c, lists);
		MHLPHeader mhlp = new MHLPHeader ();
		mhlp.set (4, 2);
		mhlp.write (c);
		playList (c, "Favourites", new int[] { 22, 11 });
		playList (c, new Integer (7), new int[] { 11 });
		close (c, lists, sd2);
		close (c, mhbd, bd);
		c.close ();
		return drive;
	}

	/** A database of an mhbd and one mhsd of the given type. */
	private static void sections (File drive, int type) throws IOException {
		FileChannel c = new RandomAccessFile (drive + ITunesDb.ITUNESDB_PATH, "rw").getChannel ();
		MHBDHeader mhbd = new MHBDHeader ();
		MHSDHeader mhsd = new MHSDHeader ();
		// Without skip and close, the mhbd total is set by hand to just the two headers, and the
		// mhsd holds no children.
		mhbd.set (2, mhbd.getSize () + mhsd.getSize ());
		mhsd.set (3, type);
		mhbd.write (c);
		mhsd.write (c);
		c.close ();
	}

	private static void playList (FileChannel c, Object title, int[] ids) throws IOException {
		MHYPHeader mhyp = new MHYPHeader ();
		// Field 5 counts the one title MHOD, and field 4 counts the MHIP entries.
		mhyp.set (5, 1);
		mhyp.set (4, ids.length);
		long yp = skip (c, mhyp);
		// A String title becomes a type 1 string MHOD, and an Integer title becomes an integer
		// MHOD.
		if (title instanceof String)
			string (c, 1, (String) title);
		else
			integer (c, ((Integer) title).intValue ());
		for (int i = 0; i < ids.length; i++) {
			MHIPHeader mhip = new MHIPHeader ();
			mhip.set (5, 1);
			// Field 6 is the song id that the readers resolve against the directory, and each MHIP
			// is followed by one integer MHOD holding its position i.
			mhip.set (6, ids[i]);
			mhip.write (c);
			integer (c, i);
		}
		close (c, mhyp, yp);
	}

	private static void string (FileChannel c, int type, String value) throws IOException {
		MHODHeader mhod = new MHODHeader ();
		StringHeader sh = new StringHeader (value);
		// The total adds both headers and the amount in field 8 of the string header, and field 17
		// carries the MHOD type, 1 to 4.
		mhod.set (2, mhod.getSize () + sh.getSize () + sh.getInt (8));
		mhod.set (17, type);
		mhod.write (c);
		sh.write (c);
	}

	/** An integer MHOD, whose payload begins with its value. */
	private static void integer (FileChannel c, int value) throws IOException {
		MHODHeader mhod = new MHODHeader ();
		// The total is the header plus an 8-byte payload, so payload (7, 8) puts 7 in the first
		// four bytes, little-endian, followed by four zero bytes.
		mhod.set (2, mhod.getSize () + 8);
		mhod.set (17, MHODHeader.PLAYLIST_TYPE);
		mhod.write (c);
		c.write (payload (value, 8));
	}

	private static ByteBuffer payload (int value, int size) {
		// rewind sets the position back to 0 so the channel writes all size bytes.
		return (ByteBuffer) ByteBuffer.allocate (size).order (ByteOrder.LITTLE_ENDIAN).putInt (value).rewind ();
	}

	/** Leaves room for h, to be written by close once its children are. */
	private static long skip (FileChannel c, Header h) throws IOException {
		// The header's size must already be final, since its children start right after the
		// reserved space.
		long at = c.position ();
		c.position (at + h.getSize ());
		return at;
	}

	/** Writes h at its place with its total size (field 2) counting all written since. */
	private static void close (FileChannel c, Header h, long at) throws IOException {
		long end = c.position ();
		// For example, a header reserved at 1000 with the channel at 1400 gets 400; putting the
		// position back afterwards lets the next record follow the children rather than the
		// header.
		h.set (2, (int) (end - at));
		h.write (c.position (at));
		c.position (end);
	}
}
