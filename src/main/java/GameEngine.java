/*
 * Loads a tile map, strings and images from jar resources, then draws them each frame.
 * Little-endian numbers are read with readShort and readFully. Camera motion is kept in
 * 1/128-pixel fixed point and turned into a ring buffer of tiles, where usually only the columns
 * and rows that newly scroll into view are repainted. A string table with inline control bytes is
 * measured, wrapped and drawn. Draw commands are packed into an int array as bit fields and
 * replayed by runCommands. All state is static and order matters: loadTileLayer, then
 * updateCamera, then initTileBuffers; then updateScroll and drawLayers each frame, and
 * initBitStream before any write command.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public abstract class GameEngine
{
	/**
	 * Set by loadStringTable while it is loading, and cleared again only by the call that set it,
	 * so a nested load leaves it on.
	 */
	public static boolean loading = false;
	public static byte loadingProgress;
	public static byte flags = 0;
	public static boolean showLoading = false;
	/**
	 * Forces redrawTileRegion and drawScrollingTiles to repaint even when the camera has not
	 * moved. initTileBuffers sets it and both redraw methods clear it.
	 */
	protected static boolean dirty;
	/**
	 * 0 and 4 turn on eased scrolling in updateScroll. Bit 0x4 together with rowFactors >= 0 picks
	 * per-row parallax drawing. 2 draws the buffer centred and without scrolling.
	 */
	protected static int viewMode;

	public static int fillColor = 65535;
	/**
	 * When positive, tileIndex maps rows (mapMode 0) or columns (mapMode 2) through a byte table
	 * in ScriptActor.scriptData starting at mapLayerOffset.
	 */
	public static int mapLayerCount;
	public static int mapLayerOffset;
	public static int mapMode;
	public static byte[] cellBytesA;
	public static int cellCountA;
	public static int cellCountB;
	/**
	 * After loadTileLayer with level 0, exactly one of mapDataBytes and mapDataShorts is non-null,
	 * as mapByteMode says. Byte cells keep the flip in the top 2 bits and the tile in the low 6;
	 * short cells keep the flip in the top 2 bits and the tile in the low 14.
	 */
	public static byte[] mapDataBytes;
	public static short[] mapDataShorts;
	public static boolean mapByteMode;
	/**
	 * One byte per map cell, row-major. It stays all zero when the file's collision flag is not 1.
	 */
	public static byte[] collisionMap;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * While true, updateScroll and drawLayers skip every tile-buffer update and tile draw, and
	 * only the command stream is drawn.
	 */
	public static boolean fixedCamera = true;
	public static int clipWidth;
	public static int clipHeight;
	/**
	 * Margins of the play area inside the view, in pixels. They are copied from the target offsets
	 * by updateCamera when offsetDirty is set.
	 */
	public static short offsetLeft;
	public static short offsetTop;
	public static short offsetRight;
	public static short offsetBottom;
	/**
	 * With fractionalOffsets these are in 1/64-tile units: a target of 32 with 16-pixel tiles
	 * gives 32*16*2>>7 = 8 pixels, which is half a tile.
	 */
	public static short targetOffsetLeft;
	public static short targetOffsetTop;
	public static short targetOffsetRight;
	public static short targetOffsetBottom;
	public static boolean offsetDirty;
	public static boolean fractionalOffsets;
	/**
	 * Colour stored in rectangle commands of kinds 6, 7 and 11 when they are written.
	 */
	public static short boxRed = 255;
	public static short boxGreen = 255;
	public static short boxBlue = 255;
	public static short savedRed;
	public static short savedGreen;
	public static short savedBlue;
	public static boolean colorSaved;
	public static int mapWidth;
	public static int mapHeight;
	public static int totalWidth;
	public static int totalHeight;
	public static int mapCellCount;
	public static int totalMapWidth;
	public static int totalMapHeight;
	public static int tilePixelWidth;
	public static int tilePixelHeight;
	public static int alignedWidth;
	public static int alignedHeight;
	/**
	 * Bounds for cameraTarget in 1/128 pixels. Half the clip size is kept in from each map edge,
	 * so the target is the view centre.
	 */
	public static int cameraLimitLeft;
	public static int cameraLimitRight;
	public static int cameraLimitTop;
	public static int cameraLimitBottom;
	public static int tilesVisibleWidth;
	public static int tilesVisibleHeight;
	public static int visibleWidth;
	public static int visibleHeight;
	public static int bufferPixelWidth;
	public static int bufferPixelHeight;
	public static int overlayTileCount;
	/**
	 * Map pixel at the top-left of the play area, worked out from scrollX/scrollY in updateScroll.
	 */
	public static int cameraX;
	public static int cameraY;
	private static int scrollLastX;
	private static int scrollLastY;
	/**
	 * Current view centre in 1/128 pixels. It eases toward cameraTargetX/Y.
	 */
	public static int scrollX;
	public static int scrollY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int cameraTargetXDelta;
	public static int cameraTargetYDelta;
	/**
	 * Divisor for easing: each updateScroll covers 1/8 of the remaining distance. Because of
	 * integer division, a gap under 8 units (under 1/16 pixel) is never closed.
	 */
	public static int scrollSpeed = 8;
	public static int originX;
	public static int originY;
	public static int originOffsetX;
	public static int originOffsetY;
	public static Sprite overlayTiles;
	public static Sprite backgroundTiles;
	public static boolean cameraReady = false;
	public static boolean commandsWritten = false;
	private static byte[] mapDataBytes2;
	private static short[] mapDataShorts2;
	private static boolean map2ByteMode;
	public static boolean mapUsesTwoLayers;
	public static Sprite secondTiles;
	public static TextRenderer[] fonts;
	private static int tileDrawCol;
	private static int tileDrawRow;
	private static int tileDrawColPrev;
	private static int tileDrawRowPrev;
	/**
	 * Ring buffer of visibleWidth x visibleHeight tile slots. Map cell (c, r) lives in slot (c %
	 * visibleWidth, r % visibleHeight), so a scroll only has to repaint the slots of cells that
	 * came into view.
	 */
	protected static ScreenBuffer tileBuffer;
	/**
	 * Last cell value painted into each slot, with -1 for none. drawTileCell checks these only
	 * when mapUsesTwoLayers is set.
	 */
	public static short[] drawnTiles;
	public static short[] drawnTiles2;
	/**
	 * Pairs of (row factor, scriptData offset). In mapMode 2, tileIndex uses them to give rows
	 * with a given factor their own column table.
	 */
	public static int[] columnMaps;
	/**
	 * scriptData offset of one little-endian 16-bit factor per map row. A negative value turns
	 * parallax off.
	 */
	public static int rowFactors;
	/**
	 * scriptData offsets of (map row, screen row) lists drawn by drawRowLayer, before and after
	 * the world commands. Negative turns a list off.
	 */
	public static int layerOneRows;
	public static int layerTwoRows;
	private static String stringTableName;
	private static int stringCount;
	/**
	 * stringCount + 1 entries. String i uses bytes stringOffsets[i] up to stringOffsets[i + 1],
	 * and ends with '|' and then 0 when there is room.
	 */
	public static short[] stringOffsets;
	public static byte[] stringBuffer;
	/**
	 * Cached width of each string, where -1 means it must be measured again.
	 */
	public static short[] stringWidths;
	private static short[] stringHeights;
	/**
	 * Bits per string: the low 4 hold the font it was measured with, 0x10 means a leading code
	 * fixed the font, 0x20 means inline codes, 0x40 means a '^' number slot, and 0x80 means a
	 * single line.
	 */
	private static byte[] stringFlags;
	public static byte currentFontNum;
	/**
	 * Extra pixels between glyphs, set by control byte 172 as the next byte minus 52.
	 */
	public static byte letterSpacing;
	/**
	 * Three slots of 1000 ints each, picked by setWriteSlot and setReadSlot.
	 */
	private static int[] packData;
	private static int writeIndex;
	private static int writeBitPos;
	private static int readIndex;
	private static int readBitPos;
	private static int writeBuffer;
	private static int readBuffer;
	/**
	 * Last tint written per channel. The write methods compare against these so repeated tints are
	 * not written again.
	 */
	private static short lastTintSource0;
	private static short lastTintTarget0;
	private static short lastTintSource1;
	private static short lastTintTarget1;
	private static short lastTintSource2;
	private static short lastTintTarget2;
	private static byte lastLayer;
	/**
	 * 0 replays every command, 1 replays only those that are not screen-relative, and 2 replays
	 * only screen-relative ones.
	 */
	private static int animRenderPass;

	/**
	 * Loops because a single read may return fewer bytes than asked. A length of -1 means the
	 * whole buffer. Returns the count read, which is short at end of stream, or 0 if an
	 * IOException occurs.
	 */
	public static int readFully(InputStream in, byte[] buffer, int offset, int length) {
		int count = 0;
		if (length == -1) {
			length = buffer.length;
		}
		try {
			int total = 0;
			while ((total < length) && ((count = in.read(buffer, total, length - total)) > 0))
				total += count;
			return total;
		} catch (IOException e) {
		}
		return 0;
	}

	/**
	 * Little-endian: the first byte is the low one. At end of stream both reads give -1 and the
	 * result is -1.
	 */
	public static int readShort(InputStream in) {
		try {
			int low = in.read();
			return low | in.read() << 8;
		} catch (IOException e) {
		}
		return 0;
	}

	/**
	 * Each byte becomes one char. Reading stops at LF or end of stream and CR bytes are dropped,
	 * so "ab\r\n" gives "ab". End of stream with nothing read gives an empty string, and an
	 * IOException gives null.
	 */
	public static String readLine(InputStream in) {
		try {
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = in.read()) != 10) {
				if (c == -1)
					break;
				if (c != 13) {
					line.append((char) c);
				}
			}
			return line.toString();
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Returns 0 for a missing resource. When available() reports 0, the length is counted by
	 * reading through the stream 128 bytes at a time.
	 */
	private static int getResourceLength(String name) {
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		InputStream in = CGame.midlet.getClass().getResourceAsStream(name);
		if (in == null) {
			return 0;
		}
		int length = 0;
		try {
			length = in.available();
			if (length != 0)
				return length;
			byte[] buffer = new byte[128];
			long count;
			while ((count = in.read(buffer)) > 0L)
				length = (int) (length + count);
		} catch (IOException e) {
		}
		return length;
	}

	public static InputStream openResource(String name) {
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		// The whole path is lowercased, so resources are looked up only by their lowercase names.
		return CGame.midlet.getClass().getResourceAsStream(name.toLowerCase());
	}

	/**
	 * Reads the resource into a buffer of exactly its measured length and decodes it. Any failure
	 * gives null.
	 */
	public static Image loadImage(String name, String paramString2) {
		try {
			String lowerName = name.toLowerCase();
			int length = getResourceLength(lowerName);
			InputStream in = openResource(lowerName);
			byte[] data;
			if (in == null) {
				data = null;
			} else {
				byte[] buffer = new byte[length];
				// A read that comes back shorter than the measured length leaves data null.
				data = length != readFully(in, buffer, 0, length) ? null : buffer;
				in.close();
			}
			// a missing or short resource ends up in the catch below
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Expects width, height, tile pixel width and tile pixel height as one byte each, then a
	 * format byte (1 for byte cells, otherwise little-endian shorts), then the cells row-major.
	 * For level 0 a collision flag byte and optional cell bytes follow. Level 1 fills the second
	 * layer, but both levels overwrite the map size fields. Any exception, including a missing
	 * resource, returns false.
	 */
	protected static boolean loadTileLayer(String name, int level, int cellW) {
		InputStream in = openResource("/" + name + ".bin");
		try {
			// Width and height are single bytes, so a map is at most 255 x 255 cells.
			totalWidth = mapWidth = in.read();
			totalHeight = mapHeight = in.read();
			tilePixelWidth = in.read();
			tilePixelHeight = in.read();
			mapCellCount = mapWidth * mapHeight;
			if (in.read() == 1) {
				if (level == 0) {
					mapDataBytes = new byte[mapCellCount];
					mapDataShorts = null;
					mapByteMode = true;
				} else {
					mapDataBytes2 = new byte[mapCellCount];
					mapDataShorts2 = null;
					map2ByteMode = true;
				}
				byte[] cells = mapDataBytes;
				if (level == 1)
					cells = mapDataBytes2;
				readFully(in, cells, 0, mapCellCount);
			} else {
				if (level == 0) {
					mapDataShorts = new short[mapCellCount];
					mapDataBytes = null;
					mapByteMode = false;
				} else {
					mapDataShorts2 = new short[mapCellCount];
					mapDataBytes2 = null;
					map2ByteMode = false;
				}
				short[] cells = mapDataShorts;
				if (level == 1) {
					cells = mapDataShorts2;
				}
				for (int i = 0; i < mapCellCount; i++) {
					cells[i] = (short) readShort(in);
				}
			}
			// Only the first layer carries collision data. collisionMap is allocated even when the
			// flag says none follows.
			if (level == 0) {
				collisionMap = new byte[mapCellCount];
				if (in.read() == 1) {
					readFully(in, collisionMap, 0, mapCellCount);
				}
			}
			in.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Works out every size from viewWidth/viewHeight, the offsets and the tile size. Example: clip
	 * 100 with 16-pixel tiles gives alignedWidth 116, tilesVisibleWidth 7 (the ceiling of 100/16),
	 * visibleWidth 8 and bufferPixelWidth 128. Must run again before initTileBuffers whenever any
	 * of these inputs change.
	 */
	protected static void updateCamera() {
		if (offsetDirty) {
			if (fractionalOffsets) {
				// Multiplication binds before the shifts, so this is target * tile / 64.
				offsetLeft = ((short) (targetOffsetLeft * tilePixelWidth << 1 >> 7));
				offsetTop = ((short) (targetOffsetTop * tilePixelHeight << 1 >> 7));
				offsetRight = ((short) (targetOffsetRight * tilePixelWidth << 1 >> 7));
				offsetBottom = ((short) (targetOffsetBottom * tilePixelHeight << 1 >> 7));
			} else {
				offsetLeft = targetOffsetLeft;
				offsetTop = targetOffsetTop;
				offsetRight = targetOffsetRight;
				offsetBottom = targetOffsetBottom;
			}
			offsetDirty = false;
		}
		clipWidth = (viewWidth - offsetLeft - offsetRight);
		clipHeight = (viewHeight - offsetTop - offsetBottom);
		originX = (clipWidth >> 1);
		originY = (clipHeight >> 1);
		// Half the clip size in 1/128-pixel units. It is taken off scrollX/Y to turn the view
		// centre into its top-left corner.
		originOffsetX = (originX << 7);
		originOffsetY = (originY << 7);
		totalMapWidth = (mapWidth * tilePixelWidth);
		totalMapHeight = (mapHeight * tilePixelHeight);
		// alignedWidth is the clip width rounded up by a whole tile when it is not a multiple, so
		// dividing by the tile size gives the ceiling.
		if (clipWidth % tilePixelWidth == 0) {
			alignedWidth = clipWidth;
		} else {
			alignedWidth = (clipWidth + tilePixelWidth);
		}
		if (clipHeight % tilePixelHeight == 0) {
			alignedHeight = clipHeight;
		} else {
			alignedHeight = (clipHeight + tilePixelHeight);
		}
		// clipWidth << 6 is half the clip width already in 1/128-pixel units. For a 176-pixel clip
		// that is 11264, which is 88 << 7.
		cameraLimitLeft = (clipWidth << 6);
		cameraLimitRight = ((totalMapWidth << 7) - cameraLimitLeft);
		cameraLimitTop = (clipHeight << 6);
		cameraLimitBottom = ((totalMapHeight << 7) - cameraLimitTop);
		tilesVisibleWidth = (alignedWidth / tilePixelWidth);
		tilesVisibleHeight = (alignedHeight / tilePixelHeight);
		// One extra column and row are added, because a view that is not aligned to tiles can show
		// part of one more tile on each axis.
		visibleWidth = (tilesVisibleWidth + 1);
		visibleHeight = (tilesVisibleHeight + 1);
		bufferPixelWidth = (visibleWidth * tilePixelWidth);
		bufferPixelHeight = (visibleHeight * tilePixelHeight);
	}

	/**
	 * Keeps the target centre inside the camera limits so the view does not pass the map edges.
	 * The X test against the left limit comes first, so a map narrower than the clip ends up
	 * pinned to the left limit.
	 */
	protected static void clampCamera() {
		if (cameraTargetX < cameraLimitLeft) {
			cameraTargetX = cameraLimitLeft;
		} else if (cameraTargetX > cameraLimitRight) {
			cameraTargetX = cameraLimitRight;
		}
		if (cameraTargetY < cameraLimitTop) {
			cameraTargetY = cameraLimitTop;
		} else if (cameraTargetY > cameraLimitBottom) {
			cameraTargetY = cameraLimitBottom;
		}
	}

	/**
	 * Once cameraReady is set, eases the camera, turns it into a tile origin, and repaints only
	 * the ring-buffer slots that newly came into view. It falls back to a full redraw when the
	 * move is a whole buffer or more. Actors are updated on every call.
	 */
	protected static void updateScroll() {
		if (cameraReady) {
			if ((viewMode == 0) || (viewMode == 4)) {
				cameraTargetXDelta = (cameraTargetX - scrollX);
				cameraTargetYDelta = (cameraTargetY - scrollY);
				scrollX += cameraTargetXDelta / scrollSpeed;
				scrollY += cameraTargetYDelta / scrollSpeed;
			}
			// Subtraction binds before >> 7, so this is (centre - half clip) in whole pixels.
			cameraX = (scrollX - originOffsetX >> 7);
			cameraY = (scrollY - originOffsetY >> 7);
			if (!fixedCamera) {
				// In parallax mode every row has its own horizontal position, so it is repainted
				// in full instead of per column.
				if (((viewMode & 0x4) != 0) && (rowFactors >= 0)) {
					drawScrollingTiles();
				} else {
					int colEnd = 0;
					int newColStart = -1;
					int movedLeft = 0;
					int movedRight = 0;
					int movedUp = 0;
					int movedDown = 0;
					tileDrawCol = (cameraX / tilePixelWidth);
					tileDrawRow = (cameraY / tilePixelHeight);
					// A negative tile origin (the camera left of or above the map) skips tile
					// painting for this frame.
					if ((tileDrawCol >= 0) && (tileDrawRow >= 0)) {
						// Each move must be smaller than the buffer on both axes. Otherwise no
						// slot keeps valid content and the whole region is repainted.
						if ((tileDrawCol - tileDrawColPrev < visibleWidth)
								&& (tileDrawCol - tileDrawColPrev > -visibleWidth)
								&& (tileDrawRow - tileDrawRowPrev < visibleHeight)
								&& (tileDrawRow - tileDrawRowPrev > -visibleHeight)) {
							// only the columns and rows that scrolled into view are redrawn
							int slotX = tileDrawCol % visibleWidth;
							int firstSlotX = slotX;
							int firstSlotY = tileDrawRow % visibleHeight;
							if (tileDrawColPrev != tileDrawCol) {
								int count;
								// Moving right makes the first new column prev + visibleWidth.
								// Example: visibleWidth 12 and a move from column 3 to 5 repaints
								// columns 15 and 16 into slots 3 and 4.
								if (tileDrawColPrev < tileDrawCol) {
									newColStart = tileDrawColPrev + visibleWidth;
									count = tileDrawCol - tileDrawColPrev;
									movedRight = 1;
								} else {
									// Moving left repaints columns tileDrawCol up to prev - 1,
									// which are all the columns in the loop range.
									count = tileDrawColPrev - tileDrawCol;
									newColStart = tileDrawCol;
									movedLeft = 1;
								}
								if (count > visibleWidth) {
									count = visibleWidth;
								}
								colEnd = newColStart + count;
								int rowEnd = tileDrawRow + visibleHeight;
								if (colEnd > mapWidth) {
									colEnd = mapWidth;
								}
								if (rowEnd > mapHeight) {
									rowEnd = mapHeight;
								}
								// The slot counter walks every visible column so it stays in step
								// with col, even for columns that are skipped.
								for (int col = tileDrawCol; col < colEnd; col++) {
									if (((movedRight != 0) && (col >= newColStart)) || (movedLeft != 0)) {
										int slotY = firstSlotY;
										for (int row = tileDrawRow; row < rowEnd; row++) {
											drawTileCell(col, row, slotX, slotY, -1, null);
											slotY++;
											if (slotY == visibleHeight) {
												slotY = 0;
											}
										}
									}
									slotX++;
									if (slotX == visibleWidth) {
										slotX = 0;
									}
								}
							}
							// The row pass repaints new rows only in columns the column pass did
							// not already repaint, so no slot is painted twice.
							if (tileDrawRowPrev != tileDrawRow) {
								int newRowStart;
								int count;
								if (tileDrawRowPrev < tileDrawRow) {
									newRowStart = tileDrawRowPrev + visibleHeight;
									count = tileDrawRow - tileDrawRowPrev;
									movedDown = 1;
								} else {
									count = tileDrawRowPrev - tileDrawRow;
									newRowStart = tileDrawRow;
									movedUp = 1;
								}
								int colStart = tileDrawCol;
								// After a leftward move, the column pass stopped with slotX at
								// colEnd % visibleWidth, which is exactly the slot of colStart.
								// The row pass relies on that value being left in place.
								if (tileDrawColPrev > tileDrawCol) {
									colStart = colEnd;
								}
								int colStop = tileDrawCol + visibleWidth;
								// After a rightward move the new columns are already done, so the
								// row pass stops before them and restarts its slot at the first
								// visible column.
								if (tileDrawColPrev < tileDrawCol) {
									colStop = newColStart;
									slotX = firstSlotX;
								}
								if (count > visibleHeight) {
									count = visibleHeight;
								}
								int rowEnd = newRowStart + count;
								if (colStop > mapWidth) {
									colStop = mapWidth;
								}
								if (rowEnd > mapHeight) {
									rowEnd = mapHeight;
								}
								for (int col = colStart; col < colStop; col++) {
									int slotY = firstSlotY;
									for (int row = tileDrawRow; row < rowEnd; row++) {
										if (((movedDown != 0) && (row >= newRowStart)) || (movedUp != 0)) {
											drawTileCell(col, row, slotX, slotY, -1, null);
										}
										slotY++;
										if (slotY == visibleHeight) {
											slotY = 0;
										}
									}
									slotX++;
									if (slotX == visibleWidth) {
										slotX = 0;
									}
								}
							}
							// The prev values must be updated only after both passes, because both
							// passes compare against them.
							tileDrawColPrev = tileDrawCol;
							tileDrawRowPrev = tileDrawRow;
						} else {
							redrawTileRegion();
						}
					}
				}
			}
		}
		ScriptActor.updateActors();
	}

	/**
	 * Draws the tile background and then the packed commands. In parallax mode each row is blitted
	 * at its own offset. Otherwise four copies of the ring buffer are laid out 2x2 to cover its
	 * wrap seam.
	 */
	protected static void drawLayers(ScreenBuffer screen) {
		if (!fixedCamera) {
			if (((viewMode & 0x4) != 0) && (rowFactors >= 0)) {
				drawParallaxRows(screen, clipWidth, clipHeight);
				if ((layerOneRows >= 0)
						&& (ScriptActor.scriptData[layerOneRows] >= 0)) {
					drawRowLayer(screen, 0);
				}
			} else {
				int x;
				int y;
				if (viewMode != 2) {
					// Example: cameraX 200 with a 192-pixel buffer gives x = -8. Map pixel 200
					// sits at pixel 8 of slot 0, so it lands on screen column 0, and the copy at
					// +192 covers what wraps.
					x = -cameraX % bufferPixelWidth;
					y = -cameraY % bufferPixelHeight;
				} else {
					x = clipWidth - alignedWidth >> 1;
					y = clipHeight - alignedHeight >> 1;
				}
				screen.setClip(offsetLeft, offsetTop, clipWidth, clipHeight);
				screen.drawBuffer(tileBuffer, x + offsetLeft, y + offsetTop);
				screen.drawBuffer(tileBuffer, x + offsetLeft + bufferPixelWidth, y
						+ offsetTop);
				screen.drawBuffer(tileBuffer, x + offsetLeft, y + offsetTop
						+ bufferPixelHeight);
				screen.drawBuffer(tileBuffer, x + offsetLeft + bufferPixelWidth,
						y + offsetTop + bufferPixelHeight);
			}
		}
		// With a second row layer, world commands are drawn first (pass 1), then the foreground
		// rows, then screen-relative commands (pass 2), so only the world commands end up behind
		// those rows.
		if (((viewMode & 0x4) != 0) && (rowFactors >= 0)
				&& (layerTwoRows >= 0)
				&& (ScriptActor.scriptData[layerTwoRows] >= 0)) {
			if (commandsWritten) {
				animRenderPass = 1;
				ScriptActor.drawCommands(screen, false);
			}
			drawRowLayer(screen, 1);
			if (commandsWritten) {
				animRenderPass = 2;
				ScriptActor.drawCommands(screen, true);
			}
		} else {
			animRenderPass = 0;
			ScriptActor.drawCommands(screen, false);
		}
	}

	/**
	 * Returns column + row * totalWidth after any remapping. Example in mapMode 0: when
	 * scriptData[mapLayerOffset + 3] is 7, row 3 reads map row 7. The rowFactor argument matters
	 * only in mapMode 2, where -1 skips the columnMaps search.
	 */
	public static int tileIndex(int column, int row, int rowFactor) {
		if (mapMode == 0) {
			if (mapLayerCount > 0) {
				row = ScriptActor.scriptData[mapLayerOffset
						+ row] & 0xFF;
			}
		} else if (mapMode == 2) {
			if (mapLayerCount > 0) {
				// The first pair whose factor equals rowFactor supplies that row's column table,
				// and the result is returned right away.
				int[] maps = columnMaps;
				if ((rowFactor != -1) && (maps != null))
					for (int n = 0; n < maps.length; n += 2) {
						if (rowFactor == maps[n]) {
							return (ScriptActor.scriptData[(maps[(n + 1)] + column)] & 0xFF)
									+ row
									* totalWidth;
						}
					}
				column = ScriptActor.scriptData[mapLayerOffset
						+ column] & 0xFF;
			}
		}
		return column + row * totalWidth;
	}

	/**
	 * Needs updateCamera to have run first, because it sizes the buffer and the slot arrays from
	 * the visible dimensions. Every slot starts at -1, so the first paint of each slot is never
	 * skipped as unchanged.
	 */
	public static void initTileBuffers() {
		int columns = visibleWidth;
		int rows = visibleHeight;
		drawnTiles = null;
		drawnTiles2 = null;
		dirty = true;
		try {
			// The pixel buffer is one tile larger than the aligned clip on each axis.
			tileBuffer = new ScreenBuffer(alignedWidth + tilePixelWidth,
					alignedHeight + tilePixelHeight);
		} catch (NullPointerException e) {
		}
		drawnTiles = new short[columns * rows];
		drawnTiles2 = new short[columns * rows];
		for (int n = 0; n < columns * rows; n++) {
			drawnTiles[n] = -1;
			drawnTiles2[n] = -1;
		}
	}

	/**
	 * Repaints every visible cell into its ring slot. It is skipped when nothing is dirty, no
	 * actor asked for a redraw, and the camera has not moved since the last full redraw. In
	 * viewMode 2 the slots start at 0, so the buffer holds the map from the camera origin without
	 * wrapping.
	 */
	static void redrawTileRegion() {
		if (((viewMode & 0x4) != 0) && (rowFactors >= 0)) {
			drawScrollingTiles();
			return;
		}
		int columns = visibleWidth;
		int rows = visibleHeight;
		if (!dirty) {
			if ((!ScriptActor.needsRedraw) && (cameraX == scrollLastX)
					&& (cameraY == scrollLastY))
				return;
		}
		scrollLastX = cameraX;
		scrollLastY = cameraY;
		dirty = false;
		tileDrawCol = (cameraX / tilePixelWidth);
		tileDrawRow = (cameraY / tilePixelHeight);
		int colEnd = tileDrawCol + columns;
		if (colEnd > mapWidth) {
			colEnd = mapWidth;
		}
		int rowEnd = tileDrawRow + rows;
		if (rowEnd > mapHeight) {
			rowEnd = mapHeight;
		}
		int slotX;
		int firstSlotY;
		if (viewMode != 2) {
			slotX = tileDrawCol % columns;
			firstSlotY = tileDrawRow % rows;
		} else {
			slotX = 0;
			firstSlotY = 0;
		}
		for (int col = tileDrawCol; col < colEnd; col++) {
			int slotY = firstSlotY;
			for (int row = tileDrawRow; row < rowEnd; row++) {
				drawTileCell(col, row, slotX, slotY,
						-1, null);
				slotY++;
				if (slotY == rows) {
					slotY = 0;
				}
			}
			slotX++;
			if (slotX == columns) {
				slotX = 0;
			}
		}
		tileDrawColPrev = tileDrawCol;
		tileDrawRowPrev = tileDrawRow;
	}

	// per-row horizontal scroll factor, stored as a little-endian 16-bit value
	private static int readRowFactor(int row) {
		int index = rowFactors + (row << 1);
		int low = ScriptActor.scriptData[index] & 0xFF;
		// The high byte comes from a signed byte and keeps its sign, so factors can be negative.
		int high = ScriptActor.scriptData[(index + 1)] << 8;
		return low | high;
	}

	/**
	 * Repaints every visible row at its own horizontal scroll. A factor of 1024 moves with the
	 * camera, 512 moves half as far, and 0 keeps the row where it is when the map is centred. It
	 * uses the same skip check as redrawTileRegion.
	 */
	private static void drawScrollingTiles() {
		int columns = visibleWidth;
		int rows = visibleHeight;
		int width = clipWidth;
		if (!dirty) {
			if ((!ScriptActor.needsRedraw) && (cameraX == scrollLastX)
					&& (cameraY == scrollLastY))
				return;
		}
		scrollLastX = cameraX;
		scrollLastY = cameraY;
		dirty = false;
		tileDrawCol = (cameraX / tilePixelWidth);
		tileDrawRow = (cameraY / tilePixelHeight);
		int rowEnd = tileDrawRow + rows;
		if (rowEnd > mapHeight) {
			rowEnd = mapHeight;
		}
		int slotY = tileDrawRow % rows;
		// centerX is the cameraX that would centre the map in the clip. Each row's position is
		// scaled from there.
		int centerX = (mapWidth * tilePixelWidth >> 1)
				- (width >> 1);
		int dx = cameraX - centerX;
		for (int row = tileDrawRow; row < rowEnd; row++) {
			int factor = readRowFactor(row);
			int rowX = centerX + (dx * factor >> 10);
			int firstCol = rowX / tilePixelWidth;
			int colEnd = firstCol + columns;
			if (colEnd > mapWidth) {
				colEnd = mapWidth;
			}
			int slotX = firstCol % columns;
			for (int col = firstCol; col < colEnd; col++) {
				drawTileCell(col, row, slotX, slotY, factor, null);
				slotX++;
				if (slotX == columns) {
					slotX = 0;
				}
			}
			slotY++;
			if (slotY == rows) {
				slotY = 0;
			}
		}
		tileDrawColPrev = tileDrawCol;
		tileDrawRowPrev = tileDrawRow;
	}

	/**
	 * Blits one horizontal band per map row from the ring buffer, each shifted by that row's own
	 * parallax offset. Bands are clipped to their screen rows and drawing stops once the clip
	 * height is reached.
	 */
	private static void drawParallaxRows(ScreenBuffer screen,
			int width, int height) {
		int firstRow = tileDrawRow;
		int lastRow = firstRow + visibleHeight;
		int slotY = firstRow % visibleHeight;
		int centerX = (mapWidth * tilePixelWidth >> 1) - (width >> 1);
		int dx = cameraX - centerX;
		int wrapY = 0;
		int bufferY = -cameraY % bufferPixelHeight;
		int rowTop = firstRow * tilePixelHeight - cameraY;
		for (int row = firstRow; row <= lastRow; row++) {
			slotY++;
			// slotY runs one ahead of the row's ring slot. When it reaches visibleHeight + 1 the
			// slot has wrapped to 0, so from then on the buffer is drawn one buffer height lower.
			if (slotY == visibleHeight + 1) {
				wrapY = bufferPixelHeight;
			}
			int rowX = -(centerX + (dx * readRowFactor(row) >> 10)) % bufferPixelWidth;
			int top = rowTop;
			if (top < 0) {
				top = 0;
			}
			int bottom = rowTop + tilePixelHeight;
			if (bottom > height) {
				bottom = height;
			}
			screen.setClip(offsetLeft, top, width, bottom - top);
			screen.drawBuffer(tileBuffer, offsetLeft + rowX,
					offsetTop + bufferY + wrapY);
			screen.drawBuffer(tileBuffer, offsetLeft + rowX
					+ bufferPixelWidth, offsetTop + bufferY + wrapY);
			rowTop = bottom;
			if (bottom >= height) {
				break;
			}
		}
	}

	/**
	 * With screen null it paints map cell (col, row) into ring slot (slotX, slotY) of tileBuffer,
	 * with both layers. With a screen given, slotX/slotY are pixel positions and only a non-zero
	 * first-layer tile is drawn straight onto that screen. Indices out of range are ignored.
	 */
	private static void drawTileCell(int col, int row, int slotX,
			int slotY, int rowFactor, ScreenBuffer screen) {
		int flip2 = -1;
		int tile2 = -1;
		int cell2 = -1;
		int index = tileIndex(col, row, rowFactor);
		int slot = slotX + slotY * visibleWidth;
		if (index < 0) {
			return;
		}
		if (slot < 0 && screen == null) {
			return;
		}
		int cell;
		int flip;
		int tile;
		// upper bits hold the flip mode, lower bits the tile number
		if (mapByteMode) {
			if (index >= mapDataBytes.length) {
				return;
			}
			cell = mapDataBytes[index] & 0xFF;
			flip = cell >>> 6;
			tile = cell & 0x3F;
		} else {
			if (index >= mapDataShorts.length) {
				return;
			}
			cell = mapDataShorts[index] & 0xFFFF;
			flip = cell >>> 14;
			tile = cell & 0x3FFF;
		}
		if (screen != null) {
			if (tile != 0) {
				paintTileImage(slotX, slotY, tile, flip,
						-1, screen);
			}
			return;
		}
		// The second layer is read at the same index, so both layers must have the same size.
		if (mapUsesTwoLayers) {
			if (map2ByteMode) {
				cell2 = mapDataBytes2[index] & 0xFF;
				flip2 = cell2 >>> 6;
				tile2 = cell2 & 0x3F;
			} else {
				cell2 = mapDataShorts2[index] & 0xFFFF;
				flip2 = cell2 >>> 14;
				tile2 = cell2 & 0x3FFF;
			}
		}
		if (mapUsesTwoLayers) {
			if ((slot >= drawnTiles.length) || (slot >= drawnTiles2.length)) {
				System.err.println("err");
				return;
			}
			// The unchanged-slot skip is used only with two layers. With a single layer the cell
			// is always repainted.
			if ((drawnTiles[slot] == cell) && (drawnTiles2[slot] == cell2))
				return;
			drawnTiles2[slot] = ((short) cell2);
		}
		drawnTiles[slot] = ((short) cell);
		int x = slotX * tilePixelWidth;
		int y = slotY * tilePixelHeight;
		// The second layer goes in first and the first layer over it. A first-layer tile 0 leaves
		// the second layer showing.
		if (mapUsesTwoLayers) {
			paintTileImage(x, y, tile2, flip2, 1,
					screen);
			if (tile == 0)
				return;
		}
		paintTileImage(x, y, tile, flip, 0, screen);
	}

	/**
	 * For layers 0 and -1, tile numbers below overlayTileCount come from overlayTiles. Higher
	 * numbers come from backgroundTiles after subtracting the count, so with a count of 40 tile 45
	 * becomes background tile 5. Layer 1 always uses secondTiles. The last draw flag is true only
	 * for layer -1.
	 */
	private static void paintTileImage(int x, int y,
			int tile, int flip, int layer, ScreenBuffer screen) {
		Sprite tiles = overlayTiles;
		if (layer == 1) {
			tiles = secondTiles;
		} else {
			if (overlayTiles == null) {
				tiles = backgroundTiles;
			}
			if (tile >= overlayTileCount) {
				tile -= overlayTileCount;
				tiles = backgroundTiles;
			}
		}
		if (screen == null) {
			screen = tileBuffer;
		}
		tiles.draw(screen, x, y, tile,
				flip, layer == -1);
	}

	/**
	 * Walks a (map row, screen row) list and draws each listed map row, with its parallax shift,
	 * at the screen row's position. Tiles repeat around the map width until the clip width is
	 * filled. Each tile is clipped to the play area and tile 0 is skipped.
	 */
	private static void drawRowLayer(ScreenBuffer screen,
			int layer) {
		int width = clipWidth;
		int firstRow = tileDrawRow;
		int lastRow = firstRow + visibleHeight;
		int list = layer == 0 ? layerOneRows : layerTwoRows;
		int centerX = (mapWidth * tilePixelWidth >> 1) - (width >> 1);
		int dx = cameraX - centerX;
		int rowTop = firstRow * tilePixelHeight - cameraY;
		// the list holds (row, screen row) pairs and ends with a non-positive row
		for (int pos = 0; ScriptActor.scriptData[list + pos] > 0; pos += 2) {
			byte row = ScriptActor.scriptData[list + pos];
			byte screenRow = ScriptActor.scriptData[list + (pos + 1)];
			// Only pairs whose screen row is among the visible rows and whose map row exists are
			// drawn.
			if ((screenRow >= firstRow) && (screenRow < lastRow) && (row < mapHeight)) {
				int rowX = centerX + (dx * readRowFactor(row) >> 10);
				int col = rowX / tilePixelWidth;
				int drawX = col * tilePixelWidth - rowX;
				int drawY = rowTop + (screenRow - firstRow) * tilePixelHeight;
				// Division truncates toward zero, so a negative rowX can leave the first tile
				// starting right of 0. Example: rowX -5 with 16-pixel tiles gives col 0 and drawX
				// 5, which becomes col -1 and drawX -11.
				if (drawX > 0) {
					col--;
					drawX -= tilePixelWidth;
				}
				// Adds mapWidth until the column is not negative, so the modulo below gives a
				// column in range.
				for (; col < 0; col += mapWidth) {
				}
				int wrappedCol = col % mapWidth;
				while (drawX < width) {
					if (wrappedCol >= mapWidth) {
						wrappedCol = 0;
					}
					int index = tileIndex(wrappedCol, row, readRowFactor(row));
					if (index >= 0) {
						int flip;
						int tile;
						if (mapByteMode) {
							int raw = mapDataBytes[index] & 0xFF;
							flip = raw >> 6;
							tile = raw & 0x3F;
						} else {
							int raw = mapDataShorts[index] & 0xFFFF;
							flip = raw >> 14;
							tile = raw & 0x3FFF;
						}
						if (tile > 0) {
							Sprite tiles = overlayTiles;
							if (tiles == null) {
								tiles = backgroundTiles;
							} else if (tile >= overlayTileCount) {
								tile -= overlayTileCount;
								tiles = backgroundTiles;
							}
							int tileX = drawX + offsetLeft;
							int tileY = drawY + offsetTop;
							int clipX = tileX;
							int clipY = tileY;
							int clipW = tilePixelWidth;
							int clipH = tilePixelHeight;
							if (clipX <= offsetLeft) {
								clipW -= offsetLeft - clipX;
								clipX = offsetLeft;
							}
							if (clipY <= offsetTop) {
								clipH -= offsetTop - clipY;
								clipY = offsetTop;
							}
							// Trims the clip at the right and bottom margins. Together with the
							// checks above, the tile stays inside the play area.
							if (clipX + clipW > viewWidth - offsetRight) {
								clipW = viewWidth - offsetRight - clipX;
							}
							if (clipY + clipH > viewHeight - offsetBottom) {
								clipH = viewHeight - offsetBottom - clipY;
							}
							if ((clipW > 0) && (clipH > 0)) {
								screen.setClip(clipX, clipY, clipW, clipH);
								tiles.draw(screen, tileX, tileY, tile, flip, true);
							}
						}
					}
					drawX += tilePixelWidth;
					wrappedCol++;
				}
			}
		}
	}

	/**
	 * Marks every string as unmeasured, so its next width or height query measures it again.
	 */
	public static void clearStringCache() {
		for (int p = 0; p < stringCount; p++) {
			stringWidths[p] = -1;
		}
	}

	/**
	 * Stores each char as one byte and adds a '|' unless the text already ends with one, then a 0
	 * when there is room before the next string. Text plus terminator must fit before
	 * stringOffsets[index + 1], or it runs into the next string's bytes.
	 */
	public static void setString(int index, String str) {
		int charOffset = stringOffsets[index];
		int len = str.length();
		for (int p = 0; p < str.length(); p++) {
			stringBuffer[charOffset++] = ((byte) str.charAt(p));
		}

		if ((len == 0) || (str.charAt(len - 1) != '|')) {
			stringBuffer[(charOffset++)] = 124;
		}
		if (charOffset != stringOffsets[(index + 1)]) {
			stringBuffer[charOffset] = 0;
		}
		stringWidths[index] = -1;
	}

	/**
	 * Counts bytes up to the first 0 or the slot end, minus one for the trailing '|'. "AB|"
	 * followed by 0 gives 2, and an empty slot gives 0.
	 */
	public static int getStringLength(int index) {
		int end = stringOffsets[(index + 1)];
		int pos = stringOffsets[index];
		int length = -1;
		while ((pos < end) && (stringBuffer[pos] != 0)) {
			pos++;
			length++;
		}
		if (length > 0) {
			return length;
		}
		return 0;
	}

	/**
	 * Measures again when the cache is invalid, or when it was measured with a different font and
	 * no leading font code fixes the font.
	 */
	public static int getStringWidth(int index) {
		if ((stringWidths[index] == -1)
				|| (((stringFlags[index] & 0xF) != currentFontNum) && ((stringFlags[index] & 0x10) == 0))) {
			measureString(index, currentFontNum);
		}
		return stringWidths[index];
	}

	public static int getStringHeight(int index) {
		if ((stringWidths[index] == -1)
				|| (((stringFlags[index] & 0xF) != currentFontNum) && ((stringFlags[index] & 0x10) == 0))) {
			measureString(index, currentFontNum);
		}
		return stringHeights[index];
	}

	/**
	 * Bytes above 127 become chars 0xFF80 to 0xFFFF through sign extension. wrapString undoes this
	 * with & 0xFF.
	 */
	public static String getString(int index) {
		int length = getStringLength(index);
		int start = stringOffsets[index];
		char[] chars = new char[length];
		for (int n = 0; n < length; n++) {
			chars[n] = ((char) stringBuffer[(n + start)]);
		}
		return new String(chars, 0, length);
	}

	/**
	 * Does nothing when no fonts are loaded or the same table is already loaded. The resource name
	 * keeps the stem and ends in .txt. It reads a count, count + 1 offsets and the text bytes,
	 * then measures every string. Progress runs 0 to 100 when this call starts the loading state,
	 * otherwise 40 to 80. Exceptions while reading are swallowed and the result is always true.
	 */
	public static boolean loadStringTable(String name) {
		if ((fonts == null) || (fonts.length < 1)) {
			return true;
		}
		if ((name == null) || (name.length() == 0)) {
			name = "text.txt";
		}
		if (stringTableName == null) {
			stringTableName = "";
		}
		if (name.compareTo(stringTableName) == 0) {
			return true;
		}
		stringWidths = null;
		stringHeights = null;
		stringBuffer = null;
		stringOffsets = null;
		currentFontNum = 0;
		stringTableName = name;
		boolean startedLoading = false;
		if (!loading) {
			loading = true;
			startedLoading = true;
			ScriptActor.repaintAndWait(0);
		}
		String fileName;
		int dot = stringTableName.lastIndexOf('.');
		if (dot != -1) {
			fileName = stringTableName.substring(0, dot) + ".txt";
		} else {
			fileName = stringTableName + ".txt";
		}
		InputStream in = openResource("/" + fileName);
		try {
			// Counts above 32767 become negative after the short cast.
			int count = stringCount = (short) readShort(in);
			stringOffsets = new short[count + 1];
			stringWidths = new short[count];
			stringHeights = new short[count];
			stringFlags = new byte[count];
			for (int n = 0; n <= count; n++) {
				int offset = readShort(in);
				stringOffsets[n] = ((short) offset);
			}
			int size = stringOffsets[count];
			// Two spare bytes after the last string.
			stringBuffer = new byte[size + 2];
			readFully(in, stringBuffer, 0, size);
			for (int pos = 0; pos < size; pos++) {
				int c = stringBuffer[pos];
				// a space before '?', '!' or ':' becomes a non-breaking space
				if ((pos > 0)
						&& ((c == 63) || (c == 33) || (c == 58))
						&& (stringBuffer[(pos - 1)] == 32)) {
					// -96 is byte 0xA0, the Latin-1 non-breaking space, so the punctuation stays
					// on the same line as the word before it.
					stringBuffer[(pos - 1)] = -96;
				}
				// Progress is repainted once every 1024 bytes while scanning, and once every 32
				// strings while measuring.
				if (pos % 1024 == 0) {
					int progress;
					if (startedLoading) {
						progress = 50 * pos / size;
					} else {
						progress = 40 + 20 * pos / size;
					}
					ScriptActor.repaintAndWait(progress);
				}
			}
			in.close();
		} catch (Exception e) {
		}
		letterSpacing = 0;
		for (int n = 0; n < stringCount; n++) {
			measureString(n, currentFontNum);
			if (n % 32 == 0) {
				int progress;
				if (startedLoading) {
					progress = 50 + 50 * n / stringCount;
				} else {
					progress = 60 + 20 * n / stringCount;
				}
				ScriptActor.repaintAndWait(progress);
			}
		}
		if (startedLoading) {
			loading = false;
			showLoading = false;
		}
		return true;
	}

	/**
	 * Draws string index at (x, y). alignX and alignY are 0 for start, 1 for centre and 2 for end.
	 * '^' is replaced by number, or drawn as '^' when number is -999999. Control bytes change font
	 * (170), line height (164) or letter spacing (172) partway through a line. Lines split at '|'
	 * and each one is aligned on its own.
	 */
	private static void drawFormattedText(ScreenBuffer screen, int fontNum,
			int x, int y, int alignX, int alignY,
			int index, int number) {
		if (fontNum >= fonts.length) {
			fontNum = 0;
		}
		letterSpacing = 0;
		int lineHeight = fonts[fontNum].getLineHeight();
		// One more than the text length, so the terminating '|' is scanned and flushes the last
		// line.
		int length = getStringLength(index)
				+ 1;
		if ((stringWidths[index] == -1)
				|| (((stringFlags[index] & 0xF) != fontNum) && ((stringFlags[index] & 0x10) == 0))) {
			measureString(index, fontNum);
		}
		byte flagBits = stringFlags[index];
		// Fast path: one line with no inline codes, and no number to insert. The whole string is
		// drawn in one call, with at most a single leading font code.
		if (((flagBits & 0x80) != 0)
				&& (((flagBits & 0x40) == 0) || (number == -999999))
				&& ((flagBits & 0x20) == 0)) {
			// single line without inline codes
			int start = stringOffsets[index];
			int count = getStringLength(index);
			// -86 is byte 170, a font code. The byte after it is an ASCII digit, so 48 is taken
			// off to get the font index.
			if (stringBuffer[start] == -86) {
				fontNum = stringBuffer[(start + 1)] - 48;
				start += 2;
				count -= 2;
				lineHeight = fonts[fontNum].getLineHeight();
			}
			TextRenderer font = fonts[fontNum];
			if (alignX == 1) {
				x -= (stringWidths[index] >> 1);
			} else if (alignX == 2) {
				x -= stringWidths[index];
			}
			// The y passed to drawText is half a line below the top, the same first-line offset
			// the multi-line path uses.
			int drawY = y + (lineHeight >> 1);
			if (alignY == 1) {
				drawY -= (stringHeights[index] >> 1);
			} else if (alignY == 2) {
				drawY -= stringHeights[index];
			}
			font.drawText(screen, stringBuffer, start, count, x,
					drawY, false);
			return;
		}
		TextRenderer font = fonts[fontNum];
		String numberText = "^";
		if (number != -999999) {
			numberText = Integer.toString(number);
		}
		byte[] digits = new byte[numberText.length()];
		for (int i = numberText.length() - 1; i >= 0; i--) {
			digits[i] = ((byte) numberText.charAt(i));
		}
		int base = stringOffsets[index];
		int lineStart = base;
		int lineWidth = 0;
		int lineY = y;
		if (alignY == 1) {
			lineY -= (stringHeights[index] >> 1);
		} else if (alignY == 2) {
			lineY -= stringHeights[index];
		}
		int lineStarted = 0;
		int hasCodes = 0;
		int savedLineHeight = lineHeight;
		TextRenderer savedFont = font;
		byte savedSpacing = letterSpacing;
		for (int pos = 0; pos < length; pos++) {
			int c = stringBuffer[(base + pos)] & 0xFF;
			switch (c) {
			case 94: {
				// '^' stands for the number argument
				int numberWidth = 0;
				byte spacing = letterSpacing;
				for (int d = 0; (d < digits.length) && (digits[d] != 0); d++) {
					// Width is measured from the digits actually inserted, plus letter spacing per
					// digit. measureString allows three '0' widths instead.
					numberWidth += font.widths[font.getGlyphIndex(digits[d])] + spacing;
				}
				lineWidth += numberWidth;
				hasCodes = 1;
				break;
			}
			case 124:
				break;
			// A line height change is the line's font height plus the next byte minus 52. It also
			// sets the first line's half-height offset when it comes first.
			case 164:
				lineHeight = font.getLineHeight() + stringBuffer[(base + pos + 1)] - 52;
				if (lineStarted == 0) {
					lineY += (lineHeight >> 1);
				}
				lineStarted = 1;
				hasCodes = 1;
				pos++;
				break;
			case 170:
				font = fonts[(stringBuffer[(base + pos + 1)] - 48)];
				lineHeight = font.getLineHeight();
				hasCodes = 1;
				pos++;
				break;
			case 172:
				letterSpacing = ((byte) (stringBuffer[(base + pos + 1)] - 52));
				hasCodes = 1;
				pos++;
				break;
			default:
				lineWidth += font.getCharWidth(c);
				break;
			}
			// A line is flushed at '|' or at the end. A line whose width is 0 is neither drawn nor
			// moves lineY down.
			if (((pos == length - 1) || (c == 124)) && (lineWidth > 0)) {
				// One pixel is taken off before aligning.
				lineWidth--;
				int lineX = x;
				int lineEnd = base + pos;
				if (alignX == 1) {
					lineX -= (lineWidth >> 1);
				} else if (alignX == 2) {
					lineX -= lineWidth;
				}
				if (lineStarted == 0) {
					lineY += (lineHeight >> 1);
					lineStarted = 1;
				}
				if (hasCodes == 0) {
					font.drawText(screen, stringBuffer, lineStart, lineEnd - lineStart, lineX,
							lineY, false);
				} else {
					// replay the line piece by piece, applying inline codes
					lineHeight = savedLineHeight;
					font = savedFont;
					letterSpacing = savedSpacing;
					int p;
					for (p = lineStart; p < lineEnd; p++) {
						switch (stringBuffer[p] & 0xFF) {
						case 94: {
							int afterText = font.drawText(screen, stringBuffer,
									lineStart, p - lineStart, lineX, lineY, false);
							lineX = font.drawText(screen, digits, 0, digits.length,
									afterText, lineY, false);
							lineStart = p + 1;
							break;
						}
						case 164:
							if (p - lineStart > 0) {
								lineX = font.drawText(screen, stringBuffer, lineStart,
										p - lineStart, lineX, lineY, false);
							}
							lineHeight = font.getLineHeight() + stringBuffer[(p + 1)] - 52;
							p++;
							lineStart = p + 1;
							break;
						case 170:
							if (p - lineStart > 0) {
								lineX = font.drawText(screen, stringBuffer, lineStart,
										p - lineStart, lineX, lineY, false);
							}
							font = fonts[(stringBuffer[(p + 1)] - 48)];
							lineHeight = font.getLineHeight();
							p++;
							lineStart = p + 1;
							break;
						case 172:
							if (p - lineStart > 0) {
								lineX = font.drawText(screen, stringBuffer, lineStart,
										p - lineStart, lineX, lineY, false);
							}
							letterSpacing = ((byte) (stringBuffer[(p + 1)] - 52));
							p++;
							lineStart = p + 1;
							break;
						default:
							break;
						}
					}
					if (p - lineStart > 0) {
						font.drawText(screen, stringBuffer, lineStart, p - lineStart, lineX,
								lineY, false);
					}
					// The state at the end of this line becomes the starting state of the next
					// line.
					savedLineHeight = lineHeight;
					savedFont = font;
					savedSpacing = letterSpacing;
				}
				hasCodes = 0;
				lineWidth = 0;
				lineStart = lineEnd + 1;
				lineY += lineHeight;
			}
		}
	}

	/**
	 * Stores the widest line plus 1 as the width, and the last line height in effect times the
	 * line count as the height. It also rebuilds the flag byte. Example: one line "AB" with glyph
	 * widths 5 and 6 stores width 12 and sets 0x80.
	 */
	private static void measureString(int index, int fontNum) {
		TextRenderer font = fonts[fontNum];
		int lines = 1;
		int width = 0;
		int lineHeight = font.getLineHeight();
		int length = getStringLength(index);
		letterSpacing = 0;
		stringWidths[index] = 0;
		stringFlags[index] = ((byte) fontNum);
		for (int i = 0; i < length; i++) {
			int c;
			switch (c = stringBuffer[(stringOffsets[index] + i)] & 0xFF) {
			case 94:
				// The number is not known yet, so '^' is given room for three zero digits.
				width += 3 * font.getCharWidth(48);
				stringFlags[index] |= 0x40;
				break;
			case 124:
				lines++;
				if (stringWidths[index] < width) {
					stringWidths[index] = ((short) width);
				}
				width = 0;
				break;
			case 164: {
				i++;
				byte code = stringBuffer[(stringOffsets[index] + i)];
				lineHeight = font.getLineHeight() + code - 52;
				stringFlags[index] |= 0x20;
				break;
			}
			case 170: {
				i++;
				int fontIndex = stringBuffer[(stringOffsets[index] + i)] - 48;
				if (fontIndex >= fonts.length) {
					font = fonts[0];
				} else {
					font = fonts[fontIndex];
				}
				lineHeight = font.getLineHeight();
				// A font code as the very first byte (i is 1 after skipping its digit) replaces
				// the flags with that font and 0x10, so the string keeps its own font whatever the
				// current one is.
				if (i == 1) {
					stringFlags[index] = ((byte) (fontIndex | 0x10));
					break;
				}
				stringFlags[index] |= 0x20;
				break;
			}
			case 172: {
				i++;
				byte code = stringBuffer[(stringOffsets[index] + i)];
				letterSpacing = ((byte) (code - 52));
				stringFlags[index] |= 0x20;
				break;
			}
			default:
				width += font.getCharWidth(c);
				break;
			}
		}

		if (stringWidths[index] < width) {
			stringWidths[index] = ((short) width);
		}
		stringWidths[index] += 1;
		stringHeights[index] = ((short) (lineHeight * lines));
		if (lines == 1) {
			stringFlags[index] |= 0x80;
		}
	}

	/**
	 * Splits string source into lines no wider than maxWidth, breaking at spaces, '|' or '~'. A
	 * '~' is removed, and a '-' is added when a line breaks at it. With mode bit 0 the lines are
	 * joined with '|' into target; otherwise they go into target, target + 1 and so on. Returns
	 * the line count.
	 */
	public static int wrapString(int mode, int target, int source,
			int maxWidth) {
		if ((source < 0) || (target < 0)) {
			return 0;
		}
		if ((source >= stringCount) || (target >= stringCount)) {
			return 0;
		}
		// The added '|' makes sure the last line is flushed when pos reaches the end.
		String text = getString(source)
				+ '|';

		String joined = "";
		int width = 0;
		int lineCount = 0;
		int hyphenAt = -1;
		int breakAt = -1;
		int length = text.length();
		int lineStart = 0;
		int pos = 0;
		TextRenderer font = fonts[currentFontNum];
		letterSpacing = 0;
		while (pos < length) {
			char c = text.charAt(pos);
			switch (c & 0xFF) {
			// A space marks a break point and then falls through to add its width.
			case 32:
				breakAt = pos;
			default:
				width += font.getCharWidth(c);
				break;
			case 124:
				// With mode bit 1 a '|' forces a break: the width is pushed past any limit and no
				// break point is set, so the line ends just before the '|'.
				if ((mode & 0x2) != 0) {
					breakAt = -1;
					width = 9999;
					break;
				}
				breakAt = pos;
				width += font.getCharWidth(32);
				break;
			// '~' is a break point that adds no width. When the break is taken there, room for a
			// '-' is counted.
			case 126:
				breakAt = pos;
				hyphenAt = pos;
				break;
			case 164:
				pos++;
				break;
			case 170: {
				pos++;
				int fontIndex = text.charAt(pos) - 48;
				if ((fontIndex >= 0) && (fontIndex < fonts.length)) {
					font = fonts[fontIndex];
				}
				break;
			}
			case 172:
				pos++;
				letterSpacing = ((byte) (text.charAt(pos) - 52));
				break;
			}
			pos++;

			int lineWidth = width;
			if ((hyphenAt != -1) && (hyphenAt == breakAt)) {
				lineWidth += font.getCharWidth(45);
			}
			if ((lineWidth <= maxWidth) && (pos < length)) {
				continue;
			}
			int lineEnd;
			// Past the limit with a break point, the line ends there. Otherwise (at the end, or a
			// word with no break point) it ends at the current character.
			if ((lineWidth > maxWidth) && (breakAt != -1)) {
				lineEnd = breakAt;
			} else {
				lineEnd = pos;
				if (text.charAt(pos - 1) == '|') {
					lineEnd--;
				}
				breakAt = pos - 1;
			}
			String line = text.substring(lineStart, lineEnd);
			// Below mode 2, any '|' left inside a line becomes a space.
			if (mode < 2) {
				line = line.replace('|', ' ');
			}
			StringBuffer buffer = new StringBuffer(line);
			for (int k = 0; k < buffer.length(); k++) {
				if (buffer.charAt(k) == '~') {
					buffer.deleteCharAt(k--);
				}
			}
			if (breakAt == hyphenAt) {
				buffer.append('-');
			}
			buffer.append('|');
			if ((mode & 0x1) != 0) {
				joined = joined + buffer.toString();
			} else {
				setString(target, buffer.toString());
				target++;
			}
			// Scanning starts again just after the break, so characters measured past it are
			// counted again on the next line. Example: maxWidth 30 with 8-pixel letters and a
			// 4-pixel space splits "ab cd" into "ab" and "cd".
			pos = lineStart = breakAt + 1;
			hyphenAt = -1;
			breakAt = -1;
			width = 0;
			lineCount++;
		}
		if ((mode & 0x1) != 0) {
			if (joined.endsWith("|")) {
				joined = joined.substring(0, joined.length() - 1);
			}
			setString(target, joined);
		}
		return lineCount;
	}

	/**
	 * Slot 1 starts with a filled rectangle over the whole canvas in the box colour, and then the
	 * last-tint and last-layer values are reset.
	 */
	public static void initBitStream() {
		packData = new int[3000];

		setWriteSlot(1);
		writeRectCommand(false, 7, 0, 0,
				CGame.canvas.getWidth(),
				CGame.canvas.getHeight());
		resetLastWritten();
	}

	/**
	 * A slot covers ints 1000 * slot to 1000 * slot + 999, so slots 0 to 2 fit in the 3000-int
	 * array.
	 */
	public static void setWriteSlot(int slot) {
		writeIndex = 1000 * slot;
		writeBitPos = 0;
		writeBuffer = 0;
	}

	public static void setReadSlot(int slot) {
		readIndex = 1000 * slot;
		readBitPos = 0;
		readBuffer = packData[readIndex];
	}

	/**
	 * Packs the value's low bits into writeBuffer, lowest bit first. Each full 32-bit word goes to
	 * packData. Example: at bit 28 a 12-bit value puts its low 4 bits in the current word and
	 * starts the next word with its upper 8 bits. Callers pass at most 31 bits, because a mask for
	 * 32 would be 0.
	 */
	public static void writeBits(int value, int bits) {
		value &= (1 << bits) - 1;
		writeBuffer |= value << writeBitPos;
		writeBitPos += bits;
		if (writeBitPos > 31) {
			packData[writeIndex] = writeBuffer;
			writeIndex += 1;
			writeBitPos -= 32;
			writeBuffer = value >>> bits - writeBitPos;
		}
	}

	/**
	 * Mirrors writeBits. When a field crosses a word, its top readBitPos bits come from the low
	 * bits of the next word.
	 */
	private static int readBits(int bits) {
		int value = readBuffer >>> readBitPos;
		value &= (1 << bits) - 1;
		readBitPos += bits;
		if (readBitPos > 31) {
			readIndex += 1;
			readBitPos -= 32;
			readBuffer = packData[readIndex];
			int high = (1 << readBitPos) - 1;
			high &= readBuffer;
			value |= high << bits - readBitPos;
		}
		return value;
	}

	/**
	 * Kind 1: the screen flag, 12-bit x and y (read back signed, -2048 to 2047), and a 16-bit
	 * frame.
	 */
	public static void writeFrameCommand(boolean screenRelative, int frame,
			int x, int y) {
		writeBits(1, 5);
		writeBits(screenRelative ? 1 : 0, 1);
		writeBits(x, 12);
		writeBits(y, 12);
		writeBits(frame, 16);
	}

	/**
	 * Kinds 3 to 5: position, 2-bit alignments, the current font number in 4 bits, a 16-bit text
	 * id and a 31-bit signed option. For kind 5 the text id packs the padding mode above 4 bits of
	 * digit count.
	 */
	public static void writeTextCommand(boolean screenRelative, int kind,
			int x, int y, int alignX, int alignY,
			int textId, int option) {
		writeBits(kind, 5);
		writeBits(screenRelative ? 1 : 0, 1);
		writeBits(x, 12);
		writeBits(y, 12);
		writeBits(alignX, 2);
		writeBits(alignY, 2);
		writeBits(currentFontNum, 4);
		writeBits(textId, 16);
		writeBits(option, 31);
	}

	/**
	 * Width and height use 11 bits each (0 to 2047). For kind 10, runCommands reads these as the
	 * right and bottom edges.
	 */
	public static void writeRectCommand(boolean screenRelative, int kind,
			int x, int y, int width, int height) {
		writeBits(kind, 5);
		writeBits(screenRelative ? 1 : 0, 1);
		writeBits(x, 12);
		writeBits(y, 12);
		writeBits(width, 11);
		writeBits(height, 11);
		if ((kind == 6) || (kind == 7)
				|| (kind == 11)) {
			writeBits(boxRed, 8);
			writeBits(boxGreen, 8);
			writeBits(boxBlue, 8);
		}
	}

	/**
	 * Kind 12: position and a 6-bit index into ScriptActor.pictures (0 to 63).
	 */
	public static void writePictureCommand(boolean screenRelative, int index,
			int x, int y) {
		writeBits(12, 5);
		writeBits(screenRelative ? 1 : 0, 1);
		writeBits(x, 12);
		writeBits(y, 12);
		writeBits(index, 6);
	}

	/**
	 * Writes one tint for all three channels and skips it only when all three last values already
	 * match. It then records it as the last value for every channel.
	 */
	public static void writeTintCommand(int source, int target) {
		if ((source == lastTintSource0) && (target == lastTintTarget0)
				&& (source == lastTintSource1) && (target == lastTintTarget1)
				&& (source == lastTintSource2) && (target == lastTintTarget2)) {
			return;
		}
		writeBits(13, 5);
		writeBits(source, 16);
		writeBits(target, 16);
		lastTintSource2 = (lastTintSource1 = lastTintSource0 = (short) source);
		lastTintTarget2 = (lastTintTarget1 = lastTintTarget0 = (short) target);
	}

	/**
	 * Channels 0 to 2 each skip a repeat of their own last tint. Any other channel number is
	 * always written.
	 */
	public static void writeChannelTintCommand(int source, int target,
			int channel) {
		switch (channel) {
		case 0:
			if ((source == lastTintSource0) && (target == lastTintTarget0)) {
				return;
			}
			lastTintSource0 = ((short) source);
			lastTintTarget0 = ((short) target);
			break;
		case 1:
			if ((source == lastTintSource1) && (target == lastTintTarget1)) {
				return;
			}
			lastTintSource1 = ((short) source);
			lastTintTarget1 = ((short) target);
			break;
		case 2:
			if ((source == lastTintSource2) && (target == lastTintTarget2)) {
				return;
			}
			lastTintSource2 = ((short) source);
			lastTintTarget2 = ((short) target);
			break;
		default:
			break;
		}
		writeBits(14, 5);
		writeBits(source, 16);
		writeBits(target, 16);
		writeBits(channel, 16);
	}

	public static void writeLayerCommand(int layer) {
		if (layer == lastLayer) {
			return;
		}
		writeBits(15, 5);
		// Stored as layer + 1 in 8 bits, so layer -1 fits as 0.
		writeBits(layer + 1, 8);
		lastLayer = ((byte) layer);
	}

	/**
	 * Decodes 5-bit commands from the current read slot until a 0 code. Kinds 1 to 12 start with
	 * the screen-relative flag and signed 12-bit x and y. World-space kinds other than 1 to 5 and
	 * 10 are moved by the play-area offset. Every field is read before the render-pass filter
	 * skips a command, so the stream stays in step.
	 */
	public static void runCommands(ScreenBuffer screen,
			Animation animation) {
		// Starting from tint (100, 0) matches what resetLastWritten assumes, so skipping repeated
		// tints is correct from the first command.
		Sprite.setTint(100, 0);
		int command;
		while ((command = readBits(5)) != 0) {
			if (command <= 12) {
				Animation.screenRelative = readBits(1) != 0;

				int rawX = readBits(12);
				int rawY = readBits(12);
				// Shifting left 20 and back sign-extends 12 bits, so 4095 reads as -1.
				int x = rawX << 20 >> 20;

				int y = rawY << 20 >> 20;

				if ((command != 1) && (command != 2) && (command != 3) && (command != 4)
						&& (command != 5) && (command != 10) && (!Animation.screenRelative)) {
					x += offsetLeft;

					y += offsetTop;
				}
				// a command is skipped when it belongs to the other render pass
				switch (command) {
				case 1:
				case 2: {
					int frame = readBits(16);
					if (((animRenderPass == 1) && (Animation.screenRelative))
							|| ((animRenderPass == 2) && (!Animation.screenRelative))) {
						continue;
					}
					animation.drawAnimation(screen, frame, x,
							y, command == 2);
					continue;
				}
				case 3:
				case 4:
				case 5: {
					int alignX = readBits(2);
					int alignY = readBits(2);
					int fontNum = readBits(4);
					int textId = readBits(16);
					int number = readBits(31) << 1 >> 1;

					if (((animRenderPass == 1) && (Animation.screenRelative))
							|| ((animRenderPass == 2) && (!Animation.screenRelative))) {
						continue;
					}
					switch (command) {
					case 3:
						drawFormattedText(screen, fontNum, x, y,
								alignX, alignY, textId, -999999);
						continue;
					case 4:
						drawFormattedText(screen, fontNum, x, y,
								alignX, alignY, textId, number);
						continue;
					case 5: {
						// number padded with zeros or spaces to the given digit count
						int padding = textId >> 4;
						// Example: number 42 with text id 0x14 gives zero padding to 4 digits,
						// drawn as "0042". Any padding value other than 1 pads with spaces.
						int digits = textId & 15;
						TextRenderer font = fonts[fontNum];
						letterSpacing = 0;
						int digitWidth = font.getCharWidth(48);
						int textX = x;
						String numberText = Integer.toString(number);
						int length = numberText.length();
						int padCount;
						if ((padCount = digits - length) < 0) {
							padCount = 0;
						}
						byte[] chars = new byte[length + padCount];
						for (int i = 0; i < padCount; i++) {
							chars[i] = ((byte) (padding == 1 ? 48 : 32));
						}
						for (int i = 0; i < length; i++) {
							chars[(padCount + i)] = ((byte) numberText.charAt(i));
						}
						// Alignment uses the fixed field width of digits zero-glyphs minus 1, even
						// when the number has more digits than that.
						int width = digits * digitWidth - 1;
						if (alignX == 1) {
							textX -= (width >> 1);
						} else if (alignX == 2) {
							textX -= width;
						}
						int lineHeight = font.getLineHeight();
						int drawY = y + (lineHeight >> 1);
						if (alignY == 1) {
							drawY -= (lineHeight >> 1);
						} else if (alignY == 2) {
							drawY -= lineHeight;
						}
						font.drawText(screen, chars, 0, length + padCount,
								textX, drawY, true);
						continue;
					}
					default:
						continue;
					}
				}
				case 6:
				case 7:
				case 8:
				case 9:
				case 10: {
					int width = readBits(11);
					int height = readBits(11);
					switch (command) {
					case 6:
					case 7: {
						int red = readBits(8);
						int green = readBits(8);
						int blue = readBits(8);
						if (((animRenderPass == 1) && (Animation.screenRelative))
								|| ((animRenderPass == 2) && (!Animation.screenRelative))) {
							continue;
						}
						screen.setColor(red, green, blue);
						if (command == 7) {
							screen.setClip(0, 0, viewWidth,
									viewHeight);
							screen.fillRect(x, y, width, height);
							continue;
						}
						screen.setClip(0, 0, viewWidth,
								viewHeight);
						// Kind 6 draws a one-pixel outline as four edges that do not overlap, and
						// kind 7 fills the rectangle. Both reset the clip to the whole view.
						screen.fillRect(x, y + 1, 1, height - 2);
						screen.fillRect(x, y, width, 1);
						screen.fillRect(x + width - 1, y + 1, 1,
								height - 2);
						screen.fillRect(x, y + height - 1, width, 1);
						continue;
					}
					case 9:
						if (((animRenderPass == 1) && (Animation.screenRelative))
								|| ((animRenderPass == 2) && (!Animation.screenRelative))) {
							continue;
						}
						// A zero width or height sets all four ScriptActor area bounds to 0.
						if ((width != 0) && (height != 0)) {
							ScriptActor.areaLeft = x;
							ScriptActor.areaRight = (x + width);
							ScriptActor.areaTop = y;
							ScriptActor.areaBottom = (y + height);
							continue;
						}
						ScriptActor.areaBottom = 0;
						ScriptActor.areaTop = 0;
						ScriptActor.areaRight = 0;
						ScriptActor.areaLeft = 0;
						continue;
					case 10: {
						if (((animRenderPass == 1) && (Animation.screenRelative))
								|| ((animRenderPass == 2) && (!Animation.screenRelative))) {
							continue;
						}
						// redraws the map tiles overlapping the given area
						int left = x + offsetLeft;
						// The width and height fields are used as the right and bottom edges of
						// the area.
						int right = width + offsetLeft;
						int top = y + offsetTop;
						int bottom = height + offsetTop;
						int tw = tilePixelWidth;
						int th = tilePixelHeight;
						int dx = cameraX - offsetLeft;
						int dy = cameraY - offsetTop;
						// Puts tile column i at screen x startX + i*tw - refX. Example: dx 40 with
						// 16-pixel tiles gives -8 for column 2, which covers map pixels 32 to 47.
						int startX = -(dx % tw);
						int startY = -(dy % th);
						int refX = dx / tw * tw;
						int refY = dy / th * th;
						int firstCol;
						if ((firstCol = dx / tw) < 0) {
							firstCol = 0;
						}
						int firstRow;
						if ((firstRow = dy / th) < 0) {
							firstRow = 0;
						}
						int lastCol;
						if ((lastCol = firstCol + bufferPixelWidth / tw + 2) > mapWidth) {
							lastCol = mapWidth;
						}
						int lastRow;
						if ((lastRow = firstRow + bufferPixelHeight / th + 2) > mapHeight) {
							lastRow = mapHeight;
						}
						for (int i = firstCol; i < lastCol; i++) {
							int drawX = startX + i * tw - refX;
							for (int j = firstRow; j < lastRow; j++) {
								int drawY = startY + j * th - refY;
								if ((drawX + tw > left)
										&& (drawX < right)
										&& (drawY < bottom)
										&& (drawY + th > top)) {
									drawTileCell(i, j, drawX, drawY, -1, screen);
								}
							}
						}
						continue;
					}
					default:
						continue;
					}
				}
				case 12: {
					int index = readBits(6);
					if (((animRenderPass == 1) && (Animation.screenRelative))
							|| ((animRenderPass == 2) && (!Animation.screenRelative))
							|| (ScriptActor.pictures == null)
							|| !Animation.isOnScreen(screen, x, y,
									ScriptActor.pictures[index].width, ScriptActor.pictures[index].height)) {
						continue;
					}
					Bitmap picture = ScriptActor.pictures[index];
					int top = y;
					int left = x;
					int skipX = 0;
					int skipY = 0;
					if (left < screen.clipLeft) {
						skipX = screen.clipLeft - left;
						left = screen.clipLeft;
					}
					int width;
					// The copied width is the smaller of what the clip allows and what is left of
					// the picture after skipX. The height is limited the same way below.
					if ((width = screen.clipRight - left) + skipX > picture.width) {
						width = picture.width - skipX;
					}
					if (width > 0) {
						if (top < screen.clipTop) {
							skipY = screen.clipTop - top;
							top = screen.clipTop;
						}
						int height;
						if ((height = screen.clipBottom - top) + skipY > picture.height) {
							height = picture.height - skipY;
						}
						if (height > 0) {
							int[] pixels = screen.pixels;
							byte[] layers = screen.layers;
							// Layer bytes are written with the pixels only when the screen has a
							// layer array and its layerValue is not -1.
							byte layerValue = layers != null ? screen.layerValue : (byte) -1;
							if (layerValue != -1) {
								screen.layerUsed = true;
							}
							if (picture.indices != null) {
								if (!picture.hasTransparent) {
									for (int row = 0; row < height; row++) {
										int src = (row + skipY)
												* picture.width + skipX;
										int dest = (top + row)
												* screen.width + left;
										for (int col = 0; col < width; col++) {
											pixels[dest] = picture.colors[(picture.indices[(src++)] & 0xFF)];
											if (layerValue != -1) {
												layers[dest] = layerValue;
											}
											dest++;
										}
									}
									continue;
								}
								// 0xFF00FF marks transparent palette entries
								for (int row = 0; row < height; row++) {
									int src = (row + skipY)
											* picture.width + skipX;
									int dest = (top + row)
											* screen.width + left;
									for (int col = 0; col < width; col++) {
										int color;
										if ((color = picture.colors[(picture.indices[(src++)] & 0xFF)]) != 0xff00ff) {
											pixels[dest] = color;
											if (layerValue != -1) {
												layers[dest] = layerValue;
											}
										}
										dest++;
									}
								}
								continue;
							}
							// direct colour: only fully opaque pixels are copied
							for (int row = 0; row < height; row++) {
								int src = (row + skipY)
										* picture.width + skipX;
								int dest = (top + row)
										* screen.width + left;
								for (int col = 0; col < width; col++) {
									int color;
									if (((color = picture.colors[(src++)]) & 0xFF000000) == 0xFF000000) {
										pixels[dest] = color;
										if (layerValue != -1) {
											layers[dest] = layerValue;
										}
									}
									dest++;
								}
							}
						}
					}
					continue;
				}
				default:
					break;
				}
			}
			switch (command) {
			case 13:
			case 14: {
				int source = readBits(16);
				int target = readBits(16);
				// Shifting left 16 and back sign-extends the 16-bit tint fields.
				source = source << 16 >> 16;

				target = target << 16 >> 16;

				switch (command) {
				case 13:
					Sprite.setTint(source, target);
					continue;
				case 14: {
					int channel = readBits(16);
					channel = channel << 16 >> 16;

					Sprite.setChannelTint(channel, source, target);
					continue;
				}
				default:
					continue;
				}
			}
			case 15:
				// Takes back the +1 added by writeLayerCommand. It sets the layer of
				// GameState.screen, whichever screen was passed in.
				GameState.screen.layerValue = ((byte) (readBits(8) - 1));
				continue;
			default:
				continue;
			}
		}
	}

	/**
	 * Call this whenever the replay starts again from default tint and no layer, so the skipped
	 * repeats match what runCommands sees.
	 */
	public static void resetLastWritten() {
		lastTintSource2 = (lastTintSource1 = lastTintSource0 = 100);
		lastTintTarget2 = (lastTintTarget1 = lastTintTarget0 = 0);
		lastLayer = -1;
	}
}
