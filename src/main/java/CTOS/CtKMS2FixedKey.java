package CTOS;

import android.app.Activity;
import android.binder.aidl.IKMS2Callback;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RelativeLayout;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The CtKMS2FixedKey class implements the FixedKey's method
 *
 */
public class CtKMS2FixedKey extends CtKMS2Key {
    //Tag name
    private static final String TAG = "KMS2FixedKey Class";
    //Data Encrypt Method
    public static final byte DATA_ENCRYPT_METHOD_ECB = 0;
    public static final byte DATA_ENCRYPT_METHOD_CBC = 1;
    //MAC method
    public static final byte MAC_METHOD_CBC = 0;
    public static final byte MAC_METHOD_X9_19 = 1;
    public static final byte MAC_METHOD_X9_19_START = 2;
    public static final byte MAC_METHOD_X9_19_UPDATE = 3;
    public static final byte MAC_METHOD_X9_19_FINAL = 4;
    //PIN attribute
    public static final byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_0 = 0;
    public static final byte PIN_CIPHER_METHOD_ECB = 0;
    public static final byte PIN_CIPHER_METHOD_CBC = 1;
    /**
     * Error code thrown by the custom-pad startVirtualPin when a key whose value is not 0x53 lacks
     * a positive width or height.
     */
    public static final int  PINPAD_WIDTH_HEIGHT_NULL = CtKMS2Exception.PINPAD_WIDTH_HEIGHT_NULL;

    /**
     * First byte of the buffer built for mac, dataEncrypt and dataDecrypt; the virtual PIN buffer
     * writes 5 instead.
     */
    protected byte bVersion = 0;
    protected byte bCipherMethod = 0;
    /**
     * The byte arrays start empty rather than null so the buffer builders can read their lengths
     * before any setter is called.
     */
    protected byte[] baICV = new byte[0];
    protected byte[] baInData = new byte[0];
    /**
     * Holds the last successful result; a call that reports a zero output length leaves the
     * previous value here.
     */
    protected byte[] baOutData = new byte[0];
    protected byte bPinBlockType = 0;
    protected byte bPinDigitMaxLen = 0;
    protected byte bPinDigitMinLen = 0;
    protected byte bEncryptedBlockLength = 0;
    protected byte bNullPIN = 0;
    protected int iTimeout = 0;
    protected int iFirstKeyEntryTimeout = 0;
    /**
     * Used when setCallback is never called: digits and function keys are ignored and testCancel
     * returns 0 on every poll.
     */
    protected IKMS2Callback.Stub callback = new IKMS2Callback.Stub() {
        @Override
        public void onGetDigit(byte Digit) throws RemoteException {
        }
        @Override
        public void onGetFunctionKey (byte FunctionKey) throws RemoteException {
        }
        @Override
        public int testCancel () throws RemoteException {
            return 0x00;
        }
    };
    /**
     * Creates a new instance of CtKMS2FixedKey
     */
    public CtKMS2FixedKey() {}
    /**
     * Creates a new instance of CtKMS2FixedKey with Key Set and Key Index
     *
     * @param iKeySet
     * 		The set of the selected key
     * @param iKeyIndex
     *		The index of the selected key
     * @throws CtKMS2Exception
     * 		The exception of KMS2 process
     */
    public CtKMS2FixedKey(int iKeySet, int iKeyIndex) throws CtKMS2Exception {
        // The super constructor calls selectKey, which runs the override below before this class's
        // field initializers. Code added to that override must not use fields such as callback or
        // baInData.
        super(iKeySet, iKeyIndex);
    }

    /**
     * Select the Key Set and Key Index
     *
     * @param iKeySet
     * 		The set of the selected key
     * @param iKeyIndex
     *		The index of the selected key
     * @throws CtKMS2Exception
     * 		The exception of KMS2 process
     */
    @Override
    public void selectKey(int iKeySet, int iKeyIndex) throws CtKMS2Exception {
        super.selectKey(iKeySet, iKeyIndex);
    }
    /**
     * Generate the binder byte buffer according to input parameters.
     * @return byte[]
     * The byte buffer used to MAC, dataEncrypt, dataDecrypt
     */
    private byte[] generateBinderBuffer() {
        // The 11 fixed bytes are version 1, key set 2, key index 2, cipher method 1, two zero
        // bytes, ICV length 1 and data length 2. An 8-byte ICV with 16 bytes of data gives 11 + 8
        // + 16 = 35.
        int buffSize = 11 + baICV.length + baInData.length;
        Sub_lib sub_lib = new Sub_lib();
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        byteBuffer.put(bVersion);
        byteBuffer.put(sub_lib.int32toUshortByteArray(iKeySet));
        byteBuffer.put(sub_lib.int32toUshortByteArray(iKeyIndex));
        byteBuffer.put(bCipherMethod);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);

        // The ICV length takes one byte, so only its low 8 bits are sent. An empty ICV sends just
        // a zero length byte.
        if ((baICV != null) && (baICV.length > 0)) {
            byteBuffer.put((byte) baICV.length);
            byteBuffer.put(baICV);
        }
        else byteBuffer.put((byte) 0);

        // The data length takes two bytes, unlike the one-byte length in the virtual PIN buffer.
        // Empty data sends a zero length and no payload.
        if ((baInData != null) && (baInData.length > 0)) {
            byteBuffer.put(sub_lib.int32toUshortByteArray(baInData.length));
            byteBuffer.put(baInData);

        }else byteBuffer.put(sub_lib.int32toUshortByteArray(0));

        return byteBuffer.array();
    }
    /**
     * Generate the binder byte buffer according to PinPadBody and PINPADLocation.
     * @return byte[]
     * The byte buffer used to getVirtualPIN
     */
    private byte[] generateVirtualPINBinderBuffer(byte[] PinPadBody, int[][] PINPADLocation) {
        // The size comes from the full arrays, but the loop below writes exactly 16 keys. Each key
        // gets one body byte and four two-byte location values, so 16 + 16 * 4 * 2 = 144 pad
        // bytes. Fewer than 16 entries, or rows shorter than 4, throw. An empty PINPADLocation
        // fails at PINPADLocation[0].
        int buffSize = 23 + baInData.length + PinPadBody.length + PINPADLocation.length*PINPADLocation[0].length*2;
        Sub_lib sub_lib = new Sub_lib();
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        // This buffer always uses version byte 5, not bVersion.
        byteBuffer.put((byte)5);
        byteBuffer.put(sub_lib.int32toUshortByteArray(iKeySet));
        byteBuffer.put(sub_lib.int32toUshortByteArray(iKeyIndex));
        byteBuffer.put(bCipherMethod);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put(bPinBlockType);
        byteBuffer.put(bPinDigitMaxLen);
        byteBuffer.put(bPinDigitMinLen);

        if ((baInData != null) && (baInData.length > 0)) {
            // Unlike generateBinderBuffer, the data length here takes one byte.
            byteBuffer.put((byte) baInData.length);
            byteBuffer.put(baInData);
        }
        else byteBuffer.put((byte) 0);
        byteBuffer.put(bEncryptedBlockLength);
        byteBuffer.put(bNullPIN);
        byteBuffer.put(sub_lib.int32toByteArray(iTimeout));
        byteBuffer.put(sub_lib.int32toByteArray(iFirstKeyEntryTimeout));
        // Each key's body byte is followed directly by its four location values, so the entries
        // for key x stay together.
        for (int x= 0; x <16; x++) {
            byteBuffer.put(PinPadBody[x]);
            for (int y= 0; y <4; y++) byteBuffer.put(sub_lib.int32toUshortByteArray(PINPADLocation[x][y]));
        }
        return byteBuffer.array();
    }

    /**
     * Sets the cipher method which include TDES CBC and ECB MODE.
     *
     * @param CipherMethod
     * 	 	Set the cipher method
     */
    public final void setCipherMethod(byte CipherMethod) { bCipherMethod = CipherMethod; }

    /**
     * Sets the ICV data which used in the TDES CBC MODE.
     *
     * @param ICV
     * 		Set the ICV data
     */
    public final void setICV(byte[] ICV) {
        // Stores the caller's array itself, not a copy, so later changes to it reach the next
        // request.
        baICV = ICV;
    }

    /**
     * Sets the ICV data which used in the TDES CBC MODE.
     *
     * @param ICV
     * 		Set the ICV data
     * @param from
     * 		The index of the array to start
     * @param ICVLength
     * 		The length of the ICV data
     */
    public final void setICV(byte[] ICV, int from, int ICVLength) {
        // Arrays.copyOfRange pads with zeros when from + ICVLength runs past the end of ICV. It
        // throws when from is negative or beyond the array's length.
        baICV = Arrays.copyOfRange(ICV, from, from + ICVLength);
    }

    /**
     * Sets the input data which is used in the data_encrypt, data_decrypt and mac.
     *
     * @param InputData
     * 		Set the input data
     * @param from
     * 		The index of the array to start
     * @param InputLength
     * 		The length of the input data
     */
    public final void setInputData(byte[] InputData, int from, int InputLength) {
        // Same copy rules as setICV: a range past the end is zero-padded, and a start outside the
        // array throws.
        baInData = Arrays.copyOfRange(InputData, from, from + InputLength);
    }

    /**
     * To get the output data
     *
     * @return byte[]
     *      The result of the mac, encrypt and decrypt process.
     */
    public final byte[] getOutpuData() {
        // Returns the internal array itself. The caller's changes to it persist until the next
        // successful call replaces it.
        return baOutData;
    }

    /**
     * Generate the MAC value by Key set and Key index of the data.
     *
     * @throws CtKMS2Exception
     * 		The exception about KMS2.
     */
    public void generateMAC() throws CtKMS2Exception {
        int rtn = 0;
        int[] iaBufLen = new int[2];
        byte[] baInBuf = generateBinderBuffer();
        // The reply buffer holds baOutBuffLen bytes. The result starts at offset baKSNLen (20) and
        // its length comes back in iaBufLen[1], so an 8-byte result is copied from offsets 20 to
        // 27.
        byte[] baOutBuff = new byte[baOutBuffLen];

        try {
            rtn = mService.mac(baInBuf,baOutBuff,iaBufLen);
        }catch (RemoteException e) {
            Log.e(TAG, e.toString());
            rtn = CtKMS2Exception.SYSTEM_ERROR;
        }
        //Throw the exception while fail.
        if (rtn !=0) throw new CtKMS2Exception(rtn);
        else if (iaBufLen[1] >0) baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen+iaBufLen[1]);
    }

    /**
     * Encrypt the data using ECB/CBC by Key set and Key index of the data.
     *
     * @throws CtKMS2Exception
     * 		The exception about KMS2.
     */
    public void dataEncrypt() throws CtKMS2Exception {
        int rtn = 0;
        int[] iaBufLen = new int[2];
        byte[] baInBuf = generateBinderBuffer();
        // Same reply layout as generateMAC: the result is copied from offset 20 for iaBufLen[1]
        // bytes.
        byte[] baOutBuff = new byte[baOutBuffLen];

        try {
            rtn =mService.dataEncrypt(baInBuf,baOutBuff,iaBufLen);
        }catch (RemoteException e) {
            Log.e(TAG, e.toString());
            rtn = CtKMS2Exception.SYSTEM_ERROR;
        }
        //Throw the exception while fail.
        if (rtn !=0) throw new CtKMS2Exception(rtn);
        else if (iaBufLen[1] >0) baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen+iaBufLen[1]);
    }

    /**
     * Decrypt the data using ECB/CBC by Key set and Key index of the data.
     *
     * @throws CtKMS2Exception
     * 		The exception about KMS2.
     */
    public void dataDecrypt() throws CtKMS2Exception {
        int rtn = 0;
        int[] iaBufLen = new int[2];
        byte[] baInBuf = generateBinderBuffer();
        // Same reply layout as generateMAC: the result is copied from offset 20 for iaBufLen[1]
        // bytes.
        byte[] baOutBuff = new byte[baOutBuffLen];

        try {
            rtn =mService.dataDecrypt(baInBuf,baOutBuff,iaBufLen);
        }catch (RemoteException e) {
            Log.e(TAG, e.toString());
            rtn = CtKMS2Exception.SYSTEM_ERROR;
        }
        //Throw the exception while fail.
        if (rtn !=0) throw new CtKMS2Exception(rtn);
        else if (iaBufLen[1] >0) baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen+iaBufLen[1]);
    }

    /**
     * Sets the pinpad information which used to generate virtual pinpad
     *
     * @param bPinBlockType
     * 		The type of the PIN-Block
     * @param bPinDigitMaxLen
     * 		The maximum length of the PIN
     * @param bPinDigitMinLen
     * 		The minimum length of the PIN
     * @param bEncryptedBlockLength
     * 		The length of the encrypted block.
     */
    public final void setPinInfo(byte bPinBlockType,byte bPinDigitMaxLen,byte bPinDigitMinLen,byte bEncryptedBlockLength) {
        // These values are read only when a virtual PIN buffer is built, so they must be set
        // before startVirtualPin.
        this.bPinBlockType =bPinBlockType;
        this.bPinDigitMaxLen =bPinDigitMaxLen;
        this.bPinDigitMinLen =bPinDigitMinLen;
        this.bEncryptedBlockLength =bEncryptedBlockLength;
    }
    /**
     * Sets the pinpad control which used to generate virtual pinpad
     *
     * @param bNullPIN
     * 		If allowing null PIN , set 0x01.Otherwise 0x00
     * @param iTimeout
     * 		The timeout for PIN entering.
     * @param iFirstKeyEntryTimeout
     * 		The timeout for the first key entering.
     */
    public final void setPinControl(byte bNullPIN,int iTimeout,int iFirstKeyEntryTimeout) {
        // Like setPinInfo, these are read only when startVirtualPin builds its buffer.
        this.bNullPIN = bNullPIN;
        this.iTimeout = iTimeout;
        this.iFirstKeyEntryTimeout = iFirstKeyEntryTimeout;
    }

    /**
     * Set the callback object including onGetDigit, onGetFunctionKey and testCancel. Please
     * see the usage in {@link CtKMS2Callback}.
     *
     * @param callback
     * 		The object of callback.
     */
    public final void setCallback(IKMS2Callback.Stub callback) {
        // Takes effect at the next startVirtualPin, which registers the callback with mRemote.
        this.callback =callback;
    }

    /**
     * Set the callback object including onGetDigit, onGetFunctionKey and testCancel. Please
     * see the usage in {@link CtKMS2Callback}.
     *
     * @param callback
     * 		The object of callback.
     */
    public final void setCallback(CtKMS2Callback callback) {
        this.callback =callback.getCallback();
    }

    /**
     * Check that the layout is at least 480x640 and that PIN pad moving or PIN scrambling is enabled.
     * @return int
     * 	Return 0x00 meaning successful.
     */
    protected int VirtualPin_ParamsCheck(Activity activity,int pinpadsurface_layoutid)
    {
        // The id must name a RelativeLayout in the activity. getWidth and getHeight return 0 until
        // the view has been laid out, so calling this too early fails with SYSTEM_ERROR.
        RelativeLayout layout = (RelativeLayout) activity.findViewById(pinpadsurface_layoutid);
        int layoutWidth = layout.getWidth();
        int layoutHeight = layout.getHeight();
        if ((layoutWidth - 480) < 0 || (layoutHeight - 640) < 0) {
            return CtKMS2Exception.SYSTEM_ERROR;
        }
        // Fails only when both settings are exactly "false"; any other string, including a
        // different case, counts as enabled.
        if (CtKMS2System.getPINPADMoving().equals("false") && CtKMS2System.getPINScrambling().equals("false"))
            return CtKMS2Exception.SYSTEM_ERROR;
        else return 0;
    }
    /**
     * To use input information including activity and layout to show the default virtual keyboard and get the PIN from users.
     * Use the KMS2Exception to get the error information while input information is invalidated.
     *
     * @param activity
     *      Input Activity to generete the layout.
     * @param PINPAD_Surface_LayoutID
     *      The id of the layout which holds the virtual PIN pad.
     * @throws CtKMS2Exception
     * 	 Return CtKMS2Exception.
     */
    public void startVirtualPin(Activity activity,int PINPAD_Surface_LayoutID) throws CtKMS2Exception{
        int rtn = 0;
        int[] iaBufLen = new int[3];//iaBufLen[1]=output data length
        // The layout is checked before the default pad is built, so a rejected layout adds no
        // views.
        rtn = VirtualPin_ParamsCheck(activity, PINPAD_Surface_LayoutID);
        if (rtn !=0) throw new CtKMS2Exception(rtn);

        DefaultVirtualPINPad defaultVirtualPINPad;
        defaultVirtualPINPad = new DefaultVirtualPINPad(activity, PINPAD_Surface_LayoutID);
        byte[] baInBuf = generateVirtualPINBinderBuffer(defaultVirtualPINPad.getPINPadBody(),defaultVirtualPINPad.getPINPadLocation());
        byte[] baOutBuff = new byte[baOutBuffLen];
        try {
            // The callback is registered before getVirtualPin so that the entry started by that
            // request reports to it.
            mRemote.setCallback(callback);
            rtn = mService.getVirtualPin(baInBuf, baOutBuff, iaBufLen);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
            rtn = CtKMS2Exception.SYSTEM_ERROR;
        }
        // Views are removed before the result is checked, so the pad is cleared on service errors
        // too.
        defaultVirtualPINPad.removeAllView(activity);
        if (rtn !=0) throw new CtKMS2Exception(rtn);
        else if (iaBufLen[1] >0) baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen+iaBufLen[1]);
    }

    /**
     * To use the users-defined virtual keyboard and get the PIN from users.
     * Use the KMS2Exception to get the error information while input information is invalidated.
     *
     * @param objVirtualPINPad
     *      Users-defined pin pad object
     * @throws CtKMS2Exception
     * 	 Return CtKMS2Exception.
     */
    public void startVirtualPin(CtKMS2VirtualPINPad objVirtualPINPad) throws CtKMS2Exception{
        // This overload skips the layout-size check and never removes views; the custom pad's
        // views stay with the caller.
        int rtn = 0;

        // Every key whose value is not 0x53 needs a positive width and height.
        if (!((objVirtualPINPad.VKBD_0.value == 0x53 || (objVirtualPINPad.VKBD_0.width > 0 && objVirtualPINPad.VKBD_0.height > 0)) &&
                (objVirtualPINPad.VKBD_1.value == 0x53 || (objVirtualPINPad.VKBD_1.width > 0 && objVirtualPINPad.VKBD_1.height > 0)) &&
                (objVirtualPINPad.VKBD_2.value == 0x53 || (objVirtualPINPad.VKBD_2.width > 0 && objVirtualPINPad.VKBD_2.height > 0)) &&
                (objVirtualPINPad.VKBD_3.value == 0x53 || (objVirtualPINPad.VKBD_3.width > 0 && objVirtualPINPad.VKBD_3.height > 0)) &&
                (objVirtualPINPad.VKBD_4.value == 0x53 || (objVirtualPINPad.VKBD_4.width > 0 && objVirtualPINPad.VKBD_4.height > 0)) &&
                (objVirtualPINPad.VKBD_5.value == 0x53 || (objVirtualPINPad.VKBD_5.width > 0 && objVirtualPINPad.VKBD_5.height > 0)) &&
                (objVirtualPINPad.VKBD_6.value == 0x53 || (objVirtualPINPad.VKBD_6.width > 0 && objVirtualPINPad.VKBD_6.height > 0)) &&
                (objVirtualPINPad.VKBD_7.value == 0x53 || (objVirtualPINPad.VKBD_7.width > 0 && objVirtualPINPad.VKBD_7.height > 0)) &&
                (objVirtualPINPad.VKBD_8.value == 0x53 || (objVirtualPINPad.VKBD_8.width > 0 && objVirtualPINPad.VKBD_8.height > 0)) &&
                (objVirtualPINPad.VKBD_9.value == 0x53 || (objVirtualPINPad.VKBD_9.width > 0 && objVirtualPINPad.VKBD_9.height > 0)) &&
                (objVirtualPINPad.VKBD_10.value == 0x53 || (objVirtualPINPad.VKBD_10.width > 0 && objVirtualPINPad.VKBD_10.height > 0)) &&
                (objVirtualPINPad.VKBD_11.value == 0x53 || (objVirtualPINPad.VKBD_11.width > 0 && objVirtualPINPad.VKBD_11.height > 0)) &&
                (objVirtualPINPad.VKBD_12.value == 0x53 || (objVirtualPINPad.VKBD_12.width > 0 && objVirtualPINPad.VKBD_12.height > 0)) &&
                (objVirtualPINPad.VKBD_13.value == 0x53 || (objVirtualPINPad.VKBD_13.width > 0 && objVirtualPINPad.VKBD_13.height > 0)) &&
                (objVirtualPINPad.VKBD_14.value == 0x53 || (objVirtualPINPad.VKBD_14.width > 0 && objVirtualPINPad.VKBD_14.height > 0)) &&
                (objVirtualPINPad.VKBD_15.value == 0x53 || (objVirtualPINPad.VKBD_15.width > 0 && objVirtualPINPad.VKBD_15.height > 0))))
        {
            rtn = PINPAD_WIDTH_HEIGHT_NULL;
            throw new CtKMS2Exception(rtn);
        }

        int[] iaBufLen = new int[3];//iaBufLen[1]=output data length

        // Uses the same 16-key buffer layout as the default pad, so getPINPadBody and
        // getPINPadLocation must cover all 16 keys.
        byte[] baInBuf = generateVirtualPINBinderBuffer(objVirtualPINPad.getPINPadBody(),objVirtualPINPad.getPINPadLocation());
        byte[] baOutBuff = new byte[baOutBuffLen];
        try {
            mRemote.setCallback(callback);
            rtn = mService.getVirtualPin(baInBuf, baOutBuff, iaBufLen);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
            rtn = CtKMS2Exception.SYSTEM_ERROR;
        }
        if (rtn !=0) throw new CtKMS2Exception(rtn);
        else if (iaBufLen[1] >0) baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen+iaBufLen[1]);
    }
}
