/*
 * Loads and holds tile and animation data from numbered resource streams. loadHeader reads, once,
 * the section sizes, a sprite id and transform for each of 650 tiles, and the sizes of 21 regions,
 * then allocates per-set tables for 65 sets. loadSet reads a set's frames, animations and bitmaps
 * on first use. Also once per set, it prepares the Sprite objects for the tiles marked in the
 * set's bitmap 0, fetching image bytes for paletted sprites in one batch. packedSize, spriteAt and
 * transformAt answer per-tile queries from the header, and unload drops a set so that it is read
 * again.
 */
import java.io.DataInputStream;

public final class Grid {
    /**
     * Sizes of the consecutive sections that sprite ids are divided into; spriteResourceId walks
     * them.
     */
    private static short[] sectionSizes;
    /**
     * One slot per sprite id. Tiles with the same sprite id share one Sprite, which spriteAt
     * creates on demand.
     */
    private static Sprite[] sprites;
    private static byte[] tileTransforms;
    private static short[] tileSpriteIds;
    static int[] regionIds;
    private static short[] regionWidth;
    private static short[] regionHeight;
    /**
     * Null until the header is read; after that it holds, per set, whether the set's data has been
     * read.
     */
    private static boolean[] loaded;
    private static short[] frameCounts;
    static byte[][] moduleCounts;
    static short[][][] frameModules;
    static int[][][] frameOffsets;
    private static short[] animCounts;
    private static short[][] animLengths;
    static short[][][] animFrames;
    static int[][][] animTimes;
    private static byte[] bitmapCounts;
    private static boolean[][] spritesPrepared;
    private static byte[][][] bitmaps;
    private static int[][][] pointsD;

    public static void loadHeader() {
        // The header is read once, and later calls return at once.
        if (loaded != null) {
            return;
        }
        try {
            DataInputStream dis = Strings.openStream(50332413);
            Strings.release(50332413);
            // Layout: 8 short section sizes, then 650 (short sprite id, byte transform) tiles, then
            // 21 (int id, short width, short height) regions.
            int rows = 8;
            sectionSizes = new short[rows];
            for (int i = 0; i < rows; i++) {
                sectionSizes[i] = dis.readShort();
            }
            sprites = new Sprite[239];
            tileSpriteIds = new short[650];
            tileTransforms = new byte[650];
            for (int i = 0; i < tileSpriteIds.length; i++) {
                tileSpriteIds[i] = dis.readShort();
                tileTransforms[i] = dis.readByte();
            }
            regionIds = new int[21];
            regionWidth = new short[21];
            regionHeight = new short[21];
            for (int i = 0; i < regionIds.length; i++) {
                regionIds[i] = dis.readInt();
                regionWidth[i] = dis.readShort();
                regionHeight[i] = dis.readShort();
            }
            // There are 65 animation sets, and loadSet reads set s from stream 50332414 + s.
            int total = 65;
            // A failure before this assignment leaves loaded null, so the next call reads the
            // header again.
            loaded = new boolean[total];
            pointsD = new int[total][][];
            frameCounts = new short[total];
            moduleCounts = new byte[total][];
            frameModules = new short[total][][];
            frameOffsets = new int[total][][];
            animCounts = new short[total];
            animLengths = new short[total][];
            animFrames = new short[total][][];
            animTimes = new int[total][][];
            bitmapCounts = new byte[total];
            spritesPrepared = new boolean[total][];
            bitmaps = new byte[total][][];
            dis.close();
        } catch (Exception ex) {
        }
    }

    public static void loadSet(int set, int layer) {
        try {
            // Until loadHeader succeeds, loaded is null, so this access throws and the catch
            // returns without reading anything.
            if (!loaded[set]) {
                // The set is marked loaded before reading; a read that fails forgets it below.
                loaded[set] = true;
                DataInputStream dis = Strings.openStream(set + 50332414);
                Strings.release(set + 50332414);
                int frameCount = dis.readShort();
                frameCounts[set] = (short) frameCount;
                moduleCounts[set] = new byte[frameCount];
                frameModules[set] = new short[frameCount][];
                frameOffsets[set] = new int[frameCount][];
                for (int frame = 0; frame < frameCount; frame++) {
                    byte moduleCount = dis.readByte();
                    moduleCounts[set][frame] = moduleCount;
                    frameModules[set][frame] = new short[moduleCount];
                    frameOffsets[set][frame] = new int[moduleCount];
                    for (int m = 0; m < moduleCount; m++) {
                        frameModules[set][frame][m] = dis.readShort();
                        // Two signed shorts pack into one int, with the first in the high half.
                        // Masking the second keeps its sign out of the high half, so -1 and 2 give
                        // 0xFFFF0002.
                        frameOffsets[set][frame][m] = dis.readShort() << 16 | 0xFFFF & dis.readShort();
                    }
                }
                int animCount = dis.readShort();
                animCounts[set] = (short) animCount;
                animLengths[set] = new short[animCount];
                animFrames[set] = new short[animCount][];
                animTimes[set] = new int[animCount][];
                for (int anim = 0; anim < animCount; anim++) {
                    byte animLength = dis.readByte();
                    animLengths[set][anim] = animLength;
                    animFrames[set][anim] = new short[animLength];
                    animTimes[set][anim] = new int[animLength];
                    for (int f = 0; f < animLength; f++) {
                        animFrames[set][anim][f] = dis.readShort();
                        // Stored times are multiplied by 10, so 5 becomes 50.
                        animTimes[set][anim][f] = 10 * dis.readShort();
                    }
                }
                byte bitmapCount = dis.readByte();
                pointsD[set] = new int[bitmapCount][];
                bitmapCounts[set] = bitmapCount;
                spritesPrepared[set] = new boolean[bitmapCount];
                bitmaps[set] = new byte[bitmapCount][];
                for (int i = 0; i < bitmapCount; i++) {
                    int maxBits = dis.readUnsignedShort();
                    // The buffer has a 4-byte header followed by one bit per entry, rounded up to
                    // whole bytes: maxBits 650 gives 82 bit bytes and 86 bytes in all. The short
                    // at offset 0 is maxBits, and readFully fills from offset 2 to the end, so
                    // bytes 2 and 3 also come from the stream.
                    byte[] bitmapBuf = new byte[4 + (maxBits + 7) / 8];
                    ByteIo.writeShort(bitmapBuf, 0, (short)maxBits);
                    dis.readFully(bitmapBuf, 2, 2 + (maxBits + 7) / 8);
                    bitmaps[set][i] = bitmapBuf;
                }
                dis.close();
            }
        } catch (Exception ex) {
            // Nothing is kept of a set that could not be read, so the next call reads it again.
            if (loaded != null) {
                unload(set, layer);
            }
            return;
        }
        // Sprites for bitmap 0 are prepared only once per set.
        if (!spritesPrepared[set][0]) {
            spritesPrepared[set][0] = true;
            int[] resourceIds = null;
            // Bit set over the 239 sprite ids, laid out like a set bitmap: maxBits 239 at offset
            // 0, a count at offset 2, and bits from offset 4. Its 30 bit bytes cover 240 ids.
            byte[] bits = new byte[34];
            ByteIo.writeShort(bits, 0, (short)239);
            // Phase 0 loads non-paletted sprites without bytes and marks the paletted ones.
            // Between the phases, the marked resources are requested together. Phase 1 loads each
            // paletted sprite with its bytes, and the resources are then released.
            for (int phase = 0; phase < 2; phase++) {
                for (int tile = 0; tile < tileSpriteIds.length; tile++) {
                    if (BitFlags.isSet(bitmaps[set][0], tile)) {
                        short spriteId = tileSpriteIds[tile];
                        Sprite sprite = Grid.spriteAt(tile, true);
                        byte transform = tileTransforms[tile];
                        // Sprites that already carry this tile's transform are skipped.
                        if (sprite.hasTransform(transform)) {
                            continue;
                        }
                        if (phase == 0) {
                            if (sprite.isPaletted()) {
                                int byteIndex = 4 + spriteId / 8;
                                boolean wasLoaded = BitFlags.isSet(bits, spriteId);
                                // Marks spriteId in the set; for example, 19 sets bit 3 of byte 6.
                                bits[byteIndex] = (byte)((1 << spriteId % 8) | bits[byteIndex]);
                                int delta = wasLoaded ? 0 : 1;
                                ByteIo.writeShort(bits, 2, (short)(BitFlags.count(bits) + delta));
                            } else {
                                sprite.load(null, transform);
                            }
                        } else {
                            sprite.load(Strings.getBytes(spriteResourceId(spriteId)), transform);
                        }
                    }
                }
                if (phase == 0) {
                    // Holds one resource id per marked sprite, in ascending sprite id order.
                    resourceIds = new int[BitFlags.count(bits)];
                    int idx = 0;
                    for (int spriteId = 0; spriteId < 239; spriteId++) {
                        if (BitFlags.isSet(bits, spriteId)) {
                            resourceIds[idx++] = spriteResourceId(spriteId);
                        }
                    }
                    // All marked resources are requested in one call before phase 1 reads them one
                    // by one, and the same list is released after phase 1.
                    Strings.getAllBytes(resourceIds);
                } else {
                    Strings.releaseResources(resourceIds);
                }
            }
        }
    }

    /**
     * Forgets a loaded animation set, so the next loadSet reads it again.
     */
    public static void unload(int set, int layer) {
        // frameCounts, animCounts and bitmapCounts keep their values; loadSet overwrites them on
        // the next read.
        loaded[set] = false;
        moduleCounts[set] = null;
        frameModules[set] = null;
        frameOffsets[set] = null;
        animLengths[set] = null;
        animFrames[set] = null;
        animTimes[set] = null;
        pointsD[set] = null;
        spritesPrepared[set] = null;
        bitmaps[set] = null;
    }

    /**
     * Returns width in the high 16 bits and height in the low. Transform bit 4 swaps them. Indices from
     * 650 are regions. 32 by 16 gives 0x00200010.
     */
    static int packedSize(int index) {
        int width, height;
        // A tile takes its size from its sprite, which must already exist, because spriteAt is
        // called here without create.
        if (isTile(index)) {
            Sprite sprite = spriteAt(index, false);
            if ((tileTransforms[index] & 4) == 0) {
                width = sprite.getWidth();
                height = sprite.getHeight();
            } else {
                width = sprite.getHeight();
                height = sprite.getWidth();
            }
        } else {
            // Region indices count from 650, so index 655 reads region 5.
            int region = index - 650;
            width = regionWidth[region];
            height = regionHeight[region];
        }
        // Height must fit in 16 unsigned bits, or it spills into the width half.
        return width << 16 | height;
    }

    /**
     * Indices 0 to 649 are tiles.
     */
    static boolean isTile(int i) {
        if (i < 650) {
            return true;
        }
        return false;
    }

    static Sprite spriteAt(int index, boolean create) {
        short spriteId = tileSpriteIds[index];
        Sprite sprite = sprites[spriteId];
        // Without create, a missing sprite comes back as null.
        if (create && sprite == null) {
            sprite = new Sprite();
            sprites[spriteId] = sprite;
        }
        return sprite;
    }

    static byte transformAt(int index) {
        return tileTransforms[index];
    }

    /**
     * sectionSizes holds section sizes. The walk finds the section that contains index. With sectionSizes[0] =
     * 100, index 130 lands in section 1. index must be below the sum of all sizes, or the walk
     * overruns sectionSizes.
     */
    private static int spriteResourceId(int index) {
        int section = 0;
        int remaining = index;
        while (remaining >= sectionSizes[section]) {
            remaining -= sectionSizes[section];
            section++;
        }
        // The section goes in bits 16 and up and the offset below it, so section 1 with offset 30
        // gives 571409215 + 65536 + 30.
        return 571409215 + (section << 16) + remaining;
    }
}
