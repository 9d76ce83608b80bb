/*
 * Sends MAC, encrypt, decrypt and virtual PIN requests for the selected key to the KMS2 service,
 * and adds the SK bytes to each request. Each operation packs inherited key settings and baSK into
 * a flat byte buffer and passes it to mService along with an output buffer and a length array. A
 * non-zero return code or a RemoteException becomes a CtKMS2Exception. On success, the result
 * bytes start baKSNLen bytes into the output buffer and are copied into baOutData. Choose the key
 * location (keyed constructor or selectKey) and set SK before running an operation, because the
 * buffer is built from the current field values at call time.
 */
package CTOS;

import android.app.Activity;
import android.os.RemoteException;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2MKSK extends CtKMS2FixedKey
{
	private static final String TAG = "KMS2MKSK Class";

	/**
	 * Starts as an empty array, so a request built before setSK carries a zero SK length and no SK
	 * body.
	 */
	private byte[] baSK     = new byte[0];

	/**
	 * Leaves the key location to be chosen later through selectKey.
	 */
	public CtKMS2MKSK()
	{
		//Do Super(Nothing)
	}

	public CtKMS2MKSK(int keyset, int keyindex) throws CtKMS2Exception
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

	/**
	 * Builds the request for MAC, encrypt and decrypt in this order: version, key set, key index,
	 * cipher method, a block-mode byte fixed at 0, then SK, ICV and InData, each preceded by its
	 * length. SK and ICV lengths are cast to one byte, while the InData length goes through
	 * int32toUshortByteArray like the key fields.
	 */
	private byte[] generateBinderBuffer()
	{
		
		// The 11 fixed bytes are five single bytes (version, cipher method, block mode, SK length,
		// ICV length) plus three int32toUshortByteArray fields (key set, key index, InData
		// length), which adds up when each of those yields two bytes. Example: a 16-byte SK,
		// 8-byte ICV and 32-byte InData give 11 + 56 = 67 bytes.
		int buffSize = 11 + baSK.length + baICV.length + baInData.length;
	
		Sub_lib sub_lib = new Sub_lib();
		
		ByteBuffer byteBuffer;
		// The size must match the bytes put exactly: unused space stays zero and is still returned
		// by array(), and putting more than allocated throws BufferOverflowException.
		byteBuffer = ByteBuffer.allocate(buffSize);

		//Assign bVersion
		byteBuffer.put(bVersion);

		//Assign iKeySet
		byteBuffer.put(sub_lib.int32toUshortByteArray(iKeySet));

		//Assign iKeyIndex
		byteBuffer.put(sub_lib.int32toUshortByteArray(iKeyIndex));

		//Assign bCipherMethod
		byteBuffer.put(bCipherMethod);
		
		//Assign bBlockMode
		byteBuffer.put((byte) 0);

		//Assign baSK
		if((baSK != null) && (baSK.length > 0))
		{
			// An empty SK is sent as a lone zero length byte with no body, and ICV below follows
			// the same rule.
			byteBuffer.put((byte) baSK.length); //Assign iLen
			byteBuffer.put(baSK);
		}
		else
		{
			byteBuffer.put((byte) 0); //Assign iLen
		}
		
		//Assign baICV
		if((baICV != null) && (baICV.length > 0))
		{
			byteBuffer.put((byte) baICV.length); //Assign iLen
			byteBuffer.put(baICV);
		}
		else
		{
			byteBuffer.put((byte) 0); //Assign iLen
		}
		
		//Assign baInData
		if((baInData != null) && (baInData.length > 0))
		{
			// InData uses the wider ushort length field, unlike SK and ICV.
			byteBuffer.put(sub_lib.int32toUshortByteArray(baInData.length)); //Assign iLen
			byteBuffer.put(baInData);
		}
		else
		{
			byteBuffer.put(sub_lib.int32toUshortByteArray(0)); //Assign iLen
		}

		return(byteBuffer.array());
	}

	/**
	 * Builds the getVirtualPin request: the same key header as generateBinderBuffer with version
	 * fixed at 0x05 and no ICV, then SK, PIN block type, digit max and min lengths, InData with a
	 * one-byte length, encrypted block length, null-PIN flag, two timeouts and 16 pad entries.
	 * pins needs at least 16 entries and locations at least 16 rows of at least 4 values, or the
	 * loop throws ArrayIndexOutOfBoundsException.
	 */
	private byte[] generateVirtualPINBinderBuffer(byte[] pins, int[][] locations)
	{
	
		// The variable part is InData, SK, one byte per pin and two per location value. With 16
		// pins and a 16 by 4 location table, that is 16 + 128 = 144 bytes plus InData and SK.
		// locations[0] is read, so the table must have at least one row.
		int buffSize = 23 + baInData.length + baSK.length + pins.length + locations.length * locations[0].length * 2;
		
		Sub_lib sub_lib = new Sub_lib();
		
		int i,j;
		
		ByteBuffer byteBuffer;
		byteBuffer = ByteBuffer.allocate(buffSize);

		//Assign bVersion
		byteBuffer.put((byte) 0x05);

		//Assign iKeySet
		byteBuffer.put(sub_lib.int32toUshortByteArray(iKeySet));

		//Assign iKeyIndex
		byteBuffer.put(sub_lib.int32toUshortByteArray(iKeyIndex));

		//Assign bCipherMethod
		byteBuffer.put(bCipherMethod);
		
		//Assign bBlockMode
		byteBuffer.put((byte) 0);
		
		//Assign baSK
		if((baSK != null) && (baSK.length > 0))
		{
			byteBuffer.put((byte) baSK.length); //Assign iLen
			byteBuffer.put(baSK);
		}
		else
		{
			byteBuffer.put((byte) 0); //Assign iLen
		}
		
		byteBuffer.put(bPinBlockType);
		byteBuffer.put(bPinDigitMaxLen);
		byteBuffer.put(bPinDigitMinLen);
		
		//Assign baInData
		if((baInData != null) && (baInData.length > 0))
		{
			// Here the InData length is a single byte, unlike the ushort used in
			// generateBinderBuffer.
			byteBuffer.put((byte) baInData.length); //Assign iLen
			byteBuffer.put(baInData);
		}
		else
		{
			byteBuffer.put((byte) 0); //Assign iLen
		}
		
		byteBuffer.put(bEncryptedBlockLength);
		
		byteBuffer.put(bNullPIN);
		
		// Both timeouts use int32toByteArray rather than the ushort form used for key fields.
		byteBuffer.put(sub_lib.int32toByteArray(iTimeout));
		byteBuffer.put(sub_lib.int32toByteArray(iFirstKeyEntryTimeout));
		
		// Entries are interleaved: pins[0] and locations[0][0..3], then pins[1] and
		// locations[1][0..3], and so on up to index 15.
		for(i=0;i<16;i++)
		{
			byteBuffer.put(pins[i]);

			for(j=0;j<4;j++)
			{
				byteBuffer.put(sub_lib.int32toUshortByteArray(locations[i][j]));
			}
		}

		return(byteBuffer.array());
	}

	/**
	 * Keeps the caller's array itself, so later changes to that array show up in the next request.
	 */
	public final void setSK(byte[] SK)
	{
		baSK    = SK;
	}

	/**
	 * Copies SKLength bytes starting at from. Arrays.copyOfRange throws if from is negative or
	 * past the end, and pads with zeros when from + SKLength runs past the array. Example: from 4
	 * and length 16 on a 24-byte array copy bytes 4 to 19.
	 */
	public final void setSK(byte[] SK, int from, int SKLength)
	{
		baSK    = Arrays.copyOfRange(SK, from, from + SKLength);
	}
	
	/**
	 * The service reports the result length in iaBufLen[1], and the result starts after baKSNLen
	 * bytes of the output buffer. When iaBufLen[1] is 0, baOutData keeps whatever it held before.
	 */
	@Override
	public final void generateMAC() throws CtKMS2Exception
	{
		int rtn = 0;
		int [] iaBufLen;

		byte[] baInBuf;
		byte[] baOutBuff;
		
		//Allocate iaBufLen
		iaBufLen  = new int[2];

		//Generate InBuffer
		baInBuf = generateBinderBuffer();
		
		//Allocate OutBuffer
		baOutBuff = new byte[baOutBuffLen];
		
		// A RemoteException is turned into SYSTEM_ERROR, so transport and service failures both
		// leave through the single CtKMS2Exception throw below.
		try {
			//Call mac
			rtn = mService.mac(baInBuf, baOutBuff, iaBufLen);
		        }
		catch(RemoteException e) {
			Log.e(TAG, e.toString());
			rtn = CtKMS2Exception.SYSTEM_ERROR;
	        }

		//Check Return code
		if (rtn != 0) {
			throw new CtKMS2Exception(rtn);
	        }
		else {
			//Resolve MAC value to dedicated variable 
			if(iaBufLen[1] > 0) {
				// Example: with baKSNLen 10 and iaBufLen[1] 8, bytes 10 to 17 of baOutBuff become
				// baOutData.
				baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen + iaBufLen[1]);
			}
	        }
	}
	
	/**
	 * Same flow as generateMAC, but calls mService.dataEncrypt and applies the same offset and
	 * length rules to baOutData.
	 */
	@Override
	public final void dataEncrypt() throws CtKMS2Exception
	{
                int rtn = 0;
		int [] iaBufLen;

		byte[] baInBuf;
		byte[] baOutBuff;
		
		//Allocate iaBufLen
		iaBufLen  = new int[2];

		//Generate InBuffer
		baInBuf = generateBinderBuffer();

		//Allocate OutBuffer
		baOutBuff = new byte[baOutBuffLen];
		
		try {
			//Call dataEncrypt
			rtn = mService.dataEncrypt(baInBuf, baOutBuff, iaBufLen);
		        }
		catch(RemoteException e) {
			Log.e(TAG, e.toString());
			rtn = CtKMS2Exception.SYSTEM_ERROR;
	        }

		//Check Return code
		if (rtn != 0) {
			throw new CtKMS2Exception(rtn);
	        }
		else {
			//Resolve Output value to dedicated variable 
			if(iaBufLen[1] > 0) {
				baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen + iaBufLen[1]);
			}
	        }
	}

	/**
	 * Same flow as dataEncrypt, but calls mService.dataDecrypt.
	 */
	@Override
	public final void dataDecrypt() throws CtKMS2Exception
	{
		int rtn = 0;
		int [] iaBufLen;

		byte[] baInBuf;
		byte[] baOutBuff;
		
		//Allocate iaBufLen
		iaBufLen  = new int[2];

		//Generate InBuffer
		baInBuf = generateBinderBuffer();

		//Allocate OutBuffer
		baOutBuff = new byte[baOutBuffLen];
		
		try {
			//Call dataDecrypt
			rtn = mService.dataDecrypt(baInBuf, baOutBuff, iaBufLen);
		        }
		catch(RemoteException e) {
			Log.e(TAG, e.toString());
			rtn = CtKMS2Exception.SYSTEM_ERROR;
	        }

		//Check Return code
		if (rtn != 0) {
			throw new CtKMS2Exception(rtn);
	        }
		else {
			//Resolve Output value to dedicated variable 
			if(iaBufLen[1] > 0) {
				baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen + iaBufLen[1]);
			}
	        }
	}

	//Virtual PIN entry using the default PIN pad built from the given layout
	@Override
	public void startVirtualPin(Activity activity, int layoutID) throws CtKMS2Exception
	{
		// VirtualPin_ParamsCheck must return 0 before any pad is built; a non-zero code is thrown
		// unchanged.
		int rtn = 0;

		//Parameter check
		rtn = VirtualPin_ParamsCheck(activity, layoutID);

		if(rtn != 0)
		{
			throw new CtKMS2Exception(rtn);
		}
		else
		{
			// The default pad built from the layout supplies the pad bytes and location table, and
			// the request loop reads 16 entries from them.
			DefaultVirtualPINPad pinPad = new DefaultVirtualPINPad( activity, layoutID );

			int [] iaBufLen;

			byte[] baInBuf;
			byte[] baOutBuff;
			
			//Allocate iaBufLen
			iaBufLen  = new int[3];

			//Generate InBuffer
			baInBuf = generateVirtualPINBinderBuffer(pinPad.getPINPadBody(), pinPad.getPINPadLocation());

			//Allocate OutBuffer
			baOutBuff = new byte[baOutBuffLen];
			
			// The callback is registered on mRemote before getVirtualPin, so it is in place while
			// the service runs entry. If setCallback throws RemoteException, getVirtualPin is
			// skipped.
			try {
				//Set Callback
				mRemote.setCallback(callback);
				
				//Call getVirtualPin
				rtn = mService.getVirtualPin(baInBuf, baOutBuff, iaBufLen);
			        }
			catch(RemoteException e) {
				Log.e(TAG, e.toString());
				rtn = CtKMS2Exception.SYSTEM_ERROR;
		        }

			// Runs after a successful call and after a RemoteException, so the pad views are
			// removed before any error code is thrown.
			pinPad.removeAllView( activity );

			//Check Return code
			if (rtn != 0) {
				throw new CtKMS2Exception(rtn);
		        }
			else {
				//Resolve Output value to dedicated variable 
				if(iaBufLen[1] > 0) {
					baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen + iaBufLen[1]);
				}
		        }
		}
	}
	
	//Virtual PIN entry using a caller-supplied PIN pad
	@Override
	public void startVirtualPin(CtKMS2VirtualPINPad objVirtualPINPad) throws CtKMS2Exception
	{
		int rtn = 0;

		//Every key other than value 0x53 needs a positive width and height
		if(((objVirtualPINPad.VKBD_0.value != 0x53) && ((objVirtualPINPad.VKBD_0.width <= 0) || (objVirtualPINPad.VKBD_0.height <= 0))) 
			|| ((objVirtualPINPad.VKBD_1.value != 0x53) && ((objVirtualPINPad.VKBD_1.width <= 0) || (objVirtualPINPad.VKBD_1.height <= 0)))
			|| ((objVirtualPINPad.VKBD_2.value != 0x53) && ((objVirtualPINPad.VKBD_2.width <= 0) || (objVirtualPINPad.VKBD_2.height <= 0)))
			|| ((objVirtualPINPad.VKBD_3.value != 0x53) && ((objVirtualPINPad.VKBD_3.width <= 0) || (objVirtualPINPad.VKBD_3.height <= 0)))
			|| ((objVirtualPINPad.VKBD_4.value != 0x53) && ((objVirtualPINPad.VKBD_4.width <= 0) || (objVirtualPINPad.VKBD_4.height <= 0)))
			|| ((objVirtualPINPad.VKBD_5.value != 0x53) && ((objVirtualPINPad.VKBD_5.width <= 0) || (objVirtualPINPad.VKBD_5.height <= 0)))
			|| ((objVirtualPINPad.VKBD_6.value != 0x53) && ((objVirtualPINPad.VKBD_6.width <= 0) || (objVirtualPINPad.VKBD_6.height <= 0)))
			|| ((objVirtualPINPad.VKBD_7.value != 0x53) && ((objVirtualPINPad.VKBD_7.width <= 0) || (objVirtualPINPad.VKBD_7.height <= 0)))
			|| ((objVirtualPINPad.VKBD_8.value != 0x53) && ((objVirtualPINPad.VKBD_8.width <= 0) || (objVirtualPINPad.VKBD_8.height <= 0)))
			|| ((objVirtualPINPad.VKBD_9.value != 0x53) && ((objVirtualPINPad.VKBD_9.width <= 0) || (objVirtualPINPad.VKBD_9.height <= 0)))
			|| ((objVirtualPINPad.VKBD_10.value != 0x53) && ((objVirtualPINPad.VKBD_10.width <= 0) || (objVirtualPINPad.VKBD_10.height <= 0))) 
			|| ((objVirtualPINPad.VKBD_11.value != 0x53) && ((objVirtualPINPad.VKBD_11.width <= 0) || (objVirtualPINPad.VKBD_11.height <= 0)))
			|| ((objVirtualPINPad.VKBD_12.value != 0x53) && ((objVirtualPINPad.VKBD_12.width <= 0) || (objVirtualPINPad.VKBD_12.height <= 0)))
			|| ((objVirtualPINPad.VKBD_13.value != 0x53) && ((objVirtualPINPad.VKBD_13.width <= 0) || (objVirtualPINPad.VKBD_13.height <= 0)))
			|| ((objVirtualPINPad.VKBD_14.value != 0x53) && ((objVirtualPINPad.VKBD_14.width <= 0) || (objVirtualPINPad.VKBD_14.height <= 0)))
			|| ((objVirtualPINPad.VKBD_15.value != 0x53) && ((objVirtualPINPad.VKBD_15.width <= 0) || (objVirtualPINPad.VKBD_15.height <= 0))))
		{
			// The error does not say which key failed, and nothing is sent to the service.
			rtn = CtKMS2Exception.PINPAD_WIDTH_HEIGHT_NULL;
			throw new CtKMS2Exception(rtn);
		}
		else
		{
			int [] iaBufLen;

			byte[] baInBuf;
			byte[] baOutBuff;
			
			//Allocate iaBufLen
			iaBufLen  = new int[3];

			//Generate InBuffer
			baInBuf = generateVirtualPINBinderBuffer(objVirtualPINPad.getPINPadBody(), objVirtualPINPad.getPINPadLocation());

			//Allocate OutBuffer
			baOutBuff = new byte[baOutBuffLen];
			
			// Uses the same callback-then-call order as the Activity overload, but no pad views
			// are removed here; the caller's pad stays as it is.
			try {
				//Set Callback
				mRemote.setCallback(callback);
				
				//Call getVirtualPin
				rtn = mService.getVirtualPin(baInBuf, baOutBuff, iaBufLen);
			        }
			catch(RemoteException e) {
				Log.e(TAG, e.toString());
				rtn = CtKMS2Exception.SYSTEM_ERROR;
		        }

			//Check Return code
			if (rtn != 0) {
				throw new CtKMS2Exception(rtn);
		        }
			else {
				//Resolve Output value to dedicated variable 
				if(iaBufLen[1] > 0) {
					baOutData = Arrays.copyOfRange(baOutBuff, baKSNLen, baKSNLen + iaBufLen[1]);
				}
		        }
		}
	}
}
