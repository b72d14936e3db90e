final class FrameData extends GameEngine {
    public short startX;
    public short startY;
    public short endX;
    public short endY;
    public short clipX;
    public short clipY;
    public short clipWidth2;
    public int duration;
    public short offsetX2;
    public short offsetY2;
    public short speedX;
    public short speedY;
    public short originX;
    public short originY;
    public byte frameIndex;
    public boolean isLooping;

    FrameData(short startX, short startY, short endX, short endY, short clipX, short clipY, short clipWidth2, int duration) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth2 = clipWidth2;
        this.duration = duration;
    }
}
