/**
 * Pool of reusable effect slots; a slot is free while inUse is false.
 */
public final class Effect implements GameData {
    static Effect[] slots;
    static Background listener;

    int[] params = new int[2];
    String text;

    boolean inUse = false;
    int position;

    Effect() {
        this.text = "";
    }

    /**
     * Claims the first free slot and resets its position to 0. If every slot is in use, the call
     * does nothing.
     */
    public static void acquire(String text, int param1, int param2) {
        for (int i = 0; i < slots.length; i++) {
            if (!slots[i].inUse) {
                slots[i].inUse = true;
                slots[i].params[0] = param1;
                slots[i].params[1] = param2;
                slots[i].text = text;
                slots[i].position = 0;
                return;
            }
        }
    }
}
