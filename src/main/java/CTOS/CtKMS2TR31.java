package CTOS;

import android.os.RemoteException;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Writes a key to the KMS2 service from the key block held in baTR31KeyBlock.
 */
public class CtKMS2TR31 extends CtKMS2Key
{
	private static final String TAG = "KMS2TR31 Class";

	/**
	 * These fields hide the superclass fields of the same name. setKeyLocation sets these, not the
	 * superclass pair.
	 */
	protected byte bVersion     = 0;
        protected int iKeySet	    = 0;
        protected int iKeyIndex	    = 0;
        protected byte[] baTR31KeyBlock = new byte[0];

	public CtKMS2TR31()
	{
		//Do Super(Nothing)
	}

	public CtKMS2TR31(int keyset, int keyindex) throws CtKMS2Exception
	{
		//Do Super
		super(keyset, keyindex);
	}

	@Override
	public void selectKey(int iKeySet, int iKeyIndex) throws CtKMS2Exception
	{
		//Do Super
		super.selectKey(iKeySet, iKeyIndex);
	}

	private byte[] generateBinderBuffer()
	{
		Sub_lib sub_lib = new Sub_lib();

		// 11 fixed bytes: 1 version, four 2-byte key fields and a 2-byte block length. This
		// class's pair goes first, then the superclass pair. A null block is sent as an empty one.
		int buffSize = 11 + ((baTR31KeyBlock != null) ? baTR31KeyBlock.length : 0);

		ByteBuffer byteBuffer;
		byteBuffer = ByteBuffer.allocate(buffSize);

		//Assign bVersion
		byteBuffer.put(bVersion);

		//Assign iTR31KeySet
		byteBuffer.put(sub_lib.int32toUshortByteArray(iKeySet));

		//Assign iTR31KeyIndex
		byteBuffer.put(sub_lib.int32toUshortByteArray(iKeyIndex));

		//Assign iKeySet
		byteBuffer.put(sub_lib.int32toUshortByteArray(super.iKeySet));

		//Assign iKeyIndex
		byteBuffer.put(sub_lib.int32toUshortByteArray(super.iKeyIndex));

		//Assign baTR31KeyBlock
		if((baTR31KeyBlock != null) && (baTR31KeyBlock.length > 0))
		{
			byteBuffer.put(sub_lib.int32toUshortByteArray(baTR31KeyBlock.length)); //Assign iLen
			byteBuffer.put(baTR31KeyBlock);
		}
		else
		{
			byteBuffer.put(sub_lib.int32toUshortByteArray(0)); //Assign iLen
		}

		return(byteBuffer.array());
	}

	public void setKeyLocation(int iKeySet, int iKeyIndex)
	{
		this.iKeySet = iKeySet;
		this.iKeyIndex = iKeyIndex;
	}

	public void setTR31KeyBlock(byte[] src)
	{
		// Keeps the caller's array rather than a copy.
		baTR31KeyBlock = src;
	}

	public void setTR31KeyBlock(byte[] src, int from, int KeyBlockLength)
	{
		baTR31KeyBlock = Arrays.copyOfRange(src, from, from + KeyBlockLength);
	}

	public void writeKey() throws CtKMS2Exception
	{
		int rtn = 0;

		byte[] baInBuf;

		//Generate InBuffer
		baInBuf = generateBinderBuffer();

		try
		{
			rtn = mService.writeKeyByTR31(baInBuf);
		}
		catch(RemoteException e)
		{
			Log.e(TAG, e.toString());
			rtn = CtKMS2Exception.SYSTEM_ERROR;
		}

		//Check Return code
		if(rtn != 0)
		{
			throw new CtKMS2Exception(rtn);
		}
	}
}
