package CTOS;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the PIN pad settings kept in the app's config.txt. */
@RunWith(RobolectricTestRunner.class)
public class CtKMS2SystemSettingsTest
{
    @Test
    public void gettersGiveTheirDefaultsWhenConfigHoldsNone()
    {
        assertEquals("true", CtKMS2System.getPINSound());
        assertEquals("false", CtKMS2System.getPINPADMoving());
        assertEquals("true", CtKMS2System.getPINScrambling());
    }

    @Test
    public void settersAreReadBackAndKeepEachOther() throws CtKMS2Exception
    {
        CtKMS2System system = new CtKMS2System();
        system.setPINSound(false);
        system.setPINPADMoving(true);
        system.setPINScrambling(false);
        assertEquals("false", CtKMS2System.getPINSound());
        assertEquals("true", CtKMS2System.getPINPADMoving());
        assertEquals("false", CtKMS2System.getPINScrambling());
    }
}
