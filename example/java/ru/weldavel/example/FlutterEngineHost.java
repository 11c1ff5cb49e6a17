/*
 * Exercises the cbrpm and biometric plug-ins by calling onMethodCall directly, so the binary
 * messenger is never used. run walks one user through the cbrpm calls in the order a key's life
 * needs: register, certificate request, certificate from ExampleCa, store entries, signing,
 * hashing, encryption, a relayed HTTP request, then destroy. Payloads of earlier replies feed
 * later calls through call's return value. biometricAuth sets up shadowed biometric hardware and a
 * secure lock screen, attaches the plug-in to an activity and passes any prompt it shows.
 */
package ru.weldavel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import ru.weldavel.biometric_auth.AndroidKeyStoreProvider;
import ru.weldavel.biometric_auth.BiometricAuthAndroidPlugin;
import ru.weldavel.cbrpm.CbrpmPlugin;
import ru.weldavel.cbrpm.Wallet;

/**
 * Plays the Flutter engine: builds the plug-in binding, attaches the plug-ins, sends method calls
 * through onMethodCall and prints each reply. The cbrpm calls are those a user of the plug-in makes,
 * the request going to a small HTTP server on 127.0.0.1 that the example starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterEngineHost {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The messenger only fills the binding; no call goes through it here.
        FlutterPluginBinding binding = new FlutterPluginBinding(context, new BinaryMessenger() {
        });
        CbrpmPlugin cbrpm = new CbrpmPlugin();
        cbrpm.onAttachedToEngine(binding);
        call(cbrpm, "init_crypto", new HashMap<>());
        call(cbrpm, "getPlatformVersion", null);
        call(cbrpm, "cbrpm_set_license", user("LICENSE", ""));
        call(cbrpm, "cbrpm_set_offline", user("OFFLINE", false));
        call(cbrpm, "cbrpm_id", null);
        call(cbrpm, "cbrpm_user_register", user());
        call(cbrpm, "cbrpm_user_fingerprint", user());
        call(cbrpm, "cbrpm_user_selftest", user());
        // The payload of this reply is a byte array that ExampleCa.issue parses as PKCS#10;
        // 1.3.6.1.5.5.7.3.2 is the client-authentication extended key usage.
        byte[] request = (byte[]) call(cbrpm, "cbrpm_user_certreq", user("SUBJECT", "CN=Иван Петров,O=Банк",
                "ALT_NAME_IN", "7700000000", "USAGE_OID", "1.3.6.1.5.5.7.3.2"));
        // The CA signs the request outside the plug-in, and the same certificate bytes are then
        // both set as the user's certificate and put in the store.
        byte[] cert = ExampleCa.issue(request);
        call(cbrpm, "cbrpm_user_set_cert", user("CERT", cert));
        call(cbrpm, "cbrpm_user_cert", user());
        call(cbrpm, "cbrpm_user_cert_fingerprint", user());
        call(cbrpm, "cbrpm_cert_to_store", user("CERT", cert, "CERT_TYPE", 1));
        // The CRL is signed by the same CA signer as the certificate.
        call(cbrpm, "cbrpm_crl_to_store", user("CRL", ExampleCa.crl()));
        byte[] message = "Перевод 1000 руб.".getBytes(StandardCharsets.UTF_8);
        call(cbrpm, "cbrpm_sign_message", user("TO_SIGN_BYTES", message));
        call(cbrpm, "cbrpm_sign_message_detached", user("TO_SIGN_BYTES", message));
        // The hash payload is then passed to cbrpm_sign_hash as the bytes to sign.
        byte[] hash = (byte[]) call(cbrpm, "cbrpm_hash_user", user("HASH_TYPE", 1, "TO_HASH_BYTES", message));
        call(cbrpm, "cbrpm_sign_hash", user("TO_SIGN_BYTES", hash));
        byte[] encrypted = (byte[]) call(cbrpm, "cbrpm_encrypt_user",
                user("CIPHER_TYPE", 1, "TO_ENCRYPT_BYTES", message));
        // The ciphertext payload is decrypted straight back, so the printed text shows whether the
        // round trip gives the original message.
        byte[] decrypted = (byte[]) call(cbrpm, "cbrpm_decrypt_user", user("TO_DECRYPT_BYTES", encrypted));
        System.out.println("engine: decrypted text -> " + new String(decrypted, StandardCharsets.UTF_8));

        // Port 0 lets the system choose a free port, which is read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Echoes the request method and the raw body; the body is inserted unquoted, so the
            // reply is JSON only when the body is.
            byte[] reply = ("{\"method\":\"" + exchange.getRequestMethod() + "\",\"body\":"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            // The length is given up front, so the response has a fixed Content-Length.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // Headers go as a list of Name: value lines and the body as a map; the echo lets the reply
        // show how the plug-in sent them.
        call(cbrpm, "request", user("request_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/wallets",
                "request_http_method", "POST", "request_headers", List.of("Content-Type: application/json"),
                "request_body", Map.of("account", "40817810000000000001")));
        server.stop(0);
        call(cbrpm, "cbrpm_user_destroy", user());
        // selftest is sent again after destroy, so its reply can be compared with the one before.
        call(cbrpm, "cbrpm_user_selftest", user());
        cbrpm.onDetachedFromEngine(binding);
        System.out.println("engine: cbrpm detached");

        HashMap<String, Object> json = new HashMap<>();
        json.put("id", "w-1");
        json.put("state", "ready");
        json.put("account", "40817810000000000001");
        json.put("availableBalance", 1250.5);
        json.put("actualDateTime", "05.03.2024 14:30");
        json.put("certificate", true);
        // A map shaped like decoded JSON is turned into a Wallet; the printed fields show what
        // fromJson made of it.
        Wallet wallet = Wallet.fromJson(json);
        System.out.println("engine: Wallet.fromJson -> " + wallet.account + " " + wallet.balance + " "
                + wallet.lastUpdateDate + " " + wallet.getStateAsString());
    }

    @Test
    public void biometricAuth() {
        Context context = RuntimeEnvironment.getApplication();
        // The device: the platform's key store, an enrolled fingerprint and a secure lock screen.
        AndroidKeyStoreProvider.install();
        // The shadow of the platform BiometricManager lets the test declare that a biometric can
        // authenticate.
        ShadowBiometricManager sensor = Shadow.extract(
                context.getSystemService(android.hardware.biometrics.BiometricManager.class));
        sensor.setCanAuthenticate(true);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);

        BiometricAuthAndroidPlugin biometric = new BiometricAuthAndroidPlugin();
        FlutterPluginBinding binding = new FlutterPluginBinding(context, new BinaryMessenger() {
        });
        biometric.onAttachedToEngine(binding);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The activity binding is a lambda that answers the FragmentActivity built above.
        biometric.onAttachedToActivity(() -> activity);
        HashMap<String, Object> prompt = new HashMap<>();
        prompt.put("localizedReason", "Подтвердите вход в приложение");
        prompt.put("signInTitle", "Вход");
        prompt.put("cancelButton", "Отмена");
        // authenticate runs twice, once while registered and once after remove, so the two replies
        // can be compared.
        for (String method : new String[]{"isDeviceSupported", "deviceSupportsBiometrics", "getEnrolledBiometrics",
                "register", "authenticate", "stopAuthentication", "remove", "authenticate"}) {
            call(biometric, method, prompt);
            // Idling runs work posted to the main looper, so a prompt the call schedules has
            // appeared before the check below.
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
                System.out.println("engine: the user passes the biometric prompt");
                // Success is delivered and the looper idled so the callback's reply is printed;
                // reset clears the prompt so the next method does not find it still current.
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                shadowOf(Looper.getMainLooper()).idle();
                ShadowBiometricPrompt.reset();
            }
        }
        biometric.onDetachedFromEngine(binding);
    }

    /** The arguments of a call for the example's user, with the given keys and values. */
    static HashMap<String, Object> user(Object... keysAndValues) {
        // Every call carries the example user's UUID and KEY_TYPE 1; pairs given afterwards can
        // replace them.
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("UUID", "example-user");
        arguments.put("KEY_TYPE", 1);
        // The arguments are read in pairs: user("CERT", cert) adds CERT=cert. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return arguments;
    }

    /** Sends the call, prints the reply and answers its payload. */
    static Object call(MethodChannel.MethodCallHandler plugin, String method, Object arguments) {
        System.out.println("engine -> " + method + " " + (arguments == null ? "" : show(arguments)));
        // A one-element array lets the anonymous Result store the payload. It is filled only if
        // success runs before onMethodCall returns; otherwise null is answered.
        Object[] payload = new Object[1];
        plugin.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("engine <- " + show(result));
                // A map reply answers its payload entry, which is null if the map has none; any
                // other reply answers itself.
                payload[0] = result instanceof Map ? ((Map<?, ?>) result).get("payload") : result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Errors and not-implemented replies are only printed, so call answers null for
                // them.
                System.out.println("engine <- error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println("engine <- not implemented");
            }
        });
        return payload[0];
    }

    /** A value as text, byte arrays by their length and first bytes. */
    static String show(Object value) {
        if (value instanceof Map) {
            // Map entries are shown recursively, so nested byte arrays are shortened too.
            return ((Map<?, ?>) value).entrySet().stream().map(entry -> entry.getKey() + "=" + show(entry.getValue()))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
        // Only the first eight bytes are listed: a 32-byte array shows as byte[32] with its first
        // 8 values and then ..., while a 3-byte array lists all 3 and still ends with .... null
        // becomes null.
        return value instanceof byte[] ? "byte[" + ((byte[]) value).length + "] "
                + Arrays.toString(Arrays.copyOf((byte[]) value, Math.min(8, ((byte[]) value).length))) + "..."
                : String.valueOf(value);
    }
}
