package CTOS;

import static CTOS.TestUtil.*;
import static org.junit.Assert.*;

import kms2.KMS2Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: user data in the app's own area and in the common area. */
@RunWith(RobolectricTestRunner.class)
public class CtKMS2UserDataTest
{
    private CtKMS2UserData userData;

    @Before
    public void setUp()
    {
        KMS2Device.install();
        userData = new CtKMS2UserData();
    }

    @Test
    public void writtenDataIsReadBackFromItsOwnArea() throws CtKMS2Exception
    {
        userData.write(false, 100, "own".getBytes());
        userData.write(true, 100, "all".getBytes());
        assertEquals("own", new String(userData.read(false, 100, 3)));
        assertEquals("all", new String(userData.read(true, 100, 3)));
    }

    @Test
    public void badLengthsAreRefused()
    {
        assertEquals(0x2901, error(() -> userData.read(false, 0, -1)));
        assertEquals(0x2901, error(() -> userData.write(true, 0, new byte[0])));
        assertEquals(CtKMS2Exception.INVALID_PARA, error(() -> userData.read(true, 1020, 5)));
    }

    @Test
    public void deadServiceFailsReadAndWrite()
    {
        installDeadService();
        CtKMS2UserData dead = new CtKMS2UserData();
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(() -> dead.read(false, 0, 3)));
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(() -> dead.write(false, 0, "own".getBytes())));
    }
}
