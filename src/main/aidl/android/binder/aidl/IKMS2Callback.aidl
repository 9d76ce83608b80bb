package android.binder.aidl;

/** What the KMS2 service reports to the app while a virtual PIN is entered. */
interface IKMS2Callback {
    void onGetDigit(byte Digit);
    void onGetFunctionKey(byte FunctionKey);
    int testCancel();
}
