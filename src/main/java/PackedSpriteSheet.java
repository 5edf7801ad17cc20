/*
 * Holds run-length, palette-indexed frames for several images that share one table of frame sizes,
 * and decodes them on demand into 16-bit pixel arrays drawn through Nokia DirectGraphics. load
 * reads the whole stream and selects image 0 with palette 0. selectImage sets shared fields
 * (masks, palette base, cache base, source arrays) that decodeInto and drawFrame read, so each
 * draw uses the last selection. Decoded frames are cached per image in slot
 * palette*frameCount+frame, and prepareFrames can decode every combination ahead of time and then
 * drop the packed sources.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * <p>Title: 精灵压缩封装类</p>
 *
 * <p>Description: 以精灵为单位，以像素和颜色两个维度，对图像进行统一压缩，并最大程度地保留了帧索引特性</p>
 *
 */
public final class PackedSpriteSheet {
    /** 整个编码表 */
    public short[][][] frames;
    /** 帧数 */
    private short frameCount;
    /** 图片数 */
    private byte imageCount;
    /** 每张图片的调色板数 */
    private byte[] paletteSizes;
    /** 每帧的宽高 */
    private short[] frameSizes;
    /** 调色板中，每个调色板的颜色值个数 */
    private short[] paletteLengths;
    /** 一个颜色索引字节分为两部分：
     * 表示像素个数的８-shiftDepth位
     * 表示颜色索引的shiftDepth位
     */
    private byte[] bitDepths;
    /** 各图片的调色板颜色数据 */
    private short[][] paletteColors;
    /** 所有帧索引数组 */
    private int[][] frameOffsets;
    /** 所有数据数组 */
    private byte[][] packedData;

    /**
     * Shared by all sheets. It points at colorBuffer or a larger array, which is why decodeFrame
     * copies out of it before returning.
     */
    private static short[] decodeBuffer;

    //----------------------------------------------
    private short[] paletteTable;
    private int[] indexOffsets;
    private byte[] packedIndices;

    //辅助数据
    public short[][] imageCache;
    private byte paletteCount;
    private short paletteLength;
    private byte shiftDepth;

    private int runMask;
    private int indexMask;

    /** 当前选中的帧图片索引值 */
    private int currentImage;
    /** 当前选中的调色表索引值 */
    private int currentPalette;
    private int paletteBase;
    private int baseIndex;
    private int curWidth;
    private int curHeight;

    private boolean isPrepared;

    /**
     * Reused for frames under 4000 pixels so that small decodes allocate no scratch array.
     */
    private static short[] colorBuffer = new short[4000];

    /**
     * 获取当前选中的图片与调色板组合的键值
     * @return short
     */
    public final short currentKey() {
         // Image goes in the high byte and palette in the low byte: image 2 with palette 3 gives
         // 512 | 3 = 515.
         return (short) (((currentImage & 0xFF) << 8) | (currentPalette & 0xFF));
    }


    /**
     * 选择当前图片及调色板
     * @param image int
     * @param palette int
     */
    public final void selectImage(int image, int palette) {
        if (currentImage == image && currentPalette == palette) {
            return;
        }
        // The palette is checked after the image switch. An invalid palette therefore leaves the
        // new image selected with currentPalette at -1.
        if (image < 0 || image >= imageCount) {
            throw new IllegalArgumentException(
                    "ContractionMLG->setImage():Image index is illegal!");
        }
        if (image != currentImage) {
            currentImage = image;
            // The palette base below is recomputed with this image's stride.
            currentPalette = -1;
            paletteCount = paletteSizes[currentImage];
            paletteLength = paletteLengths[currentImage];
            shiftDepth = bitDepths[currentImage];
            //如果未准备，使用临时数据
            if(!isPrepared){
                paletteTable = paletteColors[currentImage];
                indexOffsets = frameOffsets[currentImage];
                packedIndices = packedData[currentImage];
            }
            // Each packed byte holds run length minus one in its high bits and a palette index in
            // its low shiftDepth bits. With shiftDepth 5, runMask is 7 and indexMask is 31, so
            // runs are 1 to 8 pixels long.
            runMask = 0xFF >> shiftDepth;
            indexMask = ~(0xFFFFFFFF << shiftDepth);
            imageCache = frames[currentImage];
        }
        if (palette < 0 || palette >= paletteCount) {
            throw new IllegalArgumentException(
                    "ContractionMLG->setImage():Pallette index is illegal!");
        }
        // Cache slot is palette times frameCount plus frame, and colours start at palette times
        // paletteLength.
        if (palette != currentPalette) {
            currentPalette = palette;
            paletteBase = currentPalette * paletteLength;
            baseIndex = currentPalette * frameCount;
        }
    }
    /**
     * 绘制当前帧图像
     * @param gfx Graphics
     */
    public final void drawFrame(Graphics gfx, int frameIndex, int x, int y, int anchor,int transform) {
        // frameSizes stores width and height pairs at 2*frame and 2*frame+1.
        curWidth = frameSizes[frameIndex << 1];
        curHeight = frameSizes[(frameIndex << 1) + 1];
        // Frames are decoded lazily on first draw for the current image and palette, then served
        // from the cache.
        if (imageCache[baseIndex + frameIndex] == null) {
            imageCache[baseIndex + frameIndex] = decodeFrame(frameIndex, curWidth * curHeight);
        }
        if (imageCache[baseIndex + frameIndex] != null) {
            DirectGraphics dgfx = DirectUtils.getDirectGraphics(gfx);
            // Format 4444 is the DirectGraphics 16-bit ARGB type. The scan length equals the
            // width, and transform indexes MainCanvas.angleTable.
            dgfx.drawPixels(imageCache[baseIndex + frameIndex], true, 0,
                            curWidth, x, y, curWidth, curHeight,
                            MainCanvas.angleTable[transform], 4444);
        }
    }
    /**
     * 所有帧准备
     * @return 所有图片的帧像素数据
     */
    public final short[][][] prepareFrames(boolean clear) {
        // Every image and palette pair is selected in turn and any frame not yet cached is
        // decoded. With clear true, the packed sources are dropped and isPrepared stops
        // selectImage from reloading them. Image 0 with palette 0 is reselected at the end.
        for (int i = 0; i < imageCount; i++) {
            for (int j = 0; j < paletteSizes[i]; j++) {
                selectImage(i, j);
                for (int k = 0; k < frameCount; k++) {
                    if (imageCache[baseIndex + k] == null) {
                        final int length = frameSizes[k << 1] * frameSizes[(k << 1) + 1];
                        imageCache[baseIndex + k] = decodeFrame(k, length);
                    }
                }
            }
        }
        isPrepared = clear;
        if(isPrepared){
            paletteColors = null;
            frameOffsets = null;
            packedData = null;

            paletteTable = null;
            indexOffsets = null;
            packedIndices = null;
        }
        selectImage(0, 0);//default image
        return frames;
    }

    /**
     * Copies into an array of exactly length because the shared buffer may be larger and is
     * overwritten by the next decode.
     */
    public final short[] decodeFrame(int index, int length) {
        decodeInto(index, length);

        final short[] pixels = new short[length];

        System.arraycopy(decodeBuffer, 0, pixels, 0, pixels.length);

        return pixels;
    }

    public final int frameWidth(int frame) {
        return frameSizes[frame << 1];
    }

    public final int frameHeight(int frame) {
        return frameSizes[(frame << 1) + 1];
    }

    private void decodeInto(int frame, int totalPixels) {
        // The test is strict, so a frame of exactly 4000 pixels gets a new array.
        if(totalPixels<colorBuffer.length){
            decodeBuffer=colorBuffer;
        }else{
            decodeBuffer =new short[totalPixels];
        }
        int index=0;
        // A frame's bytes run from indexOffsets[frame] up to indexOffsets[frame+1], which is why
        // load reads frameCount+1 offsets.
        for (int x = indexOffsets[frame]; x < indexOffsets[frame + 1]; x++) {
            // The byte is sign-extended, but runMask keeps only its high bits. With shiftDepth 5
            // and byte 0xA3, (0xA3>>5)&7 is 5, giving a run of 6 pixels, and 0xA3&31 gives palette
            // index 3.
            final int runLength = (packedIndices[x] >> shiftDepth & runMask) + 1;
            final short color = paletteTable[paletteBase +
                            (packedIndices[x] & indexMask)];
            for (int n = runLength; n > 0; n--) {
                decodeBuffer[index++]=color;
            }
        }
    }

    /**
     * Stream layout: a short frame count; a width and height short per frame; a byte image count.
     * Then, per image: a byte palette count, a short palette length, a byte shiftDepth,
     * count*length colour shorts, frameCount+1 int offsets, and as many packed bytes as the last
     * offset.
     */
    public static final PackedSpriteSheet load(DataInputStream dis) throws Exception {
        final PackedSpriteSheet SheetPacked = new PackedSpriteSheet();
        SheetPacked.frameCount = dis.readShort();
        SheetPacked.frameSizes = new short[SheetPacked.frameCount << 1];
        for (int i = 0; i < SheetPacked.frameCount; ++i) {
            SheetPacked.frameSizes[i << 1] = dis.readShort();
            SheetPacked.frameSizes[(i << 1) + 1] = dis.readShort();
        }
        SheetPacked.imageCount = dis.readByte();
        SheetPacked.frames = new short[SheetPacked.imageCount][][];
        SheetPacked.paletteSizes = new byte[SheetPacked.imageCount];
        SheetPacked.paletteLengths = new short[SheetPacked.imageCount];
        SheetPacked.bitDepths = new byte[SheetPacked.imageCount];

        SheetPacked.paletteColors = new short[SheetPacked.imageCount][];
        SheetPacked.frameOffsets = new int[SheetPacked.imageCount][];
        SheetPacked.packedData = new byte[SheetPacked.imageCount][];
        for (int i = 0; i < SheetPacked.imageCount; ++i) {
            SheetPacked.paletteSizes[i] = dis.readByte();
            SheetPacked.paletteLengths[i] = dis.readShort();
            SheetPacked.bitDepths[i] = dis.readByte();
            int colorCount = SheetPacked.paletteSizes[i] * SheetPacked.paletteLengths[i];
            SheetPacked.paletteColors[i] = new short[colorCount];
            for (int k = 0; k < colorCount; ++k) {
                SheetPacked.paletteColors[i][k] = dis.readShort();
            }
            final int offsetCount=SheetPacked.frameCount+1;
            SheetPacked.frameOffsets[i]=new int[offsetCount];
            for (int j = 0; j < offsetCount; ++j) {
                SheetPacked.frameOffsets[i][j] = dis.readInt();
            }
            SheetPacked.packedData[i] = new byte[SheetPacked.frameOffsets[i][SheetPacked.frameCount]];
            dis.readFully(SheetPacked.packedData[i]);

            SheetPacked.frames[i] = new short[SheetPacked.frameCount * SheetPacked.paletteSizes[i]][];
        }

        // Both fields are set to -1 so that selectImage(0,0) passes its unchanged-selection check
        // and loads image 0's fields.
        SheetPacked.currentPalette = -1;
        SheetPacked.currentImage = -1;
        SheetPacked.selectImage(0, 0);

        return SheetPacked;
    }

    /**
     * After this the sheet cannot draw. The static decodeBuffer shared with other sheets is
     * cleared too, while colorBuffer stays.
     */
    public final void release() {
        decodeBuffer = null;
        frameSizes = null;
        paletteSizes = null;
        paletteLengths = null;
        bitDepths = null;
        paletteColors = null;
        frameOffsets = null;
        packedData = null;
        frames = null;
        paletteTable = null;
        indexOffsets = null;
        packedIndices = null;
        imageCache = null;
    }

}
