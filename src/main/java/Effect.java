/**
 * Pool of reusable effect slots; a slot is free while inUse is false.
 */
public final class Effect implements GameData {
    static Effect[] slots;
    static Background font;

    int[] tile = new int[2];
    String text;

    boolean inUse = false;
    int age;

    Effect() {
        this.text = "";
    }

    /**
     * Claims the first free slot and resets its age to 0. If every slot is in use, the call
     * does nothing.
     */
    public static void acquire(String text, int tileX, int tileY) {
        for (int i = 0; i < slots.length; i++) {
            if (!slots[i].inUse) {
                slots[i].inUse = true;
                slots[i].tile[0] = tileX;
                slots[i].tile[1] = tileY;
                slots[i].text = text;
                slots[i].age = 0;
                return;
            }
        }
    }
}
