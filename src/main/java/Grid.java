import java.io.DataInputStream;

public final class Grid {
    private static short[] header;
    private static Sprite[] sprites;
    private static byte[] flags;
    private static short[] tileIds;
    static int[] regionIds;
    private static short[] regionX;
    private static short[] regionY;
    private static boolean[] loaded;
    private static short[] counts;
    static byte[][] sectionCounts;
    static short[][][] tileA;
    static int[][][] tileB;
    private static short[] counts2;
    private static short[][] pointsA;
    static short[][][] pointsB;
    static int[][][] pointsC;
    private static byte[] counts3;
    private static boolean[][] flagsLoaded;
    private static byte[][][] bitmaps;
    private static int[][][] pointsD;

    /**
     * Runs once. loaded is allocated after all reads, so a failed read leaves it null and a later
     * call retries.
     */
    public static void loadHeader() {
        if (loaded != null) {
            return;
        }
        try {
            DataInputStream dis = Strings.openStream(50332413);
            Strings.release(50332413);
            // Layout: 8 short section sizes, then 650 (short sprite id, byte flag) tiles, then 21
            // (int id, short x, short y) regions.
            int rows = 8;
            header = new short[rows];
            for (int i = 0; i < rows; i++) {
                header[i] = dis.readShort();
            }
            sprites = new Sprite[239];
            tileIds = new short[650];
            flags = new byte[650];
            for (int i = 0; i < tileIds.length; i++) {
                tileIds[i] = dis.readShort();
                flags[i] = dis.readByte();
            }
            regionIds = new int[21];
            regionX = new short[21];
            regionY = new short[21];
            for (int i = 0; i < regionIds.length; i++) {
                regionIds[i] = dis.readInt();
                regionX[i] = dis.readShort();
                regionY[i] = dis.readShort();
            }
            int total = 65;
            loaded = new boolean[total];
            pointsD = new int[total][][];
            counts = new short[total];
            sectionCounts = new byte[total][];
            tileA = new short[total][][];
            tileB = new int[total][][];
            counts2 = new short[total];
            pointsA = new short[total][];
            pointsB = new short[total][][];
            pointsC = new int[total][][];
            counts3 = new byte[total];
            flagsLoaded = new boolean[total][];
            bitmaps = new byte[total][][];
            dis.close();
        } catch (Exception ex) {
        }
    }

    public static void loadRegion(int region, int layer) {
        Object obj = null;
        int arg1 = region;
        int arg2 = region;
        try {
            if (!loaded[arg1]) {
                // The region is marked loaded before reading; a read that fails forgets it below.
                loaded[arg1] = true;
                DataInputStream dis = Strings.openStream(arg1 + 50332414);
                Strings.release(arg1 + 50332414);
                int count = dis.readShort();
                counts[arg1] = (short) count;
                sectionCounts[arg1] = new byte[count];
                tileA[arg1] = new short[count][];
                tileB[arg1] = new int[count][];
                for (int i2 = 0; i2 < count; i2++) {
                    byte sub = dis.readByte();
                    sectionCounts[arg1][i2] = sub;
                    tileA[arg1][i2] = new short[sub];
                    tileB[arg1][i2] = new int[sub];
                    for (int i3 = 0; i3 < sub; i3++) {
                        tileA[arg1][i2][i3] = dis.readShort();
                        // Two shorts form one int, high half first. 0x0001 and 0xFFFF give
                        // 0x0001FFFF. The mask stops sign extension of the low half.
                        tileB[arg1][i2][i3] = dis.readShort() << 16 | 0xFFFF & dis.readShort();
                    }
                }
                int count2 = dis.readShort();
                counts2[arg1] = (short) count2;
                pointsA[arg1] = new short[count2];
                pointsB[arg1] = new short[count2][];
                pointsC[arg1] = new int[count2][];
                for (int i4 = 0; i4 < count2; i4++) {
                    byte sub2 = dis.readByte();
                    pointsA[arg1][i4] = sub2;
                    pointsB[arg1][i4] = new short[sub2];
                    pointsC[arg1][i4] = new int[sub2];
                    for (int i5 = 0; i5 < sub2; i5++) {
                        pointsB[arg1][i4][i5] = dis.readShort();
                        // Stored values are scaled by 10.
                        pointsC[arg1][i4][i5] = 10 * dis.readShort();
                    }
                }
                byte count3 = dis.readByte();
                pointsD[arg1] = new int[count3][];
                counts3[arg1] = count3;
                flagsLoaded[arg1] = new boolean[count3];
                bitmaps[arg1] = new byte[count3][];
                for (int i6 = 0; i6 < count3; i6++) {
                    byte[][] bitmapsA = bitmaps[arg1];
                    DataInputStream dis2 = dis;
                    int maxBits = dis.readUnsignedShort();
                    // Bytes 0 and 1 hold the bit count written here. The stream then fills from
                    // byte 2 to the end with 2 + ceil(maxBits / 8) bytes. 20 bits gives a 7-byte
                    // buffer.
                    byte[] bitmapBuf = new byte[4 + (maxBits + 7) / 8];
                    ByteIo.writeShort(bitmapBuf, 0, (short)maxBits);
                    dis2.readFully(bitmapBuf, 2, 2 + (maxBits + 7) / 8);
                    bitmapsA[i6] = bitmapBuf;
                }
                dis.close();
            }
        } catch (Exception ex) {
            // Nothing is kept of a set that could not be read, so the next call reads it again.
            if (loaded != null) {
                unload(arg1, layer);
            }
            return;
        }
        // Sprites for bitmap 0 are prepared only once per region.
        if (!flagsLoaded[arg2][0]) {
            flagsLoaded[arg2][0] = true;
            byte[] bits = null;
            int[] spriteFlags = null;
            int maxIndex = 0;
            int iter = 0;
            // Holds one bit per sprite id from byte 4. 239 ids need 30 bytes, so the buffer is 34
            // bytes.
            bits = new byte[34];
            ByteIo.writeShort(bits, 0, (short)239);
            // Phase 0 loads non-paletted sprites and marks which paletted sprites need data. Their
            // resources are then fetched in one batch. Phase 1 loads them from those bytes, after
            // which the batch is released.
            for (int phase = 0; phase < 2; phase++) {
                for (int i0 = 0; i0 < tileIds.length; i0++) {
                    if (BitFlags.isSet(bitmaps[arg2][0], i0)) {
                        short tileId = tileIds[i0];
                        Sprite sprite = Grid.spriteAt(i0, true);
                        byte srcFlag = flags[i0];
                        // Sprites that already carry this tile's flag are skipped.
                        if (sprite.hasFlag(srcFlag)) {
                            continue;
                        }
                        if (phase == 0) {
                            if (sprite.isPaletted()) {
                                byte[] bArr = bits;
                                int i7 = 4 + tileId / 8;
                                byte b = bArr[i7];
                                boolean wasLoaded = BitFlags.isSet(bArr, tileId);
                                bArr[i7] = (byte)((1 << tileId % 8) | b);
                                int delta = wasLoaded ? 0 : 1;
                                // Bytes 2 and 3 store the set-bit count, adding 1 only when the
                                // bit was newly set.
                                ByteIo.writeShort(bArr, 2, (short)(BitFlags.count(bArr) + delta));
                            } else {
                                sprite.load(null, srcFlag);
                            }
                        } else {
                            sprite.load(Strings.getBytes(sectionOffset(tileId)), srcFlag);
                        }
                    }
                }
                if (phase == 0) {
                    int[] tmp = new int[BitFlags.count(bits)];
                    int idx = 0;
                    for (int i1 = 0; i1 < 239; i1++) {
                        if (BitFlags.isSet(bits, i1)) {
                            tmp[idx++] = sectionOffset(i1);
                        }
                    }
                    spriteFlags = tmp;
                    Strings.getAllBytes(spriteFlags);
                } else {
                    Strings.releaseResources(spriteFlags);
                }
            }
        }
    }

    /**
     * Forgets a loaded animation set, so the next loadRegion reads it again.
     */
    public static void unload(int set, int layer) {
        loaded[set] = false;
        sectionCounts[set] = null;
        tileA[set] = null;
        tileB[set] = null;
        pointsA[set] = null;
        pointsB[set] = null;
        pointsC[set] = null;
        pointsD[set] = null;
        flagsLoaded[set] = null;
        bitmaps[set] = null;
    }

    /**
     * Returns width in the high 16 bits and height in the low. Flag bit 4 swaps them. Indices from
     * 650 are regions. 32 by 16 gives 0x00200010.
     */
    static int packedCoord(int index) {
        int hi, lo;
        if (isTile(index)) {
            Sprite sprite = spriteAt(index, false);
            if ((flags[index] & 4) == 0) {
                hi = sprite.getWidth();
                lo = sprite.getHeight();
            } else {
                hi = sprite.getHeight();
                lo = sprite.getWidth();
            }
        } else {
            int region = index - 650;
            hi = regionX[region];
            lo = regionY[region];
        }
        return hi << 16 | lo;
    }

    static boolean isTile(int i) {
        if (i < 650) {
            return true;
        }
        return false;
    }

    /**
     * Several tiles can share one sprite id. With create false the result may be null.
     */
    static Sprite spriteAt(int index, boolean create) {
        short spriteId = tileIds[index];
        Sprite sprite = sprites[spriteId];
        if (create && sprite == null) {
            sprite = new Sprite();
            sprites[spriteId] = sprite;
        }
        return sprite;
    }

    static byte flagAt(int index) {
        return flags[index];
    }

    /**
     * header holds section sizes. The walk finds the section that contains index. With header[0] =
     * 100, index 130 lands in section 1. index must be below the sum of all sizes, or the walk
     * overruns header.
     */
    private static int sectionOffset(int index) {
        int section = 0;
        int remaining = index;
        while (remaining >= header[section]) {
            remaining -= header[section];
            section++;
        }
        return 571409215 + (section << 16) + remaining;
    }
}
