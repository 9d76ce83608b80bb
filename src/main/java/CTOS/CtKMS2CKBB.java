package CTOS;

import android.os.RemoteException;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * CtKMS2CKBB class
 */
public class CtKMS2CKBB extends CtKMS2Key
{
    /**
     * Log tag
     */
    private static final String TAG = "KMS2CKBB Class";
    /**
     * KMSAPI package version
     */
    private byte bVersion = 0;
    /**
     * Key Container index of the encryption key
     */
    private int iEncryptionKeySet = 0;
    /**
     * Key index in the Key Container of the encryption key
     */
    private int iEncryptionKeyIndex = 0;
    /**
     * Cardholder Key Bundle Block
     */
    private byte[] baCKBBKeyBlock = new byte[0];

    /**
     * Constructor of CtKMS2CKBB
     */
    public CtKMS2CKBB()
    {
        super();
    }

    /**
     * Constructor of CtKMS2CKBB
     */
    public CtKMS2CKBB (int iKeySet, int iKeyIndex) throws CtKMS2Exception
    {
        super(iKeySet,iKeyIndex);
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
    public void selectKey(int iKeySet, int iKeyIndex) throws CtKMS2Exception
    {
        super.selectKey(iKeySet,iKeyIndex);
    }

    /**
     * Set encryption key Location
     *
     * @param   int  iKeySet                Key Container Index
     *
     * @param   int iKeyIndex               Key Index
     *
     * @return  void
     */
    public final void setKeyLocation(int iKeySet, int iKeyIndex)
    {
        // Not the inherited iKeySet and iKeyIndex, which are the ones selectKey sets.
        iEncryptionKeySet = iKeySet;
        iEncryptionKeyIndex = iKeyIndex;
    }

    /**
     * Set Cardholder Key Bundle Block content(Array)
     *
     * @param  byte[]  baCKBBIn             New CKBB content
     *
     * @return  void
     */
    public final void setCKBBKeyBlock(byte[] baCKBBIn)
    {
         // Keeps the caller's array itself, not a copy, so any change to it before writeKey is
         // what gets sent.
         this.baCKBBKeyBlock = baCKBBIn;
    }

    /**
     * Set Cardholder Key Bundle Block content(Array copy)
     *
     * @param  byte[]  baCKBBIn             Array containing the CKBB content
     *
     * @param  int  iKBBBlockStart          Cardholder Key Bundle Block start position in baCKBBIn
     *
     * @param  int  iKBBBlockLength         Cardholder Key Bundle Block length
     *
     * @return  void
     */
    public final void setCKBBKeyBlock (byte[] baCKBBIn, int iKBBBlockStart, int iKBBBlockLength)
    {
        // Copies only the given range. A range running past the end of baCKBBIn is padded with
        // zero bytes. A start outside the array or a negative length throws.
        this.baCKBBKeyBlock = Arrays.copyOfRange(baCKBBIn,iKBBBlockStart,iKBBBlockStart+iKBBBlockLength);
    }

    /**
     * Load the key by using Cardholder Key Bundle Block
     *
     * @param void
     *
     * @return 	void
     */
    public final void writeKey() throws CtKMS2Exception
    {
        int rtn = 0;
        byte in[] = generateBinderBuffer();
        try
        {
            rtn = mService.writeKeyByCKBB(in);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, e.toString());
            rtn = CtKMS2Exception.SYSTEM_ERROR;
        }
        if(rtn != 0)
            throw new CtKMS2Exception(rtn);
    }

    /////////////////////////////////////////////////////////////////////////////////////

    private byte[] generateBinderBuffer()
    {
        // The header is 11 bytes: 1 version byte, four 2-byte key indexes and a 2-byte block
        // length. For example, a 40-byte block gives a 51-byte buffer.
        int buffSize = 11 + ((baCKBBKeyBlock != null) ? baCKBBKeyBlock.length : 0);
        Sub_lib sub_lib = new Sub_lib();
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);

        byteBuffer.put(bVersion);
        // The encryption key location from setKeyLocation goes first, then the key chosen with
        // selectKey.
        byteBuffer.put(sub_lib.int32toUshortByteArray(iEncryptionKeySet));
        byteBuffer.put(sub_lib.int32toUshortByteArray(iEncryptionKeyIndex));
        byteBuffer.put(sub_lib.int32toUshortByteArray(super.iKeySet));
        byteBuffer.put(sub_lib.int32toUshortByteArray(super.iKeyIndex));
        // An empty block is sent as a zero length with no data bytes after it.
        if ((baCKBBKeyBlock!=null)&&(baCKBBKeyBlock.length > 0))
        {
            byteBuffer.put(sub_lib.int32toUshortByteArray(baCKBBKeyBlock.length));
            byteBuffer.put(baCKBBKeyBlock);
        }
        else
            byteBuffer.put(sub_lib.int32toUshortByteArray(0));
        return byteBuffer.array();
    }
}
