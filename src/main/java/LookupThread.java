/*
 * Runs dictionary searches on a background thread so the UI never blocks on file reads. `post`
 * stores a request code under `lock` and wakes `run`. For code 1, `run` copies the search text and
 * calls `processQuery`. That clears the canvas, finds the first matching entry with `lookup` (a
 * prefix cache, then a two-letter index file, then a byte-by-byte scan), and calls `readResults`
 * to stream records onto the canvas. For code 2, `resumeLookup` continues reading from the byte
 * offset kept in `position`. Posting a new query raises `abort`, which every reading loop polls so
 * it stops and resets the reader.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The shared field `position` holds the byte offset of the next record to read. It stays 0
 * whenever no match is active, and `resumeLookup` relies on that to do nothing.
 */
public final class LookupThread extends Thread {
	/* lookup thread */
	
	/* parent reference */
	private DictionaryCanvas canvas;
	
	/* reference to dictionary object */
	private Dict dictionary;

	/* reference to byte->char mapping table */
	private char[] charTable;
	
	/**
	 * Remembers, for a folded query that matched, the offset of the chunk where the match began. A
	 * longer query that starts with that text can then resume scanning from there.
	 */
	private static final class CacheEntry {
		/* cache entry record */ 
		public String text;
		/**
		 * Byte offset of the start of the matching chunk, including its leading length byte.
		 */
		public int value;

		CacheEntry(String t, int v) {
			text=t;
			value=v;
		}
	}

	/* query string match cache. increases performance while user refines the query */
	private Vector /* *CacheEntry */ cache;
	
	/* abort flag to cancel current task */
	private boolean abort=false;
	
	/* flag to clear the lookup cache by main thread */
	public boolean clearPending=false;
	
	/* position mark */	
	private IntBox position=new IntBox(0);
	
	/* binary dictionary file access */
	private ChunkedReader reader;

	/* pending job code */
	private int pending=0;
	
	/* job status */
	private int currentRequest=0;
	
	/* monitor the thread waits on for requests */
	public Object lock=new Object();
	
	/* current query string */
	public String input;
	
	/********************************************/
	
	public LookupThread(DictionaryCanvas c, Dict d) {	
		canvas=c;
		dictionary=d;
		// The character table must exist before `lookup` or `readRecord` call `mapChar`.
		initCharTable();
		cache=new Vector();
		// One reader is shared by `lookup` and `readResults`, so reading after a match continues
		// from the file position the scan left behind.
		reader=new ChunkedReader(dictionary);
	}

	public final void run() {
		for (;;) {
			// Request codes are 1 for a new query, 2 for more results, and 0 for nothing pending.
			if (pending==0) {
				currentRequest=0;
				synchronized (lock) {
					try {
						System.gc();
						// `pending` is checked again while holding the lock. A `post` made between
						// the outer check and this point then isn't lost in a `wait` that no
						// notify would end.
						if (pending==0) lock.wait();
					} catch (IllegalMonitorStateException e) {
						System.out.println("wait(): We don't own this monitor.");
					} catch (InterruptedException e) {
						System.out.println("Thread interrupted while sleeping.");
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
			
			// The request is taken and cleared under the same lock `post` uses. `abort` is reset
			// here so a cancel aimed at the previous job doesn't stop this one.
			synchronized (lock) {
				abort=false;
				currentRequest=pending;
				pending=0;
			}
			
			switch (currentRequest) {
				case 1: /* new query */
					// The query text is copied once at job start, so later typing only takes
					// effect through a new `post(1)`.
					input=canvas.searchPanel.text;
					processQuery();
					break;
				case 2: /* continue reading results */
					resumeLookup();
					break;
				default:
					break;
			}
		}
	}
	
	public final void post(int request) {
		synchronized (lock) {
			// Only a new query cancels running work. A request for more results (2) just replaces
			// the pending code and lets the current job finish.
			if (request==1) abort=true;
			pending=request;
			try {
				lock.notify();
			} catch (IllegalMonitorStateException e) {
				System.out.println("notify(): We don't own this monitor.");
			}
		}
	}

	public final void processQuery() {
		try {
			synchronized (canvas.lines) {
				// The line list is cleared under its own monitor, which other users of
				// `canvas.lines` presumably also hold.
				canvas.lines.removeAllElements();
				canvas.scrollOffset=0;
			}
			// Resetting to 0 means a resume request gives nothing until `lookup` finds a new
			// match.
			position.value=0;
			
			// An empty query shows the header text instead of results and leaves the cache
			// untouched.
			if (input.length()==0) {
				canvas.addHeaderLines();
				return;
			}
			
			// The main thread sets `clearPending`, and it is acted on here, at the start of a job,
			// so the cache is never emptied while `lookup` is using it.
			if (clearPending) {
				clearCache();
				clearPending=false;
			}
			
			boolean match=lookup(input, reader);
			// A cancelled lookup writes nothing to the canvas, because the next query will redraw
			// it.
			if (abort) return;
			
			// A failed lookup shows a fixed UI string, indexed from the dictionary's text table.
			if (match)
				readResults(reader);
			else
				canvas.addLine(Dict.uiTexts[18]);
		} catch (OutOfMemoryError e) {
			// When memory runs out, the partial results are dropped and one message line is shown
			// instead.
			synchronized (canvas.lines) {
				canvas.lines.removeAllElements();
				canvas.scrollOffset=0;
			}
			canvas.addLine("Out of memory");
			canvas.repaint();
		}
	}	

	public final void resumeLookup() {
		// A zero offset means the last lookup failed, was cancelled or never ran, so there is
		// nothing to continue.
		if (position.value==0) return;
		readResults(reader);
	}

	/**************************************************************************************/
	
	public final void initCharTable() {
		// Each possible byte value starts out mapping to the char with the same code. The
		// assignments below then override selected bytes.
		charTable=new char[256];
		
		for (int i=0;i<=255;i++)
			charTable[i]=(char)i;

			charTable[0xe]=(char)	    0x11f;
			charTable[0xf]=(char)		0x130;
			charTable[0x10]=(char)	    0x131;
			charTable[0x81]=(char)	    0xff;
			charTable[0x82]=(char)	    0xc0;
			charTable[0x83]=(char)	    0xc3;
			charTable[0x84]=(char)	    0xc5;
			charTable[0x85]=(char)	    0xc6;
			charTable[0x86]=(char)	    0xc8;
			charTable[0x87]=(char)	    0xca;
			charTable[0x88]=(char)	    0xcc;
			charTable[0x89]=(char)	    0xcf;
			charTable[0x8a]=(char)	    0xd1;
			charTable[0x8b]=(char)	    0xd2;
			charTable[0x8c]=(char)	    0xd5;
			charTable[0x8d]=(char)	    0xd8;
			charTable[0x8e]=(char)	    0xd9;
			charTable[0x8f]=(char)	    0xdb;
			charTable[0x90]=(char)	    0xde;
			charTable[0x91]=(char)	    0xe0;
			charTable[0x92]=(char)	    0xe3;
			charTable[0x93]=(char)	    0xe5;
			charTable[0x94]=(char)	    0xe6;
			charTable[0x95]=(char)	    0xe8;
			charTable[0x96]=(char)	    0xea;
			charTable[0x97]=(char)	    0xec;
			charTable[0x98]=(char)	    0xef;
			charTable[0x99]=(char)	    0xf0;
			charTable[0x9a]=(char)	    0xf1;
			charTable[0x9b]=(char)	    0xf2;
			charTable[0x9c]=(char)	    0xf5;
			charTable[0x9d]=(char)	    0xf8;
			charTable[0x9e]=(char)	    0xf9;
			charTable[0x9f]=(char)	    0xfb;
			charTable[0xa0]=(char)	    0xfe;
			charTable[0xa1]=(char)	    0x104;
			charTable[0xa2]=(char)	    0x2d8;
			charTable[0xa3]=(char)	    0x141;
			charTable[0xa4]=(char)	    0xa4;
			charTable[0xa5]=(char)	    0x13d;
			charTable[0xa6]=(char)	    0x15a;
			charTable[0xa7]=(char)	    0xa7;
			charTable[0xa8]=(char)	    0xa8;
			charTable[0xa9]=(char)	    0x160;
			charTable[0xaa]=(char)	    0x15e;
			charTable[0xab]=(char)	    0x164;
			charTable[0xac]=(char)	    0x179;
			charTable[0xad]=(char)	    0xad;
			charTable[0xae]=(char)	    0x17d;
			charTable[0xaf]=(char)	    0x17b;
			charTable[0xb0]=(char)	    0xb0;
			charTable[0xb1]=(char)	    0x105;
			charTable[0xb2]=(char)	    0x2db;
			charTable[0xb3]=(char)	    0x142;
			charTable[0xb4]=(char)	    0xb4;
			charTable[0xb5]=(char)	    0x13e;
			charTable[0xb6]=(char)	    0x15b;
			charTable[0xb7]=(char)	    0x2c7;
			charTable[0xb8]=(char)	    0xb8;
			charTable[0xb9]=(char)	    0x161;
			charTable[0xba]=(char)	    0x15f;
			charTable[0xbb]=(char)	    0x165;
			charTable[0xbc]=(char)	    0x17a;
			charTable[0xbd]=(char)	    0x2dd;
			charTable[0xbe]=(char)	    0x17e;
			charTable[0xbf]=(char)	    0x17c;
			charTable[0xc0]=(char)	    0x154;
			charTable[0xc1]=(char)	    0xc1;
			charTable[0xc2]=(char)	    0xc2;
			charTable[0xc3]=(char)	    0x102;
			charTable[0xc4]=(char)	    0xc4;
			charTable[0xc5]=(char)	    0x139;
			charTable[0xc6]=(char)	    0x106;
			charTable[0xc7]=(char)	    0xc7;
			charTable[0xc8]=(char)	    0x10c;
			charTable[0xc9]=(char)	    0xc9;
			charTable[0xca]=(char)	    0x118;
			charTable[0xcb]=(char)	    0xcb;
			charTable[0xcc]=(char)	    0x11a;
			charTable[0xcd]=(char)	    0xcd;
			charTable[0xce]=(char)	    0xce;
			charTable[0xcf]=(char)	    0x10e;
			charTable[0xd0]=(char)	    0x110;
			charTable[0xd1]=(char)	    0x143;
			charTable[0xd2]=(char)	    0x147;
			charTable[0xd3]=(char)	    0xd3;
			charTable[0xd4]=(char)	    0xd4;
			charTable[0xd5]=(char)	    0x150;
			charTable[0xd6]=(char)	    0xd6;
			charTable[0xd7]=(char)	    0xd7;
			charTable[0xd8]=(char)	    0x158;
			charTable[0xd9]=(char)	    0x16e;
			charTable[0xda]=(char)	    0xda;
			charTable[0xdb]=(char)	    0x170;
			charTable[0xdc]=(char)	    0xdc;
			charTable[0xdd]=(char)	    0xdd;
			charTable[0xde]=(char)	    0x162;
			charTable[0xdf]=(char)	    0xdf;
			charTable[0xe0]=(char)	    0x155;
			charTable[0xe1]=(char)	    0xe1;
			charTable[0xe2]=(char)	    0xe2;
			charTable[0xe3]=(char)	    0x103;
			charTable[0xe4]=(char)	    0xe4;
			charTable[0xe5]=(char)	    0x13a;
			charTable[0xe6]=(char)	    0x107;
			charTable[0xe7]=(char)	    0xe7;
			charTable[0xe8]=(char)	    0x10d;
			charTable[0xe9]=(char)	    0xe9;
			charTable[0xea]=(char)	    0x119;
			charTable[0xeb]=(char)	    0xeb;
			charTable[0xec]=(char)	    0x11b;
			charTable[0xed]=(char)	    0xed;
			charTable[0xee]=(char)	    0xee;
			charTable[0xef]=(char)	    0x10f;
			charTable[0xf0]=(char)	    0x111;
			charTable[0xf1]=(char)	    0x144;
			charTable[0xf2]=(char)	    0x148;
			charTable[0xf3]=(char)	    0xf3;
			charTable[0xf4]=(char)	    0xf4;
			charTable[0xf5]=(char)	    0x151;
			charTable[0xf6]=(char)	    0xf6;
			charTable[0xf7]=(char)	    0xf7;
			charTable[0xf8]=(char)	    0x159;
			charTable[0xf9]=(char)	    0x16f;
			charTable[0xfa]=(char)	    0xfa;
			charTable[0xfb]=(char)	    0x171;
			charTable[0xfc]=(char)	    0xfc;
			charTable[0xfd]=(char)	    0xfd;
			charTable[0xfe]=(char)	    0x163;
			charTable[0xff]=(char)	    0x2d9;
	}

	/**
	 * maps a byte of the dictionary file to unicode, '#' when out of range.
	 */
	public final char mapChar(int c) {
		// Values outside 0..255, including the -1 that the reader returns at end of data, come
		// back as '#'.
		if (c<0 || c>255) return '#';
		return charTable[c];
	}

	/**
	 * Returns character folded to lowercase ascii for indexed search;
	 * anything outside '`'..'z' becomes '`'.
	 */
	public static final char foldChar(char c) {
		// Chars listed below are first replaced by a plain ASCII letter. For example, 0xc9 becomes
		// 'E', and the lower-casing below turns it into 'e'.
		char folded=c;
		
		switch (folded) {
		case 0xc0:
		case 0xc1:
		case 0xc2:
		case 0xc3:
		case 0xc4:
		case 0xc5:
		case 0xc6:
		case 0x102:
		case 0x104: folded='A'; break;
		
		case 0xc7:
		case 0x106:
		case 0x10c: folded='C'; break;
		
		case 0x10e:
		case 0x110: folded='D'; break;
		
		case 0xc8:
		case 0xc9:
		case 0xca:
		case 0xcb:
		case 0x118:
		case 0x11a: folded='E'; break;
		
		case 0xcc:
		case 0xcd:
		case 0xce:
		case 0xcf:
		case 0x130: folded='I'; break;
		
		case 0x139:
		case 0x13d:
		case 0x141: folded='L'; break;
		
		case 0xd1:
		case 0x143:
		case 0x147: folded='N'; break;
		
		case 0xd2:
		case 0xd3:
		case 0xd4:
		case 0xd5:
		case 0xd6:
		case 0xd8:
		case 0x150: folded='O'; break;
		
		case 0x154:
		case 0x158: folded='R'; break;
		
		case 0x15a:
		case 0x15e:
		case 0x160: folded='S'; break;
		
		case 0xde:
		case 0x162:
		case 0x164: folded='T'; break;
		
		case 0xd9:
		case 0xda:
		case 0xdb:
		case 0xdc:
		case 0x16e:
		case 0x170: folded='U'; break;
		
		case 0xdd: folded='Y'; break;
		
		case 0x179:
		case 0x17b:
		case 0x17d: folded='Z'; break;
		
		case 0xe0:
		case 0xe1:
		case 0xe2:
		case 0xe3:
		case 0xe4:
		case 0xe5:
		case 0xe6:
		case 0x103:
		case 0x105: folded='a'; break;
		
		case 0xe7:
		case 0x107:
		case 0x10d: folded='c'; break;
		
		case 0x10f:
		case 0x111: folded='d'; break;
		
		case 0xe8:
		case 0xe9:
		case 0xea:
		case 0xeb:
		case 0xf0:
		case 0x119:
		case 0x11b: folded='e'; break;
		
		case 0x11f: folded='g'; break;
		
		case 0xec:
		case 0xed:
		case 0xee:
		case 0xef:
		case 0x131: folded='i'; break;
		
		case 0x13a:
		case 0x13e:
		case 0x142: folded='l'; break;
		
		case 0xf1:
		case 0x144:
		case 0x148: folded='n'; break;
		
		case 0xf2:
		case 0xf3:
		case 0xf4:
		case 0xf5:
		case 0xf6:
		case 0xf8:
		case 0x151: folded='o'; break;
		
		case 0x155:
		case 0x159: folded='r'; break;
		
		case 0xdf:
		case 0x15b:
		case 0x15f:
		case 0x161: folded='s'; break;
		
		case 0xfe:
		case 0x163:
		case 0x165: folded='t'; break;
		
		case 0xf9:
		case 0xfa:
		case 0xfb:
		case 0xfc:
		case 0x16f:
		case 0x171: folded='u'; break;
		
		case 0xfd:
		case 0xff: folded='y'; break;
		
		case 0x17a:
		case 0x17c:
		case 0x17e: folded='z'; break;
		
		default: break;
		}
		
		// After lower-casing, only '`' through 'z' survive, so every folded char is one of 27
		// values. For example, '1' or a space becomes '`', which sorts just below 'a'.
		if ((folded=Character.toLowerCase(folded))<'`' || folded>'z') folded='`'; 
		return folded; 
	}
	
	/**
	 * Folding is per char, so the result always has the same length as the input. `lookup` relies
	 * on that when it indexes `query` and `key` with the same `i`.
	 */
	public static final String foldString (String s) {
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<s.length();i++) sb.append(foldChar(s.charAt(i)));
		return sb.toString();
	}

	/**************************************************************************************/
	/**
	 * Look up the index for the correct position to start search
	 */
	
	private boolean readIndexEntry(String key, IntBox pos) {
		// Keys are already folded, so a one-char key such as "a" is padded with '`' to "a```",
		// giving a second index char of '`'.
		if (key.length()<2) key+="```";
		byte[] keyb=key.getBytes();
		byte keyc0=keyb[0];
		byte keyc1=keyb[1];
		DataInputStream is;
		try {
			// The index file for the current direction holds 27×27 three-byte little-endian
			// offsets. For key "ab" the skip is 3*((1)*27+2) = 87 bytes.
			is=new DataInputStream(getClass().getResourceAsStream("index"+dictionary.direction+".bin"));
			/* 3-byte entries, indexed by the first two folded characters */
			is.skipBytes(3*((keyc0-'`')*27+(keyc1-'`')));
			pos.value=0;
			pos.value=is.read() & 0xff;
			pos.value|=(is.read() & 0xff)<<8;
			pos.value|=(is.read() & 0xff)<<16;
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The all-ones 24-bit value 0x00ffffff marks index slots with no entry. If the stream
		// fails before `pos` is set, this compares whatever `pos` held.
		return pos.value!=0x00ffffff;
	}

	/**
	 * Verifies a 13-character code: characters 10-12 must match the dictionary id,
	 * characters 6-9 are a checksum of the first six.
	 */
	public static final boolean isValidCode(String c, ConfigReader config) {
		// Case is ignored. The code must be exactly 13 chars, each a lowercase letter or a digit.
		c=c.toLowerCase();
		if (c.length()!=13) return false;
		for (int i=0;i<c.length();i++) {
			char ch=c.charAt(i);
			if ((ch<'a' || ch>'z') && !Character.isDigit(ch)) return false;
		}
		
		String d=config.dictId.toLowerCase();
		// Chars 10 and 11 must equal the first two chars of the lowercased dictionary id. Char 12
		// must be at least its third char.
		if (c.charAt(10)!=d.charAt(0) || c.charAt(11)!=d.charAt(1)) return false;
		if (c.charAt(12)<d.charAt(2)) return false;
		
		int t=0;
		// A weighted sum of the first six chars, with weights 3 to 8. If all six are '0', each
		// term is weight×1, so t = 33, and the next line raises it to 2502.
		for (int i=0;i<6;i++) t+=(i+3)*(c.charAt(i)-'0'+1);
		// After this step t is always 1000..3468, because the largest sum is 75×33 = 2475. So `k`
		// always has exactly four digits for the loop below.
		if (t<1000) t+=2469;
		String k=Integer.toString(t);
		
		StringBuffer ch=new StringBuffer();
		// Each check letter is 'a' plus (2·c10 + 3·c11 + 5·c12 + i-th digit of k) mod 20, so it
		// falls in 'a'..'t'.
		for (int i=0;i<4;i++)
			ch.append((char) (('a'+(c.charAt(10)*2+c.charAt(11)*3+c.charAt(12)*5+(k.charAt(i)-'0'))%20)));
		
		// The four derived letters must equal chars 6..9 of the code.
		if (!ch.toString().equals(c.substring(6, 10))) return false;
		return true;
	}
	
	/**************************************************************************************/
	/**
	 * Search the query string from lookup cache.
	 */
	private boolean searchCache(String key, IntBox pos) {
		CacheEntry e;
		String cacheKey;
		int foundLength=0;
		cacheKey=new String();
	
		// Finds the longest cached text that is a prefix of `key`. Entries no longer than the best
		// so far are skipped, so a later, shorter match never replaces a longer one.
		for (Enumeration entries=cache.elements();entries.hasMoreElements();) {
			if ((e=(CacheEntry) entries.nextElement()).text.length()<=foundLength) continue; 
	
			// A cached text shorter than the key is compared with the key's prefix of the same
			// length. Otherwise the whole key is compared, so the texts must be equal.
			if (key.length()>e.text.length() && e.text.length()>0) {
				try {
					cacheKey=key.substring(0, e.text.length());
				} catch (IndexOutOfBoundsException ioobe) {
					// ignored
				}
			} else {
				cacheKey=key;
			}
	
			if (e.text.equals(cacheKey)) {
				pos.value=e.value;
				foundLength=e.text.length();	
			}
		}
	
		// Only an entry longer than zero counts as a hit. `pos` is changed only on a hit.
		if (foundLength>0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Drops every entry longer than `length`. `lookup` passes key length minus one, so only strict
	 * prefixes of the current key's length remain.
	 */
	public final void trimCache(int length) {
		for (int i=cache.size()-1;i>=0;i--) 
			if (((CacheEntry)cache.elementAt(i)).text.length()>length)
				cache.removeElementAt(i);
	}
	
	public final void clearCache() {
		cache.removeAllElements();
	}
	
	/**************************************************************************************/
	/**
	 * Look up position pos for query in the binary file r
	 * @return true if matching item found
	 */
	public final boolean lookup (String query, ChunkedReader r) {
		try {			
			int state=0;
			int c0;
			int l;
			/* pos points to current chunk start position in the file */
			int pos;
			int i=0;
									
			// Matching runs on the folded key, while `query` keeps the typed chars for the
			// exact-match check below.
			String key=foldString(query);
			
			/* Update memory cache */
			trimCache(key.length()-1);
			
			if (key.length()==0) {
				position.value=0;
				return false;
			}
			
			position.value=0;
			// The start point comes from the cache first, then the index. If neither gives one,
			// there can be no match.
			if (!searchCache(key, position))
				if (!readIndexEntry(key, position)) {
					position.value=0;
					return false;
				}
			
			r.seek(position.value);
			r.clearPushback();
			
			i=0;
			pos=position.value;
			int next=0;
			l=0;
			// The `recording` flag is switched on at each chunk start and off once a chunk is
			// rejected. The reader keeps its own meaning for it.
			r.recording=true;
			
			for (;;) {
				if (abort) {
					position.value=0;
					r.reset();
					return false;
				}
				
				// `position` advances by one for every byte read, and `l` counts the bytes of the
				// current chunk, including its length byte.
				c0=r.read();
				position.value++;
				l++;
				if (state==0) {
					/* first byte of a chunk holds its length */
					next=c0;
					state=1;
					continue;
				}
				
				if (state==1) {
					char c1=mapChar(c0);
					char folded=foldChar(c1);
					
					// A key char greater than the entry's folded char, or a tab (end of headword)
					// reached before the key ends, means this entry sorts before the key.
					if (key.charAt(i)>folded || folded=='\t') {
						/* entry sorts before the key, skip to the next chunk */
						state=2;	
						r.clearPushback();
						r.recording=false;
						continue;
					}
					
					// Entries are in folded order, so a larger entry char means no later entry can
					// match either.
					if (key.charAt(i)<folded) {
						/* passed the place where the key would be */
						position.value=0;
						r.reset();
						return false;
					}
					
					char qc=query.charAt(i);
					// Query chars outside 'a'..'z' must match the decoded byte exactly. Lowercase
					// ASCII query chars match any char that folds to them.
					if ((qc<'a' || qc>'z') && qc!=c1) {
						state=2;	
						r.clearPushback();
						r.recording=false;
						continue;
					}
				
					// The whole key matched. `position` is rewound to this chunk's start so
					// `readResults` reads the full record.
					if (key.length()==i+1) {
						position.value=pos;
						// Keys of one char aren't cached, since the index already gives their
						// start.
						if (key.length()>1) cache.addElement(new CacheEntry(key, pos));
						r.recording=false;
						return true;
					}
					
					// After a matching char, `i` advances. Execution falls through to the
					// end-of-data check and then reads the next byte of the same chunk.
					i++;
				}
				
				if (state==2) {					
					// Skips the rest of the rejected chunk. If a chunk's length byte is 12 and the
					// mismatch is its third byte read (l = 3), 9 bytes are skipped, landing on the
					// next length byte.
					r.skip(next-l);
					position.value+=(next-l);
					pos=position.value;
					i=0;
					l=0;
					state=0;
					r.recording=true;
				}
				
				// End of data without a match.
				if (c0==-1) {
					r.reset();
					return false;
				}
			}
		} catch (Exception e) {
			position.value=0;
			e.printStackTrace();
			return false;
		}
	}

	/**************************************************************************************/
	/**
	 * Read results starting from position until the canvas is filled.
	 */
	
	public final void readResults(ChunkedReader r) {
		try {
			StringBuffer output1=new StringBuffer();
			StringBuffer output2=new StringBuffer();
			// The headword's own notes flag depends on `direction`. `readBlock` uses the opposite
			// language's flag for the records it follows.
			boolean availableNotes=(dictionary.direction==1?dictionary.config.lang1Notes:dictionary.config.lang2Notes);
		
			IntBox offset=new IntBox(0);
			int maxResults=10; // keep reading until the canvas scrolls beyond this
			// Records are added until the canvas can scroll past 10 units. A later resume request
			// appends the next batch.
			while (canvas.getMaxScroll()<=maxResults) {
				if (abort) {
					r.reset();
					return;
				}
				
				try {
					// Advancing by the record length makes `position` point at the next record, so
					// `resumeLookup` can continue there.
					position.value+=readRecord(r, availableNotes, output1, output2, offset);
					if (abort) {
						r.reset();
						return;
					}
					
					canvas.addLine(formatResult(output1.toString(), output2.toString()));
					// `offset` now holds the bytes of this record not yet read. `readBlock`
					// consumes them as 3-byte addresses.
					readBlock(r, offset.value);
					canvas.repaint();
				} catch (EOFException e) {
					break;
			    }
			}
		} catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Reads single record from the buffer and returns its length;
	 * left receives the number of bytes of the record not yet read.
	 */
	
	private int readRecord(ChunkedReader r, boolean readNotes, StringBuffer output1, StringBuffer output2, IntBox left) throws EOFException {
		int recordLength=0;
		try {			
			int c0;
			int ltotal=0;
			int l;
		
			// The first byte is the full record length, including itself.
			recordLength=r.read();
			ltotal++;
			if (recordLength==-1) throw new EOFException();
			l=output1.length();
			if (l>0) output1.delete(0, l);
		
			for (;;) {
				c0=r.read();
				ltotal++;
				if (c0==-1) throw new EOFException();
				// A tab ends the headword. With notes enabled, a second field runs up to the next
				// tab and goes into `output2`.
				if (c0=='\t') {
					if (readNotes) {
						l=output2.length();
						if (l>0) output2.delete(0, l);
						
						for (;;) {
							c0=r.read();
							ltotal++;
							if (c0==-1) throw new EOFException();
							if (c0=='\t') break;
							output2.append(mapChar(c0));
						}
					}

					// For example, a 20-byte record whose headword and tabs used 14 bytes leaves
					// 6, meaning two 3-byte addresses follow.
					left.value=recordLength-ltotal;
					
					return recordLength;
				}
				output1.append(mapChar(c0));
			}
		} catch (EOFException e) {
			throw e;
		} catch (IOException ioe) {
		} catch (StringIndexOutOfBoundsException e) {
		}
		
		return recordLength;
	}
	
	/**
	 * Format the results according to the preferences of user
	 */
	
	private String formatResult(String headword, String translation) {
		String langid=null;
		// A one-char field is taken as a bare language id with no translation text.
		if (translation.length()==1) {
			langid=translation;
			translation=new String();
		}
		
		// A field such as "r xyz" is split into id "r" and text "xyz".
		if (translation.length()>1 && (translation.charAt(1)==' ')) {
			langid=new String(new char[] { translation.charAt(0) });
			translation=translation.substring(2);
		}

		if (langid!=null) {
			// Style 0 drops the id. Style 1 puts the raw id first.
			switch (dictionary.settings.getArticleStyle()) {
				case 0:
					break;
				case 1:
					return langid+' '+headword+' '+translation;
				case 2:
					// Style 2 spells out the ids r, e and s as the German articles der, die and
					// das. Other ids stay as they are, so "r xyz" becomes "der headword xyz".
					if (langid.equals("r")) langid="der";
					if (langid.equals("e")) langid="die";
					if (langid.equals("s")) langid="das";
					return langid+' '+headword+' '+translation;
				default:
					break;
			}
		}
		
		return headword+' '+translation;
	}
	
	/**
	 * Reads the records referenced by the 3-byte addresses that follow the current record.
	 */
	
	private void readBlock(ChunkedReader r, int maxlength) throws EOFException {
		StringBuffer s1=new StringBuffer();
		StringBuffer s2=new StringBuffer();
		int pointer, t;
		IntBox left=new IntBox(0);
		ChunkedReader fs;
		
		boolean availableNotes;
		availableNotes=(dictionary.direction==1?dictionary.config.lang2Notes:dictionary.config.lang1Notes);
		
		// Each step reads one 3-byte address. With `maxlength` 6, two referenced records are
		// shown.
		for (int i2=0;i2<maxlength;i2+=3) {
			if (abort) {
				return;
			}
			/* 3-byte address */
			pointer=0;
			// Addresses are little-endian: the first byte is the lowest.
			t=r.read() & 0xff;
			pointer=t;
			t=r.read() & 0xff;
			pointer|=t<<8;
			t=r.read() & 0xff;
			pointer|=t<<16;
			
			// A separate reader at each address leaves `r` positioned after this block, ready for
			// the next main record.
			fs=new ChunkedReader(dictionary);
			fs.seek(pointer);
			
			// A record cut short by end of data still gets a line, using whatever text was read.
			try {
				readRecord(fs, availableNotes, s1, s2, left);
			} catch (EOFException e) {
			}
			
			if (abort) return;
			
			// Referenced records are indented by two spaces under the headword line.
			canvas.addLine("  "+formatResult(s1.toString(), s2.toString()));
		}
	}

}
