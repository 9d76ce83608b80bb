package CTOS;

import static CTOS.TestUtil.*;
import static kms2.KMS2Device.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kms2.KMS2Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5, 6 and 7: key info, and keys loaded from TR-31 and CKBB blocks. */
@RunWith(RobolectricTestRunner.class)
public class CtKMS2KeyTest
{
    private static final byte[] KBPK = hex("89E88CF7931444F334BD7547FC3F380C");
    private static final String TR31_BLOCK = "A0072P0TE00E0000F5161ED902807AF26F1D62263644BD24D52C8D44AAEDA6D81752022B";
    private static final byte[] TR31_KEY = hex("F039121BEC83D26B169BDCD5B22AAF8F");
    private static final byte[] KBEK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] DATA_KEY = hex("1C1C1C1C2A2A2A2A3B3B3B3B4C4C4C4C");

    private KMS2Device device;

    @Before
    public void setUp()
    {
        device = KMS2Device.install();
    }

    @Test
    public void selectKeyGivesTheKeysInfo() throws Exception
    {
        device.putKey(3, 1, ATTR_ENCRYPT | ATTR_DECRYPT, DATA_KEY);
        CtKMS2Key key = new CtKMS2Key();
        key.selectKey(3, 1);
        assertEquals(1, key.getKeyType());
        assertEquals(0, key.getKeyVersion());
        assertEquals(ATTR_ENCRYPT | ATTR_DECRYPT, key.getKeyAttribute());
        assertEquals(16, key.getKeyLength());
        assertArrayEquals(checkValue(DATA_KEY), key.getCV(3));
        assertArrayEquals(java.util.Arrays.copyOf(checkValue(DATA_KEY), 2), key.getCV(2));
    }

    @Test
    public void tr31BlockLoadsItsKeyIntoAnEmptySlot() throws Exception
    {
        device.putKey(1, 0, ATTR_KBPK, KBPK);
        CtKMS2TR31 tr31 = new CtKMS2TR31();
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, error(() -> tr31.selectKey(2, 5)));
        tr31.setKeyLocation(1, 0);
        tr31.setTR31KeyBlock(TR31_BLOCK.getBytes());
        tr31.writeKey();

        CtKMS2Key key = new CtKMS2Key(2, 5);
        assertEquals(ATTR_PIN, key.getKeyAttribute());
        assertEquals(16, key.getKeyLength());
        assertArrayEquals(checkValue(TR31_KEY), key.getCV(3));
    }

    @Test
    public void tr31BlockWithAWrongMacIsRefused()
    {
        device.putKey(1, 0, ATTR_KBPK, KBPK);
        String block = TR31_BLOCK.substring(0, TR31_BLOCK.length() - 1) + "C";
        assertEquals(CtKMS2Exception.KEY_VERIFY_INCORRECT, writeTR31(block));
        device.putKey(1, 0, ATTR_KBEK, KBPK);
        assertEquals(CtKMS2Exception.KEY_NOT_ALLOWED, writeTR31(TR31_BLOCK));
    }

    private int writeTR31(String block)
    {
        CtKMS2TR31 tr31 = new CtKMS2TR31();
        tr31.setKeyLocation(1, 0);
        tr31.setTR31KeyBlock(block.getBytes(), 0, block.length());
        return error(tr31::writeKey);
    }

    private static byte[] ckbb(int attribute, byte[] key, byte[] cv) throws Exception
    {
        return ByteBuffer.allocate(4 + key.length + 3).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(attribute).put(encrypt(KBEK, key)).put(cv).array();
    }

    @Test
    public void ckbbBlockReplacesTheSelectedKey() throws Exception
    {
        device.putKey(1, 1, ATTR_KBEK, KBEK);
        device.putKey(4, 2, ATTR_PIN, TR31_KEY);
        CtKMS2CKBB ckbb = new CtKMS2CKBB(4, 2);
        ckbb.setKeyLocation(1, 1);
        ckbb.setCKBBKeyBlock(ckbb(ATTR_MAC, DATA_KEY, checkValue(DATA_KEY)));
        ckbb.writeKey();

        ckbb.selectKey(4, 2);
        assertEquals(ATTR_MAC, ckbb.getKeyAttribute());
        assertArrayEquals(checkValue(DATA_KEY), ckbb.getCV(3));
    }

    @Test
    public void ckbbBlockWithAWrongCheckValueIsRefused() throws Exception
    {
        device.putKey(1, 1, ATTR_KBEK, KBEK);
        CtKMS2CKBB ckbb = new CtKMS2CKBB();
        ckbb.setKeyLocation(1, 1);
        byte[] block = ckbb(ATTR_MAC, DATA_KEY, new byte[3]);
        ckbb.setCKBBKeyBlock(block, 0, block.length);
        assertEquals(CtKMS2Exception.KEY_VERIFY_INCORRECT, error(ckbb::writeKey));
    }

    @Test
    public void deadServiceFailsKeyInfoAndKeyBlocks()
    {
        installDeadService();
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(() -> new CtKMS2Key().selectKey(3, 1)));
        CtKMS2TR31 tr31 = new CtKMS2TR31();
        tr31.setTR31KeyBlock(TR31_BLOCK.getBytes());
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(tr31::writeKey));
        CtKMS2CKBB ckbb = new CtKMS2CKBB();
        ckbb.setCKBBKeyBlock(TR31_KEY);
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(ckbb::writeKey));
    }
}
