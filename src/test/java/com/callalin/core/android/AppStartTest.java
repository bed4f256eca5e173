/*
 * Robolectric tests run against the started application of the test manifest. They check the
 * config read from its meta-data, the uuid in the per-service preference file and the set of such
 * file names, and the login type list fallback. They also cover the maintenance info and NxkATL
 * round trips and reading a session back after sign-in. The tests share the application and the
 * preference controller singleton, both taken when each test instance is built.
 */
package com.callalin.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.QueuedWork;
import android.content.Context;
import android.preference.PreferenceManager;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.preference.model.NXToyMaintenanceEnterToyResultInfo;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.request.NXPServerURL;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signin.ToySignIn;

/**
 * The host app of the test manifest starts through NXPToyApplication, with the manifest's
 * meta-data.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NXToyCommonPreferenceController prefs = NXToyCommonPreferenceController.getInstance();

    @Test
    public void startReadsTheManifestConfigAndKeepsTheUuidInTheServiceFile() throws Exception {
        // BeforeStartTest shows getInstance(true) throwing before an SDK application starts; here
        // it returns because the application has started.
        NXPApplicationConfigManager config = NXPApplicationConfigManager.getInstance(true);
        assertEquals("1234", config.getServiceId());
        assertEquals("client-1234", config.getStoreClientId());
        assertEquals("5678", config.getAnalyticsServiceID());
        assertEquals("127.0.0.1:18093", config.getAnalyticsRegionHost());
        assertEquals("game-1", config.getGameId());
        assertEquals(1, config.getPushVersion());
        assertTrue(config.isEnabledGuestLoginAlert());
        assertTrue(config.isSupportSnsConnectWithGuest());
        assertEquals("web-client", config.getGoogleWebClientId());
        assertEquals("987654321", config.getGoogleGameAppId());
        assertEquals("https://page.example.com", config.getServerURL(NXPApplicationConfigInterface.ServerType.Page).getUrl());
        // The system property is used for the Bolt URL in place of the configured one. It is
        // cleared in finally so it does not carry into other tests.
        System.setProperty(NXPServerURL.SERVER_PROPERTY, "http://127.0.0.1:8080");
        try {
            assertEquals("http://127.0.0.1:8080", config.getServerURL(NXPApplicationConfigInterface.ServerType.Bolt).getUrl());
            // With this manifest, StoreVerify comes back as an empty URL.
            assertEquals("", config.getServerURL(NXPApplicationConfigInterface.ServerType.StoreVerify).getUrl());
        } finally {
            System.clearProperty(NXPServerURL.SERVER_PROPERTY);
        }

        // The per-service file name is NPACommon. followed by the service id, so NPACommon.1234
        // here.
        String uuid = app.getSharedPreferences("NPACommon.1234", Context.MODE_PRIVATE).getString("uuid", "");
        assertFalse(uuid.isEmpty());
        // The default preferences keep the set of per-service file names under KEY_SET_NAME.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getStringSet(NXToyCommonPreferenceController.KEY_SET_NAME, null).contains("NPACommon.1234"));
        // The stored country matches the country of the JVM's default locale.
        assertEquals(Locale.getDefault().getCountry(), prefs.getCountry());

        // A file name that an earlier service stored stays on disk next to this one's.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet(
                NXToyCommonPreferenceController.KEY_SET_NAME, new HashSet<>(Arrays.asList("NPACommon.99"))).commit();
        // created collects the application each lifecycle callback receives, showing that onCreate
        // runs the registered callbacks exactly once with this app.
        List<Application> created = new ArrayList<>();
        NXPApplicationLifeCycleManager.getInstance().addApplicationLifecycleCallbacks(created::add);
        app.onCreate();
        // Starting again reuses the stored uuid instead of making a new one.
        assertEquals(uuid, prefs.getUUID());
        assertEquals(Arrays.asList(app), created);
        // waitToFinish flushes pending preference writes, so the XML file read below is complete
        // on disk.
        QueuedWork.waitToFinish();
        String stored = new String(Files.readAllBytes(
                new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml").toPath()));
        // The stored text is the assertion message, so a failure shows the file's contents.
        assertTrue(stored, stored.contains("NPACommon.99") && stored.contains("NPACommon.1234"));
    }

    @Test
    public void loginTypeListTakesTheOptionElseFallsBackToTheMemberships() {
        // With only memberships set, the list follows them in stored order, [4,1]. Once an option
        // list is set, it is used instead.
        prefs.setUseMemberships("[4,1]");
        assertEquals(Arrays.asList(4, 1), prefs.getDefaultLoginTypeList());
        prefs.setOptionUseMemberships("[2]");
        assertEquals(Arrays.asList(2), prefs.getDefaultLoginTypeList());
    }

    @Test
    public void maintenanceInfoRoundTripsAndIsEmptyOnceRemoved() {
        NXToyMaintenanceEnterToyResultInfo info = new NXToyMaintenanceEnterToyResultInfo();
        info.errorCode = 503;
        info.errorText = "maintenance";
        prefs.setMaintenanceEnterToyResultInfo(info);

        NXToyMaintenanceEnterToyResultInfo read = prefs.getMaintenanceEnterToyResultInfo();
        assertEquals(503, read.errorCode);
        assertEquals("maintenance", read.errorText);

        prefs.removeMaintenanceEnterToyResultInfo();
        // After removal the getter still returns an object, whose errorText is null.
        assertNull(prefs.getMaintenanceEnterToyResultInfo().errorText);
    }

    @Test
    public void nxkAtlStoresTheNumberAndEmptyInputUnsetsIt() {
        prefs.setNxkATL("7");
        assertEquals(7, prefs.getNxkATL());
        // An empty string unsets the value, which then reads as -1.
        prefs.setNxkATL("");
        assertEquals(-1, prefs.getNxkATL());
    }

    @Test
    public void sessionIsReadBackAfterSignIn() {
        // Before any sign-in the session type reads -1.
        assertEquals(-1, NXToySessionManager.getInstance().getSession().getType());

        ToySignIn.signIn(app, NXToyLoginType.LoginTypeGoogle, "player@example.com");
        // initialize reads the stored sign-in back into the session manager.
        NXToySessionManager.getInstance().initialize(app);

        NXToySession session = NXToySessionManager.getInstance().getSession();
        assertEquals(NXToyLoginType.LoginTypeGoogle.getValue(), session.getType());
        assertEquals("player@example.com", session.getAccountId());
        assertEquals("1234", session.getServiceId());
        // Only the npsn's sign is checked, not a particular value.
        assertTrue(session.getNpsn() > 0);
    }
}
