package CTOS;

import android.binder.aidl.IKMS2API;
import android.binder.aidl.IKMS2Remote;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The CtKMS2Key class implements the Key's method
 *
 */
public class CtKMS2Key {

    /**
     * Set by getAPIService; stays null when the lookup fails.
     */
    protected IKMS2API mService;		// Aidl service
    protected IKMS2Remote mRemote;		// Aidl remote
    private static final String TAG = "KMS2Key Class";

    static final String SERVICE_NAME	= "android.binder.kms2";
    static final String CALLBACK_SERVICE_NAME = "android.binder.kms2callback";


    /**
     * Output buffers are baKSNLen + baMAXDataLen = 20 + 2038 = 2058 bytes, and results are read
     * after the first 20.
     */
    protected static final int baKSNLen = 20;
    protected static final int baMAXDataLen = 2038;
    protected static final int baOutBuffLen = 2058;

    //Key type.
    private static final byte TYPE_3DES			=	0x01;
    private static final byte TYPE_3DES_DUKPT	=	0x02;
    //Key attribute.
    private static final int ATTR_PIN			=	0x01;
    private static final int ATTR_MAC			=	0x02;
    private static final int ATTR_ENCRYPT		=	0x04;
    private static final int ATTR_DECRYPT		=	0x08;
    private static final int ATTR_KBPK			=	0x10;
    private static final int ATTR_KBEK			=	0x20;
    private static final int ATTR_MASTERKEY		=	0x40;
    private static final int ATTR_SK_ENCRYPT	=	0x80;

    // Key's index information.
    protected int iKeySet;
    protected int iKeyIndex;
    // Key's information.
    private byte bKeyVersion;
    private byte bKeyType;
    private int iKeyAttribute;
    private short sKeyLength;
    private byte[] baCV;

    /**
     * Creates a new instance of CtKMS2Key
     */
    public CtKMS2Key() {
        // This constructor selects no key. Set and index stay 0 and the key info stays zeroed,
        // with baCV null, until selectKey is called.
        this.getAPIService();
        this.getCallbackService();
        iKeySet = 0;
        iKeyIndex = 0;
        bKeyType = 0x00;
        bKeyVersion = 0x00;
        iKeyAttribute = 0x00;
        sKeyLength = 0x00;
        baCV =null;
    }

    /**
     * Creates a new instance of CtKMS2Key with KeySet and KeyIndex
     *
     * @param iKeySet
     * 		The set of key
     * @param iKeyIndex
     *		The index of key
     * @throws CtKMS2Exception
     * 		The exception of KMS2 process
     */
    public CtKMS2Key(int iKeySet, int iKeyIndex) throws CtKMS2Exception {
        // The services must be looked up first because selectKey queries mService.
        this.getAPIService();
        this.getCallbackService();
        bKeyType = 0x00;
        bKeyVersion = 0x00;
        iKeyAttribute = 0x00;
        sKeyLength = 0x00;
        baCV =null;
        this.selectKey(iKeySet, iKeyIndex);
    }

    /**
     * Select the KeySet and Key Index
     *
     * @param iKeySet
     * 		The set of the selected key
     * @param iKeyIndex
     *		The index of the selected key
     * @throws CtKMS2Exception
     * 		The exception of KMS2 process
     */
    public void selectKey(int iKeySet, int iKeyIndex) throws CtKMS2Exception {
        // The new set and index are stored before the query. When the query throws, the object
        // keeps them alongside the previous key's info.
        this.iKeySet = iKeySet;
        this.iKeyIndex = iKeyIndex;
        this.getKeyInfo();
    }
    /**
     * Get the information of the selected key: Key type, Key version, Key attribute, Key length and CV.
     * @throws CtKMS2Exception
     * 		The exception of KMS2 process
     */
    private final void getKeyInfo() throws CtKMS2Exception {
        int rtn = 0;
        Sub_lib sub_lib=new Sub_lib();
        // The 11-byte reply is [0] type, [1] version, [2..5] attribute, [6..7] length and [8..10]
        // CV. The fields are assigned only after a zero return.
        byte[] baOutBuf = new byte[11];
        try {
            rtn = mService.getKeyinfo(iKeySet,iKeyIndex,baOutBuf);
        }catch (RemoteException e) {
            Log.e(TAG, e.toString());
            rtn = CtKMS2Exception.SYSTEM_ERROR;
        }
        //Throw the exception while fail.
        if (rtn !=0) throw new CtKMS2Exception(rtn);
        //Set the return KMS2 informaion.
        bKeyType = baOutBuf[0];
        bKeyVersion = baOutBuf[1];
        iKeyAttribute = sub_lib.byteArraytoInt32(baOutBuf, 2);
        sKeyLength = sub_lib.byteArraytoShort16(baOutBuf, 6);
        baCV =Arrays.copyOfRange(baOutBuf, 8, 8+3 );
    }
    /**
     * To Get the key set
     * @return int
     * 		The set of key.
     */
    public int getKeySet()
    {
        return iKeySet;
    }
    /**
     * To Get the key index
     * @return int
     * 		The index of key.
     */
    public int getKeyIndex()
    {
        return iKeyIndex;
    }
    /**
     * To Get the key version
     * @return byte
     * 		The version of key.
     */
    public byte getKeyVersion()
    {
        return bKeyVersion;
    }
    /**
     * To Get the key type
     * @return byte
     * 		The type of key.
     */
    public byte getKeyType()
    {
        return bKeyType;
    }
    /**
     * To Get the key attribute
     * @return int
     *      The attribute of key.
     */
    public int getKeyAttribute()
    {
        return iKeyAttribute;
    }

    /**
     * To Get the Key length
     * @return int
     * 		The length of key.
     */
    public int getKeyLength()
    {
        return sKeyLength;
    }

    /**
     * To Get the key CV
     * @param length
     *     		Get the N length data from the key.
     * @return byte[]
     * 		The CV of key, at most 3 bytes.
     */
    public byte[] getCV(int length)
    {
        // The length is clamped to 0..3: getCV(2) gives the first two CV bytes, and getCV(5) gives
        // all three.
        if (length >= 3)
            return Arrays.copyOfRange(baCV,0,3);
        else if (length <= 0)
            return new byte[0];
        else
            return Arrays.copyOfRange(baCV, 0, length);
    }
    /**
     * Get the KMS2 service.
     */
    private void getAPIService() {
        IBinder b = null;
        Log.i(TAG, "getKMS2APIService");
        try {
            // ServiceManager is not part of the public SDK, so it is reached through reflection.
            // Because getService is static, invoke takes no target object.
            Method get = Class.forName ("android.os.ServiceManager").getMethod ("getService", String.class);
            b = (IBinder) get.invoke (null, SERVICE_NAME);
        }
        catch (Exception e) {
            Log.e (TAG, e.toString ());
        }
        // Any lookup failure is only logged and leaves mService null.
        if (b != null) {
            mService = IKMS2API.Stub.asInterface(b);
            Log.i (TAG, "Find KMS2 binder");
        }
        else {
            Log.e (TAG, "Service is null.");
        }
    }

    /**
     * Get the KMS2 callback service.
     */
    private void getCallbackService() {
        IBinder b = null;
        Log.i(TAG, "getKMS2CallbackService");
        try {
            Method get = Class.forName ("android.os.ServiceManager").getMethod ("getService", String.class);
            b = (IBinder) get.invoke (null, CALLBACK_SERVICE_NAME);
        }
        catch (Exception e) {
            Log.e (TAG, e.toString ());
        }
        // Any lookup failure is only logged and leaves mRemote null.
        if (b != null) {
            mRemote = IKMS2Remote.Stub.asInterface(b);
            Log.i (TAG, "Find KMS2Remote binder");
        }
        else {
            Log.e (TAG, "Service is null.");
        }
    }
}
