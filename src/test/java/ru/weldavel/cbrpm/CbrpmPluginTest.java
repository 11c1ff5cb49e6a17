/*
 * Calls CbrpmPlugin through onMethodCall and checks each reply with Bouncy Castle. Certificate
 * requests, signatures, hashes and fingerprints are parsed or verified with the BC provider using
 * GOST 2012 algorithms. Every call carries the test's random UUID and key type through args, so
 * all calls in one test act on the same user. register creates that user and returns its
 * certificate request, whose public key the later checks verify against. Certificates come from a
 * throwaway CA made by issue, and the HTTP test runs a local server to see what the request job
 * sends.
 */
package ru.weldavel.cbrpm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.signers.ECGOST3410_2012Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import ru.ZalteVio.JCSP.NCSPConfig;
import ru.weldavel.cbrpm.zaltevio.CbrpmResult;

/**
 * The cbrpm jobs as the Flutter engine calls them, checked with Bouncy Castle where a check exists.
 */
@RunWith(RobolectricTestRunner.class)
public class CbrpmPluginTest {
    /**
     * A single provider instance, passed explicitly to every JCA builder and factory instead of
     * being registered with Security.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * GOST R 34.11-2012 256-bit hash with GOST R 34.10-2012 256-bit signature, used for every test
     * CA signature.
     */
    private static final String SIGNATURE = "GOST3411-2012-256WITHECGOST3410-2012-256";
    private static final int KEY_TYPE = 2;

    /**
     * Counts the plug-in's calls to deinitGostClient; the override still runs the real method.
     */
    private int deinitCalls;
    private final CbrpmPlugin plugin = new CbrpmPlugin() {
        @Override
        public CbrpmResult<Boolean> deinitGostClient() {
            deinitCalls++;
            return super.deinitGostClient();
        }
    };
    private final FlutterPluginBinding binding =
            new FlutterPluginBinding(RuntimeEnvironment.getApplication(), new BinaryMessenger() {
            });
    /**
     * JUnit makes a new instance for each test, so each test works under its own user id.
     */
    private final String uuid = UUID.randomUUID().toString();

    @Before
    public void attach() {
        plugin.onAttachedToEngine(binding);
    }

    /** The reply: the result map, or the error message as a String. */
    private Object reply(String method, Map<String, Object> arguments) {
        // A one-element array lets the anonymous Result store into it. It is read as soon as
        // onMethodCall returns, so only a reply given before then is seen, and notImplemented
        // leaves it null.
        Object[] reply = new Object[1];
        plugin.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = result;
            }

            public void error(String code, String message, Object details) {
                // An error becomes its message, which tests tell apart from a result map by its
                // type.
                reply[0] = message;
            }

            public void notImplemented() {
            }
        });
        return reply[0];
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String method, Object... keysAndValues) {
        // The cast checks Map at runtime, so an error reply (a String) throws ClassCastException,
        // while a null reply passes through as null.
        return (Map<String, Object>) reply(method, args(keysAndValues));
    }

    private HashMap<String, Object> args(Object... keysAndValues) {
        HashMap<String, Object> arguments = new HashMap<>();
        // UUID and KEY_TYPE go in first, so a pair naming either one replaces it; a null value
        // keeps the key present with null, which the minus-one tests use.
        arguments.put("UUID", uuid);
        arguments.put("KEY_TYPE", KEY_TYPE);
        // Reads keysAndValues as name, value pairs; an odd count runs past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return arguments;
    }

    private static <T> T payload(Map<String, Object> reply) {
        // Status 0 is required before the payload is taken; the cast to T is unchecked, so a wrong
        // type fails where the caller uses the value.
        assertEquals(0, reply.get("status"));
        @SuppressWarnings("unchecked") T payload = (T) reply.get("payload");
        return payload;
    }

    private PKCS10CertificationRequest register() throws Exception {
        // The user must exist before the request; SUBJECT is the only field given, so this request
        // carries no extension attributes.
        assertEquals(0, call("cbrpm_user_register").get("status"));
        return new PKCS10CertificationRequest(
                CbrpmPluginTest.<byte[]>payload(call("cbrpm_user_certreq", "SUBJECT", "CN=Иван Петров")));
    }

    private static PublicKey keyOf(PKCS10CertificationRequest request) throws Exception {
        // Reads the user's public key out of the request, which is how the tests learn the key
        // without exporting it.
        return new JcaPKCS10CertificationRequest(request).setProvider(BC).getPublicKey();
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
        // The 256-bit curve parameter set that matches SIGNATURE.
        generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        return generator.generateKeyPair();
    }

    /** A certificate for the key, issued by a test CA. */
    private static X509Certificate issue(PublicKey key) throws Exception {
        // Each certificate gets its own new CA key, so no two issued certificates share an issuer
        // key.
        KeyPair ca = newKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE).setProvider(BC).build(ca.getPrivate());
        // Serial from System.nanoTime, valid from now for 86,400,000 ms (24 hours), subject
        // CN=User.
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Test CA"), BigInteger.valueOf(System.nanoTime()), new Date(),
                new Date(System.currentTimeMillis() + 86_400_000L), new X500Name("CN=User"), key).build(signer));
    }

    private X509Certificate registerWithCert() throws Exception {
        X509Certificate cert = issue(keyOf(register()));
        // The certificate binds the key from the user's own request, which set_cert is expected to
        // accept.
        assertEquals(0, call("cbrpm_user_set_cert", "CERT", cert.getEncoded()).get("status"));
        return cert;
    }

    @Test
    public void unknownMethodIsAnErrorAndDetachingEndsTheGostClient() {
        // The error message names the unknown method; getPlatformVersion answers the release
        // string in its payload.
        assertEquals("Unsupported method: cbrpm_nothing", reply("cbrpm_nothing", args()));
        assertEquals("Android 15", payload(call("getPlatformVersion")));
        // Detaching from the engine must call deinitGostClient exactly once.
        plugin.onDetachedFromEngine(binding);
        assertEquals(1, deinitCalls);
    }

    @Test
    public void initCryptoInitiatesTheProviderAndTheIdComesFromTheDevice() {
        assertEquals(0, call("init_crypto").get("status"));
        assertTrue(NCSPConfig.isInitiated());
        String id = payload(call("cbrpm_id"));
        // 64 uppercase hex digits, and a second call must give the same id.
        assertTrue(id, id.matches("[0-9A-F]{64}"));
        assertEquals(id, payload(call("cbrpm_id")));
    }

    @Test
    public void anEmptyLicenceAnswersZeroAndAGivenOneIsRefused() {
        // An empty licence string answers status 0 with no payload, while a non-empty one answers
        // a non-zero status.
        Map<String, Object> empty = call("cbrpm_set_license", "LICENSE", "");
        assertEquals(0, empty.get("status"));
        assertNull(empty.get("payload"));
        assertNotEquals(0, call("cbrpm_set_license", "LICENSE", "ABCD-1234").get("status"));
    }

    @Test
    public void offlineModeIsSetAndAMissingFlagIsAnError() {
        assertEquals(0, call("cbrpm_set_offline", "OFFLINE", true).get("status"));
        // Without OFFLINE, the reply is an error message String rather than a map.
        assertTrue(reply("cbrpm_set_offline", args()) instanceof String);
    }

    @Test
    public void registerAndSelftestAndAMissingUuidOrKeyTypeGivesMinusOne() throws Exception {
        register();
        // The selftest's own result is in payload, 0 for a working user.
        assertEquals(0, call("cbrpm_user_selftest").get("payload"));
        // A null UUID or KEY_TYPE answers status -1 inside a result map rather than an error
        // reply.
        assertEquals(-1, call("cbrpm_user_register", "UUID", null).get("status"));
        assertEquals(-1, call("cbrpm_user_register", "KEY_TYPE", null).get("status"));
        assertEquals(-1, call("cbrpm_sign_message", "KEY_TYPE", null, "TO_SIGN_BYTES", new byte[1]).get("status"));
    }

    @Test
    public void fingerprintIsOfTheUsersKey() throws Exception {
        PublicKey key = keyOf(register());
        String fingerprint = payload(call("cbrpm_user_fingerprint"));
        // %064X turns the 32-byte digest of the encoded public key into 64 uppercase hex digits
        // padded with zeros on the left. A digest starting with byte 0x0A gives a string starting
        // "0A", where BigInteger alone would give "A".
        assertEquals(String.format("%064X", new BigInteger(1, MessageDigest.getInstance("GOST3411-2012-256", BC)
                .digest(key.getEncoded()))), fingerprint);
        // A null UUID still answers status 0 here, unlike register's -1.
        assertEquals(0, call("cbrpm_user_fingerprint", "UUID", null).get("status"));
    }

    @Test
    public void certificateRequestIsSignedAndCarriesTheGivenFields() throws Exception {
        register();
        // USAGE_OID, ALT_NAME_IN and TEMPLATE_OID each become an extension inside the request's
        // extension-request attribute, which the assertions below read back.
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(CbrpmPluginTest.<byte[]>payload(
                call("cbrpm_user_certreq", "SUBJECT", "CN=Иван Петров,O=Банк", "ALT_NAME_IN", "7700000000",
                        "USAGE_OID", "1.3.6.1.5.5.7.3.2", "TEMPLATE_OID", "1.2.643.2.2.46.0.8")));
        // The request is signed with the user's key, so checking it against the key it carries
        // verifies the signature.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
                .build(keyOf(request))));
        assertEquals(new X500Name("CN=Иван Петров,O=Банк"), request.getSubject());
        // The extensions are the first value of the first extensionRequest attribute.
        Extensions extensions = Extensions.getInstance(request.getAttributes(
                PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
        assertTrue(ExtendedKeyUsage.fromExtensions(extensions).hasKeyPurposeId(
                KeyPurposeId.getInstance(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.3.2"))));
        assertTrue(extensions.getExtension(Extension.subjectAlternativeName).getParsedValue().toString()
                .contains("7700000000"));
        // TEMPLATE_OID must appear inside the extension with this identifier.
        assertTrue(extensions.getExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.21.7")).getParsedValue()
                .toString().contains("1.2.643.2.2.46.0.8"));
        // A request made with SUBJECT only carries no attributes at all.
        assertEquals(0, register().getAttributes().length);
    }

    @Test
    public void userCertificateIsKeptAndAForeignOneRefused() throws Exception {
        X509Certificate cert = registerWithCert();
        // The stored certificate comes back byte for byte, and its fingerprint is the GOST 2012
        // 256-bit digest of those bytes, as raw bytes rather than hex.
        assertArrayEquals(cert.getEncoded(), payload(call("cbrpm_user_cert")));
        assertArrayEquals(MessageDigest.getInstance("GOST3411-2012-256", BC).digest(cert.getEncoded()),
                payload(call("cbrpm_user_cert_fingerprint")));
        byte[] foreign = issue(newKeyPair().getPublic()).getEncoded();
        // A certificate for another key and bytes that are not a certificate are both refused.
        assertNotEquals(0, call("cbrpm_user_set_cert", "CERT", foreign).get("status"));
        assertNotEquals(0, call("cbrpm_user_set_cert", "CERT", "no certificate".getBytes()).get("status"));
    }

    @Test
    public void certificateReachesTheStoreAsPemAndAsDer() throws Exception {
        byte[] der = issue(newKeyPair().getPublic()).getEncoded();
        // PEM with CRLF breaks from the MIME encoder (lines of 76 characters). Both PEM and raw
        // DER are accepted, while DER cut to its first 40 bytes is refused.
        String pem = "-----BEGIN CERTIFICATE-----\r\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\r\n-----END CERTIFICATE-----\n";
        assertEquals(0, call("cbrpm_cert_to_store", "CERT", pem.getBytes(), "CERT_TYPE", 1).get("status"));
        assertEquals(0, call("cbrpm_cert_to_store", "CERT", der, "CERT_TYPE", 1).get("status"));
        assertNotEquals(0, call("cbrpm_cert_to_store", "CERT", Arrays.copyOf(der, 40), "CERT_TYPE", 1).get("status"));
    }

    @Test
    public void crlReachesTheStore() throws Exception {
        KeyPair ca = newKeyPair();
        // An empty CRL signed by a fresh CA key; three arbitrary bytes are refused.
        byte[] crl = new X509v2CRLBuilder(new X500Name("CN=Test CA"), new Date())
                .build(new JcaContentSignerBuilder(SIGNATURE).setProvider(BC).build(ca.getPrivate())).getEncoded();
        assertEquals(0, call("cbrpm_crl_to_store", "CRL", crl).get("status"));
        assertNotEquals(0, call("cbrpm_crl_to_store", "CRL", new byte[]{1, 2, 3}).get("status"));
    }

    @Test
    public void messageEncryptedToTheUsersOwnCertificateDecryptsBack() throws Exception {
        X509Certificate cert = registerWithCert();
        // The user's certificate goes into the store with CERT_TYPE 7 before the message is
        // encrypted to it with CIPHER_TYPE 7.
        assertEquals(0, call("cbrpm_cert_to_store", "CERT", cert.getEncoded(), "CERT_TYPE", 7).get("status"));
        byte[] message = "Перевод 1000 руб.".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = payload(call("cbrpm_encrypt_user", "CIPHER_TYPE", 7, "TO_ENCRYPT_BYTES", message));
        // ISO-8859-1 maps each byte to one char, so the ASCII digits of the plaintext would show
        // up if they were carried in the clear.
        assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("1000"));
        assertArrayEquals(message, payload(call("cbrpm_decrypt_user", "TO_DECRYPT_BYTES", encrypted)));
    }

    @Test
    public void hashIsGost2012OfTheWholeInput() throws Exception {
        register();
        byte[] data = "hash me, all of me".getBytes(StandardCharsets.UTF_8);
        // With HASH_TYPE 1 the job gives the same bytes as BC's GOST3411-2012-256 over the whole
        // input.
        assertArrayEquals(MessageDigest.getInstance("GOST3411-2012-256", BC).digest(data),
                payload(call("cbrpm_hash_user", "HASH_TYPE", 1, "TO_HASH_BYTES", data)));
    }

    @Test
    public void signedMessagesVerifyWithTheUsersKey() throws Exception {
        PublicKey key = keyOf(register());
        byte[] data = "подпись".getBytes(StandardCharsets.UTF_8);
        // Attached signature: the CMS carries the data itself, which must equal the input, and its
        // single signer verifies with the user's key.
        CMSSignedData attached = new CMSSignedData(CbrpmPluginTest.<byte[]>payload(
                call("cbrpm_sign_message", "TO_SIGN_BYTES", data)));
        assertArrayEquals(data, (byte[]) attached.getSignedContent().getContent());
        assertTrue(attached.getSignerInfos().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(key)));

        // Detached signature: the content is supplied separately when parsing, and the signer must
        // still verify.
        CMSSignedData detached = new CMSSignedData(new CMSProcessableByteArray(data), CbrpmPluginTest.<byte[]>payload(
                call("cbrpm_sign_message_detached", "TO_SIGN_BYTES", data)));
        assertTrue(detached.getSignerInfos().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(key)));
    }

    @Test
    public void hashSignatureVerifiesWithTheUsersKey() throws Exception {
        PublicKey key = keyOf(register());
        byte[] hash = MessageDigest.getInstance("GOST3411-2012-256", BC).digest("платёж".getBytes(StandardCharsets.UTF_8));
        // The job signs a precomputed hash, so its input is the 32-byte digest itself.
        byte[] signature = payload(call("cbrpm_sign_hash", "TO_SIGN_BYTES", hash));
        ECGOST3410_2012Signer verifier = new ECGOST3410_2012Signer();
        verifier.init(false, ECUtil.generatePublicKeyParameter(key));
        // The 64-byte signature is read as s from bytes 0 to 31 and r from bytes 32 to 63, each
        // unsigned big-endian, and passed in the r, s order that verifySignature takes.
        assertTrue(verifier.verifySignature(hash, new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)),
                new BigInteger(1, Arrays.copyOfRange(signature, 0, 32))));
    }

    @Test
    public void destroyedUserCanNoLongerBeOpened() throws Exception {
        register();
        // After destroy, selftest fails and a second destroy is refused.
        assertEquals(0, call("cbrpm_user_destroy").get("status"));
        assertNotEquals(0, call("cbrpm_user_selftest").get("status"));
        assertNotEquals(0, call("cbrpm_user_destroy").get("status"));
    }

    @Test
    public void requestSendsMethodHeadersAndBody() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> seen = new ArrayList<>();
        server.createContext("/", exchange -> {
            // Records the method, the X-Token header and the body of each request; a missing
            // header prints as null.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            // A 201 status with an X-Reply header lets the test see that the status code and the
            // headers are passed back.
            exchange.sendResponseHeaders(201, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pay";
            Map<String, Object> response = payload(call("request", "request_url", url, "request_http_method", "POST",
                    "request_headers", List.of("X-Token: abc"), "request_body", "plain"));
            assertEquals(201, response.get("statusCode"));
            assertEquals("{\"ok\":true}", response.get("response"));
            // Lowercasing makes the match independent of header-name case.
            assertTrue(((String) response.get("headers")).toLowerCase().contains("x-reply: yes"));
            // Headers may come as a List or a String array, and the body as a String, a Map sent
            // as JSON, or bytes; the replies to these two calls are not checked.
            call("request", "request_url", url, "request_http_method", "PUT",
                    "request_headers", new String[]{"X-Token: def"}, "request_body", Map.of("sum", 5));
            call("request", "request_url", url, "request_http_method", "PATCH",
                    "request_headers", null, "request_body", " bytes \n".getBytes(StandardCharsets.UTF_8));
            // The PATCH entry shows that null headers send no X-Token and that the byte body
            // arrives trimmed to "bytes".
            assertEquals(List.of("POST abc plain", "PUT def {\"sum\":5}", "PATCH null bytes"), seen);
        } finally {
            // Stopped in finally, so the port is freed even if an assertion fails.
            server.stop(0);
        }
        // Port 1 is expected to refuse the connection, and the failure answers a non-zero status.
        assertNotEquals(0, call("request", "request_url", "http://127.0.0.1:1/", "request_http_method", "GET").get("status"));
    }
}
