package com.galvivo.httpsmssendergateway;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import gateway.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerTest extends AppTest {

    @Test
    public void screenShowsAccountAndRegistersDevice() {
        // A fixed device id, so the test can find it in the stub's devices map under user "1".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Server server = openGatewayScreen();
        assertTrue(text(server, R.id.notetext).startsWith("Welcome Ann"));
        assertEquals(GlobalData.EXPIRYDATE, text(server, R.id.validity));
        assertEquals("356938035643809", gateway.devices.get("1"));
    }

    @Test
    public void startStoresSessionAndStartsServiceCopyThenStop() {
        Server server = openGatewayScreen();
        server.findViewById(R.id.startServer).performClick();
        // The address shown to the user masks the password and numbers.
        String api = gateway.url() + "api.php?user=ann&pass=xxxxxx&number=8801xxxxxxxxx,8801xxxxxxxxx&mess=Text Message";
        assertEquals(api, text(server, R.id.urlview));
        assertEquals("Start Server", lastLogLine(server));
        SharedPreferences prefs = server.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // The service reads MAINURL at start, so this is the address it will poll.
        assertEquals(gateway.url() + "get_sms.php", prefs.getString("MAINURL", null));
        assertEquals(service.class.getName(), shadowOf(server).getNextStartedService().getComponent().getClassName());
        assertEquals(View.GONE, server.findViewById(R.id.startServer).getVisibility());
        assertEquals(View.VISIBLE, server.findViewById(R.id.stopServer).getVisibility());

        server.findViewById(R.id.startServer2).performClick();
        ClipboardManager clipboard = (ClipboardManager) server.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(api, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        server.findViewById(R.id.stopServer).performClick();
        assertEquals(service.class.getName(), shadowOf(server).getNextStoppedService().getComponent().getClassName());
        assertEquals("Stop Server", lastLogLine(server));
        assertEquals(View.VISIBLE, server.findViewById(R.id.startServer).getVisibility());
        assertEquals(View.GONE, server.findViewById(R.id.stopServer).getVisibility());
    }

    @Test
    public void logoutBackToHomeAndBackKey() {
        Server server = openGatewayScreen();
        for (int id : new int[] {R.id.account_logout, R.id.backtohome}) {
            server.findViewById(id).performClick();
            Intent next = shadowOf(server).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // Only the CLEAR_TOP bit is checked; other flags may also be set.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        server.onBackPressed();
        // Back is expected to start the home screen instead of only closing this one.
        assertTrue(shadowOf(server).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void serviceSendsQueuedMessagesReportsEachOwnStatusAndStops() throws Exception {
        Server server = openGatewayScreen();
        server.findViewById(R.id.startServer).performClick();
        Intent started = shadowOf(server).getNextStartedService();
        // Blanked after start, so the assertions below show that the service works only from the
        // saved preferences; DEMO_TEXT must still come through.
        GlobalData.WEBSITE = GlobalData.DEMOTEXT = GlobalData.USERID = "";
        // The stub queues these in order, with smsid 1 and 2.
        queue("8801711111111,8801722222222", "Hello");

        // AppTest runs AsyncTasks inline, so idle() runs the first poll to its end: it sends the
        // first message and posts the next poll 2 s ahead.
        ServiceController<service> controller = Robolectric.buildService(service.class, started).create().startCommand(0, 1);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        idle();
        ShadowSmsManager.TextSmsParams first = sms.getLastSentTextMessageParams();
        // Advancing the clock 2 s runs the second poll, which sends the second message.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ShadowSmsManager.TextSmsParams second = sms.getLastSentTextMessageParams();
        assertEquals("8801711111111", first.getDestinationAddress());
        assertEquals("8801722222222", second.getDestinationAddress());
        assertEquals("Hello" + GatewayServer.DEMO_TEXT, second.getText());

        // Sending the captured PendingIntents with a result code fires the receivers sendSMS
        // registered for that message only.
        first.getSentIntent().send(app, Activity.RESULT_OK, null);
        first.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
        second.getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        second.getDeliveryIntent().send(app, Activity.RESULT_CANCELED, null);
        idle();
        // Each entry is smsid:statusCode. Sent OK gives 8, delivered OK 1, generic failure 18 and
        // canceled 2, in the order the intents were sent, because each report runs inline.
        assertEquals(Arrays.asList("1:8", "1:1", "2:18", "2:2"), gateway.statuses);

        // Cleared so that a later null shows nothing was sent after this point.
        sms.clearLastSentTextMessageParams();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull("an empty queue sends nothing", sms.getLastSentTextMessageParams());
        // Destroying clears working and removes the pending poll, so "Late" stays queued and is
        // never sent.
        controller.destroy();
        queue("8801733333333", "Late");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull("a stopped service polls no more", sms.getLastSentTextMessageParams());
    }

    static String lastLogLine(Server server) {
        LinearLayout log = server.findViewById(R.id.showlayout);
        // The newest log line is the last child of the layout.
        return ((TextView) log.getChildAt(log.getChildCount() - 1)).getText().toString();
    }

    void queue(String numbers, String message) {
        // The credentials and message travel in the query and the body is empty; the stub reads
        // both.
        HttpURLRequest.getData(gateway.url() + "api.php?user=ann&pass=secret&number=" + numbers + "&mess=" + message, "");
    }
}
