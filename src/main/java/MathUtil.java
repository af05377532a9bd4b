/*
 * Holds the chosen play setup as static state (mode, level table, three-way selection, difficulty
 * and stage) and saves it to, or restores it from, record 1 of store 1. setLevel picks the table
 * from one of three GameData level lists according to the current mode, so the mode must be set
 * first. loadState relies on this to restore the list the level came from. Alongside these are
 * helpers for 8-bit fixed-point and isometric coordinates with 48-unit tiles, small int-array
 * operations, a solid fill through a shared row buffer, and stream codecs for fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MathUtil implements GameData {
    public static int mode;
    public static int level;
    public static int[] table;
    public static int[] selection = new int[3];
    public static int[] savedSelection = new int[3];
    public static int savedPlayerCount;
    public static int difficulty;
    public static int stage;
    public static boolean loaded;
    public static Sprite arrowSide;
    public static Sprite arrowUp;
    public static Sprite arrowDown;

    public static void setMode(int m) { mode = m; }

    public static int getMode() { return mode; }

    public static int[] getTable() { return table; }

    /**
     * The mode must be set before the level. Modes 0 and 3 use their own lists and every other
     * mode uses LEVELS_DEFAULT, so mode 2 with level 1 gives LEVELS_DEFAULT[1].
     */
    public static void setLevel(int l) {
        level = l;
        switch (mode) {
            case 0:
                table = LEVELS_MODE_0[l];
                break;
            case 3:
                table = LEVELS_MODE_3[l];
                break;
            default:
                table = LEVELS_DEFAULT[l];
                break;
        }
    }

    public static int getLevel() { return level; }

    public static void setDifficulty(int d) { difficulty = d; }

    public static void setCursor(int v) { selection[0] = v; }

    public static int getCursor() { return selection[0]; }

    /**
     * Keeps the cursor as the first choice and derives the third.
     */
    public static void applyCursor(int second) { setSelection(selection[0], second); }

    /**
     * selection[2] gets the value from 0, 1, 2 that is in neither first nor second. (1,2) gives 0,
     * (0,2) gives 1, and (0,1) gives 2.
     */
    public static void setSelection(int first, int second) {
        selection[0] = first;
        selection[1] = second;
        if (first != 0 && second != 0) {
            selection[2] = 0;
        } else if (first != 1 && second != 1) {
            selection[2] = 1;
        } else {
            selection[2] = 2;
        }
    }

    public static void saveSelection(int[] vals) {
        savedSelection[0] = vals[0];
        savedSelection[1] = vals[1];
        savedSelection[2] = vals[2];
        // The player count is 2 when the third saved value is -1, otherwise 3.
        savedPlayerCount = (savedSelection[2] == -1 ? 2 : 3);
    }

    public static void setStage(int s) { stage = s; }

    public static int getStage() { return stage; }

    public static Sprite[] splitSprite(Sprite sheet, int cells) {
        // Cells are equal whole-pixel slices taken from the left. A width of 50 in 3 cells gives
        // cells 16 wide at x 0, 16 and 32, and the last 2 pixels go unused.
        int cellW = sheet.getWidth() / cells;
        int cellH = sheet.getHeight();
        Sprite[] result = new Sprite[cells];
        for (int i = 0; i < cells; i++) {
            result[i] = new Sprite(sheet, i * cellW, cellW, cellH);
        }
        return result;
    }

    public static void toScreenCoords(int tx, int ty, int[] out) {
        // Inputs carry 8 fraction bits. A point one tile along x, tileToPixel(1) = 12288, gives px
        // 48 and an output of (isoScaleX, isoScaleY), the same as isoX(1, 0) and isoY(1, 0).
        int px = tx >> 8;
        int py = ty >> 8;
        out[0] = (px - py) * GameScreen.isoScaleX / 48;
        out[1] = (px + py) * GameScreen.isoScaleY / 48;
    }

    // Isometric coordinate math
    public static int isoX(int col, int row) {
        return (col - row) * GameScreen.isoScaleX;
    }

    public static int isoY(int col, int row) {
        return (col + row) * GameScreen.isoScaleY;
    }

    public static int pixelToTile(int pixelCoord) {
        // Drops the 8 fraction bits, then divides by the 48-unit tile size, so 100 << 8 gives tile
        // 2.
        return (pixelCoord >> 8) / 48;
    }

    public static int tileToPixel(int tileCoord) {
        return (tileCoord * 48) << 8;
    }

    public static int tileCenter(int tileCoord) {
        // Gives the middle of a tile, 24 units in, so tile 2 gives 120 << 8.
        return (tileCoord * 48 + 24) << 8;
    }

    // ===== Resource init & helpers =====

    static void loadImages() {
        arrowSide = new Sprite(ImageLoader.loadAsset(0x22080104));
        arrowUp = new Sprite(ImageLoader.loadAsset(0x22080105));
        arrowDown = new Sprite(ImageLoader.loadAsset(0x22080106));
        // fillRect() writes into this buffer, so this method must run before any fill. Fills are
        // limited to the screen width.
        scanline = new int[AppRuntime.screenWidth];
    }

    private static int[] scanline;

    public static int random(int max) {
        return FrameTimer.randomInt(max);
    }

    public static int scaleRatio(int numerator, int denominator) {
        // The result has 8 fraction bits, so 3 over 4 gives 192, which is 0.75. A zero denominator
        // throws ArithmeticException.
        return (numerator << 8) / denominator;
    }

    /**
     * Keeps val within -bound to bound, so -10 with bound 4 gives -4; zero passes through
     * unchanged.
     */
    public static int clampSigned(int val, int bound) {
        if (val < 0) return Math.max(val, -bound);
        if (val > 0) return Math.min(val, bound);
        return val;
    }

    /**
     * With bFirst set and a non-empty, b goes first, then a. {1,2}, {3} gives {3,1,2}. Otherwise
     * the result is a then b.
     */
    public static int[] concatArrays(int[] a, int[] b, boolean bFirst) {
        int shift = (bFirst && a.length > 0 ? 1 : 0);
        int[] result = new int[a.length + b.length];
        if (shift != 0) {
            System.arraycopy(a, 0, result, b.length, a.length);
        } else {
            System.arraycopy(a, 0, result, 0, a.length);
        }
        for (int i = 0; i < b.length; i++) {
            if (shift != 0) {
                result[i] = b[i];
            } else {
                result[a.length + i] = b[i];
            }
        }
        return result;
    }

    public static int[] dropFirstTwo(int[] arr, int j) {
        // arr needs at least two entries, or the array size is negative and this throws.
        int[] result = new int[arr.length - 2];
        System.arraycopy(arr, 2, result, 0, result.length);
        return result;
    }

    /**
     * Returns arr without its first two entries, as dropFirstTwo does, so {5, 6, 7} gives {7}.
     */
    public static int[] spliceOut(int[] arr, int i, int j) {
        int[] headA = new int[0];
        System.arraycopy(arr, 0, headA, 0, headA.length);
        int tailSize = Math.max(0, arr.length - 1 - 1);
        int[] tailB = new int[tailSize];
        System.arraycopy(arr, 2, tailB, 0, tailB.length);
        int[] result = new int[arr.length - 1 - 1];
        System.arraycopy(headA, 0, result, 0, headA.length);
        System.arraycopy(tailB, 0, result, headA.length, tailB.length);
        return result;
    }

    public static int lookupPair(int[][] pairs, int key) {
        // The first matching pair wins, and -1 means no match, so a stored value of -1 looks the
        // same as a missing key.
        int result = -1;
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i][0] == key) {
                result = pairs[i][1];
                break;
            }
        }
        return result;
    }

    public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
        for (int i = 0; i < w; i++) {
            // Only the first w entries are set, so w must not exceed the screen width the buffer
            // was sized to.
            scanline[i] = color;
        }
        // With a scan length of 0, each of the h rows reads the same w entries, so one row of
        // colours fills the whole rectangle. Passing true makes the colour's alpha byte count.
        g.drawRGB(scanline, 0, 0, x, y, w, h, true);
    }

    // ===== Stream I/O helpers =====

    public static void writeEntity(DataOutputStream dos, MapObject entity) throws IOException {
        // -1 stands for no entity, so readEntityId returns -1 where a null was written.
        if (entity == null) {
            dos.writeInt(-1);
        } else {
            dos.writeInt(entity.id);
        }
    }

    public static int readEntityId(DataInputStream dis) throws IOException {
        return dis.readInt();
    }

    /**
     * No length is written, so readInts must be given an array of the same size.
     */
    public static void writeInts(DataOutputStream dos, int[] arr) throws IOException {
        for (int i = 0; i < arr.length; i++) {
            dos.writeInt(arr[i]);
        }
    }

    public static void readInts(DataInputStream dis, int[] arr) throws IOException {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = dis.readInt();
        }
    }

    public static void writeBytes(DataOutputStream dos, byte[] buf) throws IOException {
        dos.write(buf, 0, buf.length);
    }

    public static void readBytes(DataInputStream dis, byte[] buf) throws IOException {
        dis.read(buf, 0, buf.length);
    }

    public static void writeIntArray(DataOutputStream dos, int[] arr) throws IOException {
        // Null is written as length -1 and read back as null, while an empty array writes 0 and
        // comes back empty.
        if (arr == null) {
            dos.writeInt(-1);
            return;
        }
        dos.writeInt(arr.length);
        for (int i = 0; i < arr.length; i++) {
            dos.writeInt(arr[i]);
        }
    }

    public static int[] readIntArray(DataInputStream dis) throws IOException {
        int[] result = null;
        int len = dis.readInt();
        if (len != -1) {
            result = new int[len];
            for (int i = 0; i < result.length; i++) {
                result[i] = dis.readInt();
            }
        }
        return result;
    }

    // ===== Save / Load game state =====

    public static void saveState() {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            // Fields are written in the order loadState reads them, so changing one here needs the
            // same change there.
            dos.writeInt(mode);
            dos.writeInt(level);
            for (int i = 0; i < selection.length; i++) {
                dos.writeInt(selection[i]);
            }
            for (int i = 0; i < savedSelection.length; i++) {
                dos.writeInt(savedSelection[i]);
            }
            dos.writeInt(savedPlayerCount);
            dos.writeInt(difficulty);
            // The list the level came from, as the mode that picks it: menu 49 may have changed
            // the mode since setLevel.
            dos.writeInt(GameScreen.contains(LEVELS_MODE_0, table) ? 0 : GameScreen.contains(LEVELS_MODE_3, table) ? 3 : 1);
            bos.close();
            Flags.writeRecord(1, 1, bos.toByteArray());
        } catch (IOException ex) {
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException cleanupEx) {
            }
        }
    }

    public static boolean loadState() {
        if (!Flags.hasRecords(1)) {
            return false;
        }
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        try {
            byte[] buf = Flags.readRecord(1, 1);
            bis = new ByteArrayInputStream(buf);
            dis = new DataInputStream(bis);
            // Set before reading and cleared again if a read fails.
            loaded = true;
            mode = dis.readInt();
            // The table chosen here by the saved play mode is replaced further down by one from
            // the saved list.
            setLevel(dis.readInt());
            for (int i = 0; i < selection.length; i++) {
                selection[i] = dis.readInt();
            }
            for (int i = 0; i < savedSelection.length; i++) {
                savedSelection[i] = dis.readInt();
            }
            savedPlayerCount = dis.readInt();
            difficulty = dis.readInt();
            // The stored list mode is placed in mode only for the second setLevel, and then the
            // play mode is restored. Play mode 2 with list mode 0 leaves table as
            // LEVELS_MODE_0[level] and mode as 2.
            final int playMode = mode;
            mode = dis.readInt();
            setLevel(level);
            mode = playMode;
            return true;
        } catch (IOException ex) {
            // A record that cannot be read is discarded by deleting store 1, and the load fails.
            Flags.deleteStore(1);
            // A record that ends early raises EOFException, an IOException, and takes this path as
            // well.
            loaded = false;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException cleanupEx) {
            }
        }
        return false;
    }
}
