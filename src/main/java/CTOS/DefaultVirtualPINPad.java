package CTOS;

import android.app.Activity;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The default virtual PIN pad: a 4 by 4 grid of Buttons, 480 by 640 pixels, put into the
 * RelativeLayout that the caller names. The digits are shuffled unless PIN scrambling is "false",
 * and the grid goes to a random place inside the layout unless PIN pad moving is "false".
 */
public class DefaultVirtualPINPad extends CtKMS2VirtualPINPad
{
    private static final int KEY_WIDTH = 120;
    private static final int KEY_HEIGHT = 160;
    private static final int PAD_WIDTH = 4 * KEY_WIDTH;
    private static final int PAD_HEIGHT = 4 * KEY_HEIGHT;
    // Key values row by row: 'X' cancel, 'C' clear, 'E' enter, 'S' no key.
    private static final String KEY_ORDER = "123X456C789ES0SS";

    private final int layoutID;
    private final List<Button> buttons = new ArrayList<Button>();

    public DefaultVirtualPINPad(Activity activity, int layoutID)
    {
        this.layoutID = layoutID;
        RelativeLayout layout = (RelativeLayout) activity.findViewById(layoutID);
        SecureRandom random = new SecureRandom();
        byte[] values = KEY_ORDER.getBytes();

        if (!CtKMS2System.getPINScrambling().equals("false")) {
            List<Byte> digits = new ArrayList<Byte>();
            for (byte value : values) if (Character.isDigit(value)) digits.add(value);
            Collections.shuffle(digits, random);
            for (int i = 0, d = 0; i < values.length; i++) if (Character.isDigit(values[i])) values[i] = digits.get(d++);
        }

        int left = 0;
        int top = 0;
        if (!CtKMS2System.getPINPADMoving().equals("false")) {
            left = random.nextInt(layout.getWidth() - PAD_WIDTH + 1);
            top = random.nextInt(layout.getHeight() - PAD_HEIGHT + 1);
        }
        int[] origin = new int[2];
        layout.getLocationOnScreen(origin);

        VirtualKey[] keys = getKeys();
        for (int i = 0; i < keys.length; i++) {
            // 'S' places get no Button and keep a zero size.
            if (values[i] == 0x53) continue;
            Button button = new Button(activity);
            button.setText(getWord(values[i]));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(KEY_WIDTH, KEY_HEIGHT);
            params.leftMargin = left + (i % 4) * KEY_WIDTH;
            params.topMargin = top + (i / 4) * KEY_HEIGHT;
            layout.addView(button, params);
            buttons.add(button);

            keys[i].value = values[i];
            keys[i].x = origin[0] + params.leftMargin;
            keys[i].y = origin[1] + params.topMargin;
            keys[i].width = KEY_WIDTH;
            keys[i].height = KEY_HEIGHT;
        }
    }

    private static String getWord(byte value)
    {
        switch (value) {
            case 0x45: return "Enter";
            case 0x43: return "Clear";
            case 0x58: return "Cancel";
            default: return String.valueOf((char) value);
        }
    }

    /**
     * Takes the pad's Buttons off the layout again.
     */
    public void removeAllView(Activity activity)
    {
        RelativeLayout layout = (RelativeLayout) activity.findViewById(layoutID);
        for (Button button : buttons) layout.removeView(button);
        buttons.clear();
    }
}
