/*
 * Acts as a certificate authority with one GOST R 34.10-2012 256-bit key pair, made when the class
 * loads. issue turns a PKCS#10 request into a DER-encoded X.509 v3 certificate, and crl makes a
 * DER-encoded CRL. Both are signed by the same signer under the same issuer name.
 */
package ru.weldavel.example;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

/**
 * The bank's certificate authority in the example: issues the user's certificate from the request
 * that cbrpm_user_certreq made, and a CRL.
 */
final class ExampleCa {
    private static final X500Name NAME = new X500Name("CN=Example CA");
    /**
     * Shared by issue and crl; the key pair is held only through this signer.
     */
    private static final ContentSigner SIGNER;

    static {
        try {
            BouncyCastleProvider bc = new BouncyCastleProvider();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", bc);
            generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
            KeyPair ca = generator.generateKeyPair();
            SIGNER = new JcaContentSignerBuilder("GOST3411-2012-256WITHECGOST3410-2012-256")
                    .setProvider(bc).build(ca.getPrivate());
        } catch (Exception e) {
            // Any failure while making the key aborts class loading, so no method can run with
            // SIGNER unset.
            throw new IllegalStateException(e);
        }
    }

    private ExampleCa() {
    }

    static byte[] issue(byte[] certificationRequest) throws Exception {
        // Parses the DER request; a malformed one throws here, before anything is signed.
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(certificationRequest);
        // The serial is the current time in milliseconds, and validity runs 365 days from now.
        // 365L * 86,400,000 = 31,536,000,000 ms, which exceeds the int range and so needs long
        // arithmetic. Subject and public key are copied from the request.
        return new X509v3CertificateBuilder(NAME, BigInteger.valueOf(System.currentTimeMillis()), new Date(),
                new Date(System.currentTimeMillis() + 365L * 86_400_000L), request.getSubject(),
                request.getSubjectPublicKeyInfo()).build(SIGNER).getEncoded();
    }

    static byte[] crl() throws Exception {
        // Lists no revoked certificates; its this-update time is now, and it sets no next-update
        // time.
        return new X509v2CRLBuilder(NAME, new Date()).build(SIGNER).getEncoded();
    }
}
