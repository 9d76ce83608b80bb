/*
 * Reads and writes bytes of a user data area kept by the KMS2 service, with a flag sent as 1 for
 * the common area and 0 otherwise. The binder is looked up once in the constructor, the same way
 * as in CtKMS2System. Each call maps a RemoteException to SYSTEM_ERROR and any non-zero service
 * code to CtKMS2Exception.
 */
package CTOS;

import android.binder.aidl.IKMS2API;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;

public class CtKMS2UserData
{
   private static final String TAG = "KMS2UserData Class";
	
   private IKMS2API mService;

   static final String SERVICE_NAME = "android.binder.kms2";
   
   public CtKMS2UserData()
   {
	   getAPIService();
   }
   
   /**
    * The service fills outBuf in place. The offset is passed through unchecked, so range errors
    * come back as service codes.
    */
   public final byte[] read(boolean isCommon, int offset, int length) throws CtKMS2Exception
   {
      int rtn = 0;
      int isFromCommon = 0;
      byte[] outBuf;
      
      // A negative length fails with INVALID_PARA. Zero still goes to the service, and an empty
      // array comes back on success.
      if(length < 0)
      {
         throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
      }
      
      outBuf = new byte[length];
      
      if(isCommon)
      {
         isFromCommon = 0x01;
      }
      else
      {
         isFromCommon = 0x00;
      }
      try {
         rtn = mService.userDataRead(isFromCommon, offset, outBuf, length);
       }
       catch(RemoteException e) {
         Log.e(TAG, e.toString());   
         rtn = CtKMS2Exception.SYSTEM_ERROR;
       }
      
      if(rtn != 0)
      {
         throw new CtKMS2Exception(rtn);
      }
      
      return(outBuf);
   }

   public final void write(boolean isCommon, int offset, byte[] inBuf) throws CtKMS2Exception
   {
      int rtn = 0;
      int isToCommon = 0;

      try {
         // Null or empty input fails with INVALID_PARA before the service is called.
         if( (inBuf == null) || (inBuf.length <= 0) )
         {
            // Thrown inside the try but not caught there, because only RemoteException is handled.
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
         }

         if(isCommon)
         {
            isToCommon = 0x01;
         }
         else
         {
            isToCommon = 0x00;
         }
         // The whole array is written, and its full length is sent as the write length.
         rtn = mService.userDataWrite(isToCommon, offset, inBuf, inBuf.length);
      }
      catch(RemoteException e) {
         Log.e(TAG, e.toString());   
         rtn = CtKMS2Exception.SYSTEM_ERROR;
      }
      if(rtn != 0)
      {
         throw new CtKMS2Exception(rtn);
      }
   }
   
   /**
    * On failure mService stays null and only a log line records it.
    */
   private void getAPIService()
   {
      Log.i(TAG, "getKMS2APIService");
      IBinder service = null;
      Class serviceManager;
      Method getService;
      
      try
      {
         serviceManager = Class.forName("android.os.ServiceManager");
      
         getService =
         serviceManager.getMethod("getService", String.class);
      
         service = (IBinder) getService.invoke(null, SERVICE_NAME);
      }
      catch (Exception e)
      {
         Log.e(TAG, e.toString());
      }
   
      if (service != null)
      {
         mService = IKMS2API.Stub.asInterface(service);
         Log.i(TAG, "Find KMS2 binder");
      }
      else
      {
         Log.e(TAG, "Service is null.");
      }
   }   
}
