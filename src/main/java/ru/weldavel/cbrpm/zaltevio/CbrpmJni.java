/*
 * Declares the Java side of the native "cbrpmjni" library as static methods, and loads that
 * library when the class is first initialized. Calls that hand back data return a Result with an
 * error code, a user handle and up to two byte buffers. The other calls return a bare int. Most
 * user operations take a long handle as their first argument, while cbrpmUserOpen and
 * cbrpmUserDestroy work from the uid bytes instead.
 */
package ru.weldavel.cbrpm.zaltevio;

public class CbrpmJni {
    /**
     * Each byte array in this class travels with a separate length argument; this call returns
     * only the status int.
     */
    public static native int cbrpmCertToStore(
            byte[] cert, int certLength,
            int certToStoreType
    );
    public static native Result cbrpmID();
    public static native int cbrpmCrlToStore(
            byte[] crl, int crlLength
    );
    public static native int cbrpmSetLicense(String license);
    public static native int cbrpmSetOffline(int offline);
    public static native Result cbrpmUserCert(
            long user
    );
    public static native Result cbrpmUserCertFingerprint(
            long user
    );
    public static native Result cbrpmUserCertreq(
            long user,
            String subject,
            String altNameIn,
            String altNameOrganization,
            String usageOid,
            String templateOid
    );
    public static native int cbrpmUserClose(
            long user
    );
    public static native Result cbrpmUserDecrypt(
            long user,
            byte[] signedMsg,
            int signedMsgLength
    );
    public static native Result cbrpmUserDecryptAndVerifyMessage(
            long user,
            long cert,
            byte[] signedMsg,
            int signedMsgLength
    );
    /**
     * Takes the user's uid bytes, not a user handle, like cbrpmUserOpen.
     */
    public static native int cbrpmUserDestroy(
            byte[] uid,
            int uidLength
    );
    public static native Result cbrpmUserEncrypt(
            long user,
            int certIdType,
            byte[] data,
            int len
    );
    /**
     * Returns the fingerprint as a String directly, unlike cbrpmUserCertFingerprint, which wraps
     * its output in a Result.
     */
    public static native String cbrpmUserFingerprint(
            long user
    );
    public static native int cbrpmUserGenkey(
            long user,
            int containerType
    );
    /**
     * Unlike the other byte-array calls, this one takes a start offset as well as the length.
     */
    public static native Result cbrpmUserHash(
            long user,
            byte[] data,
            int data_offset,
            int data_len
    );
    public static native Result cbrpmUserNew();
    /**
     * Opens a stored user by its uid bytes; the new handle comes back in the Result's user handle.
     */
    public static native Result cbrpmUserOpen(
            byte[] uid,
            int uidLength,
            int certIdType
    );
    public static native int cbrpmUserSelftest(
            long user
    );
    public static native int cbrpmUserSetCert(
            long user,
            byte[] cert,
            int certLength
    );
    public static native int cbrpmUserSetUid(
            long user,
            byte[] uid,
            int uidLength
    );
    public static native Result cbrpmUserSignData(
            long user,
            byte[] toBeSigned,
            int toBeSignedLength
    );
    public static native Result cbrpmUserSignMessage(
            long user,
            byte[] toBeSigned,
            int toBeSignedLength
    );
    public static native Result cbrpmUserSignMessageDetached(
            long user,
            byte[] toBeSigned,
            int toBeSignedLength
    );

    static {
        // Runs once, on first use of the class. If the library cannot be loaded, the
        // UnsatisfiedLinkError escapes the initializer, and later uses of the class throw
        // NoClassDefFoundError.
        System.loadLibrary("cbrpmjni");
    }
}
