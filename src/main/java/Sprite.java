/*
 * Holds an indexed-color image and paints it into a ScreenBuffer's int pixel array. loadSprite
 * fills a Sprite either from an SPRT stream, whose data is run-length encoded rows described by a
 * per-frame table, or from an uncompressed bitmap, whose data is one palette index per pixel. draw
 * copies one grid cell of a bitmap sheet, with optional flipping and clipping to the GameEngine
 * view margins. drawFrame decodes SPRT rows clipped to the buffer's clip rectangle. The static
 * tint weights are shared by every sprite: while tinted is set, drawFrame blends each pixel
 * through blendColors instead of overwriting it.
 */
import java.io.InputStream;

public final class Sprite {

	/**
	 * For SPRT data, width is set to 1 and height holds the byte length of data; for bitmaps they
	 * are the image size in pixels.
	 */
	public int width;

	public int height;

	/**
	 * Number of palette entries; for bitmaps a stored count of 0 is read as 256.
	 */
	private int paletteSize;

	/**
	 * Number of frames in an SPRT file; the frame tables below carry one extra entry past the last
	 * frame.
	 */
	private int segmentCount;

	/**
	 * Colors as 0xRRGGBB, with no alpha byte.
	 */
	public int[] palette;

	// palette indices (bitmaps) or run-length encoded rows (SPRT files)
	public byte[] data;

	/**
	 * Start of each encoded row within data, as 16 bits read back unsigned; filled for SPRT
	 * formats other than 1, in which case intRowOffsets stays null.
	 */
	private short[] shortRowOffsets;

	/**
	 * Start of each encoded row within data, as a 24-bit value; filled only for SPRT format 1.
	 */
	private int[] intRowOffsets;

	/**
	 * First row index of each frame; entry frame + 1 ends the frame, so the final entry is the
	 * total row count.
	 */
	private short[] frameRowStart;

	/**
	 * Added to every palette index of the frame, so frames can use different slices of one
	 * palette.
	 */
	private short[] framePaletteOffset;

	/**
	 * Frame width in pixels, read as unsigned, so at most 255.
	 */
	private byte[] frameWidth;

	/**
	 * Tint weights are in 128ths: src values scale the sprite color and dst values scale the color
	 * already in the buffer, so 128 and 0 leave pixels unchanged.
	 */
	private static int srcRed = 128;

	private static int dstRed = 0;

	private static int srcGreen = 128;

	private static int dstGreen = 0;

	private static int srcBlue = 128;

	private static int dstBlue = 0;

	/**
	 * True when any weight differs from the identity pair 128 and 0; drawFrame then blends instead
	 * of copying.
	 */
	public static boolean tinted = false;

	private Sprite() {
	}

	/**
	 * Percentages become 128ths, e.g. 50 gives (50 << 7) / 100 = 64 and 100 gives 128; both
	 * weights apply to all three channels.
	 */
	public static void setTint(int sourcePercent, int targetPercent) {
		int source = (sourcePercent << 7) / 100;
		srcBlue = source;
		srcGreen = source;
		srcRed = source;
		int target = (targetPercent << 7) / 100;
		dstBlue = target;
		dstGreen = target;
		dstRed = target;
		tinted = sourcePercent != 100 || targetPercent != 0;
	}

	/**
	 * Channel 0 is red, 1 green and 2 blue; any other value changes no weight but still recomputes
	 * tinted from all six weights.
	 */
	public static void setChannelTint(int channel, int sourcePercent, int targetPercent) {
		int source = (sourcePercent << 7) / 100;
		int target = (targetPercent << 7) / 100;
		switch (channel) {
		case 0:
			srcRed = source;
			dstRed = target;
			break;
		case 1:
			srcGreen = source;
			dstGreen = target;
			break;
		case 2:
			srcBlue = source;
			dstBlue = target;
			break;
		default:
			break;
		}
		tinted = srcRed != 128 || dstRed != 0 || srcGreen != 128 || dstGreen != 0
				|| srcBlue != 128 || dstBlue != 0;
	}

	/**
	 * Returns null if opening or reading throws; a stream that starts with neither signature
	 * yields a Sprite whose palette and data stay null.
	 */
	static Sprite loadSprite(String filename, boolean badc) {
		Sprite s = new Sprite();
		try {
			InputStream in = GameEngine.openResource(filename);
			int magic0 = in.read();
			int magic1 = in.read();
			int magic2 = in.read();
			int magic3 = in.read();
			// SPRT layout: format byte, palette count and RGB triples, frame count, segmentCount +
			// 1 records of row start, palette offset and width, the row offset table, a 24-bit
			// data length, then the encoded bytes.
			if (magic0 == 'S' && magic1 == 'P' && magic2 == 'R' && magic3 == 'T') {
				int format = in.read();
				s.paletteSize = GameEngine.readShort(in);
				s.palette = new int[s.paletteSize];
				for (int k = 0; k < s.paletteSize; k++) {
					int r = in.read() & 0xff;
					int g = in.read() & 0xff;
					int b = in.read() & 0xff;
					s.palette[k] = (r << 16) + (g << 8) + b;
				}
				s.segmentCount = GameEngine.readShort(in);
				s.frameRowStart = new short[s.segmentCount + 1];
				s.framePaletteOffset = new short[s.segmentCount + 1];
				s.frameWidth = new byte[s.segmentCount + 1];
				for (int k = 0; k <= s.segmentCount; k++) {
					s.frameRowStart[k] = (short) GameEngine.readShort(in);
					s.framePaletteOffset[k] = (short) GameEngine.readShort(in);
					s.frameWidth[k] = (byte) in.read();
				}
				// The last frame record's row start is the total number of rows across all frames,
				// which sizes the offset table.
				short rowCount = s.frameRowStart[s.segmentCount];
				if (format == 1) {
					s.intRowOffsets = new int[rowCount];
					for (int k = 0; k < rowCount; k++) {
						// Offsets are little-endian, so three bytes give a value up to 0xFFFFFF.
						s.intRowOffsets[k] = in.read() & 0xff;
						s.intRowOffsets[k] += (in.read() & 0xff) << 8;
						s.intRowOffsets[k] += (in.read() & 0xff) << 16;
					}
				} else {
					s.shortRowOffsets = new short[rowCount];
					for (int k = 0; k < rowCount; k++) {
						// The short cast makes values above 0x7FFF negative, e.g. bytes 0x00 and
						// 0x90 store 0x9000 as a negative short; drawFrame masks with 0xffff to
						// read them back unsigned.
						s.shortRowOffsets[k] = (short) (in.read() & 0xff);
						s.shortRowOffsets[k] += (short) ((in.read() & 0xff) << 8);
					}
				}
				// This 24-bit count is the byte length of the encoded data; with width fixed at 1,
				// data gets exactly that many bytes.
				s.height = in.read() & 0xff;
				s.height += (in.read() & 0xff) << 8;
				s.height += (in.read() & 0xff) << 16;
				s.width = 1;
				s.data = new byte[s.width * s.height];
				for (int k = 0; k < s.width * s.height; k++) {
					s.data[k] = (byte) in.read();
				}
			} else if (magic0 == 'B' && magic1 == 'M') {
				// After 'B' and 'M', the header bytes before the width are skipped without being
				// checked.
				for (int k = 0; k < 14; k++) {
					in.read();
				}
				s.width = GameEngine.readShort(in);
				in.read();
				in.read();
				s.height = GameEngine.readShort(in);
				for (int k = 0; k < 4; k++) {
					in.read();
				}
				// The value read here is discarded, so pixels are read as one byte each whatever
				// it holds.
				GameEngine.readShort(in);
				for (int k = 0; k < 16; k++) {
					in.read();
				}
				s.paletteSize = GameEngine.readShort(in);
				// A zero count means a full 256-entry palette.
				if (s.paletteSize == 0) {
					s.paletteSize = 256;
				}
				for (int k = 0; k < 6; k++) {
					in.read();
				}
				s.palette = new int[s.paletteSize];
				for (int k = 0; k < s.paletteSize; k++) {
					// Bitmap palette entries are stored blue, green, red, then a fourth byte that
					// is dropped.
					int b = in.read() & 0xff;
					int g = in.read() & 0xff;
					int r = in.read() & 0xff;
					in.read();
					s.palette[k] = (r << 16) + (g << 8) + b;
				}
				s.data = new byte[s.width * s.height];
				// bitmap rows are stored bottom-up and padded to four bytes
				for (int row = 0; row < s.height; row++) {
					// File row 0 lands in the last row of data, so the bottom-up file ends up
					// stored top-down.
					int n = (s.height - row - 1) * s.width;
					int col;
					for (col = 0; col < s.width; col++) {
						s.data[n++] = (byte) in.read();
					}
					// Rounds width up to a multiple of four, e.g. width 10 gives 12, so two
					// padding bytes are skipped per row.
					for (; col < (s.width + 3 & ~3); col++) {
						in.read();
					}
				}
			}
			in.close();
			return s;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Counts grid cells in a bitmap sheet, e.g. a 64x32 sheet with 16x16 tiles gives 8; for SPRT
	 * sprites width is 1, so the result is not segmentCount.
	 */
	final int getFrameCount() {
		return width * height / (GameEngine.tilePixelWidth * GameEngine.tilePixelHeight);
	}

	/**
	 * Treats the sheet as a row-major grid of tile-sized cells: frame 5 on a 64-pixel-wide sheet
	 * of 16-pixel cells, with 4 cells per row, sits in row 1, column 1. Bit 1 of flip mirrors
	 * horizontally and bit 2 vertically; clip keeps output inside the view minus the GameEngine
	 * margins.
	 */
	final void draw(ScreenBuffer buffer, int offsetX, int offsetY, int frame, int flip, boolean clip) {
		int cellWidth = GameEngine.tilePixelWidth;
		int cellHeight = GameEngine.tilePixelHeight;
		int skipY = 0;
		int visibleHeight = cellHeight;
		int skipX = 0;
		int visibleWidth = cellWidth;
		if (clip) {
			// Left and top clipping move the start inside the view and record how many source
			// columns or rows to skip.
			if (offsetX < GameEngine.offsetLeft) {
				skipX = GameEngine.offsetLeft - offsetX;
				visibleWidth -= skipX;
				offsetX = GameEngine.offsetLeft;
			}
			if (offsetY < GameEngine.offsetTop) {
				skipY = GameEngine.offsetTop - offsetY;
				visibleHeight -= skipY;
				offsetY = GameEngine.offsetTop;
			}
			// Right and bottom clipping only shorten the span; a cell fully outside leaves a width
			// or height of zero or less, and nothing is drawn.
			if (offsetX + visibleWidth > GameEngine.viewWidth - GameEngine.offsetRight) {
				visibleWidth = GameEngine.viewWidth - GameEngine.offsetRight - offsetX;
			}
			if (offsetY + visibleHeight > GameEngine.viewHeight - GameEngine.offsetBottom) {
				visibleHeight = GameEngine.viewHeight - GameEngine.offsetBottom - offsetY;
			}
		}
		if (visibleWidth > 0 && visibleHeight > 0) {
			int framesPerRow = this.width / cellWidth;
			int frameRow = frame / framesPerRow;
			int frameColumn = frame % framesPerRow;
			// Start of the visible part of the cell in data, which is indexed row by row with the
			// sheet width as stride.
			int src = frameColumn * cellWidth + (frameRow * cellHeight + skipY) * this.width + skipX;
			int[] rgb = buffer.pixels;
			int dest = offsetX + buffer.width * offsetY;
			int stride = buffer.width;
			int step = 1;
			// A frame whose row lies past the sheet's height draws nothing.
			if (frameRow >= 0 && frameRow * cellHeight < height) {
				// Mirroring writes right to left from the last visible column while still reading
				// source left to right, so the source start moves to the columns that mirror onto
				// the visible screen part. Example: cell 16, skipX 4 and visible 12 give a net
				// offset of 4 + 16 - 12 - 8 = 0, reading source columns 0 to 11.
				if ((flip & 1) != 0) {
					step = -1;
					dest += visibleWidth - 1;
					src += cellWidth - visibleWidth - 2 * skipX;
				}
				// Vertical mirroring negates the stride so rows are written bottom-up, with the
				// source start adjusted the same way as for columns.
				if ((flip & 2) != 0) {
					dest += (visibleHeight - 1) * stride;
					src += (cellHeight - visibleHeight - 2 * skipY) * this.width;
					stride = -stride;
				}
				for (int row = 0; row < visibleHeight; row++) {
					int d = dest + row * stride;
					int p = src + row * this.width;
					for (int col = 0; col < visibleWidth; col++) {
						int color;
						// magenta is the transparent color key
						if ((color = this.palette[data[p] & 0xff]) != 0xff00ff) {
							rgb[d] = color;
						}
						p++;
						d += step;
					}
				}
				return;
			}
			return;
		}
	}

	public static final int blendColors(int source, int target) {
		// Each channel is masked in place and scaled by its weights in 128ths. Red is shifted
		// right by 7 before multiplying, so the product stays in the red bits; green and blue
		// shift the weighted sum. Example: source 0x808080 with weights 128 and 0 gives red
		// 0x10000 * 128 = 0x800000.
		int red = ((source & 0xff0000) >> 7) * srcRed + ((target & 0xff0000) >> 7) * dstRed;
		int green = (source & 0xff00) * srcGreen + (target & 0xff00) * dstGreen >> 7;
		int blue = (source & 0xff) * srcBlue + (target & 0xff) * dstBlue >> 7;
		// Clamping each channel to its own range stops weight sums above 128 from spilling into
		// the next channel, e.g. blue (200 * 128 + 200 * 128) >> 7 = 400 becomes 255.
		if (red < 0) {
			red = 0;
		} else if (red > 0xff0000) {
			red = 0xff0000;
		}
		if (green < 0) {
			green = 0;
		} else if (green > 0xff00) {
			green = 0xff00;
		}
		if (blue < 0) {
			blue = 0;
		} else if (blue > 255) {
			blue = 255;
		}
		return red & 0xff0000 | green & 0xff00 | blue & 0xff;
	}

	// Blends one run of run-length encoded pixels onto the target and returns the new data position.
	private int blendSpan(int type, int count, int pos, int[] target, int dest, int step, int paletteOffset) {
		// pos points just after the run's code byte, and the returned pos is past any index bytes
		// the run used. dest advances only locally, so the caller must move its own dest by count.
		// Type 0 runs fall to the default and consume nothing.
		switch (type) {
		case 64:
			while (count-- != 0) {
				target[dest] = blendColors(palette[paletteOffset + (data[pos++] & 0xff)], target[dest]);
				dest += step;
			}
			return pos;
		case 128:
			while (count-- != 0) {
				int index;
				// Index 0 inside a 128 run leaves the pixel as it is but still uses up its byte.
				if ((index = data[pos++] & 0xff) != 0) {
					target[dest] = blendColors(palette[paletteOffset + index], target[dest]);
				}
				dest += step;
			}
			return pos;
		case 192: {
			// A 192 run stores one index byte whatever its length.
			int color = palette[paletteOffset + (data[pos++] & 0xff)];
			while (count-- != 0) {
				target[dest] = blendColors(color, target[dest]);
				dest += step;
			}
			return pos;
		}
		default:
			break;
		}
		return pos;
	}

	// Same as above, also marking every written pixel in the layer buffer.
	private int blendSpan(int type, int count, int pos, int[] target, int dest, byte[] layer, byte layerValue,
			int step, int paletteOffset) {
		// Layer marks are written only for pixels actually blended, so index-0 pixels of a 128 run
		// leave the layer untouched.
		switch (type) {
		case 64:
			while (count-- != 0) {
				target[dest] = blendColors(palette[paletteOffset + (data[pos++] & 0xff)], target[dest]);
				layer[dest] = layerValue;
				dest += step;
			}
			return pos;
		case 128:
			while (count-- != 0) {
				int index;
				if ((index = data[pos++] & 0xff) != 0) {
					target[dest] = blendColors(palette[paletteOffset + index], target[dest]);
					layer[dest] = layerValue;
				}
				dest += step;
			}
			return pos;
		case 192: {
			int color = palette[paletteOffset + (data[pos++] & 0xff)];
			while (count-- != 0) {
				target[dest] = blendColors(color, target[dest]);
				layer[dest] = layerValue;
				dest += step;
			}
			return pos;
		}
		default:
			break;
		}
		return pos;
	}

	/*
	 * Each row is run-length encoded: the top two bits of a code byte give the run type
	 * (0 transparent, 64 literal indices, 128 literal indices with 0 transparent,
	 * 192 one repeated index), the low six bits give the run length.
	 */
	final void drawFrame(ScreenBuffer buffer, int x, int y, int frame, int flip, boolean skipDraw) {
		// Frames outside 0 to segmentCount - 1 draw nothing. When flipped, x or y is one past the
		// right or bottom edge and drawing moves left or up from there. With skipDraw set nothing
		// is written.
		int skipX = 0;
		int skipY = 0;
		if (frame >= 0 && frame < segmentCount) {
			short paletteOffset = framePaletteOffset[frame];
			int stepX;
			int visibleWidth;
			if ((flip & 1) == 0) {
				if (x < buffer.clipLeft) {
					skipX = buffer.clipLeft - x;
					x = buffer.clipLeft;
				}
				stepX = 1;
				visibleWidth = buffer.clipRight - x;
			} else {
				// Example: clipRight 320 and x 325 give x 324, then skipX 5 and a start at column
				// 319.
				x--;
				if (x >= buffer.clipRight) {
					skipX = x - buffer.clipRight + 1;
					x = buffer.clipRight - 1;
				}
				stepX = -1;
				visibleWidth = x - buffer.clipLeft + 1;
			}
			// Caps the span at the frame's width minus the skipped pixels, e.g. width 20 and skipX
			// 5 leave at most 15.
			if (visibleWidth + skipX > (frameWidth[frame] & 0xff)) {
				visibleWidth = (frameWidth[frame] & 0xff) - skipX;
			}
			if (visibleWidth <= 0) {
				return;
			}
			int stepY;
			int visibleHeight;
			if ((flip & 2) == 0) {
				if (y < buffer.clipTop) {
					skipY = buffer.clipTop - y;
					y = buffer.clipTop;
				}
				stepY = 1;
				visibleHeight = buffer.clipBottom - y;
			} else {
				y--;
				if (y >= buffer.clipBottom) {
					skipY = y - buffer.clipBottom + 1;
					y = buffer.clipBottom - 1;
				}
				stepY = -1;
				visibleHeight = y - buffer.clipTop + 1;
			}
			if (visibleHeight <= 0) {
				return;
			}
			// Rows clipped at the top are skipped by starting further into the row table rather
			// than by decoding them.
			int row = frameRowStart[frame] + skipY;
			int rowCount;
			// rowCount is the frame's remaining rows, cut to what fits vertically.
			if ((rowCount = frameRowStart[frame + 1] - row) > visibleHeight) {
				rowCount = visibleHeight;
			}
			if (!skipDraw) {
				int[] target = buffer.pixels;
				byte[] layer;
				byte layerValue;
				// Null layers give -1, which disables layer marking, and a buffer layerValue of -1
				// disables it too; layerUsed is set only when marks will be written.
				if ((layerValue = (layer = buffer.layers) != null ? buffer.layerValue : (byte) -1) != -1) {
					buffer.layerUsed = true;
				}
				int drawn = 0;
				while (drawn < rowCount) {
					// Each row decodes on its own from its offset, so skipped rows need no
					// decoding.
					int pos = shortRowOffsets != null ? shortRowOffsets[row] & 0xffff : intRowOffsets[row];
					int remaining = visibleWidth;
					int skipLeft = skipX;
					// Recomputed for each row from x and y, with y stepped by stepY after the row.
					int dest = x + y * buffer.width;
					if (!tinted) {
						// skip the clipped pixels at the start of the row
						while (skipLeft > 0) {
							byte code = this.data[pos++];
							int type = code & 0xc0;
							int length;
							// A run longer than what is still to skip is split: its first skipLeft
							// pixels are dropped and the rest drawn. Example: with skipLeft 5, a
							// 3-pixel literal run uses 3 bytes and leaves 2, then a following
							// 6-pixel repeat run draws 4.
							if ((length = code & 0x3f) > skipLeft) {
								int count = length - skipLeft;
								if (type == 64 || type == 128) {
									// Literal runs hold one byte per pixel, so the skipped pixels'
									// bytes are stepped over; a repeat run keeps its single index
									// byte for the drawn part.
									pos += skipLeft;
								}
								if (count > remaining) {
									count = remaining;
								}
								remaining -= count;
								if (stepX > 0) {
									if (layerValue != -1) {
										switch (type) {
										case 0:
											dest += count;
											break;
										case 64:
											while (count-- != 0) {
												target[dest] = palette[paletteOffset + (this.data[pos++] & 0xff)];
												layer[dest] = layerValue;
												dest++;
											}
											break;
										case 128:
											while (count-- != 0) {
												int index;
												if ((index = this.data[pos++] & 0xff) != 0) {
													target[dest] = palette[paletteOffset + index];
													layer[dest] = layerValue;
												}
												dest++;
											}
											break;
										case 192: {
											int color = palette[paletteOffset + (this.data[pos++] & 0xff)];
											while (count-- != 0) {
												target[dest] = color;
												layer[dest] = layerValue;
												dest++;
											}
											break;
										}
										default:
											break;
										}
									} else {
										switch (type) {
										case 0:
											dest += count;
											break;
										case 64:
											while (count-- != 0) {
												target[dest] = palette[paletteOffset + (this.data[pos++] & 0xff)];
												dest++;
											}
											break;
										case 128:
											while (count-- != 0) {
												int index;
												if ((index = this.data[pos++] & 0xff) != 0) {
													target[dest] = palette[paletteOffset + index];
												}
												dest++;
											}
											break;
										case 192: {
											int color = palette[paletteOffset + (this.data[pos++] & 0xff)];
											while (count-- != 0) {
												target[dest] = color;
												dest++;
											}
											break;
										}
										default:
											break;
										}
									}
								} else if (layerValue != -1) {
									switch (type) {
									case 0:
										dest -= count;
										break;
									case 64:
										while (count-- != 0) {
											target[dest] = palette[paletteOffset + (this.data[pos++] & 0xff)];
											layer[dest] = layerValue;
											dest--;
										}
										break;
									case 128:
										while (count-- != 0) {
											int index;
											if ((index = this.data[pos++] & 0xff) != 0) {
												target[dest] = palette[paletteOffset + index];
												layer[dest] = layerValue;
											}
											dest--;
										}
										break;
									case 192: {
										int color = palette[paletteOffset + (this.data[pos++] & 0xff)];
										while (count-- != 0) {
											target[dest] = color;
											layer[dest] = layerValue;
											dest--;
										}
										break;
									}
									default:
										break;
									}
								} else {
									switch (type) {
									case 0:
										dest -= count;
										break;
									case 64:
										while (count-- != 0) {
											target[dest] = palette[paletteOffset + (this.data[pos++] & 0xff)];
											dest--;
										}
										break;
									case 128:
										while (count-- != 0) {
											int index;
											if ((index = this.data[pos++] & 0xff) != 0) {
												target[dest] = palette[paletteOffset + index];
											}
											dest--;
										}
										break;
									case 192: {
										int color = palette[paletteOffset + (this.data[pos++] & 0xff)];
										while (count-- != 0) {
											target[dest] = color;
											dest--;
										}
										break;
									}
									default:
										break;
									}
								}
								skipLeft = 0;
								// With skipLeft at 0 the loop ends, and the main loop draws the
								// rest of the row from pos.
								continue;
							}
							skipLeft -= length;
							// A run used up entirely by skipping advances pos past its data: one
							// byte for a repeat run, length bytes for literal runs, none for
							// transparent runs.
							if (type == 192) {
								pos++;
								continue;
							}
							if (type != 0) {
								pos += length;
							}
						}
						// remaining counts screen pixels still to fill; runs are cut to it, so a
						// clipped row can stop mid-run without reading its remaining bytes.
						while (remaining > 0) {
							byte code = this.data[pos++];
							int type = code & 0xc0;
							int length;
							if ((length = code & 0x3f) > remaining) {
								length = remaining;
							}
							remaining -= length;
							if (stepX > 0) {
								if (layerValue != -1) {
									switch (type) {
									case 0:
										dest += length;
										break;
									case 64:
										while (length-- != 0) {
											target[dest] = palette[paletteOffset + (this.data[pos++] & 0xff)];
											layer[dest] = layerValue;
											dest++;
										}
										break;
									case 128:
										while (length-- != 0) {
											int index;
											if ((index = this.data[pos++] & 0xff) != 0) {
												target[dest] = palette[paletteOffset + index];
												layer[dest] = layerValue;
											}
											dest++;
										}
										break;
									case 192: {
										int color = palette[paletteOffset + (this.data[pos++] & 0xff)];
										while (length-- != 0) {
											target[dest] = color;
											layer[dest] = layerValue;
											dest++;
										}
										break;
									}
									default:
										break;
									}
								} else {
									switch (type) {
									case 0:
										dest += length;
										break;
									case 64:
										while (length-- != 0) {
											target[dest] = palette[paletteOffset + (this.data[pos++] & 0xff)];
											dest++;
										}
										break;
									case 128:
										while (length-- != 0) {
											int index;
											if ((index = this.data[pos++] & 0xff) != 0) {
												target[dest] = palette[paletteOffset + index];
											}
											dest++;
										}
										break;
									case 192: {
										int color = palette[paletteOffset + (this.data[pos++] & 0xff)];
										while (length-- != 0) {
											target[dest] = color;
											dest++;
										}
										break;
									}
									default:
										break;
									}
								}
							} else if (layerValue != -1) {
								switch (type) {
								case 0:
									dest -= length;
									break;
								case 64:
									while (length-- != 0) {
										target[dest] = palette[paletteOffset + (this.data[pos++] & 0xff)];
										layer[dest] = layerValue;
										dest--;
									}
									break;
								case 128:
									while (length-- != 0) {
										int index;
										if ((index = this.data[pos++] & 0xff) != 0) {
											target[dest] = palette[paletteOffset + index];
											layer[dest] = layerValue;
										}
										dest--;
									}
									break;
								case 192: {
									int color = palette[paletteOffset + (this.data[pos++] & 0xff)];
									while (length-- != 0) {
										target[dest] = color;
										layer[dest] = layerValue;
										dest--;
									}
									break;
								}
								default:
									break;
								}
							} else {
								switch (type) {
								// Transparent runs only move dest.
								case 0:
									dest -= length;
									break;
								case 64:
									while (length-- != 0) {
										target[dest] = palette[paletteOffset + (this.data[pos++] & 0xff)];
										dest--;
									}
									break;
								case 128:
									while (length-- != 0) {
										int index;
										if ((index = this.data[pos++] & 0xff) != 0) {
											target[dest] = palette[paletteOffset + index];
										}
										dest--;
									}
									break;
								case 192: {
									int color = palette[paletteOffset + (this.data[pos++] & 0xff)];
									while (length-- != 0) {
										target[dest] = color;
										dest--;
									}
									break;
								}
								default:
									break;
								}
							}
						}
						y += stepY;
					} else {
						// skip the clipped pixels at the start of the row
						while (skipLeft > 0) {
							byte code = this.data[pos++];
							int type = code & 0xc0;
							int length;
							if ((length = code & 0x3f) > skipLeft) {
								int count = length - skipLeft;
								if (type == 64 || type == 128) {
									pos += skipLeft;
								}
								if (count > remaining) {
									count = remaining;
								}
								// In the tinted path blendSpan does the pixel work for both
								// directions, and dest is moved here because blendSpan does not
								// return it.
								if (layerValue != -1) {
									pos = blendSpan(type, count, pos, buffer.pixels, dest, layer, layerValue, stepX,
											paletteOffset);
								} else {
									pos = blendSpan(type, count, pos, buffer.pixels, dest, stepX, paletteOffset);
								}
								if (stepX > 0) {
									dest += count;
								} else {
									dest -= count;
								}
								remaining -= count;
								skipLeft = 0;
								continue;
							}
							skipLeft -= length;
							if (type == 192) {
								pos++;
								continue;
							}
							if (type != 0) {
								pos += length;
							}
						}
						int length;
						// Same as the untinted loop, with each run's length capped to remaining
						// before blending.
						for (; remaining > 0; remaining -= length) {
							byte code = this.data[pos++];
							int type = code & 0xc0;
							if ((length = code & 0x3f) > remaining) {
								length = remaining;
							}
							if (layerValue != -1) {
								pos = blendSpan(type, length, pos, buffer.pixels, dest, layer, layerValue, stepX,
										paletteOffset);
							} else {
								pos = blendSpan(type, length, pos, buffer.pixels, dest, stepX, paletteOffset);
							}
							if (stepX > 0) {
								dest += length;
							} else {
								dest -= length;
							}
						}
						y += stepY;
					}
					drawn++;
					row++;
				}
			}
			return;
		}
	}
}
