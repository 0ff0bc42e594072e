package org.lorvomex.niodemo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ITunesDb {

	/**
	 * directory maps song identifier (MHIT field 6) to its holder. playLists maps list name to a
	 * List of those same holder objects.
	 */
	protected Map directory;
	protected Map playLists;

	/**
	 * Reads the complete data structure and puts md into a map, play lists into a
	 * separate map with references to the md map.
	 */
	public void read (final FileChannel chan) throws IOException {
		final long timeStamp = System.currentTimeMillis();
		// Every read call returns the offset just past what it consumed. Records lie back to back,
		// so the calls must run in file order and each must get the previous result.
		int readPosition = 0;
		// Read header
		Header headerMHBD = new MHBDHeader (); // in iPod format: "mhbd"
		readPosition = headerMHBD.read (chan, readPosition);
		// Read section header
		Header headerMHSD = new MHSDHeader (); // in iPod format: "mhsd"
		// Field 3 of a section header is its kind: 1 for the song list, 2 for play lists. The
		// sections must come in that order, or an IOException is thrown.
		readPosition = headerMHSD.read (chan, readPosition);
		// Check if mhsd section is a list of songs
		if (headerMHSD.getInt (Header.LIST_TYPE) != MHSDHeader.TYPE_FILE_LIST)
			throw new IOException ("List of files expected.");
		// Read header for list of songs
		Header headerMHLT = new MHLTHeader (); // in iPod format: "mhlt"
		readPosition = headerMHLT.read (chan, readPosition);
		// Now read file details for each file
		Header headerMHIT = new MHITHeader (); // in iPod format: "mhit"
		Header headerMHOD = new MHODHeader (); // in iPod format: "mhod"
		// Field 4 is the song count, also used as initial capacity. A repeated identifier replaces
		// the earlier song.
		directory = new HashMap (headerMHLT.getInt (Header.NUM_ENTRIES)); // FileID -> amdh
		for (int i=0; i < headerMHLT.getInt (Header.NUM_ENTRIES); i++) {
			// Read ID and attributes for individual file
			readPosition = headerMHIT.read (chan, readPosition);
			AudioMetaDataHolder amdh = new AudioMetaDataHolder ();
			amdh.set ("length", headerMHIT.get (Header.LENGTH));
			amdh.set ("file length", headerMHIT.get (Header.FILE_SIZE));
			amdh.set ("track", headerMHIT.get (Header.TRACK));
			amdh.set ("bitrate", headerMHIT.get (Header.BITRATE));
			amdh.set ("created", headerMHIT.get (Header.CREATE_DATE));
			amdh.set ("year", headerMHIT.get (Header.YEAR));
			// Read individual attributes
			for (int k=0; k < headerMHIT.getInt (Header.NUM_ATTRIBUTES); k++) {
				readPosition = headerMHOD.read (chan, readPosition);
				// Type 100 marks an integer payload; every other type is a string. The payload
				// length is total size minus header size, e.g. a total of 88 and a header of 24
				// leave 64 bytes.
				if (MHODHeader.PLAYLIST_TYPE != headerMHOD.getInt (Header.DATA_TYPE)) {
					StringHeader headerString = new StringHeader ();
					readPosition = headerString.read (chan, readPosition, headerMHOD.getInt (Header.TOTAL_SIZE) - headerMHOD.getInt (Header.SIZE));
					// Strings are stored under their MHOD type number. Integer payloads are read
					// only to advance.
					amdh.set (headerMHOD.getInt (Header.DATA_TYPE), headerString.get (Header.DATA));
				} else { // Int
					IntHeader headerInt = new IntHeader ();
					readPosition = headerInt.read (chan, readPosition, headerMHOD.getInt (Header.TOTAL_SIZE) - headerMHOD.getInt (Header.SIZE));
				}
			}
			directory.put (headerMHIT.get (Header.IDENTIFIER), amdh);
		}
		// Read section header
		readPosition = headerMHSD.read (chan, readPosition);
		// Check if mhsd section is a play list
		if (headerMHSD.getInt (Header.LIST_TYPE) != MHSDHeader.TYPE_PLAY_LIST)
			throw new IOException ("Play list expected.");
		// Read header for play list
		MHLPHeader headerMHLP = new MHLPHeader (); // in iPod format: "mhlp"
		readPosition = headerMHLP.read (chan, readPosition);
		// Read play lists
		MHYPHeader headerMHYP = new MHYPHeader (); // in iPod format: "mhyp"
		// MHLP field 4 counts play lists. MHYP field 4 counts entries and field 5 the title MHODs,
		// which come before the entries.
		playLists = new HashMap (headerMHLP.getInt (Header.NUM_ENTRIES));
		for (int li=0; li < headerMHLP.getInt (Header.NUM_ENTRIES); li++) {
			readPosition = headerMHYP.read (chan, readPosition);
			List playList = new ArrayList (headerMHYP.getInt (Header.NUM_ENTRIES));
			// Read depending MHOD headers
			for (int ai=0; ai < headerMHYP.getInt (Header.NUM_ATTRIBUTES); ai++) {
				readPosition = headerMHOD.read (chan, readPosition);
				// Each title MHOD puts the same List under its name, so a list with several titles
				// appears under each. A later list with the same name replaces the earlier one.
				// Integer titles become "List " plus the value, e.g. "List 7".
				if (MHODHeader.PLAYLIST_TYPE != headerMHOD.getInt (Header.DATA_TYPE)) {
					StringHeader headerString = new StringHeader ();
					readPosition = headerString.read (chan, readPosition, headerMHOD.getInt (Header.TOTAL_SIZE) - headerMHOD.getInt (Header.SIZE));
					playLists.put (headerString.get (Header.DATA), playList);
				} else { // Int
					IntHeader headerInt = new IntHeader ();
					readPosition = headerInt.read (chan, readPosition, headerMHOD.getInt (Header.TOTAL_SIZE) - headerMHOD.getInt (Header.SIZE));
					playLists.put (new StringBuffer ("List ").append (headerInt.get (Header.DATA)).toString (), playList);
				}
			}
			MHIPHeader headerMHIP = new MHIPHeader (); // in iPod format: "mhip"
			for (int ei=0; ei < headerMHYP.getInt (Header.NUM_ENTRIES); ei++) {
				// Each entry points to a song by identifier (MHIP field 6). An identifier missing
				// from directory adds null. The entry's own MHODs are read only to step past them.
				readPosition = headerMHIP.read (chan, readPosition);
				// Reference file identifier
				playList.add (directory.get (headerMHIP.get (Header.IDENTIFIER)));
				// Read depending MHOD headers
				for (int ai=0; ai < headerMHIP.getInt (Header.NUM_ATTRIBUTES); ai++) {
					readPosition = headerMHOD.read (chan, readPosition);
					if (MHODHeader.PLAYLIST_TYPE != headerMHOD.getInt (Header.DATA_TYPE)) {
						StringHeader headerString = new StringHeader ();
						readPosition = headerString.read (chan, readPosition, headerMHOD.getInt (Header.TOTAL_SIZE) - headerMHOD.getInt (Header.SIZE));
					} else { // Int
						IntHeader headerInt = new IntHeader ();
						readPosition = headerInt.read (chan, readPosition, headerMHOD.getInt (Header.TOTAL_SIZE) - headerMHOD.getInt (Header.SIZE));
					}
				}
			}
		}
		System.out.println (new StringBuffer ("Total time:").append (System.currentTimeMillis () - timeStamp).append ("ms."));
	}

	/**
	 * Reads the complete data structure and puts md into a map, play lists into a
	 * separate map with references to the md map.
	 */
	public void readDirect (final FileChannel chan) throws IOException {
		// Same walk as read, but every header reads from the channel's current position, so the
		// channel must stand at the MHBD header and nothing else may move it meanwhile.
		final long timeStamp = System.currentTimeMillis();
		// Read header
		Header headerMHBD = new MHBDHeader (); // in iPod format: "mhbd"
		headerMHBD.read (chan);
		// Read section header
		Header headerMHSD = new MHSDHeader (); // in iPod format: "mhsd"
		headerMHSD.read (chan);
		// Check if mhsd section is a list of songs
		if (headerMHSD.getInt (Header.LIST_TYPE) != MHSDHeader.TYPE_FILE_LIST)
			throw new IOException ("List of files expected.");
		// Read header for list of songs
		Header headerMHLT = new MHLTHeader (); // in iPod format: "mhlt"
		headerMHLT.read (chan);
		// Now read file details for each file
		Header headerMHIT = new MHITHeader (); // in iPod format: "mhit"
		Header headerMHOD = new MHODHeader (); // in iPod format: "mhod"
		directory = new HashMap (headerMHLT.getInt (Header.NUM_ENTRIES)); // FileID -> amdh
		for (int i=0; i < headerMHLT.getInt (Header.NUM_ENTRIES); i++) {
			// Read ID and attributes for individual file
			headerMHIT.read (chan);
			AudioMetaDataHolder amdh = new AudioMetaDataHolder ();
			amdh.set ("length", headerMHIT.get (Header.LENGTH));
			amdh.set ("file length", headerMHIT.get (Header.FILE_SIZE));
			amdh.set ("track", headerMHIT.get (Header.TRACK));
			amdh.set ("bitrate", headerMHIT.get (Header.BITRATE));
			amdh.set ("created", headerMHIT.get (Header.CREATE_DATE));
			amdh.set ("year", headerMHIT.get (Header.YEAR));
			// Read individual attributes
			for (int k=0; k < headerMHIT.getInt (Header.NUM_ATTRIBUTES); k++) {
				headerMHOD.read (chan);
				if (MHODHeader.PLAYLIST_TYPE != headerMHOD.getInt (Header.DATA_TYPE)) {
					StringHeader headerString = new StringHeader ();
					headerString.read (headerMHOD.getInt (Header.TOTAL_SIZE) - headerMHOD.getInt (Header.SIZE), chan);
					amdh.set (headerMHOD.getInt (Header.DATA_TYPE), headerString.get (Header.DATA));
				} else { // Int
					IntHeader headerInt = new IntHeader ();
					headerInt.read (headerMHOD.getInt (Header.TOTAL_SIZE) - headerMHOD.getInt (Header.SIZE), chan);
				}
			}
			directory.put (headerMHIT.get (Header.IDENTIFIER), amdh);
		}
		// Read section header
		headerMHSD.read (chan);
		// Check if mhsd section is a play list
		if (headerMHSD.getInt (Header.LIST_TYPE) != MHSDHeader.TYPE_PLAY_LIST)
			throw new IOException ("Play list expected.");
		// Read header for play list
		MHLPHeader headerMHLP = new MHLPHeader (); // in iPod format: "mhlp"
		headerMHLP.read (chan);
		// Read play lists
		MHYPHeader headerMHYP = new MHYPHeader (); // in iPod format: "mhyp"
		playLists = new HashMap (headerMHLP.getInt (Header.NUM_ENTRIES));
		for (int li=0; li < headerMHLP.getInt (Header.NUM_ENTRIES); li++) {
			headerMHYP.read (chan);
			List playList = new ArrayList (headerMHYP.getInt (Header.NUM_ENTRIES));
			// Read depending MHOD headers
			for (int ai=0; ai < headerMHYP.getInt (Header.NUM_ATTRIBUTES); ai++) {
				headerMHOD.read (chan);
				if (MHODHeader.PLAYLIST_TYPE != headerMHOD.getInt (Header.DATA_TYPE)) {
					StringHeader headerString = new StringHeader ();
					headerString.read (headerMHOD.getInt (Header.TOTAL_SIZE) - headerMHOD.getInt (Header.SIZE), chan);
					playLists.put (headerString.get (Header.DATA), playList);
				} else { // Int
					IntHeader headerInt = new IntHeader ();
					headerInt.read (headerMHOD.getInt (Header.TOTAL_SIZE) - headerMHOD.getInt (Header.SIZE), chan);
					playLists.put (new StringBuffer ("List ").append (headerInt.get (Header.DATA)).toString (), playList);
				}
			}
			MHIPHeader headerMHIP = new MHIPHeader (); // in iPod format: "mhip"
			for (int ei=0; ei < headerMHYP.getInt (Header.NUM_ENTRIES); ei++) {
				headerMHIP.read (chan);
				// Reference file identifier
				playList.add (directory.get (headerMHIP.get (Header.IDENTIFIER)));
				for (int ai=0; ai < headerMHIP.getInt (Header.NUM_ATTRIBUTES); ai++) {
					headerMHOD.read (chan);
					if (MHODHeader.PLAYLIST_TYPE != headerMHOD.getInt (Header.DATA_TYPE)) {
						StringHeader headerString = new StringHeader ();
						headerString.read (headerMHOD.getInt (Header.TOTAL_SIZE) - headerMHOD.getInt (Header.SIZE), chan);
					} else { // Int
						IntHeader headerInt = new IntHeader ();
						headerInt.read (headerMHOD.getInt (Header.TOTAL_SIZE) - headerMHOD.getInt (Header.SIZE), chan);
					}
				}
			}
		}
		System.out.println (new StringBuffer ("Total time:").append (System.currentTimeMillis () - timeStamp).append ("ms."));
	}

	/**
	 * Builds a database with exactly one song and one play list holding it. Parents precede
	 * children in the file, so every total-size field (field 2) must be fully summed before its
	 * header is written. Field 2 starts at the header's own size, as the constructors set it.
	 */
	public void write (final FileChannel chan, final AudioMetaDataHolder amdh) throws IOException {
		// Assume empty file with header
		// Write header
		MHBDHeader headerMHBD = new MHBDHeader (); // in iPod format: "mhbd"
		// Write section header
		MHSDHeader headerMHSD = new MHSDHeader (); // in iPod format: "mhsd"
		headerMHSD.set (Header.LIST_TYPE, MHSDHeader.TYPE_FILE_LIST);
		// Write header for list of songs
		MHLTHeader headerMHLT = new MHLTHeader (); // in iPod format: "mhlt"
		// MHSD total is its own size plus MHLT size plus the MHIT total added after the attribute
		// loop.
		headerMHSD.set (Header.TOTAL_SIZE, headerMHSD.getInt (Header.TOTAL_SIZE) + headerMHLT.getSize ());
		headerMHLT.set (Header.NUM_ENTRIES, 1);
		// Now write file details for each file
		MHITHeader headerMHIT = new MHITHeader (); // in iPod format: "mhit"
		MHODHeader headerMHOD = new MHODHeader (); // in iPod format: "mhod"
		int songNumAttr = 0;
		// Only non-null String attributes count. Each adds an MHOD header, a string header and two
		// bytes per character, e.g. a 10-character title adds both headers plus 20. songNumAttr
		// must equal the number of MHODs the write loop below emits.
		for (int i=0; i < AudioMetaDataHolder.META_NAMES.length; i++) {
			if (null != AudioMetaDataHolder.META_NAMES[i]) {
				Object val = amdh.get (AudioMetaDataHolder.META_NAMES[i]);
				if (null != val && val instanceof String) {
					StringHeader sh = new StringHeader ((String) val);
					headerMHIT.set (Header.TOTAL_SIZE,
													headerMHIT.getInt (Header.TOTAL_SIZE) + headerMHOD.getSize () + sh.getSize () + ((String) val).length () * 2);
					songNumAttr++;
				}
			}
		}
		headerMHIT.set (Header.NUM_ATTRIBUTES, songNumAttr);
		headerMHSD.set (Header.TOTAL_SIZE, headerMHSD.getInt (Header.TOTAL_SIZE) + headerMHIT.getInt (Header.TOTAL_SIZE));
		headerMHBD.set (Header.TOTAL_SIZE, headerMHBD.getInt (Header.TOTAL_SIZE) + headerMHSD.getInt (Header.TOTAL_SIZE));
		// Write chain of play lists header
		MHSDHeader headerMHSD2 = new MHSDHeader (); // in iPod format: "mhsd"
		MHLPHeader headerMHLP = new MHLPHeader (); // in iPod format: "mhlp"
		headerMHLP.set (Header.NUM_ENTRIES, 1);
		headerMHSD2.set (Header.TOTAL_SIZE, headerMHSD2.getInt (Header.TOTAL_SIZE) + headerMHLP.getSize ());
		headerMHSD2.set (Header.LIST_TYPE, MHSDHeader.TYPE_PLAY_LIST);
		MHYPHeader headerMHYP = new MHYPHeader (); // in iPod format: "mhyp"
		// One play list, one entry, no title MHOD, so its total is its header plus one MHIP.
		headerMHYP.set (Header.LIST_TYPE, MHYPHeader.TYPE_MAIN_PLAY_LIST);
		headerMHYP.set (Header.NUM_ATTRIBUTES, 0);
		headerMHYP.set (Header.NUM_ENTRIES, 1);
		MHIPHeader headerMHIP = new MHIPHeader (); // in iPod format: "mhip"
		headerMHYP.set (Header.TOTAL_SIZE, headerMHYP.getInt (Header.TOTAL_SIZE) + headerMHIP.getSize ());
		// Sums
		headerMHSD2.set (Header.TOTAL_SIZE, headerMHSD2.getInt (Header.TOTAL_SIZE) + headerMHYP.getInt (Header.TOTAL_SIZE));
		headerMHBD.set (Header.TOTAL_SIZE, headerMHBD.getInt (Header.TOTAL_SIZE) + headerMHSD2.getInt (Header.TOTAL_SIZE));
		// Write, collect identifiers
		System.out.println ("Size to write " + headerMHBD.getInt (Header.TOTAL_SIZE));
		headerMHBD.write (chan);	// MHBD
		headerMHSD.write (chan);	// MHSD
		headerMHLT.write (chan);	// MHLT
		// The only play list entry below references identifier 1.
		headerMHIT.set (Header.IDENTIFIER, 1);
		// 60000 goes into the slot read back as "length".
		headerMHIT.set (Header.LENGTH, 60000);
		headerMHIT.write (chan);	// MHIT
		// The attribute index becomes the MHOD type (field 17). Only indices 1 to 12 are written
		// here.
		for (int i=1; i < 13; i++) {
			if (null != AudioMetaDataHolder.META_NAMES[i]) {
					Object val = amdh.get (AudioMetaDataHolder.META_NAMES[i]);
					if (null != val && val instanceof String) {
						StringHeader sh = new StringHeader ((String) val);
						// MHOD total is the MHOD header plus string header plus two bytes per
						// character.
						headerMHOD.set (Header.TOTAL_SIZE, headerMHOD.getSize () + sh.getSize () + ((String) val).length () * 2);
						headerMHOD.set (Header.DATA_TYPE, i);
						headerMHOD.write (chan);	// MHOD
						sh.write (chan);	// MHOD
					}
				}
		}
		// Play list header
		headerMHSD2.write (chan);	// MHSD
		headerMHLP.write (chan);	// MHLP
		headerMHYP.write (chan);	// MHYP
		headerMHIP.set (Header.IDENTIFIER, 1);
		headerMHIP.write (chan);	// MHIP
		System.out.println ("Writing iTunesDB done, however you have to copy the file.");
	}

	/**
	 * The leading separator lets this be appended to the drive root in args[0], e.g.
	 * "/iPod_Control/iTunes/iTunesDB" on Unix.
	 */
	public static final String ITUNESDB_PATH = new StringBuffer ().append (File.separator)
		.append ("iPod_Control").append (File.separatorChar)
		.append ("iTunes").append (File.separatorChar)
		.append ("iTunesDB").toString ();

	/**
	 * args[0] is the drive root. The -l/-a switch is examined only when a third argument exists;
	 * with fewer, the database is only read, nothing exported. howToUse exits, so control never
	 * passes it.
	 */
	public static void main (final String[] args) {
		if (args.length < 1)
			howToUse ();
		try {
			boolean isList = true;
			String fileName = "";
			if (args.length > 2) {
				fileName = args[2];
				if ("-a".equals (args[1]))
					isList = false;
				else if (!"-l".equals (args[1]))
					howToUse ();
			}
			if (isList) {
				ITunesDb itunesDb = new ITunesDb ();
				// The file is parsed twice, once per reading strategy, each through its own
				// stream. Only the first result feeds the export.
				FileChannel chan = new FileInputStream (new StringBuffer ().append (args[0]).append (ITUNESDB_PATH).toString ()).getChannel ();
				itunesDb.read (chan);
				chan.close ();
				MHBDHeader mhbd = new MHBDHeader ();
				chan = new FileInputStream (new StringBuffer ().append (args[0]).append (ITUNESDB_PATH).toString ()).getChannel ();
				mhbd.readR (chan);
				chan.close ();
				if (fileName.length () > 0) {
					// Case-insensitive extension check. A name shorter than four characters gives
					// a negative offset, which regionMatches treats as no match.
					boolean isCsv = fileName.regionMatches (true, fileName.length () - 4, ".csv", 0, 4);
					boolean isXml = fileName.regionMatches (true, fileName.length () - 4, ".xml", 0, 4);
					if (isCsv || isXml) {
						FileChannel fileChannel = new FileOutputStream (fileName).getChannel ();
						// Optional args[3] names the charset for the encoder and the XML prolog
						// alike; the default is UTF-8.
						if (isXml)
							fileChannel.write (Charset.forName (args.length > 3 ? args[3] : "utf-8").encode (new StringBuffer ().append (
								"<?xml version=\"1.0\" encoding=\"").append (args.length > 3 ? args[3] : "UTF-8").append ("\"?>\r\n<iTunesDB>\r\n").toString ()));
						// Songs come out in HashMap order, not file order.
						Iterator i = itunesDb.directory.values ().iterator ();
						while (i.hasNext ())
							fileChannel.write (Charset.forName (args.length > 3 ? args[3] : "utf-8").encode (
								isXml ? ((AudioMetaDataHolder) i.next ()).toXMLString ()
										: ((AudioMetaDataHolder) i.next ()).toCSVString ()));
						if (isXml)
							fileChannel.write (Charset.forName (args.length > 3 ? args[3] : "utf-8").encode ("</iTunesDB>"));
						fileChannel.close ();
					}
				}
			} else {
				// Add a new file
				AudioMetaDataHolder amdh = new AudioMetaDataHolder ();
				// Type 2 holds the music file name. Optional args 3 to 5 fill types 1, 4 and 3, in
				// the usage order title, artist, album.
				amdh.set (AudioMetaDataHolder.FILENAME, args[2]);
				// Without a title, the name minus its last four characters is used, e.g.
				// "song.mp3" gives "song". A shorter name throws, and the catch prints it.
				if (args.length > 3) {
					amdh.set (AudioMetaDataHolder.TITLE, args[3]);
					if (args.length > 4) {
						amdh.set (AudioMetaDataHolder.ARTIST, args[4]);
						if (args.length > 5)
							amdh.set (AudioMetaDataHolder.ALBUM, args[5]);
					}
				} else
					amdh.set (AudioMetaDataHolder.TITLE, args[2].substring (0, args[2].length () - 4));
				ITunesDb itunesDb = new ITunesDb ();
				// Opening a FileOutputStream truncates the existing database first.
				FileChannel chan = new FileOutputStream (new StringBuffer ().append (args[0]).append (ITUNESDB_PATH).toString ()).getChannel ();
				itunesDb.write (chan, amdh);
				chan.close ();
			}
		} catch (Exception e) {
			// Errors are only printed; main then returns normally.
			e.printStackTrace ();
		}
	}

	protected static void howToUse () {
		System.out.println ("Usage: java -cp . ITunesDb iPod_Dev_drive [-l [out_file[.csv|.xml]] [charset]] [-a music_file [[title] [[artist] [album]]]]");
		System.exit (1);
	}
}
