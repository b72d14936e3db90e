import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public abstract class GameEngine
{
	public static boolean loading = false;
	public static byte loadingProgress;
	public static byte flags = 0;
	public static boolean showLoading = false;
	protected static boolean dirty;
	protected static int viewMode;

	public static int fillColor = 65535;
	public static int mapLayerCount;
	public static int mapLayerOffset;
	public static int mapMode;
	public static byte[] cellBytesA;
	public static int cellCountA;
	public static int cellCountB;
	public static byte[] mapDataBytes;
	public static short[] mapDataShorts;
	public static boolean mapByteMode;
	public static byte[] collisionMap;
	public static int viewWidth;
	public static int viewHeight;
	public static boolean fixedCamera = true;
	public static int clipWidth;
	public static int clipHeight;
	public static short offsetLeft;
	public static short offsetTop;
	public static short offsetRight;
	public static short offsetBottom;
	public static short targetOffsetX;
	public static short targetOffsetY;
	public static short targetOffsetRight;
	public static short targetOffsetBottom;
	public static boolean offsetDirty;
	public static boolean fractionalOffsets;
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
	public static int cameraX;
	public static int cameraY;
	private static int scrollLastX;
	private static int scrollLastY;
	public static int scrollX;
	public static int scrollY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int cameraTargetXDelta;
	public static int cameraTargetYDelta;
	public static int scrollSpeed = 8;
	public static int originX;
	public static int originY;
	public static int originOffsetX;
	public static int originOffsetY;
	public static Sprite overlayTiles;
	public static Sprite backgroundTiles;
	public static boolean cameraReady = false;
	public static boolean mapSubLayers = false;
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
	protected static ScreenBuffer tileBuffer;
	public static short[] drawnTiles;
	public static short[] drawnTiles2;
	public static int[] columnMaps;
	public static int rowFactors;
	public static int layerOneRows;
	public static int layerTwoRows;
	private static String stringTableName;
	private static int stringCount;
	public static short[] stringOffsets;
	public static byte[] stringBuffer;
	public static short[] stringWidths;
	private static short[] stringHeights;
	private static byte[] stringFlags;
	public static byte currentFontNum;
	public static byte letterSpacing;
	private static int[] packData;
	private static int writeIndex;
	private static int writeBitPos;
	private static int readIndex;
	private static int readBitPos;
	private static int writeBuffer;
	private static int readBuffer;
	private static short lastTintSource0;
	private static short lastTintTarget0;
	private static short lastTintSource1;
	private static short lastTintTarget1;
	private static short lastTintSource2;
	private static short lastTintTarget2;
	private static byte lastLayer;
	private static int animRenderPass;

	public static int readFully(InputStream paramInputStream, byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
		int m = 0;
		if (paramInt2 == -1) {
			paramInt2 = paramArrayOfByte.length;
		}
		try {
			int i = 0;
			while ((i < paramInt2) && ((m = paramInputStream.read(paramArrayOfByte, i + 0, paramInt2 - i)) > 0))
				i += m;
			return i;
		} catch (IOException localIOException) {
		}
		return 0;
	}

	public static int readShort(InputStream paramInputStream) {
		try {
			int m = paramInputStream.read();
			return m | paramInputStream.read() << 8;
		} catch (IOException localIOException) {
		}
		return 0;
	}

	public static String readLine(InputStream paramInputStream) {
		try {
			StringBuffer localStringBuffer = new StringBuffer();
			int m;
			while ((m = paramInputStream.read()) != 10) {
				if (m == -1)
					break;
				if (m != 13) {
					localStringBuffer.append((char) m);
				}
			}
			return localStringBuffer.toString();
		} catch (IOException localIOException) {
		}
		return null;
	}

	private static int getResourceLength(String paramString) {
		if (!paramString.startsWith("/")) {
			paramString = "/" + paramString;
		}
		InputStream localInputStream = ((Object) CGame.midlet).getClass().getResourceAsStream(
				paramString);
		if (localInputStream == null) {
			return 0;
		}
		int m = 0;
		try {
			m = localInputStream.available();
			if (m != 0)
				return m;
			byte[] arrayOfByte = new byte[128];
			long l;
			while ((l = localInputStream.read(arrayOfByte)) > 0L)
				m = (int) (m + l);
		} catch (IOException localIOException) {
		}
		return m;
	}

	public static InputStream openResource(String paramString) {
		if (!paramString.startsWith("/")) {
			paramString = "/" + paramString;
		}
		InputStream localInputStream = ((Object) CGame.midlet).getClass()
				.getResourceAsStream(paramString.toLowerCase());
		return localInputStream;
	}

	public static Image loadImage(String paramString1, String paramString2) {
		try {
			String lowerName = paramString1.toLowerCase();
			int m = getResourceLength(lowerName);
			InputStream localInputStream = openResource(lowerName);
			byte[] arrayOfByte2;
			if (localInputStream == null) {
				arrayOfByte2 = null;
			} else {
				byte[] arrayOfByte1 = new byte[m];
				arrayOfByte2 = m != readFully(localInputStream, arrayOfByte1, 0, m) ? null : arrayOfByte1;
				localInputStream.close();
			}
			// a missing or short resource ends up in the catch below
			Image localImage = Image.createImage(arrayOfByte2, 0, arrayOfByte2.length);
			return localImage;
		} catch (Exception localException) {
		}
		return null;
	}

	protected static boolean loadTileLayer(String paramString, int level, int cellW) {
		InputStream localInputStream = openResource("/" + paramString + ".bin");
		try {
			totalWidth = mapWidth = localInputStream.read();
			totalHeight = mapHeight = localInputStream.read();
			tilePixelWidth = localInputStream.read();
			tilePixelHeight = localInputStream.read();
			mapCellCount = mapWidth * mapHeight;
			if (localInputStream.read() == 1) {
				if (level == 0) {
					mapDataBytes = new byte[mapCellCount];
					mapDataShorts = null;
					mapByteMode = true;
				} else {
					mapDataBytes2 = new byte[mapCellCount];
					mapDataShorts2 = null;
					map2ByteMode = true;
				}
				byte[] localObject = mapDataBytes;
				if (level == 1)
					localObject = mapDataBytes2;
				readFully(localInputStream, localObject, 0, mapCellCount);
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
				short[] localObject = mapDataShorts;
				if (level == 1) {
					localObject = mapDataShorts2;
				}
				for (int i = 0; i < mapCellCount; i++) {
					localObject[i] = (short) readShort(localInputStream);
				}
			}
			if (level == 0) {
				collisionMap = new byte[mapCellCount];
				if (localInputStream.read() == 1) {
					readFully(localInputStream, collisionMap, 0, mapCellCount);
				}
			}
			localInputStream.close();
		} catch (Exception localException) {
			return false;
		}
		return true;
	}

	protected static void updateCamera() {
		if (offsetDirty) {
			if (fractionalOffsets) {
				offsetLeft = ((short) (targetOffsetX * tilePixelWidth << 1 >> 7));
				offsetTop = ((short) (targetOffsetY * tilePixelHeight << 1 >> 7));
				offsetRight = ((short) (targetOffsetRight * tilePixelWidth << 1 >> 7));
				offsetBottom = ((short) (targetOffsetBottom * tilePixelHeight << 1 >> 7));
			} else {
				offsetLeft = targetOffsetX;
				offsetTop = targetOffsetY;
				offsetRight = targetOffsetRight;
				offsetBottom = targetOffsetBottom;
			}
			offsetDirty = false;
		}
		clipWidth = (viewWidth - offsetLeft - offsetRight);
		clipHeight = (viewHeight - offsetTop - offsetBottom);
		originX = (clipWidth >> 1);
		originY = (clipHeight >> 1);
		originOffsetX = (originX << 7);
		originOffsetY = (originY << 7);
		totalMapWidth = (mapWidth * tilePixelWidth);
		totalMapHeight = (mapHeight * tilePixelHeight);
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
		cameraLimitLeft = (clipWidth << 6);
		cameraLimitRight = ((totalMapWidth << 7) - cameraLimitLeft);
		cameraLimitTop = (clipHeight << 6);
		cameraLimitBottom = ((totalMapHeight << 7) - cameraLimitTop);
		tilesVisibleWidth = (alignedWidth / tilePixelWidth);
		tilesVisibleHeight = (alignedHeight / tilePixelHeight);
		visibleWidth = (tilesVisibleWidth + 1);
		visibleHeight = (tilesVisibleHeight + 1);
		bufferPixelWidth = (visibleWidth * tilePixelWidth);
		bufferPixelHeight = (visibleHeight * tilePixelHeight);
	}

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

	protected static void updateScroll() {
		if (cameraReady) {
			if ((viewMode == 0) || (viewMode == 4)) {
				cameraTargetXDelta = (cameraTargetX - scrollX);
				cameraTargetYDelta = (cameraTargetY - scrollY);
				scrollX += cameraTargetXDelta / scrollSpeed;
				scrollY += cameraTargetYDelta / scrollSpeed;
			}
			cameraX = (scrollX - originOffsetX >> 7);
			cameraY = (scrollY - originOffsetY >> 7);
			if (!fixedCamera) {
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
					if ((tileDrawCol >= 0) && (tileDrawRow >= 0)) {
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
								if (tileDrawColPrev < tileDrawCol) {
									newColStart = tileDrawColPrev + visibleWidth;
									count = tileDrawCol - tileDrawColPrev;
									movedRight = 1;
								} else {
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
								if (tileDrawColPrev > tileDrawCol) {
									colStart = colEnd;
								}
								int colStop = tileDrawCol + visibleWidth;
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

	protected static void drawLayers(ScreenBuffer pScreen) {
		if (!fixedCamera) {
			if (((viewMode & 0x4) != 0) && (rowFactors >= 0)) {
				drawParallaxRows(pScreen, clipWidth, clipHeight);
				if ((layerOneRows >= 0)
						&& (ScriptActor.scriptData[layerOneRows] >= 0)) {
					drawSpriteLayer(pScreen, 0);
				}
			} else {
				int i;
				int k;
				if (viewMode != 2) {
					i = -cameraX % bufferPixelWidth;
					k = -cameraY % bufferPixelHeight;
				} else {
					i = clipWidth - alignedWidth >> 1;
					k = clipHeight - alignedHeight >> 1;
				}
				pScreen.setClip(0 + offsetLeft, 0 + offsetTop, clipWidth, clipHeight);
				pScreen.drawBuffer(tileBuffer, i + offsetLeft, k + offsetTop);
				pScreen.drawBuffer(tileBuffer, i + offsetLeft + bufferPixelWidth, k
						+ offsetTop);
				pScreen.drawBuffer(tileBuffer, i + offsetLeft, k + offsetTop
						+ bufferPixelHeight);
				pScreen.drawBuffer(tileBuffer, i + offsetLeft + bufferPixelWidth,
						k + offsetTop + bufferPixelHeight);
			}
		}
		if (((viewMode & 0x4) != 0) && (rowFactors >= 0)
				&& (layerTwoRows >= 0)
				&& (ScriptActor.scriptData[layerTwoRows] >= 0)) {
			if (mapSubLayers) {
				animRenderPass = 1;
				ScriptActor.setScreen(pScreen, false);
			}
			drawSpriteLayer(pScreen, 1);
			if (mapSubLayers) {
				animRenderPass = 2;
				ScriptActor.setScreen(pScreen, true);
			}
		} else {
			animRenderPass = 0;
			ScriptActor.setScreen(pScreen, false);
		}
	}

	public static int tileIndex(int paramInt1, int paramInt2, int paramInt3) {
		if (mapMode == 0) {
			if (mapLayerCount > 0) {
				paramInt2 = ScriptActor.scriptData[mapLayerOffset
						+ paramInt2] & 0xFF;
			}
		} else if (mapMode == 2) {
			if (mapLayerCount > 0) {
				int[] i = columnMaps;
				if ((paramInt3 != -1) && (i != null))
					for (int m = 0; m < i.length; m += 2) {
						if (paramInt3 == i[m]) {
							return (ScriptActor.scriptData[(i[(m + 1)] + paramInt1)] & 0xFF)
									+ paramInt2
									* totalWidth;
						}
					}
				paramInt1 = ScriptActor.scriptData[mapLayerOffset
						+ paramInt1] & 0xFF;
			}
		}
		return paramInt1 + paramInt2 * totalWidth;
	}

	public static void initTileBuffers() {
		int i = visibleWidth;
		int j = visibleHeight;
		drawnTiles = null;
		drawnTiles2 = null;
		dirty = true;
		try {
			tileBuffer = new ScreenBuffer(alignedWidth + tilePixelWidth,
					alignedHeight + tilePixelHeight);
		} catch (NullPointerException e) {
		}
		drawnTiles = new short[i * j];
		drawnTiles2 = new short[i * j];
		for (int k = 0; k < i * j; k++) {
			drawnTiles[k] = -1;
			drawnTiles2[k] = -1;
		}
	}

	static void redrawTileRegion() {
		if (((viewMode & 0x4) != 0) && (rowFactors >= 0)) {
			drawScrollingTiles();
			return;
		}
		int j = visibleWidth;
		int k = visibleHeight;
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
		int i1 = tileDrawCol + j;
		if (i1 > mapWidth) {
			i1 = mapWidth;
		}
		int i2 = tileDrawRow + k;
		if (i2 > mapHeight) {
			i2 = mapHeight;
		}
		int m;
		int n;
		if (viewMode != 2) {
			m = tileDrawCol % j;
			n = tileDrawRow % k;
		} else {
			m = 0;
			n = 0;
		}
		for (int i3 = tileDrawCol; i3 < i1; i3++) {
			int i4 = n;
			for (int i5 = tileDrawRow; i5 < i2; i5++) {
				drawTileCell(i3, i5, m, i4,
						-1, null);
				i4++;
				if (i4 == k) {
					i4 = 0;
				}
			}
			m++;
			if (m == j) {
				m = 0;
			}
		}
		tileDrawColPrev = tileDrawCol;
		tileDrawRowPrev = tileDrawRow;
	}

	// per-row horizontal scroll factor, stored as a little-endian 16-bit value
	private static int readRowFactor(int pIndex) {
		int index = rowFactors + (pIndex << 1);
		int m = ScriptActor.scriptData[index] & 0xFF;
		int n = ScriptActor.scriptData[(index + 1)] << 8;
		return m | n;
	}

	private static void drawScrollingTiles() {
		int j = visibleWidth;
		int k = visibleHeight;
		int l = clipWidth;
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
		int i3 = tileDrawRow + k;
		if (i3 > mapHeight) {
			i3 = mapHeight;
		}
		int i2 = tileDrawRow % k;
		int i4 = (mapWidth * tilePixelWidth >> 1)
				- (l >> 1);
		int i10 = cameraX - i4;
		for (int i5 = tileDrawRow; i5 < i3; i5++) {
			int i11 = readRowFactor(i5);
			int i6 = i4 + (i10 * i11 >> 10);
			int i7 = i6 / tilePixelWidth;
			int i8 = i7 + j;
			if (i8 > mapWidth) {
				i8 = mapWidth;
			}
			int i1 = i7 % j;
			for (int i9 = i7; i9 < i8; i9++) {
				drawTileCell(i9, i5, i1, i2, i11, null);
				i1++;
				if (i1 == j) {
					i1 = 0;
				}
			}
			i2++;
			if (i2 == k) {
				i2 = 0;
			}
		}
		tileDrawColPrev = tileDrawCol;
		tileDrawRowPrev = tileDrawRow;
	}

	private static void drawParallaxRows(ScreenBuffer paramScreenBuffer,
			int paramInt1, int paramInt2) {
		int i5 = tileDrawRow;
		int i1 = i5 + visibleHeight;
		int i2 = i5 % visibleHeight;
		int k = (mapWidth * tilePixelWidth >> 1) - (paramInt1 >> 1);
		int i = cameraX - k;
		int j = 0;
		int m = -cameraY % bufferPixelHeight;
		int n = i5 * tilePixelHeight - cameraY;
		for (int i9 = i5; i9 <= i1; i9++) {
			i2++;
			if (i2 == visibleHeight + 1) {
				j = bufferPixelHeight;
			}
			int i3 = -(k + (i * readRowFactor(i9) >> 10)) % bufferPixelWidth;
			int i10 = n;
			if (i10 < 0) {
				i10 = 0;
			}
			int i11 = n + 1 * tilePixelHeight;
			if (i11 > paramInt2) {
				i11 = paramInt2;
			}
			paramScreenBuffer.setClip(offsetLeft, i10, paramInt1, i11 - i10);
			paramScreenBuffer.drawBuffer(tileBuffer, offsetLeft + i3,
					offsetTop + m + j);
			paramScreenBuffer.drawBuffer(tileBuffer, offsetLeft + i3
					+ bufferPixelWidth, offsetTop + m + j);
			n = i11;
			if (i11 >= paramInt2) {
				break;
			}
		}
	}

	private static void drawTileCell(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4, int paramInt5, ScreenBuffer paramScreenBuffer) {
		int i1 = -1;
		int i2 = -1;
		int i6 = -1;
		int i = tileIndex(paramInt1, paramInt2, paramInt5);
		int j = paramInt3 + paramInt4 * visibleWidth;
		if (i < 0) {
			return;
		}
		if (j < 0 && paramScreenBuffer == null) {
			return;
		}
		int k;
		int m;
		int n;
		// upper bits hold the flip mode, lower bits the tile number
		if (mapByteMode) {
			if (i >= mapDataBytes.length) {
				return;
			}
			k = mapDataBytes[i] & 0xFF;
			m = k >>> 6;
			n = k & 0x3F;
		} else {
			if (i >= mapDataShorts.length) {
				return;
			}
			k = mapDataShorts[i] & 0xFFFF;
			m = k >>> 14;
			n = k & 0x3FFF;
		}
		if (paramScreenBuffer != null) {
			if (n != 0) {
				paintTileImage(paramInt3, paramInt4, n, m,
						-1, paramScreenBuffer);
			}
			return;
		}
		if (mapUsesTwoLayers) {
			if (map2ByteMode) {
				i6 = mapDataBytes2[i] & 0xFF;
				i1 = i6 >>> 6;
				i2 = i6 & 0x3F;
			} else {
				i6 = mapDataShorts2[i] & 0xFFFF;
				i1 = i6 >>> 14;
				i2 = i6 & 0x3FFF;
			}
		}
		if (mapUsesTwoLayers) {
			if ((j >= drawnTiles.length) || (j >= drawnTiles2.length)) {
				System.err.println("err");
				return;
			}
			if ((drawnTiles[j] == k) && (drawnTiles2[j] == i6))
				return;
			drawnTiles2[j] = ((short) i6);
		}
		drawnTiles[j] = ((short) k);
		int i3 = paramInt3 * tilePixelWidth;
		int i4 = paramInt4 * tilePixelHeight;
		if (mapUsesTwoLayers) {
			paintTileImage(i3, i4, i2, i1, 1,
					paramScreenBuffer);
			if (n == 0)
				return;
		}
		paintTileImage(i3, i4, n, m, 0, paramScreenBuffer);
	}

	private static void paintTileImage(int paramInt1, int paramInt2,
			int paramInt3, int paramInt4, int paramInt5, ScreenBuffer paramScreenBuffer) {
		Sprite localSprite = overlayTiles;
		if (paramInt5 == 1) {
			localSprite = secondTiles;
		} else {
			if (overlayTiles == null) {
				localSprite = backgroundTiles;
			}
			if (paramInt3 >= overlayTileCount) {
				paramInt3 -= overlayTileCount;
				localSprite = backgroundTiles;
			}
		}
		if (paramScreenBuffer == null) {
			paramScreenBuffer = tileBuffer;
		}
		localSprite.draw(paramScreenBuffer, paramInt1, paramInt2, paramInt3,
				paramInt4, paramInt5 == -1);
	}

	private static void drawSpriteLayer(ScreenBuffer paramScreenBuffer,
			int paramInt) {
		int i3 = clipWidth;
		int i5 = tileDrawRow;
		int i6 = i5 + visibleHeight;
		int list = paramInt == 0 ? layerOneRows : layerTwoRows;
		int i1 = (mapWidth * tilePixelWidth >> 1) - (i3 >> 1);
		int i2 = cameraX - i1;
		int n = i5 * tilePixelHeight - cameraY;
		// the list holds (row, screen row) pairs and ends with a non-positive row
		for (int i7 = 0; ScriptActor.scriptData[list + i7] > 0; i7 += 2) {
			byte row = ScriptActor.scriptData[list + i7];
			byte screenRow = ScriptActor.scriptData[list + (i7 + 1)];
			if ((screenRow >= i5) && (screenRow < i6) && (row < mapHeight)) {
				int i8 = i1 + (i2 * readRowFactor(row) >> 10);
				int col = i8 / tilePixelWidth;
				int drawX = col * tilePixelWidth - i8;
				int drawY = n + (screenRow - i5) * tilePixelHeight;
				if (drawX > 0) {
					col--;
					drawX -= tilePixelWidth;
				}
				for (; col < 0; col += mapWidth) {
				}
				int wrappedCol = col % mapWidth;
				while (drawX < i3) {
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
							Sprite localSprite = overlayTiles;
							if (localSprite == null) {
								localSprite = backgroundTiles;
							} else if (tile >= overlayTileCount) {
								tile -= overlayTileCount;
								localSprite = backgroundTiles;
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
							if (clipX + clipW > viewWidth - offsetRight) {
								clipW = viewWidth - offsetRight - clipX;
							}
							if (clipY + clipH > viewHeight - offsetBottom) {
								clipH = viewHeight - offsetBottom - clipY;
							}
							if ((clipW > 0) && (clipH > 0)) {
								paramScreenBuffer.setClip(clipX, clipY, clipW, clipH);
								localSprite.draw(paramScreenBuffer, tileX, tileY, tile, flip, true);
							}
						}
					}
					drawX += tilePixelWidth;
					wrappedCol++;
				}
			}
		}
	}

	public static void clearStringCache() {
		for (int p = 0; p < stringCount; p++) {
			stringWidths[p] = -1;
		}
	}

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

	public static int getStringLength(int pIndx) {
		int p2 = stringOffsets[(pIndx + 1)];
		int p3 = stringOffsets[pIndx];
		int p4 = -1;
		while ((p3 < p2) && (stringBuffer[p3] != 0)) {
			p3++;
			p4++;
		}
		if (p4 > 0) {
			return p4;
		}
		return 0;
	}

	public static int getStringWidth(int pIndx) {
		if ((stringWidths[pIndx] == -1)
				|| (((stringFlags[pIndx] & 0xF) != currentFontNum) && ((stringFlags[pIndx] & 0x10) == 0))) {
			measureString(pIndx, currentFontNum);
		}
		return stringWidths[pIndx];
	}

	public static int getStringHeight(int pIndx) {
		if ((stringWidths[pIndx] == -1)
				|| (((stringFlags[pIndx] & 0xF) != currentFontNum) && ((stringFlags[pIndx] & 0x10) == 0))) {
			measureString(pIndx, currentFontNum);
		}
		return stringHeights[pIndx];
	}

	public static String getString(int pIndx) {
		int p2 = getStringLength(pIndx);
		int p3 = stringOffsets[pIndx];
		char[] p4 = new char[p2];
		for (int p = 0; p < p2; p++) {
			p4[p] = ((char) stringBuffer[(p + p3)]);
		}
		String p5 = new String(p4, 0, p2);
		return p5;
	}

	public static boolean loadStringTable(String paramString) {
		if ((fonts == null) || (fonts.length < 1)) {
			return true;
		}
		if ((paramString == null) || (paramString.length() == 0)) {
			paramString = "text.txt";
		}
		if (stringTableName == null) {
			stringTableName = "";
		}
		if (paramString.compareTo(stringTableName) == 0) {
			return true;
		}
		stringWidths = null;
		stringHeights = null;
		stringBuffer = null;
		stringOffsets = null;
		currentFontNum = 0;
		stringTableName = paramString;
		boolean bool = false;
		if (!loading) {
			loading = true;
			bool = true;
			ScriptActor.repaintAndWait(0);
		}
		String str;
		int i = stringTableName.lastIndexOf('.');
		if (i != -1) {
			str = stringTableName.substring(0, i) + ".txt";
		} else {
			str = stringTableName + ".txt";
		}
		InputStream localInputStream = openResource("/" + str);
		try {
			int m = stringCount = (short) readShort(localInputStream);
			stringOffsets = new short[m + 1];
			stringWidths = new short[m];
			stringHeights = new short[m];
			stringFlags = new byte[m];
			for (int n = 0; n <= m; n++) {
				int i1 = readShort(localInputStream);
				stringOffsets[n] = ((short) i1);
			}
			int i2 = stringOffsets[m];
			stringBuffer = new byte[i2 + 2];
			readFully(localInputStream, stringBuffer, 0, i2);
			for (int i1 = 0; i1 < i2; i1++) {
				int i3 = stringBuffer[i1];
				// a space before '?', '!' or ':' becomes a non-breaking space
				if ((i1 > 0)
						&& ((i3 == 63) || (i3 == 33) || (i3 == 58))
						&& (stringBuffer[(i1 - 1)] == 32)) {
					stringBuffer[(i1 - 1)] = -96;
				}
				if (i1 % 1024 == 0) {
					int i4;
					if (bool) {
						i4 = 50 * i1 / i2;
					} else {
						i4 = 40 + 20 * i1 / i2;
					}
					ScriptActor.repaintAndWait(i4);
				}
			}
			localInputStream.close();
		} catch (Exception localException) {
		}
		letterSpacing = 0;
		for (int i5 = 0; i5 < stringCount; i5++) {
			measureString(i5, currentFontNum);
			if (i5 % 32 == 0) {
				int i6;
				if (bool) {
					i6 = 50 + 50 * i5 / stringCount;
				} else {
					i6 = 60 + 20 * i5 / stringCount;
				}
				ScriptActor.repaintAndWait(i6);
			}
		}
		if (bool) {
			loading = false;
			showLoading = false;
		}
		return true;
	}

	private static void drawFormattedText(ScreenBuffer pScrn, int paramInt1,
			int paramInt2, int paramInt3, int pTxtAlign, int paramInt5,
			int paramInt6, int p2) {
		if (paramInt1 >= fonts.length) {
			paramInt1 = 0;
		}
		letterSpacing = 0;
		int j = fonts[paramInt1].getLineHeight();
		int p3 = getStringLength(paramInt6)
				+ 1;
		if ((stringWidths[paramInt6] == -1)
				|| (((stringFlags[paramInt6] & 0xF) != paramInt1) && ((stringFlags[paramInt6] & 0x10) == 0))) {
			measureString(paramInt6, paramInt1);
		}
		byte flagBits = stringFlags[paramInt6];
		if (((flagBits & 0x80) != 0)
				&& (((flagBits & 0x40) == 0) || (p2 == -999999))
				&& ((flagBits & 0x20) == 0)) {
			// single line without inline codes
			int start = stringOffsets[paramInt6];
			int i1 = getStringLength(paramInt6);
			if (stringBuffer[start] == -86) {
				paramInt1 = stringBuffer[(start + 1)] - 48;
				start += 2;
				i1 -= 2;
				j = fonts[paramInt1].getLineHeight();
			}
			TextRenderer localTextRenderer = fonts[paramInt1];
			if (pTxtAlign == 1) {
				paramInt2 -= (stringWidths[paramInt6] >> 1);
			} else if (pTxtAlign == 2) {
				paramInt2 -= stringWidths[paramInt6];
			}
			int m = paramInt3 + (j >> 1);
			if (paramInt5 == 1) {
				m -= (stringHeights[paramInt6] >> 1);
			} else if (paramInt5 == 2) {
				m -= stringHeights[paramInt6];
			}
			localTextRenderer.drawText(pScrn, stringBuffer, start, i1, paramInt2,
					m, false);
			return;
		}
		TextRenderer test = fonts[paramInt1];
		String p7 = "^";
		if (p2 != -999999) {
			p7 = Integer.toString(p2);
		}
		byte[] p9 = new byte[p7.length()];
		for (int i = p7.length() - 1; i >= 0; i--) {
			p9[i] = ((byte) p7.charAt(i));
		}
		int base = stringOffsets[paramInt6];
		int i1 = base;
		int i20 = 0;
		int i7 = paramInt3;
		if (paramInt5 == 1) {
			i7 -= (stringHeights[paramInt6] >> 1);
		} else if (paramInt5 == 2) {
			i7 -= stringHeights[paramInt6];
		}
		int i8 = 0;
		int i9 = 0;
		int i10 = j;
		TextRenderer savedFont = test;
		byte i18 = letterSpacing;
		for (int i19 = 0; i19 < p3; i19++) {
			int i2 = stringBuffer[(base + i19)] & 0xFF;
			switch (i2) {
			case 94: {
				// '^' stands for the number argument
				int numberWidth = 0;
				byte spacing = letterSpacing;
				for (int k = 0; (k < p9.length) && (p9[k] != 0); k++) {
					numberWidth += test.widths[test.getGlyphIndex(p9[k])] + spacing;
				}
				i20 += numberWidth;
				i9 = 1;
				break;
			}
			case 124:
				break;
			case 164:
				j = test.getLineHeight() + stringBuffer[(base + i19 + 1)] - 52;
				if (i8 == 0) {
					i7 += (j >> 1);
				}
				i8 = 1;
				i9 = 1;
				i19++;
				break;
			case 170:
				test = fonts[(stringBuffer[(base + i19 + 1)] - 48)];
				j = test.getLineHeight();
				i9 = 1;
				i19++;
				break;
			case 172:
				letterSpacing = ((byte) (stringBuffer[(base + i19 + 1)] - 52));
				i9 = 1;
				i19++;
				break;
			default:
				i20 += test.getStringWidth(i2);
				break;
			}
			if (((i19 == p3 - 1) || (i2 == 124)) && (i20 > 0)) {
				i20--;
				int i5 = paramInt2;
				int i6 = base + i19;
				if (pTxtAlign == 1) {
					i5 -= (i20 >> 1);
				} else if (pTxtAlign == 2) {
					i5 -= i20;
				}
				if (i8 == 0) {
					i7 += (j >> 1);
					i8 = 1;
				}
				if (i9 == 0) {
					test.drawText(pScrn, stringBuffer, i1, i6 - i1, i5,
							i7, false);
				} else {
					// replay the line piece by piece, applying inline codes
					j = i10;
					test = savedFont;
					letterSpacing = i18;
					int i4;
					for (i4 = i1; i4 < i6; i4++) {
						switch (stringBuffer[i4] & 0xFF) {
						case 94: {
							int afterText = test.drawText(pScrn, stringBuffer,
									i1, i4 - i1, i5, i7, false);
							i5 = test.drawText(pScrn, p9, 0, p9.length,
									afterText, i7, false);
							i1 = i4 + 1;
							break;
						}
						case 164:
							if (i4 - i1 > 0) {
								i5 = test.drawText(pScrn, stringBuffer, i1,
										i4 - i1, i5, i7, false);
							}
							j = test.getLineHeight() + stringBuffer[(i4 + 1)] - 52;
							i4++;
							i1 = i4 + 1;
							break;
						case 170:
							if (i4 - i1 > 0) {
								i5 = test.drawText(pScrn, stringBuffer, i1,
										i4 - i1, i5, i7, false);
							}
							test = fonts[(stringBuffer[(i4 + 1)] - 48)];
							j = test.getLineHeight();
							i4++;
							i1 = i4 + 1;
							break;
						case 172:
							if (i4 - i1 > 0) {
								i5 = test.drawText(pScrn, stringBuffer, i1,
										i4 - i1, i5, i7, false);
							}
							letterSpacing = ((byte) (stringBuffer[(i4 + 1)] - 52));
							i4++;
							i1 = i4 + 1;
							break;
						default:
							break;
						}
					}
					if (i4 - i1 > 0) {
						test.drawText(pScrn, stringBuffer, i1, i4 - i1, i5,
								i7, false);
					}
					i10 = j;
					savedFont = test;
					i18 = letterSpacing;
				}
				i9 = 0;
				i20 = 0;
				i1 = i6 + 1;
				i7 += j;
			}
		}
	}

	private static void measureString(int paramInt1, int paramInt2) {
		TextRenderer localTextRenderer = fonts[paramInt2];
		int j = 1;
		int m = 0;
		int n = localTextRenderer.getLineHeight();
		int i1 = getStringLength(paramInt1);
		letterSpacing = 0;
		stringWidths[paramInt1] = 0;
		stringFlags[paramInt1] = ((byte) paramInt2);
		for (int i = 0; i < i1; i++) {
			int i2;
			switch (i2 = stringBuffer[(stringOffsets[paramInt1] + i)] & 0xFF) {
			case 94:
				m += 3 * localTextRenderer.getStringWidth(48);
				stringFlags[paramInt1] |= 0x40;
				break;
			case 124:
				j++;
				if (stringWidths[paramInt1] < m) {
					stringWidths[paramInt1] = ((short) m);
				}
				m = 0;
				break;
			case 164: {
				i++;
				byte b1 = stringBuffer[(stringOffsets[paramInt1] + i)];
				n = localTextRenderer.getLineHeight() + b1 - 52;
				stringFlags[paramInt1] |= 0x20;
				break;
			}
			case 170: {
				i++;
				int fontIndex = stringBuffer[(stringOffsets[paramInt1] + i)] - 48;
				if (fontIndex >= fonts.length) {
					localTextRenderer = fonts[0];
				} else {
					localTextRenderer = fonts[fontIndex];
				}
				n = localTextRenderer.getLineHeight();
				if (i == 1) {
					stringFlags[paramInt1] = ((byte) (fontIndex | 0x10));
					break;
				}
				stringFlags[paramInt1] |= 0x20;
				break;
			}
			case 172: {
				i++;
				byte b2 = stringBuffer[(stringOffsets[paramInt1] + i)];
				letterSpacing = ((byte) (b2 - 52));
				stringFlags[paramInt1] |= 0x20;
				break;
			}
			default:
				m += localTextRenderer.getStringWidth(i2);
				break;
			}
		}

		if (stringWidths[paramInt1] < m) {
			stringWidths[paramInt1] = ((short) m);
		}
		stringWidths[paramInt1] += 1;
		stringHeights[paramInt1] = ((short) (n * j));
		if (j == 1) {
			stringFlags[paramInt1] |= 0x80;
		}
	}

	public static int wrapString(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4) {
		if ((paramInt3 < 0) || (paramInt2 < 0)) {
			return 0;
		}
		if ((paramInt3 >= stringCount) || (paramInt2 >= stringCount)) {
			return 0;
		}
		String str = getString(paramInt3)
				+ '|';

		String str2 = "";
		int m = 0;
		int n = 0;
		int i1 = -1;
		int i2 = -1;
		int i3 = str.length();
		int i4 = 0;
		int i5 = 0;
		TextRenderer localTextRenderer = fonts[currentFontNum];
		letterSpacing = 0;
		while (i5 < i3) {
			char c = str.charAt(i5);
			switch (c & 0xFF) {
			case 32:
				i2 = i5;
			default:
				m += localTextRenderer.getStringWidth(c);
				break;
			case 124:
				if ((paramInt1 & 0x2) != 0) {
					i2 = -1;
					m = 9999;
					break;
				}
				i2 = i5;
				m += localTextRenderer.getStringWidth(32);
				break;
			case 126:
				i2 = i5;
				i1 = i5;
				break;
			case 164:
				i5++;
				break;
			case 170: {
				i5++;
				int fontIndex = str.charAt(i5) - 48;
				if ((fontIndex >= 0) && (fontIndex < fonts.length)) {
					localTextRenderer = fonts[fontIndex];
				}
				break;
			}
			case 172:
				i5++;
				letterSpacing = ((byte) (str.charAt(i5) - 52));
				break;
			}
			i5++;

			int i8 = m;
			if ((i1 != -1) && (i1 == i2)) {
				i8 += localTextRenderer.getStringWidth(45);
			}
			if ((i8 <= paramInt4) && (i5 < i3)) {
				continue;
			}
			int lineEnd;
			if ((i8 > paramInt4) && (i2 != -1)) {
				lineEnd = i2;
			} else {
				lineEnd = i5;
				if (str.charAt(i5 - 1) == '|') {
					lineEnd--;
				}
				i2 = i5 - 1;
			}
			String localObject = str.substring(i4, lineEnd);
			if (paramInt1 < 2) {
				localObject = localObject.replace('|', ' ');
			}
			StringBuffer localStringBuffer = new StringBuffer(localObject);
			for (int k = 0; k < localStringBuffer.length(); k++) {
				if (localStringBuffer.charAt(k) == '~') {
					localStringBuffer.deleteCharAt(k--);
				}
			}
			if (i2 == i1) {
				localStringBuffer.append('-');
			}
			localStringBuffer.append('|');
			if ((paramInt1 & 0x1) != 0) {
				str2 = str2 + localStringBuffer.toString();
			} else {
				setString(paramInt2, localStringBuffer.toString());
				paramInt2++;
			}
			i5 = i4 = i2 + 1;
			i1 = -1;
			i2 = -1;
			m = 0;
			n++;
		}
		if ((paramInt1 & 0x1) != 0) {
			if (str2.endsWith("|")) {
				str2 = str2.substring(0, str2.length() - 1);
			}
			setString(paramInt2, str2);
		}
		return n;
	}

	public static void initBitStream() {
		packData = new int[3000];

		setWriteSlot(1);
		writeRectCommand(false, 7, 0, 0,
				CGame.canvas.getWidth(),
				CGame.canvas.getHeight());
		resetLastWritten();
	}

	public static void setWriteSlot(int paramInt) {
		writeIndex = 1000 * paramInt;
		writeBitPos = 0;
		writeBuffer = 0;
	}

	public static void setReadSlot(int paramInt) {
		readIndex = 1000 * paramInt;
		readBitPos = 0;
		readBuffer = packData[readIndex];
	}

	public static void writeBits(int paramInt1, int paramInt2) {
		paramInt1 &= (1 << paramInt2) - 1;
		writeBuffer |= paramInt1 << writeBitPos;
		writeBitPos += paramInt2;
		if (writeBitPos > 31) {
			packData[writeIndex] = writeBuffer;
			writeIndex += 1;
			writeBitPos -= 32;
			writeBuffer = paramInt1 >>> paramInt2 - writeBitPos;
		}
	}

	private static int readBits(int paramInt) {
		int i = readBuffer >>> readBitPos;
		i &= (1 << paramInt) - 1;
		readBitPos += paramInt;
		if (readBitPos > 31) {
			readIndex += 1;
			readBitPos -= 32;
			readBuffer = packData[readIndex];
			int j = (1 << readBitPos) - 1;
			j &= readBuffer;
			i |= j << paramInt - readBitPos;
		}
		return i;
	}

	public static void writeFrameCommand(boolean paramBoolean, int paramInt1,
			int paramInt2, int paramInt3) {
		writeBits(1, 5);
		writeBits(paramBoolean ? 1 : 0, 1);
		writeBits(paramInt2, 12);
		writeBits(paramInt3, 12);
		writeBits(paramInt1, 16);
	}

	public static void writeTextCommand(boolean paramBoolean, int paramInt1,
			int paramInt2, int paramInt3, int paramInt4, int paramInt5,
			int paramInt6, int paramInt7) {
		writeBits(paramInt1, 5);
		writeBits(paramBoolean ? 1 : 0, 1);
		writeBits(paramInt2, 12);
		writeBits(paramInt3, 12);
		writeBits(paramInt4, 2);
		writeBits(paramInt5, 2);
		writeBits(currentFontNum, 4);
		writeBits(paramInt6, 16);
		writeBits(paramInt7, 31);
	}

	public static void writeRectCommand(boolean paramBoolean, int paramInt1,
			int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
		writeBits(paramInt1, 5);
		writeBits(paramBoolean ? 1 : 0, 1);
		writeBits(paramInt2, 12);
		writeBits(paramInt3, 12);
		writeBits(paramInt4, 11);
		writeBits(paramInt5, 11);
		if ((paramInt1 == 6) || (paramInt1 == 7)
				|| (paramInt1 == 11)) {
			writeBits(boxRed, 8);
			writeBits(boxGreen, 8);
			writeBits(boxBlue, 8);
		}
	}

	public static void writePictureCommand(boolean paramBoolean, int paramInt1,
			int paramInt2, int paramInt3) {
		writeBits(12, 5);
		writeBits(paramBoolean ? 1 : 0, 1);
		writeBits(paramInt2, 12);
		writeBits(paramInt3, 12);
		writeBits(paramInt1, 6);
	}

	public static void writeTintCommand(int paramInt1, int paramInt2) {
		if ((paramInt1 == lastTintSource0) && (paramInt2 == lastTintTarget0)
				&& (paramInt1 == lastTintSource1) && (paramInt2 == lastTintTarget1)
				&& (paramInt1 == lastTintSource2) && (paramInt2 == lastTintTarget2)) {
			return;
		}
		writeBits(13, 5);
		writeBits(paramInt1, 16);
		writeBits(paramInt2, 16);
		lastTintSource2 = (lastTintSource1 = lastTintSource0 = (short) paramInt1);
		lastTintTarget2 = (lastTintTarget1 = lastTintTarget0 = (short) paramInt2);
	}

	public static void writeChannelTintCommand(int paramInt1, int paramInt2,
			int paramInt3) {
		switch (paramInt3) {
		case 0:
			if ((paramInt1 == lastTintSource0) && (paramInt2 == lastTintTarget0)) {
				return;
			}
			lastTintSource0 = ((short) paramInt1);
			lastTintTarget0 = ((short) paramInt2);
			break;
		case 1:
			if ((paramInt1 == lastTintSource1) && (paramInt2 == lastTintTarget1)) {
				return;
			}
			lastTintSource1 = ((short) paramInt1);
			lastTintTarget1 = ((short) paramInt2);
			break;
		case 2:
			if ((paramInt1 == lastTintSource2) && (paramInt2 == lastTintTarget2)) {
				return;
			}
			lastTintSource2 = ((short) paramInt1);
			lastTintTarget2 = ((short) paramInt2);
			break;
		default:
			break;
		}
		writeBits(14, 5);
		writeBits(paramInt1, 16);
		writeBits(paramInt2, 16);
		writeBits(paramInt3, 16);
	}

	public static void writeLayerCommand(int paramInt) {
		if (paramInt == lastLayer) {
			return;
		}
		writeBits(15, 5);
		writeBits(paramInt + 1, 8);
		lastLayer = ((byte) paramInt);
	}

	public static void runCommands(ScreenBuffer paramScreenBuffer,
			Animation paramSeqPlayer) {
		Sprite.setTint((short) 100, (short) 0);
		int p1;
		while ((p1 = readBits(5)) != 0) {
			if (p1 <= 12) {
				Animation.layerFlag = readBits(1) != 0;

				int i1 = readBits(12);
				int i2 = readBits(12);
				int i3 = i1 << 32 - 12 >> 32 - 12;

				int i4 = i2 << 32 - 12 >> 32 - 12;

				if ((p1 != 1) && (p1 != 2) && (p1 != 3) && (p1 != 4)
						&& (p1 != 5) && (p1 != 10) && (!Animation.layerFlag)) {
					i3 += offsetLeft;

					i4 += offsetTop;
				}
				// a command is skipped when it belongs to the other render pass
				switch (p1) {
				case 1:
				case 2: {
					int i5 = readBits(16);
					if (((animRenderPass == 1) && (Animation.layerFlag))
							|| ((animRenderPass == 2) && (!Animation.layerFlag))) {
						continue;
					}
					paramSeqPlayer.drawAnimation(paramScreenBuffer, i5, i3,
							i4, p1 == 2);
					continue;
				}
				case 3:
				case 4:
				case 5: {
					int j1 = readBits(2);
					int i15 = readBits(2);
					int i16 = readBits(4);
					int i17 = readBits(16);
					int i7 = readBits(31) << 1 >> 1;

					if (((animRenderPass == 1) && (Animation.layerFlag))
							|| ((animRenderPass == 2) && (!Animation.layerFlag))) {
						continue;
					}
					switch (p1) {
					case 3:
						drawFormattedText(paramScreenBuffer, i16, i3, i4,
								j1, i15, i17, -999999);
						continue;
					case 4:
						drawFormattedText(paramScreenBuffer, i16, i3, i4,
								j1, i15, i17, i7);
						continue;
					case 5: {
						// number padded with zeros or spaces to the given digit count
						int j2 = i17 >> 4;
						int digits = i17 & 15;
						TextRenderer test = fonts[i16];
						letterSpacing = 0;
						int i19 = test.getStringWidth(48);
						int i20 = i3;
						String localObject1 = Integer.toString(i7);
						int i21 = localObject1.length();
						int i23;
						if ((i23 = digits - i21) < 0) {
							i23 = 0;
						}
						byte[] p9 = new byte[i21 + i23];
						for (int i = 0; i < i23; i++) {
							p9[i] = ((byte) (j2 == 1 ? 48 : 32));
						}
						for (int i = 0; i < i21; i++) {
							p9[(i23 + i)] = ((byte) localObject1.charAt(i));
						}
						int i22 = digits * i19 - 1;
						if (j1 == 1) {
							i20 -= (i22 >> 1);
						} else if (j1 == 2) {
							i20 -= i22;
						}
						int lineHeight = test.getLineHeight();
						int drawY = i4 + (lineHeight >> 1);
						if (i15 == 1) {
							drawY -= (lineHeight >> 1);
						} else if (i15 == 2) {
							drawY -= lineHeight;
						}
						test.drawText(paramScreenBuffer, p9, 0, i21 + i23,
								i20, drawY, true);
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
					int i6 = readBits(11);
					int i8 = readBits(11);
					switch (p1) {
					case 6:
					case 7: {
						int i14 = readBits(8);
						int i15 = readBits(8);
						int i16 = readBits(8);
						if (((animRenderPass == 1) && (Animation.layerFlag))
								|| ((animRenderPass == 2) && (!Animation.layerFlag))) {
							continue;
						}
						paramScreenBuffer.setColor(i14, i15, i16);
						if (p1 == 7) {
							paramScreenBuffer.setClip(0, 0, viewWidth,
									viewHeight);
							paramScreenBuffer.fillRect(i3, i4, i6, i8);
							continue;
						}
						paramScreenBuffer.setClip(0, 0, viewWidth,
								viewHeight);
						paramScreenBuffer.fillRect(i3, i4 + 1, 1, i8 - 2);
						paramScreenBuffer.fillRect(i3, i4, i6, 1);
						paramScreenBuffer.fillRect(i3 + i6 - 1, i4 + 1, 1,
								i8 - 2);
						paramScreenBuffer.fillRect(i3, i4 + i8 - 1, i6, 1);
						continue;
					}
					case 9:
						if (((animRenderPass == 1) && (Animation.layerFlag))
								|| ((animRenderPass == 2) && (!Animation.layerFlag))) {
							continue;
						}
						if ((i6 != 0) && (i8 != 0)) {
							ScriptActor.areaLeft = i3;
							ScriptActor.areaRight = (i3 + i6);
							ScriptActor.areaTop = i4;
							ScriptActor.areaBottom = (i4 + i8);
							continue;
						}
						ScriptActor.areaBottom = 0;
						ScriptActor.areaTop = 0;
						ScriptActor.areaRight = 0;
						ScriptActor.areaLeft = 0;
						continue;
					case 10: {
						if (((animRenderPass == 1) && (Animation.layerFlag))
								|| ((animRenderPass == 2) && (!Animation.layerFlag))) {
							continue;
						}
						// redraws the map tiles overlapping the given area
						int left = i3 + offsetLeft;
						int right = i6 + offsetLeft;
						int top = i4 + offsetTop;
						int bottom = i8 + offsetTop;
						int tw = tilePixelWidth;
						int th = tilePixelHeight;
						int dx = cameraX - offsetLeft;
						int dy = cameraY - offsetTop;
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
									drawTileCell(i, j, drawX, drawY, -1, paramScreenBuffer);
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
					int i8 = readBits(6);
					if (((animRenderPass == 1) && (Animation.layerFlag))
							|| ((animRenderPass == 2) && (!Animation.layerFlag))
							|| (ScriptActor.pictures == null)
							|| !Animation.isOnScreen(paramScreenBuffer, i3, i4,
									ScriptActor.pictures[i8].width, ScriptActor.pictures[i8].height)) {
						continue;
					}
					Bitmap p7 = ScriptActor.pictures[i8];
					int p3 = i4;
					int p4 = i3;
					int i9 = 0;
					int i10 = 0;
					if (p4 < paramScreenBuffer.clipLeft) {
						i9 = paramScreenBuffer.clipLeft - p4;
						p4 = paramScreenBuffer.clipLeft;
					}
					int i11;
					if ((i11 = paramScreenBuffer.clipRight - p4) + i9 > p7.width) {
						i11 = p7.width - i9;
					}
					if (i11 > 0) {
						if (p3 < paramScreenBuffer.clipTop) {
							i10 = paramScreenBuffer.clipTop - p3;
							p3 = paramScreenBuffer.clipTop;
						}
						int i12;
						if ((i12 = paramScreenBuffer.clipBottom - p3) + i10 > p7.height) {
							i12 = p7.height - i10;
						}
						if (i12 > 0) {
							int[] i7 = paramScreenBuffer.pixels;
							byte[] alpha = paramScreenBuffer.layers;
							byte i6 = alpha != null ? paramScreenBuffer.layerValue : (byte) -1;
							if (i6 != -1) {
								paramScreenBuffer.layerUsed = true;
							}
							if (p7.palette != null) {
								if (!p7.hasTransparent) {
									for (int i13 = 0; i13 < i12; i13++) {
										int i14 = (i13 + i10)
												* p7.width + i9;
										int i15 = (p3 + i13)
												* paramScreenBuffer.width + p4;
										for (int i16 = 0; i16 < i11; i16++) {
											i7[i15] = p7.pixels[(p7.palette[(i14++)] & 0xFF)];
											if (i6 != -1) {
												alpha[i15] = i6;
											}
											i15++;
										}
									}
									continue;
								}
								// 0xFF00FF marks transparent palette entries
								for (int i13 = 0; i13 < i12; i13++) {
									int i14 = (i13 + i10)
											* p7.width + i9;
									int i15 = (p3 + i13)
											* paramScreenBuffer.width + p4;
									for (int i16 = 0; i16 < i11; i16++) {
										int i17;
										if ((i17 = p7.pixels[(p7.palette[(i14++)] & 0xFF)]) != 16711935) {
											i7[i15] = i17;
											if (i6 != -1) {
												alpha[i15] = i6;
											}
										}
										i15++;
									}
								}
								continue;
							}
							// direct colour: only fully opaque pixels are copied
							for (int i13 = 0; i13 < i12; i13++) {
								int i14 = (i13 + i10)
										* p7.width + i9;
								int i15 = (p3 + i13)
										* paramScreenBuffer.width + p4;
								for (int i16 = 0; i16 < i11; i16++) {
									int i17;
									if (((i17 = p7.pixels[(i14++)]) & 0xFF000000) == -16777216) {
										i7[i15] = i17;
										if (i6 != -1) {
											alpha[i15] = i6;
										}
									}
									i15++;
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
			switch (p1) {
			case 13:
			case 14: {
				int j2 = readBits(16);
				int i2 = readBits(16);
				j2 = j2 << 32 - 16 >> 32 - 16;

				i2 = i2 << 32 - 16 >> 32 - 16;

				switch (p1) {
				case 13:
					Sprite.setTint((short) j2, (short) i2);
					continue;
				case 14: {
					int p5 = readBits(16);
					p5 = p5 << 32 - 16 >> 32 - 16;

					Sprite.setChannelTint(p5, (short) j2, (short) i2);
					continue;
				}
				default:
					continue;
				}
			}
			case 15:
				GameState.screen.layerValue = ((byte) (readBits(8) - 1));
				continue;
			default:
				continue;
			}
		}
	}

	public static void resetLastWritten() {
		lastTintSource2 = (lastTintSource1 = lastTintSource0 = 100);
		lastTintTarget2 = (lastTintTarget1 = lastTintTarget0 = 0);
		lastLayer = -1;
	}
}
