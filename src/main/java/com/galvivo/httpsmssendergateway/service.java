/*
 * Runs a background loop that asks the gateway for one queued SMS at a time, sends it from the
 * phone, and reports its sent and delivered results back. onStartCommand loads the URLs and ids
 * from the shared preferences and starts the loop only once, guarded by working. Each GetSMS
 * answer may trigger sendSMS, and then the next poll is posted 2 s later, so polls never overlap.
 * The per-message receivers report results through StatusUpdate. onDestroy clears working and
 * drops the pending poll, and a poll already in flight sees the flag and does not reschedule.
 */
package com.galvivo.httpsmssendergateway;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.SmsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class service extends Service {
    /**
     * Set on the first start and cleared in onDestroy. Without it, each further onStartCommand
     * would post another poll chain, and polls would multiply.
     */
    Boolean working = false;
    String UID, MAINURL, DEMOTEXT, USERID, WEBSITE;
    /**
     * Created when the service object is built, so poll and its reposts run on that thread's
     * looper, the same one onPostExecute uses.
     */
    Handler handler = new Handler();
    Runnable poll = new Runnable() {
        @Override
        public void run() {
            // A new task each time, since an AsyncTask instance can execute only once; UID becomes
            // params[0].
            new GetSMS().execute(UID);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read on every start command, and MAINURL, WEBSITE and the rest are read again at each
        // poll or send, so a later start refreshes a loop that is already running.
        SharedPreferences preferences = getSharedPreferences(Server.MyPREFERENCES, Context.MODE_PRIVATE);
        UID = preferences.getString("UID", "");
        MAINURL = preferences.getString("MAINURL", "");
        DEMOTEXT = preferences.getString("DEMOTEXT", "");
        USERID = preferences.getString("USERID", "");
        WEBSITE = preferences.getString("WEBSITE", "");
        if (!working) {
            working = true;
            // Posted rather than run, so the first poll happens on the next looper turn with no
            // delay.
            handler.post(poll);
        }
        // The intent is never read, so a restart after the system kills the service needs nothing
        // from it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        working = false;
        // Removes only a poll still waiting in the queue; a GetSMS already running ends in
        // onPostExecute, which returns early because working is now false.
        handler.removeCallbacks(poll);
        super.onDestroy();
    }

    private class GetSMS extends AsyncTask<String,String,String>
    {
        @Override
        protected String doInBackground(String... params) {
            // UID goes into the form body as it stands, for example "1" gives "userID=1".
            String postdata = "userID=" + params[0];
            return HttpURLRequest.getData(MAINURL, postdata);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!working) {
                return;
            }
            // s is null while the server can't be reached: poll again later.
            if (s != null) {
                try {
                    JSONObject sparentObject = new JSONObject(s);
                    // A code of "0" means nothing is queued. Any other code must come with number,
                    // msg and smsid, or getString throws, that message is skipped, and polling
                    // goes on.
                    if (!sparentObject.getString("code").equalsIgnoreCase("0")) {
                        sendSMS(sparentObject.getString("number"), sparentObject.getString("msg"), sparentObject.getString("smsid"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached after a reply, a null result or a JSON error alike, so the loop keeps
            // running. Only one message is taken per poll, so two queued messages go out 2 s
            // apart.
            handler.postDelayed(poll, 2000);
        }
    }

    /**
     * The server's reply is returned and ignored, since there is no onPostExecute.
     */
    class StatusUpdate extends AsyncTask<String,String,String>
    {
        @Override
        protected String doInBackground(String... params) {
            // For example, smsid "5", code "8" and USERID "1" give
            // "smsid=5&statusCode=8&userID=1".
            String postdata = "smsid=" + params[0] + "&statusCode=" + params[1] + "&userID=" + USERID;
            return HttpURLRequest.getData(WEBSITE + "/sms_status.php", postdata);
        }
    }

    // Each message gets its own actions, so that its receivers hear only its own results, once.
    private void sendSMS(String phoneNumber, String message, final String SMSID) {
        // For example, SMSID "7" gives the actions "SMS_SENT_7" and "SMS_DELIVERED_7".
        String SENT = "SMS_SENT_" + SMSID;
        String DELIVERED = "SMS_DELIVERED_" + SMSID;

        // All messages use request code 0, so only the distinct action keeps one message's
        // PendingIntent from matching another's.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), 0);

        // Registered before sendTextMessage so that the result broadcast cannot arrive before
        // anyone listens.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Unregistering first makes each receiver act only once and not outlive its
                // message.
                unregisterReceiver(this);
                // Sent results map to 8, 18, 19, 20 and 21. Any other result code reports nothing.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        new StatusUpdate().execute(SMSID, "8");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        new StatusUpdate().execute(SMSID, "18");
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        new StatusUpdate().execute(SMSID, "19");
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        new StatusUpdate().execute(SMSID, "20");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        new StatusUpdate().execute(SMSID, "21");
                        break;
                }
            }
        }, new IntentFilter(SENT));

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                unregisterReceiver(this);
                // Delivery reports 1 for RESULT_OK and 2 for RESULT_CANCELED; other codes report
                // nothing.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        new StatusUpdate().execute(SMSID, "1");
                        break;
                    case Activity.RESULT_CANCELED:
                        new StatusUpdate().execute(SMSID, "2");
                        break;
                }
            }
        }, new IntentFilter(DELIVERED));

        // DEMOTEXT from the preferences is appended to every message, so "Hello" goes out as
        // "Hello" + DEMOTEXT. A null service-centre address lets SmsManager use the default.
        SmsManager.getDefault().sendTextMessage(phoneNumber, null, message + DEMOTEXT, sentPI, deliveredPI);
    }
}
