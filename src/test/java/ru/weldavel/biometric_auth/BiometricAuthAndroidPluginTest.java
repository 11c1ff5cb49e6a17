/*
 * Drives BiometricAuthAndroidPlugin through its method-channel entry point, attached to a
 * Robolectric FragmentActivity. Each call collects the plug-in's replies in a list and then runs
 * the main looper, so any reply posted there is already in the list. A reply that waits on the
 * biometric prompt arrives only after the test passes or fails the shadow prompt and idles again,
 * which is why tests keep the list and assert on it afterwards. Most tests first register, which
 * answers true and leaves the key that authenticate and remove need.
 */
package ru.weldavel.biometric_auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The biometric_auth jobs as the Flutter engine calls them; Robolectric's shadows play the sensor,
 * the prompt and the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricAuthAndroidPluginTest {
    private final BiometricAuthAndroidPlugin plugin = new BiometricAuthAndroidPlugin();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can destroy the first activity and attach the plug-in to a new one.
     */
    private ActivityController<FragmentActivity> host;

    @Before
    public void setUp() {
        // Runs before every test, ahead of any call that opens a key store, including hasKey.
        AndroidKeyStoreProvider.install();
        // Clears any prompt left by an earlier test, so getCurrentPrompt starts out null.
        ShadowBiometricPrompt.reset();
        // The messenger overrides nothing and relies on the interface's default methods; the tests
        // pass calls in directly through onMethodCall.
        plugin.onAttachedToEngine(new FlutterPluginBinding(context, new BinaryMessenger() {
        }));
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The activity binding hands out the host's current activity.
        plugin.onAttachedToActivity(host::get);
    }

    /** What the plug-in answered: the value, "error: message" or "not implemented". */
    private List<Object> call(String method) {
        // Every call carries these prompt texts, whatever the method.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("localizedReason", "Подтвердите вход");
        arguments.put("signInTitle", "Вход");
        arguments.put("cancelButton", "Отмена");
        List<Object> replies = new ArrayList<>();
        plugin.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                replies.add(result);
            }

            public void error(String code, String message, Object details) {
                replies.add("error: " + message);
            }

            public void notImplemented() {
                replies.add("not implemented");
            }
        });
        // Runs tasks the call posted to the main looper, so replies posted there are in the list
        // before it is returned; replies waiting on the prompt are added to the same list later.
        idle();
        return replies;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void device(boolean enrolled, boolean secure) {
        // Sets both shadow states together, so each query sees a chosen pair of enrolled and
        // lock-screen values.
        ShadowBiometricManager sensor = Shadow.extract(
                context.getSystemService(android.hardware.biometrics.BiometricManager.class));
        sensor.setCanAuthenticate(enrolled);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
    }

    private static boolean hasKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Looks up the alias the plug-in's key is expected under; a missing entry gives null and
        // so false.
        return keyStore.getKey("BIOMETRIC_AUTH_KEY", null) != null;
    }

    private List<Object> registered() {
        List<Object> register = call("register");
        // The register reply waits on the prompt and lands only after the session is passed and
        // the looper has idled again.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(List.of(true), register);
        return register;
    }

    @Test
    public void deviceQueriesWithEnrolledBiometrics() {
        device(true, false);
        assertEquals(List.of(true), call("isDeviceSupported"));
        assertEquals(List.of(true), call("deviceSupportsBiometrics"));
        // Enrolled biometrics are reported as both weak and strong.
        assertEquals(List.of(List.of("weak", "strong")), call("getEnrolledBiometrics"));
    }

    @Test
    public void deviceQueriesWithoutEnrolledBiometrics() {
        // isDeviceSupported answers true for the pairs (enrolled, secure) = (true, false) and
        // (false, true), and false only for (false, false).
        device(false, false);
        assertEquals(List.of(false), call("isDeviceSupported"));
        assertEquals(List.of(List.of()), call("getEnrolledBiometrics"));
        device(false, true);
        assertEquals(List.of(true), call("isDeviceSupported"));
    }

    @Test
    public void registerWithAPassedPromptLeavesAKey() throws Exception {
        registered();
        assertTrue(hasKey());
    }

    @Test
    public void authenticateFollowsThePrompt() {
        registered();
        List<Object> passed = call("authenticate");
        // authenticate has shown a prompt and has not answered yet; the list fills only once the
        // session ends.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(List.of(true), passed);

        List<Object> cancelled = call("authenticate");
        // A user cancel ends the pending call with false rather than with an error reply.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Отменено");
        idle();
        assertEquals(List.of(false), cancelled);
    }

    @Test
    public void authenticateAfterTheActivityIsRecreatedPromptsOnTheNewActivity() {
        registered();
        // Detach, destroy and reattach, in this order, mirror a configuration change; authenticate
        // must then put its prompt on the recreated activity.
        plugin.onDetachedFromActivityForConfigChanges();
        host.destroy();
        FragmentActivity recreated =
                Robolectric.buildActivity(FragmentActivity.class).setup().get();
        plugin.onReattachedToActivityForConfigChanges(() -> recreated);
        List<Object> passed = call("authenticate");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(List.of(true), passed);
    }

    /** Without Conscrypt and BouncyCastle there is no AES/CBC/PKCS7Padding: the cipher throws. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void registerWhoseCipherSetupFailsAnswersOnlyTheError() {
        Provider bouncyCastle = Security.getProvider("BC");
        // Security provider positions are 1-based, so the array index plus one puts BC back where
        // it was.
        int position = Arrays.asList(Security.getProviders()).indexOf(bouncyCastle) + 1;
        Security.removeProvider("BC");
        try {
            List<Object> register = call("register");
            // Exactly one reply: a failed cipher setup must not also answer a result afterwards.
            assertEquals(1, register.size());
            assertTrue(register.get(0).toString().startsWith("error: "));
        } finally {
            // Restores the provider even if an assertion fails, so later tests still find it.
            Security.insertProviderAt(bouncyCastle, position);
        }
    }

    @Test
    public void authenticateWithoutAKeyAnswersTheErrorAndShowsNoPrompt() {
        // With no registration, the call fails at once with this message, before any prompt.
        assertEquals(List.of("error: Биометрические данные не найдены"), call("authenticate"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void stopAuthenticationCancelsThePrompt() {
        registered();
        List<Object> pending = call("authenticate");
        // Stopping answers true itself and ends the pending authenticate with false.
        assertEquals(List.of(true), call("stopAuthentication"));
        assertEquals(List.of(false), pending);
    }

    @Test
    public void removeDeletesTheKeyAndAnUnknownMethodIsNotImplemented() throws Exception {
        registered();
        assertEquals(List.of(true), call("remove"));
        assertFalse(hasKey());
        // A method name the plug-in does not handle reaches notImplemented.
        assertEquals(List.of("not implemented"), call("unlock"));
    }
}
