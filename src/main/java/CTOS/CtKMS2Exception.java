package CTOS;

import android.binder.aidl.IKMS2Dispatch;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Carries a KMS2 return code and a readable status. Each instance also looks up the dispatch
 * service so that log() can ask it for an error message.
 */
public class CtKMS2Exception extends Exception
{
    /**
     * Log tag
     */
    private static final String TAG = "CtKMS2Exception";

    /**
     * KMS2Dispatch binder service
     */
    private IKMS2Dispatch mService;
    /**
     * This is the name passed to ServiceManager.getService for the binder lookup.
     */
    static final String SERVICE_NAME = "android.binder.kms2dispatch";
    private String status, log;
    private int istatus;

    public static final int OK = 0; /** function successful **/

    // General Status
    public static final int INVALID_PARA = 10497; /** invalid parameter **/
    public static final int FAIL = 10498; /** failure **/
    public static final int SYSTEM_ERROR = 10499; /** system error **/
    public static final int NOT_OWNER = 10500; /** caller is not the owner **/
    public static final int KEY_NOT_EXIST = 10501; /** key location contain no key **/
    public static final int KEYTYPE_INCORRECT = 10502; /** key type incorrect **/
    public static final int KEY_NOT_ALLOWED = 10503; /** key not allowed **/
    public static final int KEY_VERIFY_INCORRECT = 10504; /** key verify incorrect **/
    public static final int NOT_SUPPORTED = 10505; /** not supported **/

    /**
     * Codes 10506-10508 and 10514 have no constant, so they fall to the default status.
     */
    public static final int INSUFFICIENT_BUFFER = 10509; /** input buffer is insufficient **/
    public static final int DUKPT_KEY_NOT_GENERATED = 10510; /** dukpt key not generated **/
    public static final int GET_PIN_ABORT = 10511; /** when doing "get virtual pin" operation **/
    public static final int GET_PIN_TIMEOUT = 10512; /** when doing "get virtual pin" operation **/
    public static final int GET_PIN_NULL_PIN = 10513; /** when doing "get virtual pin" operation **/
    public static final int KEY_VALUE_NOT_UNIQUE = 10515; /** key value not unique **/
    public static final int KEY_TYPE_NOT_MATCH = 10516; /** key type not match **/
    public static final int DUKPT_KEY_EXPIRED = 10517; /** when doing "get ksn" operation for dukpt key **/
    public static final int PURPOSE_NOT_UNIQUE = 10518; /** purpose not unique **/
    public static final int PINPAD_WIDTH_HEIGHT_NULL = 10519; /** when Virtual PIN Pad Status Invalid **/

    public CtKMS2Exception(int rtn)
    {
        // Runs a binder lookup on every construction. If it fails, mService stays null and only
        // log() depends on it.
        getAPIService();
        istatus = rtn;
        switch(rtn)
        {
            case INVALID_PARA:
                status = "KMS2 INVALID PARA";
                break;
            case FAIL:
                status = "KMS2 FAIL";
                break;
            case SYSTEM_ERROR:
                status = "KMS2 SYSTEM ERROR";
                break;
            case NOT_OWNER:
                status = "KMS2 NOT OWNER";
                break;
            case KEY_NOT_EXIST:
                status = "KMS2 KEY NOT EXIST";
                break;
            case KEYTYPE_INCORRECT:
                status = "KMS2 KEY TYPE INCORRECT";
                break;
            case KEY_NOT_ALLOWED:
                status = "KMS2 KEY NOT ALLOWED";
                break;
            case KEY_VERIFY_INCORRECT:
                status = "KMS2 KEY VERIFY INCORRECT";
                break;
            case NOT_SUPPORTED:
                status = "KMS2 NOT SUPPORTED";
                break;
            case INSUFFICIENT_BUFFER:
                status = "KMS2 INSUFFICIENT BUFFER";
                break;
            case DUKPT_KEY_NOT_GENERATED:
                status = "KMS2 DUKPT KEY NOT GENERATED";
                break;
            case GET_PIN_ABORT:
                status = "KMS2 GET PIN ABORT";
                break;
            case GET_PIN_TIMEOUT:
                status = "KMS2 GET PIN TIMEOUT";
                break;
            case GET_PIN_NULL_PIN:
                status = "KMS2 GET PIN NULL PIN";
                break;
            case KEY_VALUE_NOT_UNIQUE:
                status = "KMS2 KEY VALUE NOT UNIQUE";
                break;
            case KEY_TYPE_NOT_MATCH:
                status = "KMS2 KEY TYPE NOT MATCH";
                break;
            case DUKPT_KEY_EXPIRED:
                status = "KMS2 DUKPT KEY EXPIRED";
                break;
            case PURPOSE_NOT_UNIQUE:
                status = "KMS2 PURPOSE NOT UNIQUE";
                break;
            case PINPAD_WIDTH_HEIGHT_NULL:
                status = "KMS2 PINPAD WIDTH OR HEIGHT NULL";
                break;
            // Unknown codes, including OK, get a generic status, but getError still returns the
            // raw code.
            default:
                Log.e(TAG, String.format("rtn = %d", rtn));
                status = "KMS2 Exception Default";
                break;
        }
    }

    public void showStatus()
    {
        Log.e(TAG, this.status);
    }

    public int getError()
    {
        return istatus;
    }

    public String log()
    {
        byte in[] = generateLogBinderBuffer();
        // The reported length must fit in the 2046 bytes after the 2-byte length field, or
        // building the String throws. The text is decoded with the platform default charset.
        byte[] baOutBuf = new byte[2048];
        int[] iaOutBufLen = new int[1];
        Sub_lib sub_lib = new Sub_lib();

        try
        {
            // The return code is ignored. With no dispatch service, or if the call fails, the
            // message is read from the zero-filled buffer.
            if (mService != null) mService.dispatch(in,baOutBuf,iaOutBufLen);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, e.toString());
        }
        // Output starts with a 2-byte message length followed by the message text
        return "Error_Message: " + new String(baOutBuf,2 , sub_lib.byteArraytoShort16(baOutBuf,0));
    }

    /**
     * The request is only the 2-byte function ID 2. No error code from this exception is sent.
     */
    private byte[] generateLogBinderBuffer()
    {
        int buffSize = 2;
        Sub_lib sub_lib = new Sub_lib();
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        int functionID = 2;

        byteBuffer.put(sub_lib.int32toUshortByteArray(functionID));

        return byteBuffer.array();
    }

    private byte[] generateLogDetailBinderBuffer()
    {
        int buffSize = 2;
        Sub_lib sub_lib = new Sub_lib();
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        int functionID = 3;

        byteBuffer.put(sub_lib.int32toUshortByteArray( functionID));

        return byteBuffer.array();
    }

    /**
     * Gets the current KMS2Dispatch service
     *
     */
    private void getAPIService()
    {
        IBinder binder = null;
        Log.i(TAG, "getKMS2DispatchService");
        try
        {
            // ServiceManager is not in the public SDK, so it is reached through reflection.
            // getService is static, so invoke takes no receiver object.
            Method method = Class.forName("android.os.ServiceManager").getMethod("getService",String.class);
            binder = (IBinder) method.invoke(null,SERVICE_NAME);
        }
        catch (Exception e)
        {
            // Any lookup failure is only logged, so the constructor still completes.
            Log.e(TAG, e.toString());
        }
        if(binder != null)
        {
            mService = IKMS2Dispatch.Stub.asInterface(binder);
            Log.i(TAG, "Find KMS2Dispatch binder");
        }
        else
        {
            Log.e(TAG, "Service is null.");
        }
    }
}
