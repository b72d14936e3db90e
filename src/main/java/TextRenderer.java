/**
 * Measures and draws text built from pairs of animation frames: glyph g, which is the character
 * code minus 32, uses frames offset+g and offset+g+224. The constructor caches each glyph's width,
 * which drawing and measuring combine with GameEngine.letterSpacing.
 */
final class TextRenderer {
    byte[] widths;
    private int offset;

    TextRenderer(Animation animation, int offset) {
        this.offset = offset;
        widths = new byte[224];
        for (int index = 1; index < 224; index++) {
            int address = index + offset;
            int left = animation.getOffsetX(address);
            int right = animation.getOffsetX(address + 224);
            int leftTotal = left + animation.getWidth(address);
            int rightTotal = right + animation.getWidth(address + 224);
            // When the second frame has a nonzero width, the result spans both frames; for
            // example, lefts 0 and 1 with totals 6 and 8 give 8 - 0 - 1 = 7.
            if (right != rightTotal) {
                int min = left < right ? left : right;
                int max = leftTotal > rightTotal ? leftTotal : rightTotal;
                widths[index] = (byte) (max - min - 1);
            } else {
                widths[index] = (byte) (leftTotal - left - 1);
            }
        }
        // This must run after the loop because it uses glyph 33 ('A'); with widths[33] = 7, the
        // blank glyphs get 14 / 3 - 1 = 3.
        widths[128] = widths[0] = (byte) ((widths[33] << 1) / 3 - 1);
    }

    final int getGlyphIndex(int ch) {
        int c;
        // Masking makes signed bytes positive, so byte -96 becomes 160 and maps to glyph 128.
        int result = (c = ch & 0xff) - 32;
        if (c < 32) {
            result = 0;
        }
        return result;
    }

    final int drawText(ScreenBuffer screen, byte[] chars, int index, int length, int x, int y, boolean fixedWidth) {
        byte spacing = GameEngine.letterSpacing;
        int code = chars[index] & 0xff;
        int firstGlyph;
        int baseWidth;
        if ((firstGlyph = getGlyphIndex(code)) == 0) {
            baseWidth = ScriptActor.animationData.getOffsetX(offset + getGlyphIndex('A'));
        } else {
            int leftWidth = ScriptActor.animationData.getOffsetX(offset + firstGlyph);
            int rightWidth = ScriptActor.animationData.getOffsetX(offset + firstGlyph + 224);
            baseWidth = leftWidth < rightWidth ? leftWidth : rightWidth;
        }
        // Shifts left by the first glyph's smaller left offset so that its ink starts at x; a
        // blank first glyph uses the offset of 'A' instead.
        int startOffset = -baseWidth;
        int end = length + index;
        for (int pos = index; pos < end && chars[pos] != 0; pos++) {
            int glyph;
            // Glyph 124 is neither drawn nor advanced over.
            if ((glyph = getGlyphIndex(chars[pos])) != 124) {
                int address = glyph + offset;
                if (ScriptActor.animationData.getWidth(address) != 0) {
                    ScriptActor.animationData.drawAnimation(screen, address, x + startOffset, y, false);
                    ScriptActor.animationData.drawAnimation(screen, address + 224, x + startOffset, y, false);
                }
                // In fixed-width mode, every glyph advances by the width of '0' (glyph 16).
                x += (fixedWidth ? widths[16] : widths[glyph]) + spacing;
            }
        }
        return x;
    }

    final int getCharWidth(int code) {
        return widths[getGlyphIndex(code)] + GameEngine.letterSpacing;
    }

    final int getLineHeight() {
        // Line height is the height of 'A' times 10/8; for example, 16 becomes 20.
        return ScriptActor.animationData.getHeight(offset + 'A' - 32) * 10 >> 3;
    }
}
