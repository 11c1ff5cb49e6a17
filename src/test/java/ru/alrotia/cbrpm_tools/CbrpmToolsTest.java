/*
 * Checks how CbrpmTools answers named device parameters. The reads depend on the static
 * application context held in CSPInternalConfig. The first test hands that context over by running
 * init_crypto through CbrpmPlugin, and the second by NCSPConfig.init. The third clears the stored
 * context by reflection to show what each read returns without it.
 */
package ru.alrotia.cbrpm_tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import ru.ZalteVio.JCSP.CSPInternalConfig;
import ru.ZalteVio.JCSP.NCSPConfig;
import ru.weldavel.cbrpm.CbrpmPlugin;

@RunWith(RobolectricTestRunner.class)
public class CbrpmToolsTest {

    @Test
    public void readsDeviceParametersOnceTheProviderHasTheContext() {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds the shadowed secure settings, so the device id read below is a known value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals(0, new CbrpmPlugin().processMethod("init_crypto", null, context).status);

        assertEquals("a1b2c3", CbrpmTools.getSystemValueByParam("deviceid"));
        // The unique id is the device id followed by the package name: "a1b2c3" plus the
        // application's package.
        assertEquals("a1b2c3" + context.getPackageName(), CbrpmTools.getUniqueId());
        assertEquals(Float.toString(context.getResources().getDisplayMetrics().density),
                CbrpmTools.getSystemValueByParam("DisplayMetrics_density"));
        assertEquals(context.getResources().getConfiguration().getLocales().get(0).toLanguageTag(),
                CbrpmTools.getSystemValueByParam("Locale"));
        assertEquals("Android 15", CbrpmTools.getSystemValueByParam("OS_Name"));
        assertEquals("15", CbrpmTools.getSystemValueByParam("OS_Version"));
    }

    @Test
    public void uncollectedAndUnknownNamesGiveAnEmptyString() {
        NCSPConfig.init(RuntimeEnvironment.getApplication());
        assertEquals("", CbrpmTools.getSystemValueByParam("IMEI"));
        assertEquals("", CbrpmTools.getSystemValueByParam("Telephony_Manager_Group_Identifier_Level1"));
        assertEquals("", CbrpmTools.getSystemValueByParam("NoSuchParameter"));
    }

    @Test
    public void withoutTheProviderContextTheReadsFail() throws Exception {
        // applicationContext is static, so set takes null as its target object; nulling it removes
        // the context the reads rely on.
        Field context = CSPInternalConfig.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        context.set(null, null);
        // Without the context, the display and screen reads answer an empty string, while the
        // device id and the unique id answer null.
        assertEquals("", CbrpmTools.getSystemValueByParam("DisplayMetrics_density"));
        assertEquals("", CbrpmTools.getSystemValueByParam("Screen_Resolution"));
        assertNull(CbrpmTools.getSystemValueByParam("DeviceID"));
        assertNull(CbrpmTools.getUniqueId());
    }
}
