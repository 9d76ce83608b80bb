package CTOS;

import static CTOS.TestUtil.*;
import static kms2.KMS2Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import kms2.KMS2Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 10, 11, 13 and 15: PIN entry on the default pad and on a caller's pad. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class CtKMS2VirtualPinTest
{
    private static final int LAYOUT_ID = 0x7f0a0001;
    private static final byte[] KEY = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] PAN = "4012345678909".getBytes();
    // ISO 9564 format 0 block of PIN 1234 with PAN 4012345678909.
    private static final byte[] PIN_BLOCK = hex("041274EDCBA9876F");

    private KMS2Device device;
    private Activity activity;
    private RelativeLayout layout;

    @Before
    public void setUp()
    {
        device = KMS2Device.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new RelativeLayout(activity);
        layout.setId(LAYOUT_ID);
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends CtKMS2FixedKey> T pinKey(T key)
    {
        key.setPinInfo(CtKMS2FixedKey.PIN_BLOCKTYPE_ANSI_X9_8_ISO_0, (byte) 12, (byte) 4, (byte) 8);
        key.setInputData(PAN, 0, PAN.length);
        return key;
    }

    /** Digits '0'-'9' in a row, then Enter and Cancel under them. */
    private static CtKMS2VirtualPINPad callersPad()
    {
        CtKMS2VirtualPINPad pad = new CtKMS2VirtualPINPad();
        CtKMS2VirtualPINPad.VirtualKey[] keys = pad.getKeys();
        for (int i = 0; i < 12; i++) {
            keys[i].value = (byte) (i < 10 ? '0' + i : i == 10 ? 'E' : 'X');
            keys[i].x = 10 + (i % 10) * 40;
            keys[i].y = 300 + (i / 10) * 40;
            keys[i].width = 40;
            keys[i].height = 40;
        }
        return pad;
    }

    @Test
    public void defaultPadGivesThePinBlockUnderTheKeyAndIsTakenDown() throws Exception
    {
        new CtKMS2System().setPINPADMoving(true);
        device.putKey(2, 0, ATTR_PIN, KEY);
        CtKMS2FixedKey key = pinKey(new CtKMS2FixedKey(2, 0));
        device.press("19C1234E");
        key.startVirtualPin(activity, LAYOUT_ID);
        assertArrayEquals(encrypt(KEY, PIN_BLOCK), key.getOutpuData());
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void callersPadReportsDigitsAndIsCancelledByTheApp() throws Exception
    {
        device.putKey(2, 0, ATTR_PIN, KEY);
        CtKMS2FixedKey key = pinKey(new CtKMS2FixedKey(2, 0));
        List<Byte> heard = new ArrayList<Byte>();
        int[] cancel = {0};
        key.setCallback(new CtKMS2Callback() {
            @Override public void onGetDigit(byte Digit) { heard.add(Digit); }
            @Override public void onGetFunctionKey(byte FunctionKey) { heard.add(FunctionKey); }
            @Override public int testCancel() { return cancel[0]; }
        });
        device.press("1234E");
        key.startVirtualPin(callersPad());
        assertArrayEquals(encrypt(KEY, PIN_BLOCK), key.getOutpuData());
        assertEquals(List.of((byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 'E'), heard);

        cancel[0] = 1;
        device.press("1234E");
        assertEquals(CtKMS2Exception.GET_PIN_ABORT, error(() -> key.startVirtualPin(callersPad())));
    }

    @Test
    public void sessionKeyEncryptsThePinBlock() throws Exception
    {
        byte[] sk = hex("89E88CF7931444F334BD7547FC3F380C");
        device.putKey(5, 0, ATTR_MASTERKEY, KEY);
        CtKMS2MKSK mksk = pinKey(new CtKMS2MKSK(5, 0));
        mksk.setSK(encrypt(KEY, sk));
        device.press("1234E");
        mksk.startVirtualPin(activity, LAYOUT_ID);
        assertArrayEquals(encrypt(sk, PIN_BLOCK), mksk.getOutpuData());
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void dukptPinBlockIsTheStandardsVector() throws Exception
    {
        device.putDukptKey(6, 0, ATTR_PIN, CtKMS2DukptTest.IPEK, CtKMS2DukptTest.KSN);
        CtKMS2Dukpt dukpt = pinKey(new CtKMS2Dukpt(6, 0));
        device.press("1234E");
        dukpt.startVirtualPin(activity, LAYOUT_ID);
        assertArrayEquals(hex("1B9C1845EB993A7A"), dukpt.getOutpuData());
        assertArrayEquals(hex("FFFF9876543210E00001"), dukpt.getKSN());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp")
    public void smallLayoutIsRefusedAndGetsNoButtons() throws Exception
    {
        device.putKey(2, 0, ATTR_PIN, KEY);
        CtKMS2FixedKey key = pinKey(new CtKMS2FixedKey(2, 0));
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(() -> key.startVirtualPin(activity, LAYOUT_ID)));
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void padThatNeitherMovesNorScramblesIsRefused() throws Exception
    {
        new CtKMS2System().setPINScrambling(false);
        device.putKey(2, 0, ATTR_PIN, KEY);
        CtKMS2Dukpt key = pinKey(new CtKMS2Dukpt(2, 0));
        assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(() -> key.startVirtualPin(activity, LAYOUT_ID)));
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void callersKeyWithNoWidthIsRefusedByEachKeyClass() throws Exception
    {
        device.putKey(2, 0, ATTR_PIN, KEY);
        CtKMS2VirtualPINPad pad = callersPad();
        pad.VKBD_11.width = 0;
        for (CtKMS2FixedKey key : new CtKMS2FixedKey[] {new CtKMS2FixedKey(2, 0), new CtKMS2MKSK(2, 0), new CtKMS2Dukpt(2, 0)})
            assertEquals(CtKMS2Exception.PINPAD_WIDTH_HEIGHT_NULL, error(() -> key.startVirtualPin(pad)));
    }

    @Test
    public void enterWithNoDigitsGivesANullPinWhenAllowed() throws Exception
    {
        device.putKey(2, 0, ATTR_PIN, KEY);
        CtKMS2FixedKey key = pinKey(new CtKMS2FixedKey(2, 0));
        key.setPinControl((byte) 1, 30, 10);
        device.press("E");
        assertEquals(CtKMS2Exception.GET_PIN_NULL_PIN, error(() -> key.startVirtualPin(callersPad())));
        device.press("12E");
        assertEquals(CtKMS2Exception.GET_PIN_TIMEOUT, error(() -> key.startVirtualPin(callersPad())));
    }

    @Test
    public void deadServiceFailsPinEntryOnBothPadsForEachKeyClass()
    {
        installDeadService();
        for (CtKMS2FixedKey key : new CtKMS2FixedKey[] {pinKey(new CtKMS2FixedKey()), pinKey(new CtKMS2MKSK()), pinKey(new CtKMS2Dukpt())}) {
            assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(() -> key.startVirtualPin(activity, LAYOUT_ID)));
            assertEquals(0, layout.getChildCount());
            assertEquals(CtKMS2Exception.SYSTEM_ERROR, error(() -> key.startVirtualPin(callersPad())));
        }
    }
}
