package CTOS;

import static CTOS.TestUtil.*;
import static kms2.KMS2Device.*;
import static org.junit.Assert.*;

import kms2.KMS2Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

/** Jobs 1, 2 and 4: service info, the key store, and the errors it reports. */
@RunWith(RobolectricTestRunner.class)
public class CtKMS2SystemTest
{
    private static final byte[] KEY_A = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] KEY_B = hex("1C1C1C1C2A2A2A2A3B3B3B3B4C4C4C4C");

    private KMS2Device device;
    private CtKMS2System system;

    @Before
    public void setUp()
    {
        device = KMS2Device.install();
        system = new CtKMS2System();
    }

    @Test
    public void serviceGivesItsVersionAndInits() throws CtKMS2Exception
    {
        assertEquals("KMS2 stand-in 1.0", system.getKMS2LibVersion());
        system.init();
    }

    @Test
    public void keyStoreChecksSwapsAndDeletesKeys() throws CtKMS2Exception
    {
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, error(system::checkAllKey));
        device.putKey(1, 1, ATTR_ENCRYPT, KEY_A);
        device.putKey(2, 7, ATTR_MAC, KEY_B);
        system.checkAllKey();
        system.checkKey(2, 7);

        system.swapKey(1, 1, 2, 7);
        CtKMS2Key key = new CtKMS2Key(1, 1);
        assertEquals(ATTR_MAC, key.getKeyAttribute());
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, error(() -> system.swapKey(1, 1, 3, 3)));

        system.deleteKey(1, 1);
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, error(() -> system.checkKey(1, 1)));
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, error(() -> system.deleteKey(1, 1)));
        system.checkKey(2, 7);
        system.deleteAllKey();
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, error(system::checkAllKey));
    }

    @Test
    public void errorOnAnEmptySlotTellsItsCodeStatusAndMessage()
    {
        try {
            system.checkKey(9, 4);
            fail();
        } catch (CtKMS2Exception e) {
            assertEquals(CtKMS2Exception.KEY_NOT_EXIST, e.getError());
            e.showStatus();
            assertTrue(ShadowLog.getLogsForTag("CtKMS2Exception").stream().anyMatch(l -> l.msg.equals("KMS2 KEY NOT EXIST")));
            assertEquals("Error_Message: checkKey: no key at set 9, index 4", e.log());
        }
    }

    @Test
    public void deadServiceFailsEachCall()
    {
        installDeadService();
        CtKMS2System dead = new CtKMS2System();
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(dead::getKMS2LibVersion));
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(dead::init));
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(dead::checkAllKey));
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(dead::deleteAllKey));
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(() -> dead.checkKey(1, 1)));
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(() -> dead.deleteKey(1, 1)));
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(() -> dead.swapKey(1, 1, 2, 2)));
    }

    @Test
    public void errorWithNoDispatchServiceGivesAnEmptyMessage()
    {
        ShadowServiceManager.setServiceAvailability("android.binder.kms2dispatch", false);
        assertEquals("Error_Message: ", new CtKMS2Exception(CtKMS2Exception.FAIL).log());
    }
}
