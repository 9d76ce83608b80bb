package android.binder.aidl;

/** The terminal's KMS2 service, registered as "android.binder.kms2". */
interface IKMS2API {
    int getKMS2LibVersion(out byte[] baOutBuff, out int[] iaBufLen);
    int init();
    int checkAllKey();
    int deleteAllKey();
    int checkKey(int iKeySet, int iKeyIndex);
    int deleteKey(int iKeySet, int iKeyIndex);
    int swapKey(int iSrc1KeySet, int iSrc1KeyIndex, int iSrc2KeySet, int iSrc2KeyIndex);
    int getKeyinfo(int iKeySet, int iKeyIndex, out byte[] baOutBuf);
    int writeKeyByTR31(in byte[] baInBuf);
    int writeKeyByCKBB(in byte[] baInBuf);
    int mac(in byte[] baInBuf, out byte[] baOutBuf, out int[] iaBufLen);
    int dataEncrypt(in byte[] baInBuf, out byte[] baOutBuf, out int[] iaBufLen);
    int dataDecrypt(in byte[] baInBuf, out byte[] baOutBuf, out int[] iaBufLen);
    int getVirtualPin(in byte[] baInBuf, out byte[] baOutBuf, out int[] iaBufLen);
    int dukptGetKSN(int iKeySet, int iKeyIndex, out byte[] baOutBuf, out int[] iaBufLen);
    int userDataRead(int isCommon, int offset, out byte[] baOutBuf, int length);
    int userDataWrite(int isCommon, int offset, in byte[] baInBuf, int length);
}
