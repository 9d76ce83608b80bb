/*
 * The stand-in of the terminal's KMS2 service, used by the tests and the example only: the
 * terminal's own service is not here. It registers its binders with Robolectric's service manager
 * and does the work for real with javax.crypto; keys and user data are kept in memory.
 */
package kms2;

import static CTOS.CtKMS2Exception.*;

import android.binder.aidl.IKMS2API;
import android.binder.aidl.IKMS2Callback;
import android.binder.aidl.IKMS2Dispatch;
import android.binder.aidl.IKMS2Remote;
import android.os.RemoteException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.robolectric.shadows.ShadowServiceManager;

public class KMS2Device
{
    public static final int ATTR_PIN = 0x01;
    public static final int ATTR_MAC = 0x02;
    public static final int ATTR_ENCRYPT = 0x04;
    public static final int ATTR_DECRYPT = 0x08;
    public static final int ATTR_KBPK = 0x10;
    public static final int ATTR_KBEK = 0x20;
    public static final int ATTR_MASTERKEY = 0x40;

    private static final byte TYPE_3DES = 1;
    private static final byte TYPE_3DES_DUKPT = 2;
    // Byte of each key half that the DUKPT variants xor with 0xFF.
    private static final int PIN_VARIANT = 7;
    private static final int MAC_VARIANT = 6;
    private static final int DATA_VARIANT = 5;
    private static final String VERSION = "KMS2 stand-in 1.0";

    private static final class Slot
    {
        byte type = TYPE_3DES;
        byte version;
        int attribute;
        byte[] key;     // the IPEK of a DUKPT key
        byte[] ksn;
        boolean generated;
    }

    private static final class Failure extends Exception
    {
        final int code;

        Failure(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    private interface Call
    {
        void run() throws Failure, RemoteException;
    }

    private final Map<Integer, Slot> slots = new HashMap<Integer, Slot>();
    private final byte[] ownData = new byte[1024];
    private final byte[] commonData = new byte[1024];
    private final ArrayDeque<Character> presses = new ArrayDeque<Character>();
    private IKMS2Callback callback;
    private String lastError = "";

    /** Registers a new device's binders under the service names the library looks up. */
    public static KMS2Device install()
    {
        KMS2Device device = new KMS2Device();
        ShadowServiceManager.addBinderService("android.binder.kms2", IKMS2API.class, device.api);
        ShadowServiceManager.addBinderService("android.binder.kms2callback", IKMS2Remote.class, device.remote);
        ShadowServiceManager.addBinderService("android.binder.kms2dispatch", IKMS2Dispatch.class, device.dispatch);
        return device;
    }

    /** A fixed TDES key, as put in at the factory. */
    public void putKey(int set, int index, int attribute, byte[] key)
    {
        Slot slot = new Slot();
        slot.attribute = attribute;
        slot.key = key.clone();
        slots.put(id(set, index), slot);
    }

    /** A DUKPT key: its initial key and initial key serial number, as put in at the factory. */
    public void putDukptKey(int set, int index, int attribute, byte[] ipek, byte[] ksn)
    {
        putKey(set, index, attribute, ipek);
        Slot slot = slots.get(id(set, index));
        slot.type = TYPE_3DES_DUKPT;
        slot.ksn = ksn.clone();
    }

    /** Queues the key values that the next PIN entry touches, one character a key. */
    public void press(String keys)
    {
        for (char key : keys.toCharArray()) presses.add(key);
    }

    private static int id(int set, int index)
    {
        return (set << 16) | index;
    }

    private static ByteBuffer le(byte[] buffer)
    {
        return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] take(ByteBuffer buffer, int length)
    {
        byte[] out = new byte[length];
        buffer.get(out);
        return out;
    }

    /** Runs one service call: a failure's code is the answer, and its message is kept for dispatch. */
    private int run(String name, Call call) throws RemoteException
    {
        try {
            call.run();
            return OK;
        } catch (Failure f) {
            lastError = name + ": " + f.getMessage();
            return f.code;
        } catch (BufferUnderflowException | IllegalArgumentException | IndexOutOfBoundsException e) {
            lastError = name + ": invalid parameter (" + e + ")";
            return INVALID_PARA;
        }
    }

    private Slot slot(int set, int index) throws Failure
    {
        Slot slot = slots.get(id(set, index));
        if (slot == null) throw new Failure(KEY_NOT_EXIST, "no key at set " + set + ", index " + index);
        return slot;
    }

    private static void need(Slot slot, int attribute) throws Failure
    {
        if ((slot.attribute & attribute) != attribute)
            throw new Failure(KEY_NOT_ALLOWED, String.format("the key's attribute 0x%02X lacks 0x%02X", slot.attribute, attribute));
    }

    /**
     * The key that does the work: the slot's own key, the session key under it, or the variant of
     * the DUKPT transaction key, whose KSN goes to offset 0 of the reply.
     */
    private byte[] workingKey(int set, int index, int attribute, byte[] sk, boolean useCurrentKey, int variant, byte[] out, int[] len) throws Failure
    {
        Slot slot = slot(set, index);
        if (sk.length > 0) {
            need(slot, ATTR_MASTERKEY);
            return KMS2Crypto.tdes(Cipher.DECRYPT_MODE, slot.key, null, sk);
        }
        need(slot, attribute);
        if (slot.type != TYPE_3DES_DUKPT) return slot.key;
        if (useCurrentKey) {
            if (!slot.generated) throw new Failure(DUKPT_KEY_NOT_GENERATED, "no transaction key yet");
        } else {
            int counter = unspentCounter(slot) + 1;
            slot.ksn[slot.ksn.length - 3] = (byte) ((slot.ksn[slot.ksn.length - 3] & 0xE0) | (counter >> 16));
            slot.ksn[slot.ksn.length - 2] = (byte) (counter >> 8);
            slot.ksn[slot.ksn.length - 1] = (byte) counter;
            slot.generated = true;
        }
        replyKsn(slot, out, len);
        return KMS2Crypto.variant(KMS2Crypto.dukptKey(slot.key, slot.ksn), variant);
    }

    /** The DUKPT key's counter, unless it is spent. */
    private static int unspentCounter(Slot slot) throws Failure
    {
        int counter = KMS2Crypto.dukptCounter(slot.ksn);
        if (counter >= 0x1FFFFF) throw new Failure(DUKPT_KEY_EXPIRED, "the KSN counter is spent");
        return counter;
    }

    /** The KSN at offset 0 of the reply, its length in len[0]. */
    private static void replyKsn(Slot slot, byte[] out, int[] len)
    {
        System.arraycopy(slot.ksn, 0, out, 0, slot.ksn.length);
        len[0] = slot.ksn.length;
    }

    private static void reply(byte[] result, byte[] out, int[] len)
    {
        System.arraycopy(result, 0, out, 20, result.length);
        len[1] = result.length;
    }

    /** The request of mac, dataEncrypt and dataDecrypt. */
    private static final class CipherRequest
    {
        final int set, index, method;
        final boolean useCurrentKey;
        final byte[] sk, icv, data;

        CipherRequest(byte[] in) throws Failure
        {
            ByteBuffer b = le(in);
            b.get();
            set = b.getShort() & 0xFFFF;
            index = b.getShort() & 0xFFFF;
            method = b.get();
            useCurrentKey = b.get() == 1;
            sk = take(b, b.get() & 0xFF);
            icv = take(b, b.get() & 0xFF);
            data = take(b, b.getShort() & 0xFFFF);
            if (icv.length != 0 && icv.length != 8) throw new Failure(INVALID_PARA, "the ICV is not 8 bytes");
            if (data.length == 0) throw new Failure(INVALID_PARA, "no data");
        }

        byte[] chain()
        {
            return icv.length > 0 ? icv : new byte[8];
        }
    }

    private byte[] cipherData(byte[] in, byte[] out, int[] len, int mode) throws Failure
    {
        CipherRequest r = new CipherRequest(in);
        if (r.data.length % 8 != 0) throw new Failure(INVALID_PARA, "the data is not a multiple of 8 bytes");
        if (r.method != 0 && r.method != 1) throw new Failure(NOT_SUPPORTED, "cipher method " + r.method);
        int attribute = mode == Cipher.ENCRYPT_MODE ? ATTR_ENCRYPT : ATTR_DECRYPT;
        byte[] key = workingKey(r.set, r.index, attribute, r.sk, r.useCurrentKey, DATA_VARIANT, out, len);
        return KMS2Crypto.tdes(mode, key, r.method == 0 ? null : r.chain(), r.data);
    }

    private byte[] mac(byte[] in, byte[] out, int[] len) throws Failure
    {
        CipherRequest r = new CipherRequest(in);
        if (r.method < 0 || r.method > 4) throw new Failure(NOT_SUPPORTED, "MAC method " + r.method);
        byte[] key = workingKey(r.set, r.index, ATTR_MAC, r.sk, r.useCurrentKey, MAC_VARIANT, out, len);
        byte[] data = Arrays.copyOf(r.data, (r.data.length + 7) / 8 * 8);
        if (r.method == 0) return KMS2Crypto.cbcLast(key, r.chain(), data);
        byte[] left = KMS2Crypto.half(key, 0);
        byte[] chain = KMS2Crypto.cbcLast(left, r.chain(), data);
        if (r.method == 2 || r.method == 3) return chain;
        // X9.19: the last block also goes through the right half, decrypting, then the left again.
        chain = KMS2Crypto.tdes(Cipher.DECRYPT_MODE, KMS2Crypto.half(key, 1), null, chain);
        return KMS2Crypto.tdes(Cipher.ENCRYPT_MODE, left, null, chain);
    }

    private void writeKeyBlock(byte[] in, boolean tr31) throws Failure
    {
        ByteBuffer b = le(in);
        b.get();
        Slot protecting = slot(b.getShort() & 0xFFFF, b.getShort() & 0xFFFF);
        int target = id(b.getShort() & 0xFFFF, b.getShort() & 0xFFFF);
        byte[] block = take(b, b.getShort() & 0xFFFF);
        need(protecting, tr31 ? ATTR_KBPK : ATTR_KBEK);
        slots.put(target, tr31 ? unwrapTR31(protecting.key, block) : unwrapCKBB(protecting.key, block));
    }

    /** CKBB: attribute(4) + the key under the protecting key, TDES-ECB + the clear key's CV(3). */
    private static Slot unwrapCKBB(byte[] kbek, byte[] block) throws Failure
    {
        Slot slot = new Slot();
        slot.attribute = le(block).getInt();
        slot.key = KMS2Crypto.tdes(Cipher.DECRYPT_MODE, kbek, null, Arrays.copyOfRange(block, 4, block.length - 3));
        if (slot.key.length == 0) throw new Failure(INVALID_PARA, "the block holds no key");
        if (!Arrays.equals(KMS2Crypto.checkValue(slot.key), Arrays.copyOfRange(block, block.length - 3, block.length)))
            throw new Failure(KEY_VERIFY_INCORRECT, "the key's check value does not match");
        return slot;
    }

    /**
     * TR-31 versions A and C, key variant binding: the key field is TDES-CBC under KBPK xor 0x45..
     * with the header's first 8 bytes as IV, and the MAC is TDES CBC-MAC under KBPK xor 0x4D..
     * over the header and the binary key field.
     */
    private static Slot unwrapTR31(byte[] kbpk, byte[] block) throws Failure
    {
        String text = new String(block, StandardCharsets.US_ASCII);
        if (text.length() < 40 || Integer.parseInt(text.substring(1, 5)) != text.length())
            throw new Failure(INVALID_PARA, "the block's length does not match its header");
        if (text.charAt(0) != 'A' && text.charAt(0) != 'C')
            throw new Failure(NOT_SUPPORTED, "TR-31 version " + text.charAt(0));
        byte[] header = Arrays.copyOf(block, 16);
        byte[] field = KMS2Crypto.hex(text.substring(16, text.length() - 8));
        byte[] mac = KMS2Crypto.cbcLast(KMS2Crypto.xor(kbpk, new byte[] {0x4D}), new byte[8],
                ByteBuffer.allocate(16 + field.length).put(header).put(field).array());
        if (!Arrays.equals(Arrays.copyOf(mac, 4), KMS2Crypto.hex(text.substring(text.length() - 8))))
            throw new Failure(KEY_VERIFY_INCORRECT, "the block's MAC does not match");

        Slot slot = new Slot();
        String usage = text.substring(5, 7);
        char mode = text.charAt(8);
        if (usage.equals("P0")) slot.attribute = ATTR_PIN;
        else if (usage.equals("M0") || usage.equals("M1") || usage.equals("M3")) slot.attribute = ATTR_MAC;
        else if (usage.equals("D0")) slot.attribute = mode == 'E' ? ATTR_ENCRYPT : mode == 'D' ? ATTR_DECRYPT : ATTR_ENCRYPT | ATTR_DECRYPT;
        else if (usage.equals("K0")) slot.attribute = ATTR_MASTERKEY;
        else if (usage.equals("K1")) slot.attribute = ATTR_KBPK;
        else throw new Failure(NOT_SUPPORTED, "key usage " + usage);
        slot.version = (byte) Integer.parseInt(text.substring(9, 11));

        byte[] clear = KMS2Crypto.tdes(Cipher.DECRYPT_MODE, KMS2Crypto.xor(kbpk, new byte[] {0x45}), Arrays.copyOf(header, 8), field);
        int length = ((clear[0] & 0xFF) << 8 | (clear[1] & 0xFF)) / 8;
        if (length == 0 || 2 + length > clear.length) throw new Failure(INVALID_PARA, "the key field's length is wrong");
        slot.key = Arrays.copyOfRange(clear, 2, 2 + length);
        return slot;
    }

    private byte[] getVirtualPin(byte[] in, byte[] out, int[] len) throws Failure, RemoteException
    {
        ByteBuffer b = le(in);
        b.get();
        int set = b.getShort() & 0xFFFF;
        int index = b.getShort() & 0xFFFF;
        b.get();
        boolean useCurrentKey = b.get() == 1;
        byte[] sk = take(b, b.get() & 0xFF);
        byte blockType = b.get();
        int max = b.get() & 0xFF;
        int min = b.get() & 0xFF;
        String pan = new String(take(b, b.get() & 0xFF), StandardCharsets.US_ASCII);
        b.get();
        byte nullPIN = b.get();
        b.getInt();
        b.getInt();
        byte[] values = new byte[16];
        int[][] places = new int[16][4];
        for (int i = 0; i < 16; i++) {
            values[i] = b.get();
            for (int j = 0; j < 4; j++) places[i][j] = b.getShort() & 0xFFFF;
        }
        if (blockType != 0) throw new Failure(NOT_SUPPORTED, "PIN block type " + blockType);
        byte[] key = workingKey(set, index, ATTR_PIN, sk, useCurrentKey, PIN_VARIANT, out, len);
        String pin = enterPin(values, places, max, min, nullPIN);
        return KMS2Crypto.tdes(Cipher.ENCRYPT_MODE, key, null, KMS2Crypto.pinBlock(pin, pan));
    }

    /** Takes the queued presses, each touching the centre of the key with its value. */
    private String enterPin(byte[] values, int[][] places, int max, int min, byte nullPIN) throws Failure, RemoteException
    {
        StringBuilder pin = new StringBuilder();
        try {
            while (true) {
                if (callback.testCancel() != 0) throw new Failure(GET_PIN_ABORT, "the app cancelled the entry");
                Character press = presses.poll();
                if (press == null) throw new Failure(GET_PIN_TIMEOUT, "no key was pressed in time");
                byte value = hit(values, places, press);
                if (value >= '0' && value <= '9') {
                    if (pin.length() < max) pin.append((char) value);
                    callback.onGetDigit((byte) pin.length());
                    continue;
                }
                if (value == 'S') continue;
                callback.onGetFunctionKey(value);
                if (value == 'X') throw new Failure(GET_PIN_ABORT, "the cancel key was pressed");
                if (value == 'C') pin.setLength(0);
                if (value == 'E' && pin.length() == 0 && nullPIN == 1) throw new Failure(GET_PIN_NULL_PIN, "no PIN was entered");
                if (value == 'E' && pin.length() > 0 && pin.length() >= min) return pin.toString();
            }
        } finally {
            presses.clear();
        }
    }

    /** The value of the key under the centre of the key that holds press, or 'S' for none. */
    private static byte hit(byte[] values, int[][] places, char press)
    {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != press) continue;
            int x = places[i][0] + places[i][2] / 2;
            int y = places[i][1] + places[i][3] / 2;
            for (int j = 0; j < values.length; j++) {
                int[] p = places[j];
                if (x >= p[0] && x < p[0] + p[2] && y >= p[1] && y < p[1] + p[3]) return values[j];
            }
        }
        return 'S';
    }

    private byte[] userDataArea(int isCommon, int offset, int length, int bufferLength) throws Failure
    {
        if (offset < 0 || length < 0 || length > bufferLength || offset + length > 1024)
            throw new Failure(INVALID_PARA, "offset " + offset + " and length " + length + " leave the 1024-byte area");
        return isCommon == 1 ? commonData : ownData;
    }

    private final IKMS2API.Stub api = new IKMS2API.Stub()
    {
        @Override
        public int getKMS2LibVersion(byte[] baOutBuff, int[] iaBufLen)
        {
            byte[] text = VERSION.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(text, 0, baOutBuff, 0, text.length);
            iaBufLen[0] = text.length;
            return OK;
        }

        @Override
        public int init()
        {
            return OK;
        }

        @Override
        public int checkAllKey() throws RemoteException
        {
            return run("checkAllKey", () -> {
                if (slots.isEmpty()) throw new Failure(KEY_NOT_EXIST, "the key store is empty");
            });
        }

        @Override
        public int deleteAllKey()
        {
            slots.clear();
            return OK;
        }

        @Override
        public int checkKey(int iKeySet, int iKeyIndex) throws RemoteException
        {
            return run("checkKey", () -> slot(iKeySet, iKeyIndex));
        }

        @Override
        public int deleteKey(int iKeySet, int iKeyIndex) throws RemoteException
        {
            return run("deleteKey", () -> {
                slot(iKeySet, iKeyIndex);
                slots.remove(id(iKeySet, iKeyIndex));
            });
        }

        @Override
        public int swapKey(int iSrc1KeySet, int iSrc1KeyIndex, int iSrc2KeySet, int iSrc2KeyIndex) throws RemoteException
        {
            return run("swapKey", () -> {
                Slot first = slot(iSrc1KeySet, iSrc1KeyIndex);
                slots.put(id(iSrc1KeySet, iSrc1KeyIndex), slot(iSrc2KeySet, iSrc2KeyIndex));
                slots.put(id(iSrc2KeySet, iSrc2KeyIndex), first);
            });
        }

        @Override
        public int getKeyinfo(int iKeySet, int iKeyIndex, byte[] baOutBuf) throws RemoteException
        {
            return run("getKeyinfo", () -> {
                Slot slot = slot(iKeySet, iKeyIndex);
                le(baOutBuf).put(slot.type).put(slot.version).putInt(slot.attribute)
                        .putShort((short) slot.key.length).put(KMS2Crypto.checkValue(slot.key));
            });
        }

        @Override
        public int writeKeyByTR31(byte[] baInBuf) throws RemoteException
        {
            return run("writeKeyByTR31", () -> writeKeyBlock(baInBuf, true));
        }

        @Override
        public int writeKeyByCKBB(byte[] baInBuf) throws RemoteException
        {
            return run("writeKeyByCKBB", () -> writeKeyBlock(baInBuf, false));
        }

        @Override
        public int mac(byte[] baInBuf, byte[] baOutBuf, int[] iaBufLen) throws RemoteException
        {
            return run("mac", () -> reply(KMS2Device.this.mac(baInBuf, baOutBuf, iaBufLen), baOutBuf, iaBufLen));
        }

        @Override
        public int dataEncrypt(byte[] baInBuf, byte[] baOutBuf, int[] iaBufLen) throws RemoteException
        {
            return run("dataEncrypt", () -> reply(cipherData(baInBuf, baOutBuf, iaBufLen, Cipher.ENCRYPT_MODE), baOutBuf, iaBufLen));
        }

        @Override
        public int dataDecrypt(byte[] baInBuf, byte[] baOutBuf, int[] iaBufLen) throws RemoteException
        {
            return run("dataDecrypt", () -> reply(cipherData(baInBuf, baOutBuf, iaBufLen, Cipher.DECRYPT_MODE), baOutBuf, iaBufLen));
        }

        @Override
        public int getVirtualPin(byte[] baInBuf, byte[] baOutBuf, int[] iaBufLen) throws RemoteException
        {
            return run("getVirtualPin", () -> reply(KMS2Device.this.getVirtualPin(baInBuf, baOutBuf, iaBufLen), baOutBuf, iaBufLen));
        }

        @Override
        public int dukptGetKSN(int iKeySet, int iKeyIndex, byte[] baOutBuf, int[] iaBufLen) throws RemoteException
        {
            return run("dukptGetKSN", () -> {
                Slot slot = slot(iKeySet, iKeyIndex);
                if (slot.type != TYPE_3DES_DUKPT) throw new Failure(KEYTYPE_INCORRECT, "not a DUKPT key");
                unspentCounter(slot);
                replyKsn(slot, baOutBuf, iaBufLen);
            });
        }

        @Override
        public int userDataRead(int isCommon, int offset, byte[] baOutBuf, int length) throws RemoteException
        {
            return run("userDataRead", () ->
                    System.arraycopy(userDataArea(isCommon, offset, length, baOutBuf.length), offset, baOutBuf, 0, length));
        }

        @Override
        public int userDataWrite(int isCommon, int offset, byte[] baInBuf, int length) throws RemoteException
        {
            return run("userDataWrite", () ->
                    System.arraycopy(baInBuf, 0, userDataArea(isCommon, offset, length, baInBuf.length), offset, length));
        }
    };

    private final IKMS2Remote.Stub remote = new IKMS2Remote.Stub()
    {
        @Override
        public void setCallback(IKMS2Callback cb)
        {
            callback = cb;
        }
    };

    private final IKMS2Dispatch.Stub dispatch = new IKMS2Dispatch.Stub()
    {
        @Override
        public int dispatch(byte[] baInBuf, byte[] baOutBuf, int[] iaOutBufLen) throws RemoteException
        {
            return run("dispatch", () -> {
                int function = le(baInBuf).getShort();
                if (function != 2) throw new Failure(NOT_SUPPORTED, "function " + function);
                // Function 2: the message of the last failed call, after its 2-byte length.
                byte[] text = lastError.getBytes(StandardCharsets.US_ASCII);
                le(baOutBuf).putShort((short) text.length).put(text);
                iaOutBufLen[0] = 2 + text.length;
            });
        }
    };
}
