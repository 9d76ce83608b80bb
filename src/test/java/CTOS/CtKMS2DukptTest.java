package CTOS;

import static CTOS.TestUtil.*;
import static kms2.KMS2Device.*;
import static org.junit.Assert.*;

import kms2.KMS2Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: DUKPT transaction keys, on the ANSI X9.24-1 test key. */
@RunWith(RobolectricTestRunner.class)
public class CtKMS2DukptTest
{
    static final byte[] IPEK = hex("6AC292FAA1315B4D858AB3A3D7D5933A");
    static final byte[] KSN = hex("FFFF9876543210E00000");
    static final byte[] FIRST_KEY = hex("042666B49184CFA368DE9628D0397BC9");
    private static final byte[] DATA = hex("4E6F77206973207468652074696D6520");
    private static final int ALL = ATTR_PIN | ATTR_MAC | ATTR_ENCRYPT | ATTR_DECRYPT;

    private KMS2Device device;

    @Before
    public void setUp()
    {
        device = KMS2Device.install();
    }

    @Test
    public void eachCallTakesTheNextTransactionKeyUnlessTheCurrentIsAskedFor() throws Exception
    {
        device.putDukptKey(6, 0, ALL, IPEK, KSN);
        CtKMS2Dukpt dukpt = new CtKMS2Dukpt(6, 0);
        assertEquals(2, dukpt.getKeyType());
        assertTrue(dukpt.isEnable());
        dukpt.setInputData(DATA, 0, DATA.length);
        dukpt.dataEncrypt();
        byte[] dataKey = FIRST_KEY.clone();
        dataKey[5] ^= (byte) 0xFF;
        dataKey[13] ^= (byte) 0xFF;
        byte[] cipher = dukpt.getOutpuData();
        assertArrayEquals(encrypt(dataKey, DATA), cipher);
        assertArrayEquals(hex("FFFF9876543210E00001"), dukpt.getKSN());

        dukpt.isUseCurrentKey(true);
        dukpt.setInputData(cipher, 0, cipher.length);
        dukpt.dataDecrypt();
        assertArrayEquals(DATA, dukpt.getOutpuData());
        assertArrayEquals(hex("FFFF9876543210E00001"), dukpt.getKSN());

        dukpt.isUseCurrentKey(false);
        dukpt.generateMAC();
        assertArrayEquals(hex("FFFF9876543210E00002"), dukpt.getKSN());
    }

    @Test
    public void spentUngeneratedAndFixedKeysAreRefused() throws Exception
    {
        device.putDukptKey(6, 1, ALL, IPEK, hex("FFFF9876543210FFFFFF"));
        assertFalse(new CtKMS2Dukpt(6, 1).isEnable());

        device.putDukptKey(6, 0, ALL, IPEK, KSN);
        CtKMS2Dukpt dukpt = new CtKMS2Dukpt(6, 0);
        dukpt.isUseCurrentKey(true);
        dukpt.setInputData(DATA, 0, DATA.length);
        assertEquals(CtKMS2Exception.DUKPT_KEY_NOT_GENERATED, error(dukpt::dataEncrypt));

        device.putKey(1, 0, ALL, IPEK);
        CtKMS2Dukpt fixed = new CtKMS2Dukpt(1, 0);
        assertEquals(CtKMS2Exception.KEYTYPE_INCORRECT, error(fixed::isEnable));
    }

    @Test
    public void deadServiceFailsTheKeyCheck()
    {
        installDeadService();
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(new CtKMS2Dukpt()::isEnable));
    }
}
