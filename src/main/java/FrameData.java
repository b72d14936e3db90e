/**
 * Holds one frame's placement record: four edge values, a position, a frame number and a depth set
 * by the constructor, plus three tint source/target pairs, a layer and a skip flag that start at
 * zero or false.
 */
final class FrameData {
    public short left;
    public short right;
    public short top;
    public short bottom;
    public short x;
    public short y;
    public short frame;
    public int depth;
    public short tintSource0;
    public short tintTarget0;
    public short tintSource1;
    public short tintTarget1;
    public short tintSource2;
    public short tintTarget2;
    public byte layer;
    public boolean skipDraw;

    FrameData(short left, short right, short top, short bottom, short x, short y, short frame, int depth) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.x = x;
        this.y = y;
        this.frame = frame;
        this.depth = depth;
    }
}
