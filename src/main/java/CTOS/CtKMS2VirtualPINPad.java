package CTOS;

/**
 * A virtual PIN pad of 16 keys, VKBD_0 to VKBD_15. Each key has a value ('0'-'9' digits, 'E'
 * enter, 'C' clear, 'X' cancel, 'S' no key) and its place on the screen in pixels. A new pad's
 * keys all hold 'S'.
 */
public class CtKMS2VirtualPINPad
{
    /**
     * One key of the pad: its value and its place on the screen.
     */
    public static class VirtualKey
    {
        public byte value = 0x53;
        public int x = 0;
        public int y = 0;
        public int width = 0;
        public int height = 0;
    }

    public VirtualKey VKBD_0 = new VirtualKey();
    public VirtualKey VKBD_1 = new VirtualKey();
    public VirtualKey VKBD_2 = new VirtualKey();
    public VirtualKey VKBD_3 = new VirtualKey();
    public VirtualKey VKBD_4 = new VirtualKey();
    public VirtualKey VKBD_5 = new VirtualKey();
    public VirtualKey VKBD_6 = new VirtualKey();
    public VirtualKey VKBD_7 = new VirtualKey();
    public VirtualKey VKBD_8 = new VirtualKey();
    public VirtualKey VKBD_9 = new VirtualKey();
    public VirtualKey VKBD_10 = new VirtualKey();
    public VirtualKey VKBD_11 = new VirtualKey();
    public VirtualKey VKBD_12 = new VirtualKey();
    public VirtualKey VKBD_13 = new VirtualKey();
    public VirtualKey VKBD_14 = new VirtualKey();
    public VirtualKey VKBD_15 = new VirtualKey();

    /**
     * The 16 keys in order, VKBD_0 first.
     */
    protected final VirtualKey[] getKeys()
    {
        return new VirtualKey[] {VKBD_0, VKBD_1, VKBD_2, VKBD_3, VKBD_4, VKBD_5, VKBD_6, VKBD_7,
                VKBD_8, VKBD_9, VKBD_10, VKBD_11, VKBD_12, VKBD_13, VKBD_14, VKBD_15};
    }

    /**
     * @return byte[]
     *      The 16 key values in order.
     */
    public byte[] getPINPadBody()
    {
        VirtualKey[] keys = getKeys();
        byte[] body = new byte[keys.length];
        for (int i = 0; i < keys.length; i++) body[i] = keys[i].value;
        return body;
    }

    /**
     * @return int[][]
     *      For each of the 16 keys in order, {x, y, width, height} in screen pixels.
     */
    public int[][] getPINPadLocation()
    {
        VirtualKey[] keys = getKeys();
        int[][] location = new int[keys.length][];
        for (int i = 0; i < keys.length; i++)
            location[i] = new int[] {keys[i].x, keys[i].y, keys[i].width, keys[i].height};
        return location;
    }
}
