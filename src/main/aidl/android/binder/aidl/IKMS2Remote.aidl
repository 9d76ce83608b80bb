package android.binder.aidl;

import android.binder.aidl.IKMS2Callback;

/** The KMS2 service's callback registry, registered as "android.binder.kms2callback". */
interface IKMS2Remote {
    void setCallback(IKMS2Callback callback);
}
