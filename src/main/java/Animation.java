/*
 * Steps a sprite through frame sequences and draws it relative to the world camera. Each frames
 * entry packs a frameData start offset in its low 16 bits, a frame count in bits 16 to 23, a
 * looping flag at bit 24 and a four-byte-entry flag at bit 25. nextFrame and setFrame both go
 * through applyFrame, which may shift posX and posY, so position builds up from frame offsets;
 * paint then draws the image index getFrameId reads.
 */
import javax.microedition.lcdui.Graphics;

public class Animation {

    public ImageSet sheet;
    public int[] frames;
    public byte[] frameData;
    public int posX;
    public int posY;
    public int group;
    public int flip;
    public int floorIndex;
    public int current;
    public int frameNo;
    public boolean done;

    public static int[] loadedFrames = null;
    public static byte[] loadedFrameData = null;

    public static void loadTables() {
        short count = MainCanvas.readShort();
        loadedFrames = new int[count];
        for (int i = 0; i < count; i++)
            loadedFrames[i] = MainCanvas.readInt();
        short count2 = MainCanvas.readShort();
        loadedFrameData = new byte[count2];
        MainCanvas.readBytes(loadedFrameData, 0, count2);
    }

    public void nextFrame() {
        if (done) return;
        boolean looping = (frames[current] & 0x1000000) != 0;
        int total = (frames[current] >> 16) & 0xFF;
        // At the last frame a looping sequence restarts at 0, applying frame 0's offset again; a
        // non-looping one sets done and stays on its last frame.
        if (frameNo == total - 1) {
            if (looping) applyFrame(0);
            else done = true;
        } else {
            applyFrame(frameNo + 1);
        }
    }

    public void setGroup(int group, int frame) {
        this.group = group;
        setFrame(frame);
    }

    public void setFrame(int current) {
        this.current = current;
        applyFrame(0);
        // done is cleared only after applyFrame(0) has already moved the sprite by frame 0's
        // offset.
        done = false;
    }

    /**
     * Floors are (y, minX, maxX) triples. Exact mode returns the first floor at posY + 1.
     * Otherwise the closest floor strictly below sprY wins, with the later index winning ties.
     * Returns -1 when none match.
     */
    public int findFloor(int sprX, int sprY, boolean exact) {
        short[] floors = MainCanvas.world.floorBounds;
        int count = MainCanvas.world.floorCount;
        short dist = 10000;
        int result = -1;
        for (int i = 0; i < count; i++) {
            short y = floors[i * 3];
            short minX = floors[i * 3 + 1];
            short maxX = floors[i * 3 + 2];
            if (minX <= sprX && sprX <= maxX) {
                if (exact) {
                    if (y == posY + 1) return i;
                } else if (y > sprY && y - sprY <= dist) {
                    dist = (short) (y - sprY);
                    result = i;
                }
            }
        }
        return result;
    }

    public void applyFrame(int frameNo) {
        this.frameNo = frameNo;
        int i = frames[current] & 0xFFFF;
        boolean fourByte = (frames[current] & 0x2000000) != 0;
        if (fourByte) {
            // four-byte frame entries carry a position offset after the image index
            int dx = frameData[i + (this.frameNo << 2) + 1];
            if (flip != 0) dx = -dx;
            byte dy = frameData[i + (this.frameNo << 2) + 2];
            posX += dx;
            posY += dy;
        }
    }

    public int getFrameId() {
        byte idx;
        int i = frames[current] & 0xFFFF;
        boolean fourByte = (frames[current] & 0x2000000) != 0;
        if (fourByte) {
            // A four-byte entry holds the image index first; a one-byte entry is only the index.
            idx = frameData[i + (this.frameNo << 2) + 0];
        } else {
            idx = frameData[i + this.frameNo];
        }
        return idx;
    }

    public void paint(Graphics g) {
        int frameId = getFrameId();
        sheet.drawWithFlip(g, frameId, posX - MainCanvas.world.cameraX, posY - MainCanvas.world.cameraY, flip);
    }

    public void read() {
        posX = MainCanvas.readShort();
        posY = MainCanvas.readShort();
        // Exact mode wants a floor whose y is one below posY, so -1 means the sprite rests on no
        // floor.
        floorIndex = findFloor(posX, posY, true);
    }

}
