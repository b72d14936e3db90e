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
            if (right != rightTotal) {
                int min = left < right ? left : right;
                int max = leftTotal > rightTotal ? leftTotal : rightTotal;
                widths[index] = (byte) (max - min - 1);
            } else {
                widths[index] = (byte) (leftTotal - left - 1);
            }
        }
        widths[128] = widths[0] = (byte) ((widths[33] << 1) / 3 - 1);
    }

    final int getStringLength(int ch) {
        int c;
        int result = (c = ch & 0xff) - 32;
        if (c < 32) {
            result = 0;
        }
        return result;
    }

    final int drawText(ScreenBuffer screen, byte[] chars, int index, int length, int x, int y, boolean reverse) {
        byte spacing = GameEngine.stringRenderMode;
        int code = chars[index] & 0xff;
        TextRenderer renderer = this;
        int index2;
        int baseWidth;
        if ((index2 = getStringLength(code)) == 0) {
            baseWidth = ScriptActor.animationData.getOffsetX(renderer.offset + renderer.getStringLength(65));
        } else {
            int leftWidth = ScriptActor.animationData.getOffsetX(renderer.offset + index2);
            int rightWidth = ScriptActor.animationData.getOffsetX(renderer.offset + index2 + 224);
            baseWidth = leftWidth < rightWidth ? leftWidth : rightWidth;
        }
        int startOffset = -baseWidth;
        int end = length + index;
        for (int pos = index; pos < end && chars[pos] != 0; pos++) {
            int glyph;
            if ((glyph = getStringLength(chars[pos])) != 124) {
                int pad = 0;
                int address = glyph + offset;
                if (ScriptActor.animationData.getWidth(address) != 0) {
                    ScriptActor.animationData.drawAnimation(screen, address, x + startOffset, y, false);
                    ScriptActor.animationData.drawAnimation(screen, address + 224, x + startOffset, y, false);
                }
                x += (reverse ? widths[16] : widths[glyph]) + spacing;
            }
        }
        return x;
    }

    final int getStringWidth(int code) {
        return widths[getStringLength(code)] + GameEngine.stringRenderMode;
    }

    final int drawScrollingTiles() {
        return ScriptActor.animationData.getHeight(offset + 65 - 32) * 10 >> 3;
    }
}
