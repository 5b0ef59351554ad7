/*
 * Tests two screens that are reached from MainActivity. The first launches the settings display,
 * reads its list rows into a title-to-value map, and follows its menu to the log sender. The
 * second opens MainActivity with a deep link that carries a JWT signed by a freshly generated key,
 * and checks that the settings check rejects it.
 */
package com.talvaria.android.vanguard.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rallevio.risk.mobile.telematics.driver.MainActivity;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.logging.LogSenderActivity;
import com.talvaria.android.vanguard.settings.SchemaConfigureSettings;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderJourneys;
import com.talvaria.android.wunelliui.adapters.SimpleHashMapAdapter;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    /**
     * launch replaces the app's screen with the settings list (the build's versions and the journey
     * counts that it reads through the journey provider); its menu opens the log sender.
     */
    @Test
    public void launchShowsSettingsAndOpensLogSender() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A non-null cursor shows that the journey provider answers, which the settings screen
        // needs for its journey counts.
        Cursor journeys = app.getContentResolver().query(ProviderJourneys.getJourneyBase(app), null, null, null, null);
        assertNotNull(journeys);
        journeys.close();

        // setup runs the activity through create, start and resume, so launch acts on a live
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The version name and code given here are what the Version row shows.
        SettingsDisplayActivity.launch(main, "3.16.1", 670638);
        // launch finishes the calling activity, so the settings screen replaces it rather than
        // stacking on it.
        assertTrue(main.isFinishing());
        // The intent that launch started is used to build the settings activity, so it receives
        // exactly the extras that launch put in.
        SettingsDisplayActivity settings = Robolectric.buildActivity(SettingsDisplayActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Rows may be filled by posted work, so the looper runs before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter rows = ((ListView) settings.findViewById(R.id.fragment_info_listview)).getAdapter();
        Map<String, String> shown = new HashMap<>();
        // Rows become a title-to-value map, so the checks do not depend on row order.
        for (int i = 0; i < rows.getCount(); i++) {
            SimpleHashMapAdapter.MapPair row = (SimpleHashMapAdapter.MapPair) rows.getItem(i);
            shown.put(row.getTitle(), String.valueOf(row.getValue()));
        }
        // The row joins the given name and code; the hash part reads unknown here.
        assertEquals("3.16.1 code 670638 (Git Hash unknown)", shown.get("Version"));
        // No journey is recording in a fresh test, so the count is 0.
        assertEquals("0", shown.get("Journey(s) Recording"));

        // clickMenuItem returns true only when the item exists and the click is handled.
        assertTrue(shadowOf(settings).clickMenuItem(R.id.action_send_log));
        Intent log = shadowOf(settings).getNextStartedActivity();
        assertEquals(LogSenderActivity.class.getName(), log.getComponent().getClassName());
        LogSenderActivity logSender = Robolectric.buildActivity(LogSenderActivity.class, log).setup().get();
        logSender.findViewById(R.id.logsender_send).performClick();
        // After send, the progress layout is hidden again.
        assertEquals(View.GONE, logSender.findViewById(R.id.logsender_progress_layout).getVisibility());
    }

    /** A deep link with a JWT that the app cannot verify changes nothing and says so. */
    @Test
    public void deepLinkRejectsUnverifiedJwt() throws Exception {
        // The key pair is generated for this test, so the app cannot hold its public key and
        // verification must fail.
        String token = Jwts.builder().claim("canSideLoad", true).claim("openDashboardURL", "http://127.0.0.1:9")
                .signWith(SignatureAlgorithm.RS256, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate())
                .compact();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("driver://change/jwt/" + token));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        SchemaConfigureSettings.check(main);
        // The toast is posted, so the looper runs before the toast text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not switch Urls. JWT was invalid!"));
        // App verification stays on, because the rejected token changed no settings.
        assertTrue(SettingsUtils.getAppVerificationEnabled(main));
        assertFalse(main.isFinishing());
    }
}
