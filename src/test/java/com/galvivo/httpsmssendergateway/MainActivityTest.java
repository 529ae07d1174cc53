package com.galvivo.httpsmssendergateway;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import gateway.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherOpensWithActionBarAndLoginViews() throws Exception {
        MainActivity main = (MainActivity) launch();
        assertNotNull(main.getSupportActionBar());
        assertNotNull(main.findViewById(R.id.username));
        assertNotNull(main.findViewById(R.id.password));
        assertNotNull(main.findViewById(R.id.login));
    }

    @Test
    public void loginOpensGatewayScreenWithAccountOrShowsRefusal() {
        openGatewayScreen();
        assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
        // "1" because ann is the first account the stub creates, and it numbers accounts by count
        // plus one.
        assertEquals("1", GlobalData.USERID);
        assertEquals(GatewayServer.DEMO_TEXT, GlobalData.DEMOTEXT);
        // The stub's Website ends in "/" and its phpFileLocation is "get_sms.php", so joined they
        // give the poll address.
        assertEquals(gateway.url() + "get_sms.php", GlobalData.WEBSITE + GlobalData.PHPFILELOCATION);

        assertNull(login("ann", "wrong"));
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());

        // With nothing listening the request yields null, which must end in the server_unreachable
        // toast and no next screen.
        gateway.stop();
        assertNull(login("ann", "secret"));
        assertEquals(app.getString(R.string.server_unreachable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeWhileServiceRunsOpensGatewayScreenFromPrefs() {
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("USERNAME", "ann").putString("WEBSITE", "http://gw/").putString("NOTE", "Saved note").commit();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, service.class);
        // Makes ActivityManager list the service as running, and with that state the activity is
        // expected to start the gateway screen during setup.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Coming back must start the same screen again; filterEquals compares action, data, type,
        // class and categories, not extras.
        main.onRestart();
        assertTrue(next.filterEquals(shadowOf(main).getNextStartedActivity()));

        Server server = Robolectric.buildActivity(Server.class, next).setup().get();
        assertEquals(View.VISIBLE, server.findViewById(R.id.stopServer).getVisibility());
        assertEquals("Saved note", text(server, R.id.notetext));
        // The sample API address is built from the saved WEBSITE and USERNAME, with the password
        // and numbers masked.
        assertEquals("http://gw/api.php?user=ann&pass=xxxxxx&number=8801xxxxxxxxx,8801xxxxxxxxx&mess=Text Message", text(server, R.id.urlview));
    }
}
