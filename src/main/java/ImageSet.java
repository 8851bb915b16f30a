/*
 * Turns packed image data into MIDP Images by assembling an indexed-colour PNG in memory per
 * image, and draws them with offsets, mirroring and screen clipping. load reads the palette and
 * per-image headers, then writePng prepares a PNG prefix in each of two shared static buffers, one
 * holding trnsChunk. buildImage completes a prefix with the image's size, checksums and the next
 * pixel bytes from the stream, then decodes it. Because the buffers are static, another set's load
 * rewrites them, so a set's images must be built first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSet {

    public short paletteCount;
    public int[] palette;
    public int imageCount;
    public int[] widths;
    public int[] heights;
    public byte[] offsetX;
    public byte[] offsetY;
    public boolean[] transparent;
    public Image[] images;
    public int clipLeft;
    public int clipTop;
    public int clipW;
    public int clipH;
    public int lastOp;
    public int clipX;
    public int clipY;
    public int paletteCrc;

    public int[] headerCrc;
    public int[] dataCrc;
    public int[] adler;

    /**
     * An image's prefix, (width + 1) * height pixel bytes and trailer must fit in the fixed buffer
     * it uses.
     */
    public static byte[] opaqueBuffer = new byte[12048];
    public static byte[] transparentBuffer = new byte[4048];
    public static byte[] pngSignature = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
        0, 13, 73, 72, 68, 82, 0, 0, 0, 0,
        0, 0, 0, 0, 8, 3, 0, 0, 0, 0,
        0, 0, 0
    };
    public static byte[] trnsChunk = {
        0, 0, 0, 1, 116, 82, 78, 83, 0, 64,
        -26, -40, 102
    };
    public static byte[] iendChunk = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66,
        96, -126
    };
    public static byte[] idatHeader = {
        0, 0, 0, 0, 73, 68, 65, 84, 120, -100,
        1
    };
    public int opaqueOffset;
    public int transparentOffset;
    public boolean skipClip = false;
    public String resourcePath;

    public static void writeInt(int value, byte[] buf, int offset) {
        buf[offset + 0] = (byte) ((value >> 24) & 0xFF);
        buf[offset + 1] = (byte) ((value >> 16) & 0xFF);
        buf[offset + 2] = (byte) ((value >> 8) & 0xFF);
        buf[offset + 3] = (byte) (value & 0xFF);
    }

    /**
     * Layout is length, type, count * 3 RGB bytes, then crc in the CRC slot, so crc must match
     * exactly these entries. With 16 colours the length field is 48 and the array is 60 bytes.
     */
    public static byte[] buildPalette(int count, int[] pal, int crc) {
        int dataLen = 4 + (count * 3);
        byte[] chunk = new byte[4 + dataLen + 4];
        int pos = 0;
        writeInt(count * 3, chunk, pos);
        pos += 4;
        chunk[pos + 0] = 80;
        chunk[pos + 1] = 76;
        chunk[pos + 2] = 84;
        chunk[pos + 3] = 69;
        pos += 4;
        for (int i = 0; i < count; i++) {
            chunk[pos + i * 3 + 0] = (byte) ((pal[i] >> 16) & 0xFF);
            chunk[pos + i * 3 + 1] = (byte) ((pal[i] >> 8) & 0xFF);
            chunk[pos + i * 3 + 2] = (byte) (pal[i] & 0xFF);
        }
        pos += count * 3;
        writeInt(crc, chunk, pos);
        pos += 4;
        return chunk;
    }

    public ImageSet() { palette = null; widths = null; heights = null; offsetX = null; offsetY = null; transparent = null; imageCount = 0; }

    /**
     * Returns the offset just past the prefix; the four skipped bytes are the data chunk's length
     * slot, which buildImage fills at that return value minus 11.
     */
    public int writePng(byte[] buf, boolean withTransparency) {
        int nextOffset = 0;
        System.arraycopy(pngSignature, 0, buf, nextOffset, pngSignature.length);
        nextOffset += pngSignature.length;
        byte[] palChunk = buildPalette(paletteCount, palette, paletteCrc);
        System.arraycopy(palChunk, 0, buf, nextOffset, palChunk.length);
        nextOffset += palChunk.length;
        if (withTransparency) {
            System.arraycopy(trnsChunk, 0, buf, nextOffset, trnsChunk.length);
            nextOffset += trnsChunk.length;
        }
        nextOffset += 4;
        buf[nextOffset + 0] = 73;
        buf[nextOffset + 1] = 68;
        buf[nextOffset + 2] = 65;
        buf[nextOffset + 3] = 84;
        buf[nextOffset + 4] = 120;
        buf[nextOffset + 5] = -100;
        buf[nextOffset + 6] = 1;
        return (nextOffset + 7);
    }

    /**
     * Reads palette count, colours, palette CRC, image count, then per image width, height, two
     * offsets, transparency flag and three checksums. A null path keeps reading the already open
     * stream. Pixel data follows, so buildImage must run for each index in order before anything
     * else reads.
     */
    public void load(String resourcePath) {
        this.resourcePath = resourcePath;
        if (resourcePath != null) MainCanvas.openResource(resourcePath);
        paletteCount = MainCanvas.readShort();
        palette = new int[paletteCount];
        for (int i = 0; i < paletteCount; i++)
            palette[i] = MainCanvas.readInt();
        paletteCrc = MainCanvas.readInt();
        imageCount = MainCanvas.readShort();
        widths = new int[imageCount];
        heights = new int[imageCount];
        offsetX = new byte[imageCount];
        offsetY = new byte[imageCount];
        transparent = new boolean[imageCount];
        headerCrc = new int[imageCount];
        dataCrc = new int[imageCount];
        adler = new int[imageCount];
        images = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
            widths[i] = toUnsigned(MainCanvas.readByte());
            heights[i] = toUnsigned(MainCanvas.readByte());
            offsetX[i] = MainCanvas.readByte();
            offsetY[i] = MainCanvas.readByte();
            transparent[i] = MainCanvas.readBoolean();
            headerCrc[i] = MainCanvas.readInt();
            dataCrc[i] = MainCanvas.readInt();
            adler[i] = MainCanvas.readInt();
        }
        // Transparent images use transparentBuffer, which also carries the fixed tRNS chunk.
        opaqueOffset = writePng(opaqueBuffer, false);
        transparentOffset = writePng(transparentBuffer, true);
    }

    /**
     * Maps a signed byte to 0 to 255, e.g. -1 becomes 128 + 127 = 255.
     */
    public int toUnsigned(byte b) { int v = b; if (b < 0) v = 128 + (128 + b); return v; }

    // Completes the prepared PNG header with size, stored block data and IEND, then decodes it
    public void buildImage(int idx) {
        int width = widths[idx] & 0xFF;
        int height = heights[idx] & 0xFF;
        byte[] buf;
        int offset;
        if (!transparent[idx]) { buf = opaqueBuffer; offset = opaqueOffset; } else { buf = transparentBuffer; offset = transparentOffset; }
        // Offsets 16, 20 and 29 fall inside the copied pngSignature prefix.
        writeInt(width, buf, 16);
        writeInt(height, buf, 20);
        writeInt(headerCrc[idx], buf, 29);
        // Each row carries one extra byte. A 16 by 16 image gives pixelBytes 17 * 16 = 272 and
        // chunk length 283: the three bytes writePng left, four length bytes, the pixels and the
        // four-byte Adler value.
        int pixelBytes = (width + 1) * height;
        writeInt(7 + pixelBytes + 4, buf, offset - 11);
        // The block length goes low byte first, then its one's complement, so 272 gives 16, 1,
        // ~16, ~1; pixelBytes must stay below 65536.
        buf[offset + 0] = (byte) (pixelBytes & 0xFF);
        buf[offset + 1] = (byte) (pixelBytes >> 8);
        buf[offset + 2] = (byte) ~buf[offset + 0];
        buf[offset + 3] = (byte) ~buf[offset + 1];
        offset += 4;
        int start = offset;
        MainCanvas.readBytes(buf, offset, pixelBytes);
        offset += pixelBytes;
        // Fills the last four bytes counted in the chunk length. dataCrc then takes the
        // chunk's CRC slot.
        writeInt(adler[idx], buf, offset);
        offset += 4;
        writeInt(dataCrc[idx], buf, offset);
        offset += 4;
        System.arraycopy(iendChunk, 0, buf, offset, iendChunk.length);
        offset += iendChunk.length;
        images[idx] = Image.createImage(buf, 0, offset);
    }

    public void loadAll(String resourcePath) {
        load(resourcePath);
        // Index order matters because each image's pixel bytes come next in the stream; the
        // resource is closed only if load opened it.
        for (int i = 0; i < imageCount; i++) buildImage(i);
        if (resourcePath != null) MainCanvas.closeResource();
    }

    public void loadSingle(String url) {
        imageCount = 1;
        widths = new int[imageCount];
        heights = new int[imageCount];
        offsetX = new byte[imageCount];
        offsetY = new byte[imageCount];
        transparent = new boolean[imageCount];
        images = new Image[imageCount];
        // Size comes from the decoded image and offsets are zero.
        try { images[0] = Image.createImage("/" + url); } catch (Exception e) {}
        widths[0] = images[0].getWidth();
        heights[0] = images[0].getHeight();
        offsetX[0] = 0;
        offsetY[0] = 0;
        transparent[0] = false;
    }

    public void setClip(int idx, int op) {
        // Unflipped, the left edge moves by offsetX; flipped, it becomes x minus offsetX minus
        // width, where drawWithFlip puts the mirrored image.
        if (op == 0) { lastOp = 0; clipX = clipX + offsetX[idx]; } else { lastOp = op; clipX = clipX - (offsetX[idx] + widths[idx]); }
        clipY += offsetY[idx];
        clipW = widths[idx] & 0xFF;
        clipH = heights[idx] & 0xFF;
        clipLeft = 0;
        clipTop = 0;
        // Clipping to the 176 by 162 area records the cut-off amount; clipX -5 with width 20 gives
        // clipLeft 5, clipW 15, clipX 0, and clipX 170 gives clipW 6. Off-screen images end with
        // clipW or clipH at or below zero.
        if (clipX < 0) { clipLeft = -clipX; clipW = clipW + clipX; clipX = 0; }
        if (clipX + clipW > 176) clipW = 176 - clipX;
        if (clipY < 0) { clipTop = -clipY; clipH = clipH + clipY; clipY = 0; }
        if (clipY + clipH > 162) clipH = 162 - clipY;
    }

    public void drawAt(Graphics g, int idx, int x, int y) { g.drawImage(images[idx], x + offsetX[idx], y + offsetY[idx], 0); }

    public void drawClipped(Graphics g, int idx, int x, int y) {
        clipX = x;
        clipY = y;
        setClip(idx, 0);
        // Copies the same rectangle of the world's tileImage to the same screen spot, anchor 20
        // being top-left, redrawing the background under the image.
        try { g.drawRegion(MainCanvas.world.tileImage, clipX, clipY, clipW, clipH, 0, clipX, clipY, 20); } catch (Exception e) {}
    }

    public void drawWithFlip(Graphics g, int idx, int x, int y, int flip) {
        clipX = x;
        clipY = y;
        // With skipClip set the image is drawn without the visibility test.
        if (!skipClip) { setClip(idx, flip); if (clipW <= 0 || clipH <= 0) return; }
        // Any non-zero flip draws the whole image with transform 2, a horizontal mirror, at the x
        // setClip computes.
        if (flip == 0) g.drawImage(images[idx], x + offsetX[idx], y + offsetY[idx], 0);
        else g.drawRegion(images[idx], 0, 0, widths[idx] & 0xFF, heights[idx] & 0xFF, 2, x - ((widths[idx] & 0xFF) + offsetX[idx]), y + offsetY[idx], 20);
    }
}
