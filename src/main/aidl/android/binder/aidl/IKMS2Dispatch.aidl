package android.binder.aidl;

/** The KMS2 dispatch service, registered as "android.binder.kms2dispatch". */
interface IKMS2Dispatch {
    int dispatch(in byte[] baInBuf, out byte[] baOutBuf, out int[] iaOutBufLen);
}
