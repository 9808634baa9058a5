/*
 * Keeps several kinds of game resource in one slot array whose layout depends on the constructor:
 * a plain image, a bitmap font entry, a tile map, a frame-index record, or a lightweight animated
 * sprite that reads a map through parent. loadMap parses a binary map into the shared shortData
 * store starting at cursor and then moves cursor past what it wrote, so allocData must run first
 * and later maps are packed after earlier ones. drawFrame, start and advance then read those
 * tables through offsets kept in the map's header. loadFont adds font entries to a shared list,
 * and a font instance is bound to an entry by resource id. Static helpers provide 20.12
 * fixed-point math and a POST request/response exchange configured from the MIDlet's app
 * properties, so initialize must run before any network call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SpriteSheet {

		/**
		 * Font registry, created by the first loadFont call; each element is Object[5]: metrics
		 * int[], glyph character string, one width byte per glyph, resource ids, and the glyph
		 * image sheet.
		 */
		private static Vector fonts;

		/**
		 * Next free index in shortData; loadMap writes from here and leaves it just past the last
		 * value it stored.
		 */
		private static int cursor;
		public static MIDlet midlet;
		/**
		 * Shared store for map tables and animation records, all addressed by absolute index, so
		 * every loaded map shares one array.
		 */
		public static short[] shortData;
		public static boolean ready = true;
		public static String language;
	/**
	 * Map whose header[4] locates the animation index table that start and advance read from
	 * shortData.
	 */
	public SpriteSheet parent;
		/**
		 * Slot meanings depend on the constructor, e.g. one image slot, four map slots, or eight
		 * record slots; getters cast each slot to the type they expect.
		 */
		public Object[] slots;
		public int tile;
		public boolean animated;
		public int playMode;
		public int duration;
		public int segment;
		public int nextSegment;
		public int frameIndex;
		public int nextFrame;
		/**
		 * Time at which the current animation frame began; advance moves it forward one frame
		 * duration at a time.
		 */
		public int time;
		/**
		 * Direction of frame movement: +1, -1, or 0 for unknown play modes; ping-pong mode flips
		 * it.
		 */
		public int step;
		public boolean finished;

	/**
	 * loadImage swallows failures, so a missing file yields an instance whose slot 0 is null
	 * rather than an exception.
	 */
	public SpriteSheet(String aFileName, int aColor) {
			this(loadImage(aFileName));
	}

		public static int getCursor() {
				return cursor;
		}

		public static Image loadImage(String aFileName) {
				try {
						return Image.createImage(aFileName);
				} catch (Exception error) {
						return null;
				}
		}

		// Newton iteration for the square root of a 20.12 fixed-point value
		public static int sqrtFixed(int fixedInput) {
				// Initial guess (x + 1.0) / 2; for 4.0 (16384) it is 10240, i.e. 2.5.
				int root = fixedInput + 4096 >> 1;
				for (int i = 8; i > 0; i--)
						root = root + fixedDiv(fixedInput, root) >> 1;
				return root;
		}

		/**
		 * Sums the frame-array lengths of segments before segIndex; lengths [3, 2, 4] and segIndex
		 * 2 give 5.
		 */
		private int countFramesBefore(int segIndex) {
				int count = 0;
				char[][][] frames = getFrames();
				for (int i = 0; i < segIndex; i++)
						count += frames[i].length;
				return count;
		}

		public static DataInputStream openResource(String apath) {
				// getClass() here is String.class, so the name should be absolute like "/X.font";
				// a missing resource gives a stream whose first read throws.
				return new DataInputStream(apath.getClass().getResourceAsStream(apath));
		}

		public static void loadFonts() {
				// Each font is registered under one resource id, which new SpriteSheet(id, true)
				// later matches.
				loadFont(new int[]{72}, "/PROPORTIONAL_PLAIN_LARGE");
				loadFont(new int[]{75}, "/PROPORTIONAL_PRESS5_MEDIUM");
				loadFont(new int[]{73}, "/PROPORTIONAL_BOLD_LARGE");
				loadFont(new int[]{74}, "/PROPORTIONAL_ITALIC_SMALL");
		}

	public void drawTile(Graphics aGraphics, int aX, int aY, int aWidth, int aHeight, int aAnchor, int $aX, int $aY) {
		// The sixth parameter is passed as the drawRegion transform and $aX, $aY as the
		// destination; anchor 20 is TOP|LEFT in MIDP Graphics.
		aGraphics.drawRegion((Image) getSlot(0), aX, aY, aWidth, aHeight, aAnchor, $aX, $aY, 20);
	}

		public void setSlot(int aId, Object aObject) {
				// Throws ArrayIndexOutOfBoundsException if aId is beyond the slot count the
				// constructor chose.
				slots[aId] = aObject;
		}

	public void setTag(Object aTag) {
		// Slot 7 needs an instance with at least eight slots, such as one from
		// SpriteSheet(boolean) or copy.
		setSlot(7, aTag);
	}

		public void setCharTable(char[][] aCharTable) {
				setSlot(6, aCharTable);
		}

		/**
		 * Map instance: header int[6] holds tile table start, tile count, segment table start,
		 * segment count, animation index start and animation count; names are non-null only when
		 * lazy tile-sheet loading is possible.
		 */
		private SpriteSheet(int[] aHeader, String[] aNameTable, int[] aNameList, SpriteSheet[] aIndexTable) {
				this(4);
				setSlot(0, aHeader);
				setSlot(1, aNameTable);
				setSlot(2, aNameList);
				setSlot(3, aIndexTable);
		}

	/**
	 * Record filled by load; the zeroed header makes the first load allocate its arrays whenever
	 * the count is positive.
	 */
	public SpriteSheet() {
		this(6);
		setSlot(0, new int[4]);
	}

	/**
	 * Frame-index record; header[1] is status, [2] current segment, [3]/[4] primary/alt starts,
	 * [5] offset, [6] extent, [7] frame position.
	 */
	public SpriteSheet(boolean aExistingTiles) {
		this(8);
		setSlot(0, new int[10]);
	}

	private SpriteSheet(Image aTileSet) {
		this(1);
		setSlot(0, aTileSet);
	}

	public int measureText(char[] aString, int aOffset, int aLen) {
		// Null Graphics makes drawText only sum advances; anchor 0 sets no underline flags.
		return drawText(null, aString, aOffset, aLen, 0, 0, 0);
	}

		public static boolean removeFont(SpriteSheet aFontIndex) {
				// Removes the shared entry, so later font constructions with its ids find nothing;
				// returns false if it was not registered.
				return fonts.removeElement(aFontIndex.getSlot(0));
		}

		public static HttpConnection openConnection() {
				try {
						String tEntryPoint = midlet.getAppProperty("UNITYENTRYPOINT");
						// A missing property makes trim throw, and that exception is rethrown
						// unchanged.
						tEntryPoint = tEntryPoint.trim();
						return (HttpConnection) Connector.open(tEntryPoint);
				} catch (Throwable error) {
						// rethrow never returns; the throw statement only lets the compiler see
						// that the method ends here.
						throw rethrow(error);
				}
		}

		public static void initialize(MIDlet aMidlet) {
				midlet = aMidlet;
				language = midlet.getAppProperty("UNITYLANGUAGE");
				// The trimmed language, or empty string, is written into every request by
				// openRequest.
				if (language != null) language = language.trim();
				else language = "";
		}

	public final void setPlayMode(int aPlayMode) {
		this.playMode = aPlayMode;
		int $step = 0;
		// Modes 0, 1 and 2 start forward and 3 and 4 backward; any other mode leaves step at 0.
		switch (playMode) {
			case 1:
			case 2:
			case 0:
				$step = 1;
				break;

			case 3:
			case 4:
				$step = -1;
				break;
		}
		this.step = $step;
	}

		public static short readValue(DataInputStream dis, int typespec) throws IOException {
				short tdata = 0;
				// 0 unsigned byte, 1 unsigned short, 2 signed byte, 3 signed short; other specs
				// read nothing and return 0.
				switch (typespec) {
						case 1:
								// Unsigned values above 32767 become negative after the cast to
								// short.
								tdata = (short) dis.readUnsignedShort();
								break;
						case 0:
								tdata = (short) dis.readUnsignedByte();
								break;
						case 3:
								tdata = dis.readShort();
								break;
						case 2:
								tdata = (short) dis.readByte();
								break;
				}
				return tdata;
		}

		public static int bitToIndex(int val) {
				int tindex = 0;
				// Maps a single bit value to an index 0–7, e.g. 2 → 5 and 128 → 4; combined bits
				// or zero give 0.
				switch (val) {
						case 128:
								tindex = 4;
								break;
						case 1:
								tindex = 0;
								break;
						case 32:
								tindex = 7;
								break;
						case 4:
								tindex = 3;
								break;
						case 2:
								tindex = 5;
								break;
						case 16:
								tindex = 2;
								break;
						case 64:
								tindex = 1;
								break;
						case 8:
								tindex = 6;
								break;
				}
				return tindex;
		}

		public int indexOfSlot(Object aObject) {
				// Identity comparison with slots 4 and 5, returning the start set by
				// setPrimaryFrame or setAltFrame.
				int[] header = (int[]) getSlot(0);
				Object primary = getSlot(4);
				Object alternate = getSlot(5);
				int result = 0;
				if (primary == aObject) result = header[3];
				else if (alternate == aObject) result = header[4];
				else result = -1;
				return result;
		}

		public static DataInputStream openResponseStream(HttpConnection aConn) {
				try {
						DataInputStream tResponse = null;
						int tResponseCode = 0;
						try {
								// An IOException leaves the code at 0, so no stream is opened and
								// null is returned.
								tResponseCode = aConn.getResponseCode();
						} catch (IOException error) {
						}
						if (tResponseCode == 200) {
								tResponse = ((InputConnection) aConn).openDataInputStream();
								// Skips a fixed response header (long, int, string, int) so the
								// stream is positioned at the service's own reply.
								tResponse.readLong();
								tResponse.readInt();
								tResponse.readUTF();
								tResponse.readInt();
						}
						// Null on any non-200 code; the callers' reads on it then throw and their
						// catch blocks absorb it.
						return tResponse;
				} catch (Throwable error) {
						throw rethrow(error);
				}
		}

		public static void closeQuietly(DataInputStream din, DataOutputStream dout, HttpConnection aconn) {
				try {
						// Output, input, then connection; each close is guarded on its own so one
						// failure does not skip the rest.
						if (dout != null) dout.close();
				} catch (IOException error) {
				}
				try {
						if (din != null) din.close();
				} catch (IOException error) {
				}
				try {
						if (aconn != null) aconn.close();
				} catch (IOException error) {
				}
		}

		public static DataOutputStream openRequest(HttpConnection aConn, int aTransactionId) {
				try {
						// Method and headers are set before the output stream is opened and any
						// body bytes are written.
						aConn.setRequestMethod("POST");
						String tContentType = midlet.getAppProperty("UNITYCONTENTTYPE");
						if (tContentType != null) {
								tContentType = tContentType.trim();
								if ("NONE".equals(tContentType)) tContentType = null;
						} else tContentType = "*/*";
						if (tContentType != null) aConn.setRequestProperty("content-type", tContentType);
						aConn.setRequestProperty("accept", "*/*");
						OutputConnection tOutputConn = (OutputConnection) aConn;
						DataOutputStream tDataOut = new DataOutputStream(tOutputConn.openOutputStream());
						String tGameIdProp = "UNITYUSERID";
						// UNITYUSERTAG, when present, names which app property holds the user id.
						if (midlet.getAppProperty("UNITYUSERTAG") != null) tGameIdProp = midlet.getAppProperty("UNITYUSERTAG").trim();
						// Header order: constant int, user id, device id, game id, language, zero,
						// transaction id; the caller then writes the service name and arguments.
						tDataOut.writeInt(80001);
						tDataOut.writeUTF(midlet.getAppProperty(tGameIdProp).trim());
						tDataOut.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
						int tGameId = -1;
						try {
								String tGameIdStr = midlet.getAppProperty("UNITYGAMEID");
								// Game id stays -1 when the property is absent or not a number.
								if (tGameIdStr != null) tGameId = Integer.parseInt(tGameIdStr.trim());
						} catch (Exception error) {
						}
						tDataOut.writeInt(tGameId);
						tDataOut.writeUTF(language);
						tDataOut.writeInt(0);
						tDataOut.writeInt(aTransactionId);
						return tDataOut;
				} catch (Throwable error) {
						throw rethrow(error);
				}
		}

	public static int lookupUserProp(String aKey, StringBuffer aOut) {
		HttpConnection tConn = null;
		DataOutputStream tRequest = null;
		DataInputStream tResponse = null;
		int tResult = 0;
		try {
			tConn = openConnection();
			tRequest = openRequest(tConn, 1);
			tRequest.writeUTF("LookupUserProp");
			tRequest.writeUTF(aKey);
			tResponse = openResponseStream(tConn);
			// Result stays 0 if the exchange fails before the int is read; the reply string is
			// appended to aOut.
			tResult = tResponse.readInt();
			aOut.append(tResponse.readUTF());
		} catch (Exception error) {
		} finally {
			closeQuietly(tResponse, tRequest, tConn);
		}
		return tResult;
	}

		public static int addHighScore(int aScore, String aScorePlaceName, String aUserDataKey, StringBuffer aOut) {
				HttpConnection tConn = null;
				DataOutputStream tRequest = null;
				DataInputStream tResponse = null;
				// -1 is returned whenever the exchange fails before the server's int arrives.
				int tResult = -1;
				try {
						tConn = openConnection();
						tRequest = openRequest(tConn, 1);
						tRequest.writeUTF("addHighScore");
						tRequest.writeInt(aScore);
						// Nulls become empty strings because writeUTF throws on null.
						tRequest.writeUTF(aScorePlaceName == null ? "" : aScorePlaceName);
						tRequest.writeUTF(aUserDataKey == null ? "" : aUserDataKey);
						tResponse = openResponseStream(tConn);
						tResult = tResponse.readInt();
						aOut.append(tResponse.readUTF());
				} catch (Exception error) {
				} finally {
						closeQuietly(tResponse, tRequest, tConn);
				}
				return tResult;
		}

		public static DataInputStream getHighScore(int aGameId, int aScoreRank, String aFieldName) {
				DataInputStream tResponse = null;
				HttpConnection tConn = null;
				DataOutputStream tRequest = null;
				try {
						tConn = openConnection();
						tRequest = openRequest(tConn, 1);
						tRequest.writeUTF("getHighScore");
						tRequest.writeInt(aGameId);
						tRequest.writeInt(aScoreRank);
						tRequest.writeUTF(aFieldName == null ? "" : aFieldName);
						tResponse = openResponseStream(tConn);
						// A negative status means no data; the stream is closed and the caller
						// gets null.
						if (tResponse.readInt() < 0) {
								tResponse.close();
								tResponse = null;
						}
				} catch (Exception error) {
						closeQuietly(tResponse, tRequest, tConn);
						return null;
				} catch (Error error) {
						// For an Error the request and connection are closed before it propagates.
						closeQuietly(null, tRequest, tConn);
						throw error;
				}
				// the response stream stays open for the caller
				closeQuietly(null, tRequest, null); // MicroEmulator's close() of the connection closes the stream too
				return tResponse;
		}

		public Object getSlot(int aIndex) {
				return slots[aIndex];
		}

	public Object getTag() {
		return getSlot(7);
	}


		public static void allocData(int aSize) {
				shortData = new short[aSize];
		}

		public static void setCursor(int aCursor) {
				cursor = aCursor;
		}

		// 20.12 fixed-point conversions
		public static int toFixed(int aIn) {
				return aIn << 12;
		}

		public static int toInt(int intFixed) {
				return intFixed >> 12;
		}

		public int getCharHeight() {
				// Font instances only: metrics[1] of the font entry, the glyph cell height.
				return ((int[]) ((Object[]) slots[0])[0])[1];
		}

		public int countFrames() {
				return countFramesBefore(getFrames().length);
		}

		public static int fixedMul(int aLeft, int aRight) {
				long tLeft = aLeft;
				// Widening to long keeps the product from overflowing; 2.0 × 1.5 is 8192 × 6144 >>
				// 12 = 12288 (3.0).
				return (int) ((tLeft * aRight) >> 12);
		}

		public static int fixedDiv(int aNum, int aDenom) {
				long tNum = (long) aNum << 24;
				// Effectively (num << 12) / denom; 2.0 / 1.0 gives 8192. A zero denominator throws
				// ArithmeticException.
				return (int) (tNum / aDenom >> 12);
		}

	public SpriteSheet(int aLen) {
		slots = new Object[aLen];
	}

		public char[][] getCharTable() {
				return (char[][]) getSlot(6);
		}

		public char[][][] getFrames() {
				return (char[][][]) getSlot(1);
		}

		/**
		 * Same slot as getFrames; on map instances it holds atlas names.
		 */
		private String[] getNameTable() {
				return (String[]) getSlot(1);
		}

		public String[] getNameList() {
				return (String[]) getSlot(2);
		}

		/**
		 * Same slot as getIndexTable; on map instances it holds the lazily filled tile-sheet
		 * array.
		 */
		private SpriteSheet[] getChildren() {
				return (SpriteSheet[]) getSlot(3);
		}

		public int[] getIndexTable() {
				return (int[]) getSlot(3);
		}

		public int[] getHeader() {
				return (int[]) getSlot(0);
		}

		/**
		 * Puts both the current segment and the frame position back to zero.
		 */
		public void resetPosition() {
				((int[]) getSlot(0))[2] = 0;
				((int[]) getSlot(0))[7] = 0;
		}

		public void setExtent(int aExtent) {
				((int[]) getSlot(0))[6] = aExtent;
		}

		public void setStatus(int aStatus) {
				((int[]) getSlot(0))[1] = aStatus;
		}

		public void setOffset(int aFrameOffset) {
				((int[]) getSlot(0))[5] = aFrameOffset;
		}

		public void setIndexEntry(int aIndexPos, int aValue) {
				((int[]) getSlot(3))[aIndexPos] = aValue;
		}

		public void setAltFrame(Object aAltFrame, int aAltFrameStart) {
				((int[]) getSlot(0))[4] = aAltFrameStart;
				setSlot(5, aAltFrame);
		}

		public void setPrimaryFrame(Object aPrimaryFrame, int aPrimaryFrameStart) {
				((int[]) getSlot(0))[3] = aPrimaryFrameStart;
				setSlot(4, aPrimaryFrame);
		}

		public void setFrameData(int aRef, char[][] aFrameData, int aFrameDataIndex) {
				((char[][][]) getSlot(1))[aRef] = aFrameData;
				((int[]) getSlot(2))[aRef] = aFrameDataIndex;
		}

		public int getCountAt(int aIdx) {
				return ((int[]) getSlot(2))[aIdx];
		}

		private int getSegmentCount(int aIdx) {
				return ((int[]) getSlot(2))[aIdx];
		}

		public int getCurrentCount() {
				return ((int[]) getSlot(2))[getCurrentIndex()];
		}

		public int getFrameLength() {
				return ((int[]) getSlot(0))[7];
		}

		public int getCurrentIndex() {
				return ((int[]) getSlot(0))[2];
		}

		public int getStatus() {
				return ((int[]) getSlot(0))[1];
		}

		public int getPrimaryFrame() {
				return ((int[]) getSlot(0))[3];
		}

		public int getFirstField() {
				return ((int[]) getSlot(0))[0];
		}

	public void setCurrentIndex(int aNewCurIndex) {
		int[] $h = (int[]) getSlot(0);
		$h[2] = aNewCurIndex;
		// Status -3 keeps header[7] as is; otherwise it becomes the number of frames before the
		// new segment.
		if ($h[1] != -3)
			$h[7] = countFramesBefore($h[2]);
	}

	public void prevFrame() {
		char[][][] $segments = getFrames();
		int[] $h = (int[]) getSlot(0);
		int $curIndex = $h[2];

		int $curFrameLength;
		if ($h[1] != -3) {
			int $newIndex = $curIndex - 1;
			// Stepping back from segment 0 wraps to the last segment.
			if ($newIndex < 0) $newIndex = $segments.length - 1;
			$h[2] = $newIndex;
			$curFrameLength = countFramesBefore($h[2]);
		} else $curFrameLength = Math.max(0, $curIndex - 1);
		$h[7] = $curFrameLength;
	}

	public void nextFrameStep() {
		char[][][] $segments = getFrames();
		int[] $h = (int[]) getSlot(0);
		int $curIndex = $h[2];

		int $curFrameLength;
		if ($h[1] != -3) {
			int $newIndex = $curIndex + 1;
			// Passing the last segment wraps to 0, so header[7] returns to 0.
			if ($newIndex >= $segments.length) $newIndex = 0;
			$h[2] = $newIndex;
			$curFrameLength = countFramesBefore($h[2]);
		} else $curFrameLength = Math.min(countFrames() - 1, $curIndex + 1);
		$h[7] = $curFrameLength;
	}

		public void initFrames(int aTempSize) {
				// Each segment starts with no frames and count 0; index entries start at -1.
				setSlot(1, new char[aTempSize][0][0]);
				setSlot(2, new int[aTempSize]);
				int[] tTempList = new int[aTempSize];
				for (int i1 = 0; i1 < aTempSize; i1++)
						tTempList[i1] = -1;
				setSlot(3, tTempList);
		}

	public SpriteSheet(SpriteSheet aParent, int aTile, boolean aAnimated) {
		this.parent = aParent;
		this.animated = aAnimated;
		if (!aAnimated) {
			// Static sprites use segment -1 and keep the given tile as is.
			this.segment = -1;
			this.tile = aTile;
		} else start(aTile, 1, 0, true);
		// Set after start, so a new sprite reports finished until start is called again.
		finished = true;
	}

	public final void start(int aSegment, int aDuration, int aStartFrame, boolean aForce) {
		finished = false;
		if (aForce) {
			this.nextSegment = -1;
			this.segment = aSegment;
			this.frameIndex = aStartFrame;
			// The frame timer restarts at the screen's current time.
			this.time = GameScreen.getInstance().getTime();
			// The second argument is the play mode, which also fixes the step direction.
			setPlayMode(aDuration);
			int[] d = parent.getHeader();

			int $animTable = d[4];
			int $animEntry = $animTable + segment * 2;

			// The animation index holds (records offset, frame count) pairs; each frame record is
			// three shorts: tile, duration, bit index.
			int $animFrames = shortData[$animEntry + 0];
			int $frameEntry = $animFrames + (aStartFrame * 3);

			this.tile = shortData[$frameEntry + 0];
		} else {
			// queued until the current segment reaches its end
			this.nextSegment = aSegment;
			this.duration = aDuration;
			this.nextFrame = aStartFrame;
		}
	}

	public final void advance() {
		if (animated) {
			// Whole frame durations are consumed from time until the current frame's end lies
			// after the current time.
			int $t = GameScreen.getInstance().getTime();

			int d[] = parent.getHeader();
			int $animTable = d[4];
			int $animEntry = $animTable + segment * 2;

			short $frameCount = shortData[$animEntry + 1];
			short $animFrames = shortData[$animEntry + 0];

			int $frame = frameIndex;
			do {
				int $dur = shortData[$animFrames + ($frame * 3) + 1];
				int diff = $dur + time;
				// Comparing the difference rather than the two times keeps the test correct if the
				// time values wrap around int.
				if (diff - $t > 0) {
					frameIndex = $frame;
					tile = shortData[shortData[$animTable + segment * 2 + 0] + ($frame * 3) + 0];
					return;
				}
				boolean $ended = false;
				$frame += step;
				switch (playMode) {
					case 0:
						// Play once forward: stops on the last frame and sets finished.
						if ($frame >= $frameCount) {
							$ended = true;
							finished = true;
							$frame = $frameCount - 1;
						}
						break;
					case 1:
						// Loop forward: wraps to frame 0.
						if ($frame >= $frameCount) {
							$frame = 0;
							$ended = true;
						}
						break;
					case 2:
						// Ping-pong: reverses at the last frame and again at frame 0, each
						// reversal counting as an ended pass.
						if ($frame > 0) {
							if ($frame >= $frameCount - 1) {
								step = -1;
								$frame = $frameCount - 1;
								$ended = true;
							}
							break;
						}
						$frame = 0;
						step = 1;
						$ended = true;
						break;
					case 3:
						// Play once backward: stops on frame 0 and sets finished.
						if ($frame < 0) {
							$ended = true;
							finished = true;
							$frame = 0;
						}
						break;
					case 4:
						if ($frame < 0) {
							$frame = $frameCount - 1;
							$ended = true;
						}
						break;
					default:
						$ended = true;
						break;
				}

				// A queued segment replaces the current one at the first ended pass, with the mode
				// and start frame stored by start.
				if ($ended && nextSegment != -1) {
					start(nextSegment, duration, nextFrame, true);
					return;
				}

				// E.g. time 1000, durations 100, now 1250: frames 0 and 1 are consumed (time 1100,
				// 1200) and frame 2 is shown.
				time = diff;
			} while (true);
		}
	}

	public int drawText(Graphics aG, char[] aString, int aOffset, int aLen, int aX, int aY, int aAnchor) {
		// 128: underline, 256: add an inverted line below the underline
		boolean $underline = (aAnchor & 128) != 0;
		boolean $shadow = (aAnchor & 256) != 0;
		int $clipW = 0;
		Object[] t39 = (Object[]) slots[0];
		int[] $metrics = (int[]) t39[0];
		// metrics[3] is extra spacing after each glyph; metrics[4] is the advance used for glyphs
		// with no width.
		int $rot = $metrics[3];
		int $return = $metrics[4];
		int $w0 = 0;
		int $clipY = 0;
		int h = 0;
		String $indexes = (String) t39[1];
		byte[] $widths = (byte[]) t39[2];
		// Underline flags are stripped so the remaining bits compare as plain anchor values.
		int $anchor = aAnchor & ~384;
		int $cellW = 0;
		int $clipX = 0;
		SpriteSheet $charSpriteSheet = (SpriteSheet) t39[4];
		int xpos = 0;
		int $clipH = 0;
		if (aG != null) {
			$clipX = aG.getClipX();
			$clipY = aG.getClipY();
			$clipW = aG.getClipWidth();
			$clipH = aG.getClipHeight();
			$cellW = $metrics[0];
			h = $metrics[1];
			int $imgW = ((Image) $charSpriteSheet.getSlot(0)).getWidth();
			// Glyphs per row in the sheet image, used to turn a glyph index into a cell column and
			// row.
			$w0 = $imgW / $cellW;
			// BOTTOM (32) lifts the text by the cell height and BASELINE (64) by metrics[2]; TOP
			// leaves aY unchanged.
			switch ($anchor & 112) {
				case 32:
					aY -= h;
					break;
				case 64:
					aY -= ((int[]) ((Object[]) slots[0])[0])[2];
					break;
			}
			// HCENTER shifts left by half the measured width and RIGHT by all of it; 2 * w / 2
			// equals w.
			switch ($anchor & 13) {
				case 1:
					aX -= drawText(null, aString, aOffset, aLen, aX, aY, $anchor) / 2;
					break;
				case 8:
					aX -= 2 * drawText(null, aString, aOffset, aLen, aX, aY, $anchor) / 2;
					break;
			}
		}
		int end = aOffset + aLen;
		for (int i = aOffset; i < end; i++) {
			int w = 0;
			char c = aString[i];
			// Higher characters are drawn and measured by GameScreen instead of the font sheet.
			if (c <= '\u2568') {
				int tX = $indexes.indexOf(c, 0);
				// Unknown characters get width 0 and so advance by the fallback metrics[4] without
				// drawing.
				w = tX < 0 ? 0 : $widths[tX] & '\377';
				if (w != 0) {
					if (aG != null) $charSpriteSheet.drawTile(aG, tX % $w0 * $cellW, tX / $w0 * h, w, h, 0, aX + xpos, aY);
				} else w = $return;
			} else {
				if (aG != null) GameScreen.getInstance().drawChar(aG, c, aX + xpos, aY);
				w = GameScreen.getInstance().getCharWidth();
			}
			// Spacing follows every glyph, including the last: widths 5 and 6 with spacing 1 give
			// 13.
			xpos += w + $rot;
		}
		if (aG != null) {
			// Reapplies the clip rectangle captured at entry.
			aG.setClip($clipX, $clipY, $clipW, $clipH);
			if ($underline) {
				int $color = aG.getColor();
				if ($shadow) {
					// XOR with 0xFFFFFF inverts the RGB color for the offset line.
					aG.setColor($color ^ 16777215);
					aG.fillRect(aX + 1, aY + h + 1, xpos, 1);
					aG.setColor($color);
				}
				aG.fillRect(aX, aY + h, xpos, 1);
			}
		}
		return xpos;
	}

	public SpriteSheet(int aLen, boolean aImageFont) {
		this(1);
		// loadFont must have created the registry first; the first entry listing the id wins.
		int tFontSize = fonts.size();
		for (int i1 = 0; i1 < tFontSize; i1++) {
			Object[] tIndexEntry = (Object[]) fonts.elementAt(i1);
			int[] list = (int[]) tIndexEntry[3];
			for (int i2 = 0; i2 < list.length; i2++)
				if (list[i2] == aLen) {
					setSlot(0, tIndexEntry);
					return;
				}

		}

		// No match leaves the font entry null, and drawing or measuring with it then fails.
		setSlot(0, null);
	}

	public SpriteSheet copy() {
		// The source header must have at least ten entries, as from SpriteSheet(boolean).
		SpriteSheet retVal = new SpriteSheet(false);
		int[] s_h = (int[]) getSlot(0);
		int[] d_h = (int[]) retVal.getSlot(0);
		for (int i = 0; i < d_h.length; i++)
			d_h[i] = s_h[i];
		// Slots 1–7 hold the same objects as the source, so changes to the arrays show in both.
		retVal.setSlot(1, getSlot(1));
		retVal.setSlot(2, getSlot(2));
		retVal.setSlot(3, getSlot(3));
		retVal.setSlot(4, getSlot(4));
		retVal.setSlot(5, getSlot(5));
		retVal.setSlot(6, getSlot(6));
		retVal.setSlot(7, getSlot(7));
		return retVal;
	}

	public int load(DataInputStream aIn) {
		int $segmentsCount;
		try {
			int $entryCount;
			int $altFrame;
			int $primaryFrame;
			String[] $d0 = (String[]) getSlot(2);
			int[] $d1 = (int[]) getSlot(4);
			int[] $d2 = (int[]) getSlot(3);
			String[] $d3 = (String[]) getSlot(5);
			// Record format: name string, four ints, then per segment an int, a string, an int and
			// a string.
			setSlot(1, aIn.readUTF());
			$entryCount = aIn.readInt();
			$altFrame = aIn.readInt();
			$primaryFrame = aIn.readInt();
			$segmentsCount = aIn.readInt();
			// Existing arrays are reused only when the new count does not exceed the previous
			// count in header[3].
			if ($segmentsCount > ((int[]) getSlot(0))[3]) {
				$d1 = new int[$segmentsCount];
				$d0 = new String[$segmentsCount];
				$d2 = new int[$segmentsCount];
				$d3 = new String[$segmentsCount];
			}

			// Header becomes {alt frame, primary frame, entry count, segment count}.
			setSlot(0, new int[]{$altFrame, $primaryFrame, $entryCount, $segmentsCount});
			for (int $count = 0; $count < $segmentsCount; $count++) {
				$d1[$count] = aIn.readInt();
				$d0[$count] = aIn.readUTF();
				$d2[$count] = aIn.readInt();
				$d3[$count] = aIn.readUTF();
			}

			setSlot(4, $d1);
			setSlot(2, $d0);
			setSlot(3, $d2);
			setSlot(5, $d3);
		} catch (IOException error) {
			// -1 reports a read failure; the stream is closed either way.
			$segmentsCount = -1;
		} finally {
			try {
				aIn.close();
			} catch (IOException error) {
			}
		}
		return $segmentsCount;
	}

	public static void loadFont(int[] aFontCRes, String aName) {
		if (fonts == null) fonts = new Vector();
		Object[] $fontData = null;
		String $sig = aName + ".font";
		String pngSig = aName + ".png";
		try {
			DataInputStream $in = openResource($sig);
			int i;
			int $lineSpacing;
			int $kerningSpacing;
			int $textAdvance;
			int $rot;
			String $strCount;
			byte[] tWidths;
			try {
				// Font file: four unsigned bytes, one signed spacing byte, the glyph string, then
				// one width byte per glyph.
				i = $in.readUnsignedByte();
				$lineSpacing = $in.readUnsignedByte();
				$kerningSpacing = $in.readUnsignedByte();
				$textAdvance = $in.readUnsignedByte();
				$rot = $in.readByte();
				$strCount = $in.readUTF();
				tWidths = new byte[$strCount.length()];
				$in.readFully(tWidths);
			} finally {
				$in.close();
			}
			$fontData = new Object[5];
			$fontData[0] = new int[]{i, $lineSpacing, $kerningSpacing, $rot, $textAdvance};
			$fontData[1] = $strCount;
			$fontData[2] = tWidths;
			// Requests collection before the glyph image is allocated.
			System.gc();
			SpriteSheet $font = new SpriteSheet(pngSig, 255);
			$fontData[4] = $font;
			$fontData[3] = aFontCRes;
			// Any failure in reading or loading skips the font without registering it.
			fonts.addElement($fontData);
		} catch (Exception error) {
		}
	}

	public static SpriteSheet loadMap(String aDataFileName, String aAtlasFileList, int[] aResIds, int[] aStateBits, boolean aCreateTileSets, boolean aExcludeZeros) {
		int atlasCount;
		SpriteSheet[] $segments;
		String[] p0Snapshot;
		DataInputStream $dataInput;
		try {
			atlasCount = 0;
			if (aAtlasFileList.length() != 0) {
				int sep = -1;
				atlasCount = 1;
				while ((sep = aAtlasFileList.indexOf(',', sep + 1)) != -1) atlasCount++;
			}

			if (atlasCount != 0) $segments = new SpriteSheet[atlasCount];
			else $segments = null;

			// Names are kept whenever lazy loading or zero exclusion is requested; drawFrame uses
			// them to load missing sheets.
			if (aExcludeZeros | aCreateTileSets) p0Snapshot = new String[atlasCount];
			else p0Snapshot = null;
			int charIndex = 0;

			for (int sepIndex2 = 0; sepIndex2 < atlasCount; sepIndex2++) {
				int $res_slash = aAtlasFileList.indexOf(',', charIndex);
				if ($res_slash == -1) $res_slash = aAtlasFileList.length();
				String path = aAtlasFileList.substring(charIndex, $res_slash).trim();

				charIndex = $res_slash + 1;

				if (p0Snapshot != null) p0Snapshot[sepIndex2] = path;

				// without lazy loading every atlas image is loaded right away
				if (!aCreateTileSets)
					try {
						System.gc();
						$segments[sepIndex2] = new SpriteSheet(path, 255);
					} catch (Exception err) {
					}

			}

			$dataInput = openResource(aDataFileName);
		} catch (Exception exp) {
			return null;
		}

		SpriteSheet mapData = null;
		try {
			try {
				// Meta bits pack eight 2-bit readValue type codes that select the width of each
				// later field.
				int $meta_bits = readValue($dataInput, 1);
				// One byte that is read and discarded.
				readValue($dataInput, 0);

				int[] countsRef;

				if (atlasCount != 0) countsRef = new int[atlasCount];
				else countsRef = null;

				int indexType = $meta_bits >>> 6 & 3;
				int $tileIndexType = $meta_bits >>> 0 & 3;
				short $frameCount = readValue($dataInput, $tileIndexType);

				short $segmentsCount = readValue($dataInput, indexType);

				int $binding_type_bits = $meta_bits >>> 4 & 3;

				int $maskCount = $dataInput.readUnsignedShort();

				// Tile records are addressed as tileBase + tileRef * 5.
				int tileBase = cursor;

				short[] d_0 = shortData;

				int pos = cursor;

				int type1 = $meta_bits >>> 2 & 3;

				// tile table: 5 values per tile
				for (int i1 = 0; i1 < $frameCount; i1++) {
					// Tile record: sheet index, source x, source y, width, height.
					d_0[pos] = readValue($dataInput, 0);
					d_0[++pos] = readValue($dataInput, type1);
					d_0[++pos] = readValue($dataInput, type1);
					d_0[++pos] = readValue($dataInput, $binding_type_bits);
					d_0[++pos] = readValue($dataInput, $binding_type_bits);
					pos++;
				}

				int $typeAnimation = $meta_bits >>> 12 & 3;

				int $segmentTable = pos;
				int $TypeAnimationOffset = pos;
				int $typeSegIndex = $meta_bits >>> 14 & 3;
				int $typeSegCount = $meta_bits >>> 10 & 3;
				// Segment parts are placed right after the whole segment table of seven values per
				// segment.
				int segIndexStart = pos + 7 * $segmentsCount;
				int $typeCount = $meta_bits >>> 8 & 3;

				// segment table: 7 values per segment, followed by 4 values per segment part
				for (int $i = 0; $i < $segmentsCount; $i++) {
					short $count = readValue($dataInput, $typeAnimation);

					// The fifth value is the alt frame drawFrame follows first; -1 means none.
					d_0[$TypeAnimationOffset] = readValue($dataInput, $typeCount);
					d_0[++$TypeAnimationOffset] = readValue($dataInput, $typeCount);
					d_0[++$TypeAnimationOffset] = readValue($dataInput, $typeSegCount);
					d_0[++$TypeAnimationOffset] = readValue($dataInput, $typeSegCount);
					d_0[++$TypeAnimationOffset] = readValue($dataInput, indexType);
					d_0[++$TypeAnimationOffset] = (short) segIndexStart;
					d_0[++$TypeAnimationOffset] = $count;
					$TypeAnimationOffset++;

					for (short $j = 0; $j < $count; $j++) {
						short $tileRef = readValue($dataInput, $tileIndexType);
						d_0[segIndexStart] = $tileRef;
						int $tileEntry = tileBase + $tileRef * 5 + 0;
						d_0[++segIndexStart] = readValue($dataInput, $typeSegIndex);
						d_0[++segIndexStart] = readValue($dataInput, $typeSegIndex);
						short $mask = readValue($dataInput, 0);

						short $val = d_0[$tileEntry];

						// ORs each part's mask bits into the entry for that part's tile sheet.
						if (countsRef != null)
							countsRef[$val] |= $mask;

						// The stored bit index becomes the drawRegion transform in drawFrame.
						d_0[++segIndexStart] = (short) bitToIndex($mask);
						segIndexStart++;
					}
				}

				// The animation index holds two values per animation, and its frame records start
				// right after it.
				int idx = segIndexStart + 2 * $maskCount;
				pos = segIndexStart;
				for (int i22 = 0; i22 < $maskCount; i22++) {
					short $count = readValue($dataInput, 1);

					d_0[pos] = (short) idx;
					pos++;
					d_0[pos] = $count;
					pos++;

					for (short j22 = 0; j22 < $count; j22++) {
						d_0[idx] = readValue($dataInput, indexType);
						d_0[++idx] = readValue($dataInput, 1);

						int bitId = bitToIndex(readValue($dataInput, 0));
						d_0[++idx] = (short) bitId;
						idx++;
					}


				}

				// Mask counts are dropped unless zero exclusion or lazy loading was requested.
				if (!aExcludeZeros && !aCreateTileSets) countsRef = null;

				int[] $header = new int[6];
				$header[0] = tileBase;
				$header[1] = $frameCount;
				$header[2] = $segmentTable;
				$header[3] = $segmentsCount;
				$header[4] = segIndexStart;
				$header[5] = $maskCount;

				mapData = new SpriteSheet($header, p0Snapshot, countsRef, $segments);
				// E.g. cursor 0, 2 tiles, 1 segment with 3 parts and 1 animation of 2 frames:
				// records start at 31 and cursor ends at 37.
				cursor = idx;
			} finally {
				$dataInput.close();
			}
		} catch (Exception exp) {
		}
		return mapData;
	}

	public int drawFrame(Graphics aG, int aFrame, int aBaseFrame, int aX, int aY) {
		int $return = 0;
		short[] $store = shortData;
		// aBaseFrame defaults to aFrame and is passed unchanged through the alt-frame recursion.
		if (aBaseFrame == -1) {
			aBaseFrame = aFrame;
		}

		int[] $h = getHeader();
		int frameOffset = $h[2] + aFrame * 7;
		short altFrame = $store[frameOffset + 4];
		// The alt frame chain is drawn before this frame's parts, so it sits underneath.
		if (altFrame != -1) $return = 0 | drawFrame(aG, altFrame, aBaseFrame, aX, aY);

		short $tileIndex = $store[frameOffset + 5];
		short $tileCount = $store[frameOffset + 6];

		SpriteSheet[] $indexes = getChildren();
		String[] $names = getNameTable();
		int tileBase = $h[0];

		for (int $j = 0; $j < $tileCount; $j++) {
			int $tileOffset0 = $tileIndex + $j * 4;

			short $transform = $store[$tileOffset0 + 3];

			// Each part's first value selects a tile record holding the sheet index and source
			// rectangle.
			int $tileOffset1 = tileBase + $store[$tileOffset0 + 0] * 5;

			boolean $useAlt = false;
			short $srcX = $store[$tileOffset1 + 1];
			short $srcY = $store[$tileOffset1 + 2];
			short $sWidth = $store[$tileOffset1 + 3];
			short $sHeight = $store[$tileOffset1 + 4];
			short $sheetIndex = $store[$tileOffset1 + 0];

			// tile sheets not loaded up front are loaded on first use
			SpriteSheet $aTileSheet = $indexes[$sheetIndex];
			if ($aTileSheet == null && $names != null) try {
				// The sheet is cached in the children array, so each name is loaded at most once.
				$aTileSheet = $indexes[$sheetIndex] = new SpriteSheet($names[$sheetIndex], getSegmentCount($sheetIndex));
			} catch (Exception error) {
			}
			if ($aTileSheet == null) $useAlt = true;

			int tX = $store[$tileOffset0 + 1] + aX;
			int tY = $store[$tileOffset0 + 2] + aY;

			// Bit 1 means a part had a sheet and bit 2 that one lacked it; with null Graphics only
			// these flags are computed.
			$return |= $useAlt ? 2 : 1;
			if (aG == null || $aTileSheet == null) continue;

			$aTileSheet.drawTile(aG, $srcX, $srcY, $sWidth, $sHeight, $transform, tX, tY);

		}

		return $return;
	}

	public int drawFrameScaled(Graphics aG, int aFrame, int aBaseFrame, int aX, int aY, int aScaleFixed) {
		int $h = 0;
		short[] $store = shortData;
		if (aBaseFrame == -1) aBaseFrame = aFrame;

		int[] tHeader = getHeader();

		int tEntry = tHeader[2] + aFrame * 7;
		short tAltFrame = $store[tEntry + 4];

		if (tAltFrame != -1) $h = 0 | drawFrameScaled(aG, tAltFrame, aBaseFrame, aX, aY, aScaleFixed);

		int index2 = $store[tEntry + 5];

		short tTileCount = $store[tEntry + 6];

		SpriteSheet[] tSequenceTable = getChildren();

		String[] tSpriteResources = getNameTable();

		int tileBase = tHeader[0];
		for (int j = 0; j < tTileCount; j++) {
			int dataIndex1 = index2 + j * 4;
			short flip = $store[dataIndex1 + 3];

			int dataIndex2 = tileBase + $store[dataIndex1 + 0] * 5;
			short tSourceX = $store[dataIndex2 + 1];
			short tSourceY = $store[dataIndex2 + 2];
			short tSourceWidth = $store[dataIndex2 + 3];
			short tSourceHeight = $store[dataIndex2 + 4];
			short tSourceIndex = $store[dataIndex2 + 0];
			SpriteSheet tSourceSpriteSheet = tSequenceTable[tSourceIndex];
			if (tSourceSpriteSheet == null && tSpriteResources != null) try {
				tSourceSpriteSheet = tSequenceTable[tSourceIndex] = new SpriteSheet(tSpriteResources[tSourceIndex], getSegmentCount(tSourceIndex));
			} catch (Exception error) {
			}
			if (tSourceSpriteSheet != null) $h |= 1;
			else $h |= 2;
			int realX = $store[dataIndex1 + 1] << 12;
			int realY = $store[dataIndex1 + 2] << 12;
			int dW = tSourceWidth << 12;
			// Width 16 at scale 2.0 gives dW0 16; a part offset of 4 scales to 8, so tX is aX +
			// 24.
			int dW0 = fixedMul(dW, aScaleFixed) - dW >> 12;

			int dH = tSourceHeight << 12;
			int dH0 = fixedMul(dH, aScaleFixed) - dH >> 12;

			int tX = (fixedMul(realX, aScaleFixed) >> 12) + dW0 + aX;

			int tY = (fixedMul(realY, aScaleFixed) >> 12) + dH0 + aY;

			if (aG != null && tSourceSpriteSheet != null)
				tSourceSpriteSheet.drawTile(aG, tSourceX, tSourceY, tSourceWidth, tSourceHeight, flip, tX, tY);
		}

		return $h;
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so any Throwable is thrown as is without a throws clause.
		throw (T) thrown;
	}
}
