package CTOS;

import static CTOS.TestUtil.*;
import static javax.crypto.Cipher.DECRYPT_MODE;
import static javax.crypto.Cipher.ENCRYPT_MODE;
import static kms2.KMS2Device.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import kms2.KMS2Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8, 9 and 12: data encryption and MACs under a fixed key and under a session key. */
@RunWith(RobolectricTestRunner.class)
public class CtKMS2FixedKeyTest
{
    private static final byte[] KEY = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] ICV = hex("1122334455667788");
    private static final byte[] DATA = hex("4E6F77206973207468652074696D6520666F7220616C6C20");

    private KMS2Device device;

    @Before
    public void setUp()
    {
        device = KMS2Device.install();
    }

    private static byte[] run(CtKMS2FixedKey key, byte method, byte[] icv, byte[] data, int operation) throws CtKMS2Exception
    {
        key.setCipherMethod(method);
        key.setICV(icv);
        key.setInputData(data, 0, data.length);
        if (operation == ENCRYPT_MODE) key.dataEncrypt();
        else if (operation == DECRYPT_MODE) key.dataDecrypt();
        else key.generateMAC();
        return key.getOutpuData();
    }

    private static byte[] x919(byte[] key, byte[] data) throws Exception
    {
        byte[] left = Arrays.copyOf(key, 8);
        byte[] chain = crypt(ENCRYPT_MODE, left, new byte[8], Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        chain = crypt(DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), null, Arrays.copyOfRange(chain, chain.length - 8, chain.length));
        return crypt(ENCRYPT_MODE, left, null, chain);
    }

    @Test
    public void dataIsEncryptedAndDecryptedBack() throws Exception
    {
        device.putKey(1, 2, ATTR_ENCRYPT | ATTR_DECRYPT, KEY);
        CtKMS2FixedKey key = new CtKMS2FixedKey(1, 2);
        assertArrayEquals(encrypt(KEY, DATA), run(key, CtKMS2FixedKey.DATA_ENCRYPT_METHOD_ECB, new byte[0], DATA, ENCRYPT_MODE));
        byte[] cipher = run(key, CtKMS2FixedKey.DATA_ENCRYPT_METHOD_CBC, ICV, DATA, ENCRYPT_MODE);
        assertArrayEquals(crypt(ENCRYPT_MODE, KEY, ICV, DATA), cipher);
        assertArrayEquals(DATA, run(key, CtKMS2FixedKey.DATA_ENCRYPT_METHOD_CBC, ICV, cipher, DECRYPT_MODE));
    }

    @Test
    public void macsAreCbcAndX919AndX919InParts() throws Exception
    {
        device.putKey(1, 3, ATTR_MAC, KEY);
        CtKMS2FixedKey key = new CtKMS2FixedKey(1, 3);
        byte[] data = Arrays.copyOf(DATA, 20);
        byte[] cbc = crypt(ENCRYPT_MODE, KEY, new byte[8], Arrays.copyOf(data, 24));
        assertArrayEquals(Arrays.copyOfRange(cbc, 16, 24), run(key, CtKMS2FixedKey.MAC_METHOD_CBC, new byte[0], data, -1));
        assertArrayEquals(x919(KEY, data), run(key, CtKMS2FixedKey.MAC_METHOD_X9_19, new byte[0], data, -1));

        byte[] chain = run(key, CtKMS2FixedKey.MAC_METHOD_X9_19_START, new byte[0], Arrays.copyOf(data, 8), -1);
        chain = run(key, CtKMS2FixedKey.MAC_METHOD_X9_19_UPDATE, chain, Arrays.copyOfRange(data, 8, 16), -1);
        assertArrayEquals(x919(KEY, data), run(key, CtKMS2FixedKey.MAC_METHOD_X9_19_FINAL, chain, Arrays.copyOfRange(data, 16, 20), -1));
    }

    @Test
    public void sessionKeyUnderTheMasterKeyDoesTheWork() throws Exception
    {
        byte[] sk = hex("89E88CF7931444F334BD7547FC3F380C");
        device.putKey(5, 0, ATTR_MASTERKEY, KEY);
        CtKMS2MKSK mksk = new CtKMS2MKSK(5, 0);
        mksk.setSK(encrypt(KEY, sk));
        byte[] cipher = run(mksk, CtKMS2FixedKey.DATA_ENCRYPT_METHOD_ECB, new byte[0], DATA, ENCRYPT_MODE);
        assertArrayEquals(encrypt(sk, DATA), cipher);
        assertArrayEquals(DATA, run(mksk, CtKMS2FixedKey.DATA_ENCRYPT_METHOD_ECB, new byte[0], cipher, DECRYPT_MODE));
        assertArrayEquals(x919(sk, DATA), run(mksk, CtKMS2FixedKey.MAC_METHOD_X9_19, new byte[0], DATA, -1));
    }

    @Test
    public void keyIsRefusedOutsideItsAttribute() throws Exception
    {
        device.putKey(1, 2, ATTR_ENCRYPT, KEY);
        assertEquals(CtKMS2Exception.KEY_NOT_ALLOWED, error(new CtKMS2FixedKey(1, 2), new byte[0], -1));
        assertEquals(CtKMS2Exception.KEY_NOT_ALLOWED, error(new CtKMS2FixedKey(1, 2), new byte[0], DECRYPT_MODE));
        CtKMS2MKSK mksk = new CtKMS2MKSK(1, 2);
        mksk.setSK(KEY, 0, 16);
        assertEquals(CtKMS2Exception.KEY_NOT_ALLOWED, error(mksk, new byte[0], ENCRYPT_MODE));
    }

    @Test
    public void dataThatIsNotWholeBlocksIsRefused() throws Exception
    {
        device.putKey(1, 2, ATTR_ENCRYPT, KEY);
        assertEquals(CtKMS2Exception.INVALID_PARA, error(new CtKMS2FixedKey(1, 2), Arrays.copyOf(DATA, 12), ENCRYPT_MODE));
    }

    @Test
    public void deadServiceFailsFixedAndSessionKeyCalls()
    {
        installDeadService();
        for (CtKMS2FixedKey key : new CtKMS2FixedKey[] {new CtKMS2FixedKey(), new CtKMS2MKSK()})
            for (int operation : new int[] {ENCRYPT_MODE, DECRYPT_MODE, -1})
                assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(key, new byte[0], operation));
    }

    private static int error(CtKMS2FixedKey key, byte[] data, int operation)
    {
        return TestUtil.error(() -> run(key, CtKMS2FixedKey.DATA_ENCRYPT_METHOD_ECB, new byte[0], data.length > 0 ? data : DATA, operation));
    }
}
