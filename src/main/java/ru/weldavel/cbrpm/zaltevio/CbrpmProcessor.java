/*
 * Dispatches named crypto operations to native calls in CbrpmJni and GostJni. Inputs come from a
 * string-keyed map, and each outcome is wrapped in a CbrpmResult holding a status code and data.
 * processMethod picks the handler by name. Most per-user handlers call openUser to get a handle
 * from a uuid and key type, run one native call on it, log the status, then close the handle
 * before building the result. Status 0 means success, and a null native Result is mapped to -1.
 * request also initializes NCSPConfig when needed and holds the instance monitor while it sends an
 * HTTP request through GostJni.
 */
package ru.weldavel.cbrpm.zaltevio;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.ZalteVio.JCSP.NCSPConfig;

/**
 * Every method here is a default method, so an implementing class inherits the whole dispatch and
 * handler set without writing any body.
 */
public interface CbrpmProcessor {
    /**
     * These are keys of the params map, and each value is cast when read. LICENSE, UUID, SUBJECT
     * and the OID and alt-name keys must be String. KEY_TYPE, CERT_TYPE, CIPHER_TYPE and HASH_TYPE
     * must be Integer. CERT, CRL and the TO_*_BYTES keys must be byte[], and OFFLINE must be
     * Boolean. A value of any other type throws ClassCastException.
     */
    String LICENSE = "LICENSE";
    String UUID = "UUID";
    String KEY_TYPE = "KEY_TYPE";
    String CRL = "CRL";
    String CERT = "CERT";
    String CERT_TYPE = "CERT_TYPE";
    String OFFLINE = "OFFLINE";
    String CIPHER_TYPE = "CIPHER_TYPE";
    String TO_ENCRYPT_BYTES = "TO_ENCRYPT_BYTES";
    String TO_DECRYPT_BYTES = "TO_DECRYPT_BYTES";
    String HASH_TYPE = "HASH_TYPE";
    String TO_HASH_BYTES = "TO_HASH_BYTES";
    String SUBJECT = "SUBJECT";
    String ALT_NAME_IN = "ALT_NAME_IN";
    String ALT_NAME_ORGANIZATION = "ALT_NAME_ORGANIZATION";
    String TEMPLATE_OID = "TEMPLATE_OID";
    String USAGE_OID = "USAGE_OID";
    String TO_SIGN_BYTES = "TO_SIGN_BYTES";
    String USER_HANDLE = "USER_HANDLE";
    String REMOTE_USER_HANDLE = "REMOTE_USER_HANDLE";

    /**
     * Maps a method name to its handler. Only init_crypto and request use applicationContext, and
     * cbrpm_id, deinitGostClient and getPlatformVersion ignore params. Matching is exact and
     * case-sensitive, so for example "cbrpm_ID" falls through to default.
     */
    default CbrpmResult<?> processMethod(String methodName, Map<String, ?> params, Context applicationContext) {
        switch (methodName) {
            case "cbrpm_cert_to_store": {
                return cbrpmCertToStore(params);
            }
            case "cbrpm_crl_to_store": {
                return cbrpmCrlToStore(params);
            }
            case "cbrpm_user_destroy": {
                return cbrpmUserDestroy(params);
            }
            case "cbrpm_set_offline": {
                return cbrpmSetOffline(params);
            }
            case "cbrpm_set_license": {
                return cbrpmSetLicense(params);
            }
            case "cbrpm_user_fingerprint": {
                return cbrpmUserFingerprint(params);
            }
            case "cbrpm_user_set_cert": {
                return cbrpmUserSetCert(params);
            }
            case "cbrpm_user_cert": {
                return cbrpmUserCert(params);
            }
            case "cbrpm_user_cert_fingerprint": {
                return cbrpmUserCertFingerprint(params);
            }
            case "cbrpm_user_register": {
                return cbrpmUserRegister(params);
            }
            case "cbrpm_user_certreq": {
                return cbrpmUserCertreq(params);
            }
            case "cbrpm_encrypt_user": {
                return cbrpmEncryptUser(params);
            }
            case "cbrpm_decrypt_user": {
                return cbrpmDecryptUser(params);
            }
            case "cbrpm_hash_user": {
                return cbrpmHashUser(params);
            }
            case "cbrpm_sign_message": {
                return cbrpmSignMessage(params);
            }
            case "cbrpm_sign_message_detached": {
                return cbrpmSignMessageDetached(params);
            }
            case "cbrpm_sign_hash": {
                return cbrpmSignHash(params);
            }
            case "cbrpm_id": {
                return cbrpmId();
            }
            case "cbrpm_user_selftest": {
                return cbrpmUserSelftest(params);
            }
            case "init_crypto": {
                return initCrypto(applicationContext);
            }
            case "request": {
                return request(params, applicationContext);
            }
            case "deinitGostClient": {
                return deinitGostClient();
            }
            case "getPlatformVersion": {
                return getPlatformVersion();
            }
            // An unknown name throws instead of returning a status code, so the caller gets a
            // RuntimeException rather than a CbrpmResult.
            default: {
                throw new RuntimeException(String.format("Unsupported method: %s", methodName));
            }
        }
    }

    /**
     * Runs NCSPConfig.init every time and returns its code as the status, with null data. request,
     * by contrast, skips init when NCSPConfig.isInitiated() is true.
     */
    default CbrpmResult<Integer> initCrypto(Context context) {
        int result = NCSPConfig.init(context);
        Log.i("init_crypto", result + "");
        return new CbrpmResult<>(result, null);
    }

    /**
     * A null or empty LICENSE returns status 0 without reaching native code, so a missing license
     * is reported the same way as a successful one. Otherwise the native code is returned both as
     * the status and as the data.
     */
    default CbrpmResult<Integer> cbrpmSetLicense(Map<String, ?> params) {
        String license = (String) params.get(LICENSE);
        if (license == null || license.isEmpty()) {
            return new CbrpmResult<>(0, null);
        }
        int result = CbrpmJni.cbrpmSetLicense(license);
        Log.i("cbrpm_set_license", String.format("cbrpmUserNew: 0x%08X", result));
        return new CbrpmResult<>(result, result);
    }

    /**
     * Creates and stores a new user in three native steps that must run in order: allocate a
     * handle, bind the uuid to it, then generate a key of keyType. A missing uuid or key type
     * returns -1 before any native call is made.
     */
    default CbrpmResult<Integer> cbrpmUserRegister(Map<String, ?> params) {
        String uuid = (String) params.get(UUID);
        if (uuid == null || uuid.isEmpty()) {
            Log.i("cbrpm_user_register", "No uuid");
            return new CbrpmResult<>(-1, null);
        }
        Integer keyType = (Integer) params.get(KEY_TYPE);
        if (keyType == null) {
            Log.i("cbrpm_user_register", "No key type");
            return new CbrpmResult<>(-1, null);
        }
        // Registration does not use openUser. It always allocates a fresh handle, and the given
        // uuid is bound to that handle below.
        Result result = CbrpmJni.cbrpmUserNew();
        // A null Result counts as -1, which the %08X format logs as 0xFFFFFFFF.
        int errorCode = result != null ? result.getErrorCode() : -1;
        Log.i("cbrpm_user_register", String.format("cbrpmUserNew: 0x%08X", errorCode));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        long userHandle = result.getUserHandle();
        Log.i("cbrpm_user_register", "userNew: " + userHandle);
        // Uses the default charset, which is UTF-8 on Android, so these bytes match the ones
        // openUser later sends to cbrpmUserOpen.
        byte[] uuidBytes = uuid.getBytes();
        errorCode = CbrpmJni.cbrpmUserSetUid(userHandle, uuidBytes, uuidBytes.length);
        Log.i("cbrpm_user_register", String.format("cbrpmUserSetUid: 0x%08X", errorCode));
        // When binding the uid fails, the handle is closed before returning, so no handle outlives
        // this method.
        if (errorCode != 0) {
            Log.i("cbrpm_user_register",
                    String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
            return new CbrpmResult<>(errorCode, null);
        }
        // The handle is closed whether or not key generation succeeds. The genkey code is returned
        // as both the status and the data.
        errorCode = CbrpmJni.cbrpmUserGenkey(userHandle, keyType);
        Log.i("cbrpm_user_register", String.format("cbrpmUserGenkey: 0x%08X", errorCode));
        Log.i("cbrpm_user_register",
                String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
        return new CbrpmResult<>(errorCode, errorCode);
    }

    /**
     * Builds a certificate request for the stored key. The subject, alt names and OIDs are passed
     * through unchecked and may be null. On success the request bytes come back in out1.
     */
    default CbrpmResult<byte[]> cbrpmUserCertreq(Map<String, ?> params) {
        String uuid = (String) params.get(UUID);
        Integer keyType = (Integer) params.get(KEY_TYPE);
        // With register set to false, a missing uuid or key type makes openUser return null. That
        // becomes -1 here, and no handle is opened.
        Result result = openUser(uuid, keyType, false);
        int errorCode = result == null ? -1 : result.getErrorCode();
        Log.i("cbrpm_user_certreq", String.format("openUser: 0x%08X", errorCode));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        long userHandle = result.getUserHandle();
        String subject = (String) params.get(SUBJECT);
        String altNameIn = (String) params.get(ALT_NAME_IN);
        String altNameOrganization = (String) params.get(ALT_NAME_ORGANIZATION);
        String usageOid = (String) params.get(USAGE_OID);
        String templateOid = (String) params.get(TEMPLATE_OID);
        result = CbrpmJni.cbrpmUserCertreq(userHandle, subject, altNameIn, altNameOrganization, usageOid, templateOid);
        errorCode = result != null ? result.getErrorCode() : -1;
        Log.i("cbrpm_user_certreq", String.format("cbrpmUserCertreq: 0x%08X", errorCode));
        // The handle is closed before errorCode is checked, so it is released on both paths. out1
        // is read from the Result after the close.
        Log.i("cbrpm_user_certreq",
                String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        return new CbrpmResult<>(errorCode, result.getOut1());
    }

    /**
     * Unlike most other per-user handlers, this opens with register set to true. A missing uuid or
     * key type therefore yields a fresh handle from cbrpmUserNew instead of failing. On any
     * failure the data is an empty string, not null.
     */
    default CbrpmResult<String> cbrpmUserFingerprint(Map<String, ?> params) {
        String uuid = (String) params.get(UUID);
        Integer keyType = (Integer) params.get(KEY_TYPE);
        Result result = openUser(uuid, keyType, true);
        int errorCode = result == null ? -1 : result.getErrorCode();
        Log.i("cbrpm_user_fingerprint", String.format("openUser: 0x%08X", errorCode));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, "");
        }
        long userHandle = result.getUserHandle();
        String stringResult = CbrpmJni.cbrpmUserFingerprint(userHandle);
        // The native call returns a String and no status code, so null is the only failure signal
        // and is mapped to -1.
        errorCode = stringResult != null ? 0 : -1;
        Log.i("cbrpm_user_fingerprint",
                String.format("cbrpmUserFingerprint: 0x%08X", errorCode));
        Log.i("cbrpm_user_fingerprint",
                String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, "");
        }
        return new CbrpmResult<>(errorCode, stringResult);
    }

    /**
     * Reads the identifier bytes from out1 and decodes them with the default charset. On failure
     * the data is an empty string.
     */
    default CbrpmResult<String> cbrpmId() {
        Result result = CbrpmJni.cbrpmID();
        int errorCode = result == null ? -1 : result.getErrorCode();
        Log.i("cbrpm_id", String.format("0x%08X", errorCode));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, "");
        }
        String stringResult = new String(result.getOut1());
        return new CbrpmResult<>(errorCode, stringResult);
    }

    /**
     * Runs the native self-test on the opened user. The test's code is returned as both the status
     * and the data.
     */
    default CbrpmResult<Integer> cbrpmUserSelftest(Map<String, ?> params) {
        String uuid = (String) params.get(UUID);
        Integer keyType = (Integer) params.get(KEY_TYPE);
        Result result = openUser(uuid, keyType, false);
        int errorCode = result == null ? -1 : result.getErrorCode();
        Log.i("cbrpm_user_selftest", String.format("openUser: 0x%08X", errorCode));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        long userHandle = result.getUserHandle();
        errorCode = CbrpmJni.cbrpmUserSelftest(userHandle);
        Log.i("cbrpm_user_selftest", String.format("cbrpmUserSelftest: 0x%08X", errorCode));
        Log.i("cbrpm_user_selftest",
                String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
        return new CbrpmResult<>(errorCode, errorCode);
    }

    /**
     * Does not go through openUser: the uuid goes straight to cbrpmUserDestroy with no key type.
     * String.valueOf turns a missing UUID into the text "null", so the native call receives those
     * four bytes rather than failing here.
     */
    default CbrpmResult<Integer> cbrpmUserDestroy(Map<String, ?> params) {
        byte[] uuid = String.valueOf(params.get(UUID)).getBytes(StandardCharsets.UTF_8);
        int errorCode = CbrpmJni.cbrpmUserDestroy(uuid, uuid.length);
        Log.i("cbrpm_user_destroy", String.format("0x%08X", errorCode));
        return new CbrpmResult<>(errorCode, errorCode);
    }

    /**
     * Reads the certificate stored for the user. On success its bytes are the data; otherwise the
     * data is null.
     */
    default CbrpmResult<byte[]> cbrpmUserCert(Map<String, ?> params) {
        String uuid = (String) params.get(UUID);
        Integer keyType = (Integer) params.get(KEY_TYPE);
        Result result = openUser(uuid, keyType, false);
        int errorCode = result == null ? -1 : result.getErrorCode();
        Log.i("cbrpm_user_cert", String.format("openUser: 0x%08X", errorCode));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        long userHandle = result.getUserHandle();
        result = CbrpmJni.cbrpmUserCert(userHandle);
        errorCode = result != null ? result.getErrorCode() : -1;
        Log.i("cbrpm_user_cert", String.format("cbrpmUserCert: 0x%08X", errorCode));
        Log.i("cbrpm_user_cert",
                String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        return new CbrpmResult<>(errorCode, result.getOut1());
    }

    /**
     * Stores CERT against the opened user. The native code is returned as both the status and the
     * data.
     */
    default CbrpmResult<Integer> cbrpmUserSetCert(Map<String, ?> params) {
        String uuid = (String) params.get(UUID);
        Integer keyType = (Integer) params.get(KEY_TYPE);
        Result result = openUser(uuid, keyType, false);
        int errorCode = result == null ? -1 : result.getErrorCode();
        Log.i("cbrpm_user_set_cert", String.format("openUser: 0x%08X", errorCode));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        long userHandle = result.getUserHandle();
        byte[] cert = (byte[]) params.get(CERT);
        // The length is worked out here, 0 for null, so a missing CERT does not throw in Java and
        // is still passed on.
        errorCode = CbrpmJni.cbrpmUserSetCert(userHandle, cert, cert == null ? 0 : cert.length);
        Log.i("cbrpm_user_set_cert",
                String.format("cbrpmUserSetCert: 0x%08X", errorCode));
        Log.i("cbrpm_user_set_cert",
                String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
        return new CbrpmResult<>(errorCode, errorCode);
    }

    /**
     * Accepts either PEM text or raw bytes. Line breaks are stripped and the PEM markers removed;
     * if what remains is well-formed Base64 it is decoded, otherwise the original bytes go through
     * unchanged. CERT must be non-null, because new String(cert) is called on it.
     */
    default CbrpmResult<Integer> cbrpmCertToStore(Map<String, ?> params) {
        byte[] cert = (byte[]) params.get(CERT);
        String certString = new String(cert).replaceAll("[\\r\\n]", "");
        // Example: "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----" becomes "MIIB"
        // after these steps. That matches the pattern below and decodes to 3 bytes. replace
        // removes every occurrence of a marker, not only the leading or trailing one.
        if (certString.startsWith("-----BEGIN CERTIFICATE-----")) {
            certString = certString.replace("-----BEGIN CERTIFICATE-----", "");
        }
        if (certString.endsWith("-----END CERTIFICATE-----")) {
            certString = certString.replace("-----END CERTIFICATE-----", "");
        }
        // Matches only Base64 whose length is a multiple of 4, with at most two '=' pad characters
        // at the end. Any stray character, such as a space or a binary byte, fails the match. An
        // empty string matches and decodes to zero bytes.
        if (Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$").matcher(certString).matches()) {
            cert = Base64.decode(certString, Base64.NO_WRAP);
        }
        // CERT_TYPE is unboxed into an int, so a missing entry throws NullPointerException.
        int certType = (Integer) params.get(CERT_TYPE);
        int errorCode = CbrpmJni.cbrpmCertToStore(cert, cert == null ? 0 : cert.length, certType);
        Log.i("cbrpm_cert_to_store", String.format("0x%08X", errorCode));
        return new CbrpmResult<>(errorCode, errorCode);
    }

    /**
     * Passes the CRL bytes through without any PEM handling. A null CRL is sent with length 0.
     */
    default CbrpmResult<Integer> cbrpmCrlToStore(Map<String, ?> params) {
        byte[] crl = (byte[]) params.get(CRL);
        int errorCode = CbrpmJni.cbrpmCrlToStore(crl, crl == null ? 0 : crl.length);
        Log.i("cbrpm_crl_to_store", String.format("0x%08X", errorCode));
        return new CbrpmResult<>(errorCode, errorCode);
    }

    default CbrpmResult<Integer> cbrpmSetOffline(Map<String, ?> params) {
        // The value must be a Boolean, and a missing entry throws NullPointerException when
        // unboxed. The native flag is 1 for true and 0 for false.
        boolean offline = (boolean) params.get(OFFLINE);
        int errorCode = CbrpmJni.cbrpmSetOffline(offline ? 1 : 0);
        Log.i("cbrpm_set_offline", String.format("0x%08X", errorCode));
        return new CbrpmResult<>(errorCode, errorCode);
    }

    /**
     * Encrypts TO_ENCRYPT_BYTES for the opened user using CIPHER_TYPE. The ciphertext is returned
     * from out1, or the data is null on any failure.
     */
    default CbrpmResult<byte[]> cbrpmEncryptUser(Map<String, ?> params) {
        String uuid = (String) params.get(UUID);
        Integer keyType = (Integer) params.get(KEY_TYPE);
        Result result = openUser(uuid, keyType, false);
        int errorCode = result == null ? -1 : result.getErrorCode();
        Log.i("cbrpm_encrypt_user", String.format("openUser: 0x%08X", errorCode));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        long userHandle = result.getUserHandle();
        // This is read only after the user is open. Unboxing a missing CIPHER_TYPE throws
        // NullPointerException.
        int cipherType = (Integer) params.get(CIPHER_TYPE);
        byte[] bytesToEncrypt = (byte[]) params.get(TO_ENCRYPT_BYTES);
        result = CbrpmJni.cbrpmUserEncrypt(userHandle, cipherType, bytesToEncrypt, bytesToEncrypt == null ? 0 : bytesToEncrypt.length);
        errorCode = result != null ? result.getErrorCode() : -1;
        Log.i("cbrpm_encrypt_user", String.format("cbrpmUserEncrypt: 0x%08X", errorCode));
        Log.i("cbrpm_encrypt_user",
                String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        return new CbrpmResult<>(errorCode, result.getOut1());
    }

    /**
     * Hashes TO_HASH_BYTES through the opened user. As in cbrpmSignHash, failure gives an empty
     * array rather than null as the data.
     */
    default CbrpmResult<byte[]> cbrpmHashUser(Map<String, ?> params) {
        String uuid = (String) params.get(UUID);
        Integer keyType = (Integer) params.get(KEY_TYPE);
        Result result = openUser(uuid, keyType, false);
        int errorCode = result == null ? -1 : result.getErrorCode();
        Log.i("cbrpm_hash_user", String.format("openUser: 0x%08X", errorCode));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        long userHandle = result.getUserHandle();
        int hashType = (Integer) params.get(HASH_TYPE);
        byte[] bytesToHash = (byte[]) params.get(TO_HASH_BYTES);
        result = CbrpmJni.cbrpmUserHash(userHandle, bytesToHash, 0, bytesToHash == null ? 0 : bytesToHash.length);
        errorCode = result != null ? result.getErrorCode() : -1;
        Log.i("cbrpm_hash_user", String.format("cbrpmUserHash: 0x%08X", errorCode));
        Log.i("cbrpm_hash_user",
                String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, new byte[0]);
        }
        return new CbrpmResult<>(errorCode, result.getOut1());
    }

    /**
     * Decrypts TO_DECRYPT_BYTES with the opened user. Unlike encryption, no cipher type is passed.
     */
    default CbrpmResult<byte[]> cbrpmDecryptUser(Map<String, ?> params) {
        String uuid = (String) params.get(UUID);
        Integer keyType = (Integer) params.get(KEY_TYPE);
        Result result = openUser(uuid, keyType, false);
        int errorCode = result == null ? -1 : result.getErrorCode();
        Log.i("cbrpm_decrypt_user", String.format("openUser: 0x%08X", errorCode));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        long userHandle = result.getUserHandle();
        byte[] bytesToDecrypt = (byte[]) params.get(TO_DECRYPT_BYTES);
        result = CbrpmJni.cbrpmUserDecrypt(userHandle, bytesToDecrypt, bytesToDecrypt == null ? 0 : bytesToDecrypt.length);
        errorCode = result != null ? result.getErrorCode() : -1;
        Log.i("cbrpm_decrypt_user", String.format("cbrpmUserDecrypt: 0x%08X", errorCode));
        Log.i("cbrpm_decrypt_user",
                String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        return new CbrpmResult<>(errorCode, result.getOut1());
    }

    /**
     * Signs TO_SIGN_BYTES through cbrpmUserSignMessage and returns the signed output from out1.
     */
    default CbrpmResult<byte[]> cbrpmSignMessage(Map<String, ?> params) {
        String uuid = (String) params.get(UUID);
        Integer keyType = (Integer) params.get(KEY_TYPE);
        Result result = openUser(uuid, keyType, false);
        int errorCode = result == null ? -1 : result.getErrorCode();
        Log.i("cbrpm_sign_message", String.format("openUser: 0x%08X", errorCode));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        long userHandle = result.getUserHandle();

        byte[] bytesToSign = (byte[]) params.get(TO_SIGN_BYTES);
        // Nothing is checked before signing. A missing TO_SIGN_BYTES entry is sent as null with
        // length 0.
        result = CbrpmJni.cbrpmUserSignMessage(userHandle, bytesToSign, bytesToSign == null ? 0 : bytesToSign.length);
        errorCode = result != null ? result.getErrorCode() : -1;

        Log.i("cbrpm_sign_message",
                String.format("cbrpmUserSignMessage: 0x%08X", errorCode));
        Log.i("cbrpm_sign_message",
                String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        return new CbrpmResult<>(errorCode, result.getOut1());
    }

    /**
     * Reads the same TO_SIGN_BYTES key as the message signers, but sends it to cbrpmUserSignData.
     * Failure gives an empty array, not null.
     */
    default CbrpmResult<byte[]> cbrpmSignHash(Map<String, ?> params) {
        String uuid = (String) params.get(UUID);
        Integer keyType = (Integer) params.get(KEY_TYPE);
        Result result = openUser(uuid, keyType, false);
        int errorCode = result == null ? -1 : result.getErrorCode();
        Log.i("cbrpm_sign_hash", String.format("openUser: 0x%08X", errorCode));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        long userHandle = result.getUserHandle();
        byte[] hashToSign = (byte[]) params.get(TO_SIGN_BYTES);
        result = CbrpmJni.cbrpmUserSignData(userHandle, hashToSign, hashToSign == null ? 0 : hashToSign.length);
        errorCode = result != null ? result.getErrorCode() : -1;

        Log.i("cbrpm_sign_hash",
                String.format("cbrpmUserSignData: 0x%08X", errorCode));
        Log.i("cbrpm_sign_hash",
                String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, new byte[0]);
        }
        return new CbrpmResult<>(errorCode, result.getOut1());
    }

    /**
     * Follows the same flow as cbrpmSignMessage but calls cbrpmUserSignMessageDetached. The data
     * is null on failure.
     */
    default CbrpmResult<byte[]> cbrpmSignMessageDetached(Map<String, ?> params) {
        String uuid = (String) params.get(UUID);
        Integer keyType = (Integer) params.get(KEY_TYPE);
        Result result = openUser(uuid, keyType, false);
        int errorCode = result == null ? -1 : result.getErrorCode();
        Log.i("cbrpm_sign_message_detached",
                String.format("openUser: 0x%08X", errorCode));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        long userHandle = result.getUserHandle();
        byte[] bytesToSign = (byte[]) params.get(TO_SIGN_BYTES);
        result = CbrpmJni.cbrpmUserSignMessageDetached(userHandle, bytesToSign, bytesToSign == null ? 0 : bytesToSign.length);
        errorCode = result != null ? result.getErrorCode() : -1;

        Log.i("cbrpm_sign_message_detached",
                String.format("cbrpmUserSignMessageDetached: 0x%08X", errorCode));
        Log.i("cbrpm_sign_message_detached",
                String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        return new CbrpmResult<>(errorCode, result.getOut1());
    }

    /**
     * Returns the certificate fingerprint as bytes from out1 and opens with register set to false.
     * cbrpmUserFingerprint, by contrast, returns a String and opens with register set to true.
     */
    default CbrpmResult<byte[]> cbrpmUserCertFingerprint(Map<String, ?> params) {
        String uuid = (String) params.get(UUID);
        Integer keyType = (Integer) params.get(KEY_TYPE);
        Result result = openUser(uuid, keyType, false);
        int errorCode = result == null ? -1 : result.getErrorCode();
        Log.i("cbrpm_user_cert_fingerprint",
                String.format("openUser: 0x%08X", errorCode));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        long userHandle = result.getUserHandle();
        result = CbrpmJni.cbrpmUserCertFingerprint(userHandle);
        errorCode = result != null ? result.getErrorCode() : -1;
        Log.i("cbrpm_user_cert_fingerprint",
                String.format("cbrpmUserCertFingerprint: 0x%08X", errorCode));
        Log.i("cbrpm_user_cert_fingerprint",
                String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
        if (errorCode != 0) {
            return new CbrpmResult<>(errorCode, null);
        }
        return new CbrpmResult<>(errorCode, result.getOut1());
    }

    /**
     * Always reports status 0 and true, because nothing returned by GostJni.deinit is read.
     */
    default CbrpmResult<Boolean> deinitGostClient() {
        GostJni.deinit();
        return new CbrpmResult<>(0, true);
    }

    /**
     * Sends one HTTP request through GostJni.getUrl, with the user's handle when one can be
     * opened. The whole body holds this instance's monitor, so concurrent calls on the same
     * processor run one after another and their init, open and close steps cannot interleave.
     */
    default CbrpmResult<Map<String, Object>> request(Map<String, ?> params, Context context) {
        synchronized (this) {
            // Initializes only when needed. A non-zero init code aborts before any user is opened.
            int initRes = NCSPConfig.isInitiated() ? 0 : NCSPConfig.init(context);
            Log.i("request (TLS)", "NCSPConfig.init: " + initRes);
            if (initRes != 0) {
                return new CbrpmResult<>(initRes, null);
            }
            String uuid = (String) params.get(UUID);
            Integer keyType = (Integer) params.get(KEY_TYPE);
            Result userHandleResult = openUser(uuid, keyType, false);
            int errorCode = userHandleResult == null ? -1 : userHandleResult.getErrorCode();
            Log.i("request (TLS)", String.format("openUser: 0x%08X", errorCode));
            // Without an opened user the request goes out with a zero handle
            long userHandle = errorCode == 0 ? userHandleResult.getUserHandle() : 0L;
            String url = (String) params.get("request_url");
            Object headersObject = params.get("request_headers");
            // Headers may arrive as a String[] or as a List; any other type, or none, leaves
            // headers null. List.toArray throws ArrayStoreException if an element is not a String.
            String[] headers = null;
            if (headersObject instanceof String[]) {
                headers = (String[]) headersObject;
            } else if (headersObject instanceof List<?>) {
                headers = new String[((List<?>) headersObject).size()];
                ((List<?>) headersObject).toArray(headers);
            }
            String httpMethod = (String) params.get("request_http_method");
            // A String body is sent as is, and a Map is serialized to JSON through LazyGson. A
            // byte[] is decoded as UTF-8 and trimmed, so the bytes of "  {"a":1}" followed by a
            // newline become {"a":1}. Any other type leaves the body null.
            Object bodyObject = params.get("request_body");
            String body = null;
            if (bodyObject instanceof String) {
                body = (String) bodyObject;
            } else if (bodyObject instanceof Map<?, ?>) {
                Type type = new TypeToken<Map<?, ?>>() {
                }.getType();
                body = LazyGson.getInstance().encode(bodyObject, type);
            } else if (bodyObject instanceof byte[]) {
                body = new String((byte[]) bodyObject, StandardCharsets.UTF_8).trim();
            }
            Log.i("request (TLS)", "url: " + url);
            // The CbrpmResult from getUrl is returned unchanged, even when its status is non-zero.
            CbrpmResult<Map<String, Object>> result = GostJni.getUrl(userHandle, url, headers, httpMethod, body);
            Log.i("request (TLS)", String.format("getUrl: 0x%08X", result.status));
            // Closes the handle only when openUser succeeded, so the zero handle used after a
            // failed open is not closed.
            if (errorCode == 0) {
                Log.i("request (TLS)",
                        String.format("cbrpmUserClose: 0x%08X", CbrpmJni.cbrpmUserClose(userHandle)));
            }
            return result;
        }
    }

    /**
     * Example: a RELEASE of "13" gives the data "Android 13", and the status is always 0.
     */
    default CbrpmResult<String> getPlatformVersion() {
        return new CbrpmResult<>(0, "Android " + Build.VERSION.RELEASE);
    }

    /**
     * Resolves a handle from a uuid and key type. With both present it opens the stored user,
     * encoding the uuid as UTF-8. If either is missing it returns null, unless register is true,
     * in which case it returns a new handle from cbrpmUserNew. Callers treat null as -1, and each
     * caller closes any handle it successfully opens.
     */
    default Result openUser(String uuid, Integer keyType, boolean register) {
        Result result = null;
        if (uuid == null || uuid.isEmpty() || keyType == null) {
            if (register) {
                result = CbrpmJni.cbrpmUserNew();
            }
        } else {
            byte[] uuidBytes = uuid.getBytes(StandardCharsets.UTF_8);
            result = CbrpmJni.cbrpmUserOpen(uuidBytes, uuidBytes.length, keyType);
        }
        return result;
    }
}
