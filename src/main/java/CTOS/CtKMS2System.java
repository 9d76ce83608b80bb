/*
 * Wraps device-wide key store actions and PIN pad preferences. The constructor looks up the KMS2
 * binder once through android.os.ServiceManager. Each key method then makes one mService call,
 * maps a RemoteException to SYSTEM_ERROR and throws CtKMS2Exception for any non-zero code. The PIN
 * sound, pad moving and scrambling settings never touch the service: each setter reads config.txt
 * from the current application's private files as JSON, changes one key and writes the whole
 * object back, and the static getters read the same file and fall back to a fixed default.
 */
package CTOS;

import android.app.Application;
import android.binder.aidl.IKMS2API;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class CtKMS2System
{
   private static final String TAG = "KMS2System Class";

   /**
    * Stays null when the constructor's lookup finds no binder; construction still succeeds in that
    * case.
    */
   private IKMS2API mService;

   /**
    * Name passed to ServiceManager.getService; CtKMS2UserData looks up the same name.
    */
   static final String SERVICE_NAME = "android.binder.kms2";
   
   public CtKMS2System()
   {
       getAPIService();
   }
   
   /**
    * The service writes the version text into a 128-byte buffer and its length into iaBufLen[0].
    * Only that many bytes are decoded, with the platform default charset. Example: a length of 6
    * keeps bytes 0 to 5 and ignores the rest.
    */
   public final String getKMS2LibVersion() throws CtKMS2Exception
   {
      byte[] baOutBuff = new byte[128];
      int []iaBufLen   = new int[1];
      int rtn = 0;
      
      try {
         rtn = mService.getKMS2LibVersion(baOutBuff, iaBufLen);
      }
      catch(RemoteException e) {
         Log.e(TAG, e.toString());   
         rtn = CtKMS2Exception.SYSTEM_ERROR;
      }

      if(rtn != 0)
      {
         throw new CtKMS2Exception(rtn);
      }
      
      return(new String(baOutBuff, 0, iaBufLen[0]));
   }

   public final void init() throws CtKMS2Exception
   {
      int rtn = 0;

      try {
         rtn = mService.init();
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

   public final void checkAllKey() throws CtKMS2Exception
   {
      int rtn = 0;

      try {
         rtn = mService.checkAllKey();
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

   public final void deleteAllKey() throws CtKMS2Exception
   {
      int rtn = 0;

      try {
         rtn = mService.deleteAllKey();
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
    * The key set and index are passed through without a range check, so any rejection comes back
    * as a service code; deleteKey and swapKey behave the same way.
    */
   public final void checkKey(int ikeyset, int ikeyindex) throws CtKMS2Exception
   {
      int rtn = 0;

      try {
         rtn = mService.checkKey(ikeyset, ikeyindex);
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

   public final void deleteKey(int ikeyset, int ikeyindex) throws CtKMS2Exception
   {
      int rtn = 0;

      try {
         rtn = mService.deleteKey(ikeyset, ikeyindex);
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

   public final void swapKey(int iSrc1KeySet, int iSrc1KeyIndex, int iSrc2KeySet, int iSrc2KeyIndex) throws CtKMS2Exception
   {
      int rtn = 0;

      try {
         rtn = mService.swapKey(iSrc1KeySet, iSrc1KeyIndex, iSrc2KeySet, iSrc2KeyIndex);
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
    * Works as read-modify-write, so other settings already in config.txt are kept because
    * getConfig loads them first. The value is stored as the string "true" or "false", not as a
    * JSON boolean, and that string is what the getter returns. If the file could not be read, the
    * write replaces it with an object holding only this key.
    */
   public final void setPINSound(boolean enabled) throws CtKMS2Exception
   {
      int rtn = 0;
      JSONObject joConfig = getConfig();
      
      try 
      {
         if(enabled)
         {
            joConfig.put("PINSound", "true");
         }
         else
         {
            joConfig.put("PINSound", "false");
         }
         
         // setConfig reports failure as a return code instead of throwing, so the code is rethrown
         // below.
         rtn = setConfig(joConfig);
      }
      catch(JSONException e)
      {
         throw new CtKMS2Exception(CtKMS2Exception.SYSTEM_ERROR);
      }
   
      if(rtn != 0)
      {
         throw new CtKMS2Exception(rtn);
      }      
   }
   
   /**
    * Static, so it needs no service lookup. It returns "true" when the key is absent or config.txt
    * is missing or unreadable, because getConfig then gives an empty object.
    */
   public static final String getPINSound()
   {
      JSONObject joConfig = getConfig();
      
      try 
      {
         return(joConfig.getString("PINSound"));
      }
      catch(JSONException e)
      {
         return("true");
      }
   }
   
   public final void setPINPADMoving(boolean enabled) throws CtKMS2Exception
   {
      int rtn = 0;
      JSONObject joConfig = getConfig();
      
      try 
      {
         if(enabled)
         {
            joConfig.put("PINPADMoving", "true");
         }
         else
         {
            joConfig.put("PINPADMoving", "false");
         }
         
         rtn = setConfig(joConfig);
      }
      catch(JSONException e)
      {
         throw new CtKMS2Exception(CtKMS2Exception.SYSTEM_ERROR);
      }
   
      if(rtn != 0)
      {
         throw new CtKMS2Exception(rtn);
      }      
   }

   /**
    * Defaults to "false" when unset, while the sound and scrambling getters default to "true".
    */
   public static final String getPINPADMoving()
   {
      JSONObject joConfig = getConfig();
      
      try 
      {
         return(joConfig.getString("PINPADMoving"));
      }
      catch(JSONException e)
      {
         return("false");
      }
   }

   public final void setPINScrambling(boolean enabled) throws CtKMS2Exception
   {
      int rtn = 0;
      JSONObject joConfig = getConfig();
      
      try 
      {
         if(enabled)
         {
            joConfig.put("PINScrambling", "true");
         }
         else
         {
            joConfig.put("PINScrambling", "false");
         }
         
         rtn = setConfig(joConfig);
      }
      catch(JSONException e)
      {
         throw new CtKMS2Exception(CtKMS2Exception.SYSTEM_ERROR);
      }
   
      if(rtn != 0)
      {
         throw new CtKMS2Exception(rtn);
      }      
   }
   
   public static final String getPINScrambling()
   {
      JSONObject joConfig = getConfig();
      
      try 
      {
         return(joConfig.getString("PINScrambling"));
      }
      catch(JSONException e)
      {
         return("true");
      }
   }

	/**
	 * android.os.ServiceManager is not part of the public SDK, so it is found by name and
	 * getService is called through reflection; any failure along the way is only logged.
	 * asInterface wraps the binder as IKMS2API for the typed calls.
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

			getService = serviceManager.getMethod(
				"getService",
				String.class);

			// getService is static, so invoke takes no receiver object.
			service = (IBinder)getService.invoke(
				null,
				SERVICE_NAME);
		}
		catch(Exception e)
		{
			Log.e(TAG, e.toString());
		}

		if(service != null)
		{
			mService = IKMS2API.Stub.asInterface(service);
			Log.i(TAG, "Find KMS2 binder");
		}
		else
		{
			Log.e(TAG, "Service is null.");
		}
	}

   /**
    * Finds the running Application through ActivityThread.currentApplication by reflection,
    * because no Context is passed in. The number returned by available() is taken as the file
    * size, read in one call and decoded with the default charset. A zero size, a missing file,
    * text that is not valid JSON or any other exception all give an empty object, so callers never
    * see a read error.
    */
   private static final JSONObject getConfig()
   {
      FileInputStream fin;
      String result = "";
      
      int length;
      byte[] buffer;
      
      Application application = null;

      try
      {
         Class activityThread = Class.forName("android.app.ActivityThread");
            
         application = (Application) activityThread.getMethod("currentApplication").invoke(null);

         fin = application.getApplicationContext().openFileInput("config.txt");
         length = fin.available();
                  
         //No File
         if(length == 0)
         {
            fin.close();
            return(new JSONObject());
         }
         
         buffer = new byte[length];
         fin.read(buffer);
         fin.close();
      
         result = new String(buffer);
         
         JSONObject joConfig = new JSONObject(result);      
         return(joConfig);
      }
      catch(Exception e)
      {
         return(new JSONObject());
      }
   }

   /**
    * Overwrites config.txt completely with the object's JSON text. Returns 0 on success and
    * SYSTEM_ERROR on any exception instead of throwing.
    */
   private static final int setConfig(JSONObject joConfig)
   {
      Application application = null;
      
      try
      {
         Class activityThread = Class.forName("android.app.ActivityThread");

         application = (Application) activityThread.getMethod("currentApplication").invoke(null);

         Context ctx = application.getApplicationContext();
         
         FileOutputStream fout = ctx.openFileOutput("config.txt", Context.MODE_PRIVATE);         
         
         byte[] bytes = joConfig.toString().getBytes();
         fout.write(bytes);
         fout.close();
         
         return(0);
      }
      catch(Exception e)
      {
         return(CtKMS2Exception.SYSTEM_ERROR);
      }    
   }
   
}
