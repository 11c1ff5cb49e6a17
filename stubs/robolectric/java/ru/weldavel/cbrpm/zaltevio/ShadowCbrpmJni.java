// Stand-in for the native library cbrpmjni (not to be had), as a Robolectric shadow of the
// unchanged CbrpmJni declarations: users with GOST R 34.10-2012 keys, PKCS#10, certificates,
// CRLs, CMS and GOST R 34.11-2012 hashes, done with Bouncy Castle. Saved users and the
// certificate store live in memory for the life of the process. Failures are CryptoAPI codes.
package ru.weldavel.cbrpm.zaltevio;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410_2012Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import ru.alrotia.cbrpm_tools.CbrpmTools;

@Implements(value = CbrpmJni.class, isInAndroidSdk = false)
public class ShadowCbrpmJni {
    private static final int NTE_BAD_UID = 0x80090001;
    private static final int NTE_BAD_DATA = 0x80090005;
    private static final int NTE_NO_KEY = 0x8009000D;
    private static final int NTE_PERM = 0x80090010;
    private static final int NTE_BAD_KEYSET = 0x80090016;
    private static final int NTE_FAIL = 0x80090020;

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final String SIGNATURE = "GOST3411-2012-256WITHECGOST3410-2012-256";
    private static final String DIGEST = "GOST3411-2012-256";
    /* ИНН */
    private static final ASN1ObjectIdentifier INN = new ASN1ObjectIdentifier("1.2.643.3.131.1.1");
    /* Microsoft certificate template (szOID_CERTIFICATE_TEMPLATE) */
    private static final ASN1ObjectIdentifier TEMPLATE = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.21.7");

    /** A user: its uid, and once its key is made, its key pair and certificate. */
    private static final class User {
        byte[] uid = new byte[0];
        KeyPair keys;
        X509Certificate cert;
    }

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, User> open = new ConcurrentHashMap<>();
    /* Saved users by uid, then by key type */
    private static final Map<String, Map<Integer, User>> saved = new ConcurrentHashMap<>();
    private static final Map<Integer, X509Certificate> certStore = new ConcurrentHashMap<>();
    private static final List<X509CRL> crlStore = new CopyOnWriteArrayList<>();

    private static String uid(byte[] uid) {
        return new String(uid, StandardCharsets.UTF_8);
    }

    private static Result result(int code, long handle, byte[] out) {
        return new Result(code, handle, out, out == null ? 0 : out.length, null, 0);
    }

    private static Result result(byte[] out) {
        return result(0, 0, out);
    }

    private static Result error(int code) {
        return result(code, 0, null);
    }

    /** The open user with a key, or null. */
    private static User keyed(long user) {
        User found = open.get(user);
        return found == null || found.keys == null ? null : found;
    }

    /** The open user with a key and a certificate, or null. */
    private static User certified(long user) {
        User found = keyed(user);
        return found == null || found.cert == null ? null : found;
    }

    private static byte[] range(byte[] data, int length) {
        return data == null ? new byte[0] : Arrays.copyOf(data, Math.max(0, Math.min(length, data.length)));
    }

    private static byte[] digest(byte[] data) throws Exception {
        return MessageDigest.getInstance(DIGEST, BC).digest(data);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static ContentSigner signer(User user) throws Exception {
        return new JcaContentSignerBuilder(SIGNATURE).setProvider(BC).build(user.keys.getPrivate());
    }

    private static CertificateFactory certificates() throws Exception {
        return CertificateFactory.getInstance("X.509", BC);
    }

    @Implementation
    protected static Result cbrpmUserNew() {
        long handle = handles.incrementAndGet();
        open.put(handle, new User());
        return result(0, handle, null);
    }

    @Implementation
    protected static int cbrpmUserSetUid(long user, byte[] uid, int uidLength) {
        User found = open.get(user);
        if (found == null || uid == null || uidLength <= 0) {
            return NTE_BAD_UID;
        }
        found.uid = range(uid, uidLength);
        return 0;
    }

    @Implementation
    protected static int cbrpmUserGenkey(long user, int containerType) {
        User found = open.get(user);
        if (found == null || found.uid.length == 0) {
            return NTE_BAD_UID;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
            generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
            found.keys = generator.generateKeyPair();
            found.cert = null;
            saved.computeIfAbsent(uid(found.uid), name -> new ConcurrentHashMap<>()).put(containerType, found);
            return 0;
        } catch (Exception e) {
            return NTE_FAIL;
        }
    }

    @Implementation
    protected static Result cbrpmUserOpen(byte[] uid, int uidLength, int certIdType) {
        User found = saved.getOrDefault(uid(range(uid, uidLength)), Map.of()).get(certIdType);
        if (found == null) {
            return error(NTE_BAD_KEYSET);
        }
        long handle = handles.incrementAndGet();
        open.put(handle, found);
        return result(0, handle, null);
    }

    @Implementation
    protected static int cbrpmUserClose(long user) {
        return open.remove(user) == null ? NTE_BAD_UID : 0;
    }

    @Implementation
    protected static int cbrpmUserDestroy(byte[] uid, int uidLength) {
        return saved.remove(uid(range(uid, uidLength))) == null ? NTE_BAD_KEYSET : 0;
    }

    @Implementation
    protected static String cbrpmUserFingerprint(long user) {
        User found = open.get(user);
        if (found == null) {
            return null;
        }
        try {
            return hex(digest(found.keys != null ? found.keys.getPublic().getEncoded() : found.uid));
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static int cbrpmUserSelftest(long user) {
        User found = keyed(user);
        if (found == null) {
            return NTE_NO_KEY;
        }
        try {
            byte[] data = new byte[32];
            new SecureRandom().nextBytes(data);
            Signature signature = Signature.getInstance(SIGNATURE, BC);
            signature.initSign(found.keys.getPrivate());
            signature.update(data);
            byte[] signed = signature.sign();
            signature.initVerify(found.keys.getPublic());
            signature.update(data);
            return signature.verify(signed) ? 0 : NTE_FAIL;
        } catch (Exception e) {
            return NTE_FAIL;
        }
    }

    /**
     * CbrpmProcessor passes subject, ALT_NAME_IN, ALT_NAME_ORGANIZATION, USAGE_OID and TEMPLATE_OID
     * in this order: the subject, the subject alternative name (an INN and an organisation), the
     * extended key usage and the certificate template. An absent one is left out.
     */
    @Implementation
    protected static Result cbrpmUserCertreq(long user, String subject, String altNameIn,
                                             String altNameOrganization, String usageOid,
                                             String templateOid) {
        User found = keyed(user);
        if (found == null) {
            return error(NTE_NO_KEY);
        }
        try {
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            GeneralName[] altNames = new GeneralName[2];
            int count = 0;
            if (altNameIn != null) {
                altNames[count++] = new GeneralName(new X500Name(new RDN[]{
                        new RDN(INN, new DERUTF8String(altNameIn))}));
            }
            if (altNameOrganization != null) {
                altNames[count++] = new GeneralName(new X500Name(new RDN[]{
                        new RDN(BCStyle.O, new DERUTF8String(altNameOrganization))}));
            }
            if (count > 0) {
                extensions.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(Arrays.copyOf(altNames, count)));
            }
            if (usageOid != null) {
                extensions.addExtension(Extension.extendedKeyUsage, false,
                        new ExtendedKeyUsage(KeyPurposeId.getInstance(new ASN1ObjectIdentifier(usageOid))));
            }
            if (templateOid != null) {
                extensions.addExtension(TEMPLATE, false, new DERSequence(new ASN1ObjectIdentifier(templateOid)));
            }
            JcaPKCS10CertificationRequestBuilder request = new JcaPKCS10CertificationRequestBuilder(
                    new X500Name(subject == null ? "" : subject), found.keys.getPublic());
            if (!extensions.isEmpty()) {
                request.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
            }
            return result(request.build(signer(found)).getEncoded());
        } catch (Exception e) {
            return error(NTE_BAD_DATA);
        }
    }

    @Implementation
    protected static int cbrpmUserSetCert(long user, byte[] cert, int certLength) {
        User found = keyed(user);
        if (found == null) {
            return NTE_NO_KEY;
        }
        try {
            X509Certificate certificate = (X509Certificate) certificates()
                    .generateCertificate(new ByteArrayInputStream(range(cert, certLength)));
            if (!Arrays.equals(certificate.getPublicKey().getEncoded(), found.keys.getPublic().getEncoded())) {
                return NTE_BAD_DATA;
            }
            found.cert = certificate;
            return 0;
        } catch (Exception e) {
            return NTE_BAD_DATA;
        }
    }

    @Implementation
    protected static Result cbrpmUserCert(long user) {
        User found = certified(user);
        if (found == null) {
            return error(NTE_NO_KEY);
        }
        try {
            return result(found.cert.getEncoded());
        } catch (Exception e) {
            return error(NTE_FAIL);
        }
    }

    @Implementation
    protected static Result cbrpmUserCertFingerprint(long user) {
        User found = certified(user);
        if (found == null) {
            return error(NTE_NO_KEY);
        }
        try {
            return result(digest(found.cert.getEncoded()));
        } catch (Exception e) {
            return error(NTE_FAIL);
        }
    }

    @Implementation
    protected static int cbrpmCertToStore(byte[] cert, int certLength, int certToStoreType) {
        try {
            certStore.put(certToStoreType, (X509Certificate) certificates()
                    .generateCertificate(new ByteArrayInputStream(range(cert, certLength))));
            return 0;
        } catch (Exception e) {
            return NTE_BAD_DATA;
        }
    }

    @Implementation
    protected static int cbrpmCrlToStore(byte[] crl, int crlLength) {
        try {
            crlStore.add((X509CRL) certificates().generateCRL(new ByteArrayInputStream(range(crl, crlLength))));
            return 0;
        } catch (Exception e) {
            return NTE_BAD_DATA;
        }
    }

    /** Enveloped data for the certificate kept under certIdType, agreed with the user's key. */
    @Implementation
    protected static Result cbrpmUserEncrypt(long user, int certIdType, byte[] data, int len) {
        User found = keyed(user);
        X509Certificate recipient = certStore.get(certIdType);
        if (found == null || recipient == null) {
            return error(NTE_NO_KEY);
        }
        try {
            byte[] ukm = new byte[8];
            new SecureRandom().nextBytes(ukm);
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            generator.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(
                    CMSAlgorithm.ECDHGOST3410_2012_256, found.keys.getPrivate(), found.keys.getPublic(),
                    CMSAlgorithm.GOST28147_CRYPTOPRO_WRAP)
                    .setUserKeyingMaterial(ukm)
                    .addRecipient(recipient)
                    .setProvider(BC));
            return result(generator.generate(new CMSProcessableByteArray(range(data, len)),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.GOST28147_GCFB).setProvider(BC).build())
                    .getEncoded());
        } catch (Exception e) {
            return error(NTE_BAD_DATA);
        }
    }

    /** Opens enveloped data addressed to the user's certificate. */
    @Implementation
    protected static Result cbrpmUserDecrypt(long user, byte[] signedMsg, int signedMsgLength) {
        User found = certified(user);
        if (found == null) {
            return error(NTE_NO_KEY);
        }
        try {
            RecipientInformation recipient = new CMSEnvelopedData(range(signedMsg, signedMsgLength))
                    .getRecipientInfos().get(new JceKeyAgreeRecipientId(found.cert));
            if (recipient == null) {
                return error(NTE_BAD_KEYSET);
            }
            return result(recipient.getContent(
                    new JceKeyAgreeEnvelopedRecipient(found.keys.getPrivate()).setProvider(BC)));
        } catch (Exception e) {
            return error(NTE_BAD_DATA);
        }
    }

    @Implementation
    protected static Result cbrpmUserHash(long user, byte[] data, int data_offset, int data_len) {
        if (open.get(user) == null) {
            return error(NTE_BAD_UID);
        }
        if (data == null || data_offset < 0 || data_len < 0 || data_offset + data_len > data.length) {
            return error(NTE_BAD_DATA);
        }
        try {
            return result(digest(Arrays.copyOfRange(data, data_offset, data_offset + data_len)));
        } catch (Exception e) {
            return error(NTE_FAIL);
        }
    }

    @Implementation
    protected static Result cbrpmUserSignMessage(long user, byte[] toBeSigned, int toBeSignedLength) {
        return signMessage(user, range(toBeSigned, toBeSignedLength), true);
    }

    @Implementation
    protected static Result cbrpmUserSignMessageDetached(long user, byte[] toBeSigned, int toBeSignedLength) {
        return signMessage(user, range(toBeSigned, toBeSignedLength), false);
    }

    /** CMS signed data, its signer named by the subject key identifier of the user's key. */
    private static Result signMessage(long user, byte[] data, boolean encapsulate) {
        User found = keyed(user);
        if (found == null) {
            return error(NTE_NO_KEY);
        }
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                    .build(signer(found), new JcaX509ExtensionUtils()
                            .createSubjectKeyIdentifier(found.keys.getPublic()).getKeyIdentifier()));
            return result(generator.generate(new CMSProcessableByteArray(data), encapsulate).getEncoded());
        } catch (Exception e) {
            return error(NTE_FAIL);
        }
    }

    /** A GOST R 34.10-2012 signature of the given hash: s then r, each as long as the key. */
    @Implementation
    protected static Result cbrpmUserSignData(long user, byte[] toBeSigned, int toBeSignedLength) {
        User found = keyed(user);
        if (found == null) {
            return error(NTE_NO_KEY);
        }
        try {
            ECGOST3410_2012Signer signer = new ECGOST3410_2012Signer();
            signer.init(true, new ParametersWithRandom(
                    ECUtil.generatePrivateKeyParameter(found.keys.getPrivate()), new SecureRandom()));
            BigInteger[] rs = signer.generateSignature(range(toBeSigned, toBeSignedLength));
            byte[] signature = new byte[64];
            place(rs[1], signature, 0);
            place(rs[0], signature, 32);
            return result(signature);
        } catch (Exception e) {
            return error(NTE_FAIL);
        }
    }

    private static void place(BigInteger value, byte[] into, int offset) {
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, into, offset + 32 - length, length);
    }

    /** The device identifier: a hash of the device parameters that the provider's tools read. */
    @Implementation
    protected static Result cbrpmID() {
        StringBuilder parameters = new StringBuilder();
        for (String name : new String[]{"DeviceID", "Build_MANUFACTURER", "Device_Model", "Build_BOARD",
                "Build_HARDWARE", "OS_Version", "Screen_Resolution", "DisplayMetrics_densityDpi"}) {
            parameters.append(CbrpmTools.getSystemValueByParam(name)).append(';');
        }
        try {
            return result(hex(digest(parameters.toString().getBytes(StandardCharsets.UTF_8)))
                    .getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            return error(NTE_FAIL);
        }
    }

    /** This stand-in makes no online checks, so either mode is taken and changes nothing. */
    @Implementation
    protected static int cbrpmSetOffline(int mode) {
        return 0;
    }

    /** The licence check: this stand-in accepts no licence. */
    @Implementation
    protected static int cbrpmSetLicense(String license) {
        return NTE_PERM;
    }
}
