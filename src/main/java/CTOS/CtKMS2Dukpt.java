/*
 * CtKMS2Dukpt runs DUKPT-key operations (MAC, encrypt, decrypt, and virtual PIN entry with a
 * default or custom pad) through the KMS2 service held in mService. Each operation packs inherited
 * settings such as iKeySet, iKeyIndex, bCipherMethod, baICV, baInData and the PIN options into a
 * request buffer, sends it, and then unpacks the reply. The reply buffer holds the key serial
 * number at offset 0 and the result data at offset baKSNLen. The lengths of both come back in
 * iaBufLen. Results stay in baKSN and baOutData until a later operation replaces them.
 */
package CTOS;

import android.app.Activity;
import android.os.RemoteException;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * CtKMS2Dukpt class
 */
public class CtKMS2Dukpt extends CtKMS2FixedKey
{
    /**
     * Log tag
     */
    private static final String TAG = "KMS2Dukpt Class";
    /**
     * Use the current key Enable/Disable
     */
    private boolean boIsUseCurrentKey = false;
    /**
     * Key Serial Number or Derivation ID
     */
    private byte[] baKSN = new byte[0];

    /**
     * Constructor of CtKMS2Dukpt
     */
    public CtKMS2Dukpt()
    {
        super();
    }

    /**
     * Constructor of CtKMS2Dukpt
     */
    public CtKMS2Dukpt (int keyset, int keyindex) throws CtKMS2Exception
    {
        super(keyset, keyindex);
    }

    /**
     * Select key index and key set index
     *
     * @param   int  iKeySet                Key Container index
     *
     * @param   int iKeyIndex               Key Index
     *
     * @return  void
     */
    @Override
    public void selectKey (int iKeySet, int iKeyIndex) throws CtKMS2Exception
    {
        super.selectKey(iKeySet,iKeyIndex);
    }

    /**
     * Use the current key Enable/Disable
     *
     * @param   boolean  isUse              true : use current key
     *
     * @return  void
     */
    public final void isUseCurrentKey(boolean isUse)
    {
        // The flag is written as one byte, 0x01 or 0x00, right after the cipher method in both
        // request buffers.
        boIsUseCurrentKey = isUse;
    }

    /**
     * Get Key Serial Number or Derivation ID
     *
     * @param 	void
     *
     * @return 	byte[]                       Key Serial Number or Derivation ID
     */
    public final byte[] getKSN()
    {
        // Returns the stored array itself. It starts empty and is replaced only when an operation
        // reports a positive serial-number length.
        return baKSN;
    }

    /**
     * To check a given key is valid
     *
     * @param 	void
     *
     * @return 	boolean                       true    :   key is enabled
     *                                        false   :   DUKPT key expired
     */
    public final boolean isEnable() throws CtKMS2Exception
    {
        // Only the return code decides the result; the serial number written into baOutBuf is
        // thrown away.
        int rtn = 0;
        byte[] baOutBuf = new byte[baKSNLen];
        int[] iaBufLen = new int[1];
        try
        {
            rtn = mService.dukptGetKSN(iKeySet ,iKeyIndex ,baOutBuf ,iaBufLen);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, e.toString());
            rtn = CtKMS2Exception.SYSTEM_ERROR;
        }
        // OK gives true and DUKPT_KEY_EXPIRED gives false. Any other code throws, including
        // SYSTEM_ERROR after a RemoteException.
        if(rtn == CtKMS2Exception.OK)
            return true;
        else if(rtn == CtKMS2Exception.DUKPT_KEY_EXPIRED)
            return false;
        else
            throw new CtKMS2Exception(rtn);
    }

    /**
     * Use a key to generate a MAC in DUKPT Format
     *
     * @param 	void
     *
     * @return 	void
     */
    @Override
    public final void generateMAC() throws CtKMS2Exception
    {
        int rtn = 0;
        // Slot 0 receives the serial-number length and slot 1 receives the result-data length.
        int[] iaBufLen = new int[2];
        byte[] baInBuf = generateBinderBuffer();
        byte[] baOutBuff = new byte[baOutBuffLen];

        try
        {
            rtn = mService.mac(baInBuf ,baOutBuff , iaBufLen);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, e.toString());
        }
        if(rtn != CtKMS2Exception.OK)
            throw new CtKMS2Exception(rtn);
        // A reply with either length at zero counts as a failure. If the remote call threw, rtn is
        // still 0 and both lengths are still 0, so this branch throws SYSTEM_ERROR.
        if((iaBufLen[0] > 0) && (iaBufLen[1] > 0))
        {
            // The data is read from the fixed offset baKSNLen, whatever serial-number length came
            // back. For example, if baKSNLen were 10 and the lengths were 10 and 8, the serial
            // number would be bytes 0 to 9 and the data bytes 10 to 17.
            baKSN = Arrays.copyOfRange( baOutBuff, 0, iaBufLen[0]);
            baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen+iaBufLen[1]);
        }
        else
            throw new CtKMS2Exception(CtKMS2Exception.SYSTEM_ERROR);
    }

    /**
     * Use a key to encrypt input data
     *
     * @param 	void
     *
     * @return 	void
     */
    @Override
    public final void dataEncrypt() throws CtKMS2Exception
    {
        int rtn = 0;
        int[] iaBufLen = new int[2];
        byte[] baInBuf = generateBinderBuffer();
        byte[] baOutBuff = new byte[baOutBuffLen];
        try
        {
            // Request and reply use the same layout as generateMAC: serial number at offset 0,
            // data at offset baKSNLen.
            rtn = mService.dataEncrypt(baInBuf ,baOutBuff , iaBufLen);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, e.toString());
        }
        if(rtn != CtKMS2Exception.OK)
            throw new CtKMS2Exception(rtn);
        if((iaBufLen[0] > 0) && (iaBufLen[1] > 0))
        {
            baKSN = Arrays.copyOfRange( baOutBuff, 0, iaBufLen[0]);
            baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen+iaBufLen[1]);
        }
        else
            throw new CtKMS2Exception(CtKMS2Exception.SYSTEM_ERROR);
    }

    /**
     * Use a key to decrypt the encrypted input data
     *
     * @param 	void
     *
     * @return 	void
     */
    @Override
    public final void dataDecrypt() throws CtKMS2Exception
    {
        int rtn = 0;
        int[] iaBufLen = new int[2];
        byte[] baInBuf = generateBinderBuffer();
        byte[] baOutBuff = new byte[baOutBuffLen];
        try
        {
            // Same exchange and unpacking as dataEncrypt, except the service decrypts baInData.
            rtn = mService.dataDecrypt(baInBuf ,baOutBuff , iaBufLen);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, e.toString());
        }
        if(rtn != CtKMS2Exception.OK)
            throw new CtKMS2Exception(rtn);
        if((iaBufLen[0] > 0) && (iaBufLen[1] > 0))
        {
            baKSN = Arrays.copyOfRange( baOutBuff, 0, iaBufLen[0]);
            baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen+iaBufLen[1]);
        }
        else
            throw new CtKMS2Exception(CtKMS2Exception.SYSTEM_ERROR);
    }

    /**
     * Start virtual pin with default PIN pad
     *
     * @param   Activity activity 					The activity which you want to create new virtual key pad.
     *
     * @param   int layoutID                		The layout which you want to put virtual key pad on it.
     *
     * @return 	void
     */
    @Override
    public void startVirtualPin (Activity activity, int layoutID) throws CtKMS2Exception
    {
        int rtn = 0;
        // The activity and layout are checked before any view is created. A nonzero code becomes
        // the exception's error code.
        rtn = VirtualPin_ParamsCheck(activity, layoutID);
        if(rtn != 0)
            throw new CtKMS2Exception(rtn);
        // The default pad supplies the 16 key values and their location rows that go into the
        // request.
        DefaultVirtualPINPad pinPad = new DefaultVirtualPINPad(activity, layoutID);
        // The service fills three length slots, but only slots 0 and 1 are read below.
        int[] iaBufLen = new int[3];
        byte[] baInBuf = generateVirtualPINBinderBuffer(pinPad.getPINPadBody() ,pinPad.getPINPadLocation());
        byte[] baOutBuff = new byte[baOutBuffLen];
        try
        {
            // The callback is set on mRemote before the PIN request is sent.
            mRemote.setCallback(callback);
            rtn = mService.getVirtualPin(baInBuf ,baOutBuff ,iaBufLen);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, e.toString());
            rtn = CtKMS2Exception.SYSTEM_ERROR;
        }
        // The pad's views are removed before rtn is checked, so they are also cleared when the
        // service fails or the call throws.
        pinPad.removeAllView(activity);
        if(rtn != 0)
            throw new CtKMS2Exception(rtn);
        // Unlike the crypto operations, a zero length is not an error here. Each output is
        // replaced only when its length is positive, so a zero serial-number length leaves the
        // earlier baKSN in place.
        if(iaBufLen[0] > 0)
            baKSN = Arrays.copyOfRange(baOutBuff, 0, iaBufLen[0]);
        if(iaBufLen[1] > 0)
            baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen+iaBufLen[1]);
    }

    /**
     * Start virtual pin with customize PIN pad
     *
     * @param   CtKMS2VirtualPINPad objVirtualPINPad 	The customize PIN pad content.
     *
     * @return 	void
     */
    @Override
    public void startVirtualPin (CtKMS2VirtualPINPad objVirtualPINPad) throws CtKMS2Exception
    {
        int rtn = 0;
        // Every key with a value other than 83 needs a positive width and height
        if(!(((objVirtualPINPad.VKBD_0.value == 83)     ||  ((objVirtualPINPad.VKBD_0.width > 0) && (objVirtualPINPad.VKBD_0.height > 0)))
                &&  ((objVirtualPINPad.VKBD_1.value == 83)  ||  ((objVirtualPINPad.VKBD_1.width > 0) && (objVirtualPINPad.VKBD_1.height > 0)))
                &&  ((objVirtualPINPad.VKBD_2.value == 83)  ||  ((objVirtualPINPad.VKBD_2.width > 0) && (objVirtualPINPad.VKBD_2.height > 0)))
                &&  ((objVirtualPINPad.VKBD_3.value == 83)  ||  ((objVirtualPINPad.VKBD_3.width > 0) && (objVirtualPINPad.VKBD_3.height > 0)))
                &&  ((objVirtualPINPad.VKBD_4.value == 83)  ||  ((objVirtualPINPad.VKBD_4.width > 0) && (objVirtualPINPad.VKBD_4.height > 0)))
                &&  ((objVirtualPINPad.VKBD_5.value == 83)  ||  ((objVirtualPINPad.VKBD_5.width > 0) && (objVirtualPINPad.VKBD_5.height > 0)))
                &&  ((objVirtualPINPad.VKBD_6.value == 83)  ||  ((objVirtualPINPad.VKBD_6.width > 0) && (objVirtualPINPad.VKBD_6.height > 0)))
                &&  ((objVirtualPINPad.VKBD_7.value == 83)  ||  ((objVirtualPINPad.VKBD_7.width > 0) && (objVirtualPINPad.VKBD_7.height > 0)))
                &&  ((objVirtualPINPad.VKBD_8.value == 83)  ||  ((objVirtualPINPad.VKBD_8.width > 0) && (objVirtualPINPad.VKBD_8.height > 0)))
                &&  ((objVirtualPINPad.VKBD_9.value == 83)  ||  ((objVirtualPINPad.VKBD_9.width > 0) && (objVirtualPINPad.VKBD_9.height > 0)))
                &&  ((objVirtualPINPad.VKBD_10.value == 83) ||  ((objVirtualPINPad.VKBD_10.width > 0) && (objVirtualPINPad.VKBD_10.height > 0)))
                &&  ((objVirtualPINPad.VKBD_11.value == 83) ||  ((objVirtualPINPad.VKBD_11.width > 0) && (objVirtualPINPad.VKBD_11.height > 0)))
                &&  ((objVirtualPINPad.VKBD_12.value == 83) ||  ((objVirtualPINPad.VKBD_12.width > 0) && (objVirtualPINPad.VKBD_12.height > 0)))
                &&  ((objVirtualPINPad.VKBD_13.value == 83) ||  ((objVirtualPINPad.VKBD_13.width > 0) && (objVirtualPINPad.VKBD_13.height > 0)))
                &&  ((objVirtualPINPad.VKBD_14.value == 83) ||  ((objVirtualPINPad.VKBD_14.width > 0) && (objVirtualPINPad.VKBD_14.height > 0)))
                &&  ((objVirtualPINPad.VKBD_15.value == 83) ||  ((objVirtualPINPad.VKBD_15.width > 0) && (objVirtualPINPad.VKBD_15.height > 0)))))
        {
            // The invalid pad is rejected before any request is built or sent. This variant
            // removes no views afterwards.
            rtn = CtKMS2Exception.PINPAD_WIDTH_HEIGHT_NULL;
            throw new CtKMS2Exception(rtn);
        }
        int[] iaBufLen = new int[3];
        byte[] baInBuf = generateVirtualPINBinderBuffer(objVirtualPINPad.getPINPadBody() ,objVirtualPINPad.getPINPadLocation());
        byte[] baOutBuff = new byte[baOutBuffLen];
        try
        {
            mRemote.setCallback(callback);
            rtn = mService.getVirtualPin(baInBuf ,baOutBuff ,iaBufLen);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, e.toString());
            rtn = CtKMS2Exception.SYSTEM_ERROR;
        }
        if(rtn != 0)
            throw new CtKMS2Exception(rtn);
        if(iaBufLen[0] > 0)
            baKSN = Arrays.copyOfRange(baOutBuff, 0, iaBufLen[0]);
        if(iaBufLen[1] > 0)
            baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen+iaBufLen[1]);
    }

    /////////////////////////////////////////////////////////////////////////////////////

    private byte[] generateBinderBuffer()
    {
        // The 11 fixed bytes are version 1, key set 2, key index 2, cipher method 1, flag 1, zero
        // byte 1, ICV length 1 and data length 2. For example, an 8-byte ICV with 16 bytes of data
        // gives 35 bytes.
        int buffSize = 11 + baICV.length + baInData.length;
        Sub_lib sub_lib = new Sub_lib();
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        byteBuffer.put(bVersion);
        // Each int32toUshortByteArray call adds 2 bytes, which matches the counts used in
        // buffSize.
        byteBuffer.put(sub_lib.int32toUshortByteArray(iKeySet));
        byteBuffer.put(sub_lib.int32toUshortByteArray(iKeyIndex));
        byteBuffer.put(bCipherMethod);
        byteBuffer.put(boIsUseCurrentKey?(byte)0x01:(byte)0x00);
        // A fixed zero byte always follows the current-key flag.
        byteBuffer.put((byte) 0);
        if((baICV != null)&&(baICV.length > 0))
        {
            // The ICV length takes a single byte, while the input-data length after it takes 2
            // bytes.
            byteBuffer.put((byte) baICV.length);
            byteBuffer.put(baICV);
        }
        else
            byteBuffer.put((byte) 0);
        if ((baInData!=null)&&(baInData.length > 0))
        {
            byteBuffer.put(sub_lib.int32toUshortByteArray(baInData.length));
            byteBuffer.put(baInData);
        }
        else
            byteBuffer.put(sub_lib.int32toUshortByteArray(0));
        return byteBuffer.array();
    }

    private byte[] generateVirtualPINBinderBuffer(byte pins[] ,int locations[][])
    {
        // Each location entry takes 2 bytes, and the size of the whole table is taken from the
        // first row's length. With 16 pins and 16 rows of 4 entries, this adds 16 + 128 bytes to
        // 23 plus the input-data length.
        int buffSize = 23 + baInData.length + pins.length + (locations.length * locations[0].length) * 2;
        Sub_lib sub_lib = new Sub_lib();
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        // This buffer starts with the constant 0x05 instead of the bVersion field used by
        // generateBinderBuffer.
        byteBuffer.put((byte)0x05);
        byteBuffer.put(sub_lib.int32toUshortByteArray(iKeySet));
        byteBuffer.put(sub_lib.int32toUshortByteArray(iKeyIndex));
        byteBuffer.put(bCipherMethod);
        byteBuffer.put(boIsUseCurrentKey?(byte)0x01:(byte)0x00);
        byteBuffer.put((byte) 0);
        byteBuffer.put(bPinBlockType);
        byteBuffer.put(bPinDigitMaxLen);
        byteBuffer.put(bPinDigitMinLen);
        if ((baInData!=null)&&(baInData.length > 0))
        {
            // Here the input-data length is a single byte, not the 2-byte length used in
            // generateBinderBuffer.
            byteBuffer.put((byte) baInData.length);
            byteBuffer.put(baInData);
        }
        else
            byteBuffer.put((byte) 0);
        byteBuffer.put(bEncryptedBlockLength);
        byteBuffer.put(bNullPIN);
        // Both timeouts are packed with int32toByteArray rather than the 2-byte form used for the
        // key location.
        byteBuffer.put(sub_lib.int32toByteArray(iTimeout));
        byteBuffer.put(sub_lib.int32toByteArray(iFirstKeyEntryTimeout));

        // The loop needs at least 16 pins and 16 location rows of at least 4 entries each, or
        // indexing throws. Each key is written as its value byte followed by four 2-byte location
        // numbers.
        for(int x=0;x<16;x++)
        {
            byteBuffer.put(pins[x]);
            for(int y=0;y<4;y++)
            {
                byteBuffer.put(sub_lib.int32toUshortByteArray(locations[x][y]));
            }
        }
        // The backing array of the heap buffer is returned whole, including any space the loop
        // left unwritten.
        return byteBuffer.array();
    }
}
