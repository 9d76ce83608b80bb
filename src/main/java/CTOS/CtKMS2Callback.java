package CTOS;

import android.binder.aidl.IKMS2Callback;

/**
 * What the app hears during a virtual PIN entry. Extend it and hand it to setCallback: the KMS2
 * service calls onGetDigit with the number of digits entered so far, onGetFunctionKey with the
 * value of a function key, and polls testCancel, where a non-zero answer aborts the entry.
 */
public abstract class CtKMS2Callback
{
    private final IKMS2Callback.Stub callback = new IKMS2Callback.Stub() {
        @Override
        public void onGetDigit(byte Digit) {
            CtKMS2Callback.this.onGetDigit(Digit);
        }
        @Override
        public void onGetFunctionKey(byte FunctionKey) {
            CtKMS2Callback.this.onGetFunctionKey(FunctionKey);
        }
        @Override
        public int testCancel() {
            return CtKMS2Callback.this.testCancel();
        }
    };

    public abstract void onGetDigit(byte Digit);

    public abstract void onGetFunctionKey(byte FunctionKey);

    public abstract int testCancel();

    /**
     * @return IKMS2Callback.Stub
     *      The binder object that hands each call on to this object.
     */
    public IKMS2Callback.Stub getCallback()
    {
        return callback;
    }
}
