/*
 * Gateway control screen shown after login. It displays the account note and expiry and reports
 * the device identifier to the backend. It lets the user start or stop the app's background
 * service, first saving the account values to SharedPreferences. Inner tasks fetch a queued
 * message, send it as an SMS and post the sent and delivery results back. Each event adds one line
 * to the showlayout log.
 */
package com.galvivo.httpsmssendergateway;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pushbots.push.Pushbots;

import org.json.JSONException;
import org.json.JSONObject;

public class Server extends Activity {
    LinearLayout showlayout;
    Button Start,back;
    Button stop;
    /**
     * Start sets this and Stop clears it; GetSMS schedules its next poll only while it is true.
     */
    Boolean working = false;
    public static final String MyPREFERENCES = "MyPrefs" ;
    SharedPreferences sharedpreferences;
    /**
     * UID and MAINURL are copied from GlobalData when the activity object is built, so later
     * changes to GlobalData are not seen here.
     */
    String UID = GlobalData.USERID;
    Button copyurl,logout;
    EditText ViewURL;
    String MAINURL =GlobalData.WEBSITE+GlobalData.PHPFILELOCATION;
    TextView Note,validity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        showlayout = findViewById(R.id.showlayout);
        Start = findViewById(R.id.startServer);
        copyurl = findViewById(R.id.startServer2);
        stop = findViewById(R.id.stopServer);
        ViewURL = findViewById(R.id.urlview);
        Note = findViewById(R.id.notetext);
        // The note is selected so it can scroll as a marquee if the layout enables one. When the
        // service is already running it is replaced below by the saved note.
        Note.setText(GlobalData.USERNOTE);
        Note.setSelected(true);
        validity = findViewById(R.id.validity);
        validity.setText(GlobalData.EXPIRYDATE);
        logout = findViewById(R.id.account_logout);
        back = findViewById(R.id.backtohome);

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Server.this.getApplicationContext(), MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity and finishes the activities above
                // it. Logout and back behave identically.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Server.this.getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the phone-state permission and may return null.
        String deviceid = tm.getDeviceId();

        // The push alias combines user ID, username and device ID, for example "Username:(12)alice
        // ID:" followed by the device ID.
        Pushbots.sharedInstance().setAlias("Username:("+GlobalData.USERID+")"+GlobalData.USERNAME+" ID:"+deviceid);

        // This screen can be opened from MainActivity's running-service check without any login
        // filling GlobalData. In that case the buttons, note and sample URL come from the saved
        // preferences instead.
        if(isMyServiceRunning())
        {
            Start.setVisibility(View.GONE);
            stop.setVisibility(View.VISIBLE);
            showlayout.addView(createNewTextView("Start Server"));

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            String USERNAMET = preferences.getString("USERNAME", "");
            String WEBSITET = preferences.getString("WEBSITE", "");
            String USERNOTET = preferences.getString("NOTE", "");
            Note.setText(USERNOTET);
            Note.setSelected(true);
            ViewURL.setText(WEBSITET+"api.php?user="+USERNAMET+"&pass=xxxxxx&number=8801xxxxxxxxx,8801xxxxxxxxx&mess=Text Message");

        }

        // The device ID report is sent on every creation, whether or not the service runs.
        new IMEI().execute(GlobalData.USERID,deviceid);


        Start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                working = true;
                showlayout.addView(createNewTextView("Start Server"));
                ViewURL.setText(GlobalData.WEBSITE+"api.php?user="+GlobalData.USERNAME+"&pass=xxxxxx&number=8801xxxxxxxxx,8801xxxxxxxxx&mess=Text Message");


                // commit writes synchronously, so these keys are stored before startService is
                // called.
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("UID", UID);
                editor.putString("WEBSITE",GlobalData.WEBSITE);
                editor.putString("MAINURL",MAINURL);
                editor.putString("DEMOTEXT",GlobalData.DEMOTEXT);
                editor.putString("USERID",GlobalData.USERID);
                editor.putString("USERNAME",GlobalData.USERNAME);
                editor.putString("NOTE",GlobalData.USERNOTE);
                editor.commit();
                Intent ix = new Intent(Server.this, service.class);
                // The class started here is the one isMyServiceRunning looks for by name.
                startService(ix);

                Start.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                working = false;

                // Stopping only ends the service; the saved preferences stay in place.
                Intent ix = new Intent(Server.this,service.class);
                stopService(ix);

                showlayout.addView(createNewTextView("Stop Server"));
                stop.setVisibility(View.GONE);
                Start.setVisibility(View.VISIBLE);
            }
        });
        copyurl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the sample API URL as currently shown, including any edits made in the
                // field.
                ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("URLCOPY",ViewURL.getText().toString());
                clipboard.setPrimaryClip(clip);
            }
        });


    }

    /**
     * Same class-name check as in MainActivity.
     */
    private boolean isMyServiceRunning() {

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (("com.galvivo.httpsmssendergateway.service").equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls MAINURL with the user ID for one queued message. A non-"0" code means a message is
     * ready, and it is logged and passed to sendSMS. After each reply it waits two seconds in
     * onPostExecute, on the main thread, and starts the next poll while working is true.
     */
    private class GetSMS extends AsyncTask<String,String,String>

    {

        @Override
        protected String doInBackground(String... params) {
            String postdata= "userID="+params[0];
            String request = HttpURLRequest.getData(MAINURL,postdata);
            return request;


        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            if (s != null) {
                try {
                    JSONObject sparentObject = new JSONObject(s);
                    String scode = sparentObject.getString("code");
                    // Code "0" means nothing to send. Other codes need the keys mesg, number, msg
                    // and smsid. A missing key ends handling in the catch, possibly after log
                    // lines were already added, and no SMS is sent.
                    if (scode.equalsIgnoreCase("0")) {

                    } else {
                        showlayout.addView(createNewTextView(sparentObject.getString("mesg").toString()));
                        showlayout.addView(createNewTextView(sparentObject.getString("number").toString()));
                        sendSMS(sparentObject.getString("number").toString(),sparentObject.getString("msg").toString(),sparentObject.getString("smsid").toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Scrolls the log to its end whether or not a message arrived.
            ScrollView scroll = findViewById(R.id.scrollView);
            scroll.scrollTo(0, scroll.getBottom());
            try {
                Thread.sleep(2000);

                if(working)
                {
                    new GetSMS().execute(UID);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the user ID and device ID to driver_imei.php under WEBSITE. The reply is ignored.
     */
    class IMEI extends AsyncTask<String,String,String>
    {

        @Override
        protected String doInBackground(String... params) {
            String postdata="userID="+params[0]+"&imeiID="+params[1]+"&sId=2";
            String request = HttpURLRequest.getData(GlobalData.WEBSITE+"/driver_imei.php",postdata);
            return request;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }
    }

    /**
     * Posts an SMS id and a status code, plus the current GlobalData user ID, to sms_status.php.
     * The reply is ignored, and the codes come from sendSMS's receivers.
     */
    class StatusUpdate extends AsyncTask<String,String,String>
    {

        @Override
        protected String doInBackground(String... params) {
            String postdata="smsid="+params[0]+"&statusCode="+params[1]+"&userID="+GlobalData.USERID;
            String request = HttpURLRequest.getData(GlobalData.WEBSITE+"/sms_status.php",postdata);
            return request;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }
    }




    /**
     * Builds a wrap-content TextView for one log line; callers add it to showlayout.
     */
    private TextView createNewTextView(String text) {
        final ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final TextView textView = new TextView(this);
        textView.setLayoutParams(lparams);
        textView.setText(text);
        return textView;
    }



    /**
     * Sends one SMS and reports its outcome twice. One receiver maps the radio's sent result to a
     * status code, and another maps the delivery report. Each call registers two new receivers on
     * the fixed SMS_SENT and SMS_DELIVERED actions.
     */
    private void sendSMS(final String phoneNumber, String message,final String SMSID) {
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // The system broadcasts these intents with a result code once the message leaves the radio
        // or its delivery report arrives.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED), 0);

        //---when the SMS has been sent---
        registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Sent results map to these status values: RESULT_OK to "8", generic failure to
                // "18", no service to "19", null PDU to "20" and radio off to "21". Any other code
                // is neither logged nor reported.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        showlayout.addView(createNewTextView("SMS sent"));
                        new StatusUpdate().execute(SMSID,"8");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        showlayout.addView(createNewTextView("Generic failure"));
                        new StatusUpdate().execute(SMSID,"18");
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        showlayout.addView(createNewTextView("No service"));
                        new StatusUpdate().execute(SMSID,"19");
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        showlayout.addView(createNewTextView("Null PDU"));
                        new StatusUpdate().execute(SMSID,"20");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        showlayout.addView(createNewTextView("Radio off"));
                        new StatusUpdate().execute(SMSID,"21");
                        break;
                }
            }
        }, new IntentFilter(SENT));

        //---when the SMS has been delivered---
        registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Delivery results: RESULT_OK reports "1" and RESULT_CANCELED reports "2". Other
                // codes are ignored.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        showlayout.addView(createNewTextView(phoneNumber.toString()+" SMS delivered"));
                        new StatusUpdate().execute(SMSID,"1");
                        break;

                    case Activity.RESULT_CANCELED:
                        showlayout.addView(createNewTextView(phoneNumber.toString()+" SMS not delivered"));
                        new StatusUpdate().execute(SMSID,"2");
                        break;
                }
            }
        }, new IntentFilter(DELIVERED));

        SmsManager sms = SmsManager.getDefault();
        // DEMOTEXT from GlobalData is appended to each body; for example "Hello" with " - sent via
        // app" goes out as "Hello - sent via app".
        sms.sendTextMessage(phoneNumber, null, message+GlobalData.DEMOTEXT, sentPI, deliveredPI);
    }


    @Override
    public void onBackPressed() {
       // Back opens the home screen in a new task instead of returning to login.
       // super.onBackPressed then finishes this activity.
       Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_HOME);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(main);

        super.onBackPressed();

    }

}
