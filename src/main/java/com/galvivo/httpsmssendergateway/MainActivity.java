/*
 * Login screen: sends the typed username and password to the login endpoint on a background task.
 * On a successful reply it copies the account fields into GlobalData and opens the Server screen.
 * A signup link opens the registration screen. When the app's background service class is already
 * running, both creation and restart go straight to Server, so a running gateway is shown instead
 * of the login form.
 */
package com.galvivo.httpsmssendergateway;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pushbots.push.Pushbots;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MainActivity extends AppCompatActivity {

    EditText username,password;
    Button login,signup;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);
        Pushbots.sharedInstance().init(this);
        signup = findViewById(R.id.signuplink);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        login = findViewById(R.id.login);

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this,SignupActivity.class);
                startActivity(i);
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The credentials go into GlobalData right after the task starts, whatever the
                // outcome. The request itself uses the values passed to execute, so this order
                // does not change what is sent.
                String U = username.getText().toString();
                String P = password.getText().toString();
                new LoginAccess().execute(U,P);
                GlobalData.PASSWORD=P;
                GlobalData.USERNAME=U;
            }
        });

        if(isMyServiceRunning())
        {
            Intent i = new Intent(MainActivity.this,Server.class);
            startActivity(i);
        }
    }

    @Override
    protected void onRestart()
    {
        if(isMyServiceRunning())
        {
            Intent i = new Intent(MainActivity.this,Server.class);
            startActivity(i);

        }
        super.onRestart();
    }

    /**
     * Returns true when any running service's class name exactly equals the app's service class
     * name. Integer.MAX_VALUE asks for the list without a size cap.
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
     * The progress dialog is shown on the UI thread, the HTTP call runs in the background, and the
     * reply is handled back on the UI thread.
     */
    class LoginAccess extends AsyncTask<String,String,String>
    {
        ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog=ProgressDialog.show(MainActivity.this,"Account Verify","Please Wait...");
        }

        @Override
        protected String doInBackground(String... params) {
                String postdata;
                try {
                    // Both values are UTF-8 URL-encoded, so an & or = in a password cannot split
                    // the form body; for example "a&b" is sent as "user=a%26b". Java guarantees
                    // UTF-8 support, so the catch only satisfies the checked exception.
                    postdata = "user="+URLEncoder.encode(params[0],"UTF-8")+"&pass="+URLEncoder.encode(params[1],"UTF-8")+"&sID=2";
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
                // GlobalData.URL ends with a slash, so the path is appended without one.
                String mydata = HttpURLRequest.getData(GlobalData.URL+"login_info.php",postdata);
                return mydata;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();
            // A null reply means HttpURLRequest could not connect or read. The dialog has already
            // been dismissed before this return.
            if (s == null) {
                Toast.makeText(getApplicationContext(), R.string.server_unreachable, Toast.LENGTH_LONG).show();
                return;
            }
            try {
             JSONObject parentObject = new JSONObject(s);
            String responseCode = parentObject.getString("code");

                // A code of "0", in any case, is a rejection, and only the server message is
                // shown. Any other code counts as success. Each getString throws JSONException
                // when its key is missing. The catch then shows the unreadable-reply toast after
                // any fields already copied, and Server is not opened.
                if(responseCode.equalsIgnoreCase("0"))
                {
                    Toast.makeText(getApplicationContext(),parentObject.getString("mess").toString() , Toast.LENGTH_LONG).show();
                }
                else
                {

                    Toast.makeText(getApplicationContext(),parentObject.getString("mess").toString() , Toast.LENGTH_LONG).show();

                    GlobalData.USERID=parentObject.getString("UserID").toString();
                    GlobalData.COMPANYNAME=parentObject.getString("CompanyName").toString();
                    GlobalData.CATEGORY=parentObject.getString("Category").toString();
                    GlobalData.USERLOGO=parentObject.getString("UserLogo").toString();
                    GlobalData.USERNOTE=parentObject.getString("Usernote").toString();
                    GlobalData.SERVICESID=parentObject.getString("ServicesID").toString();
                    GlobalData.APPSV=parentObject.getString("appsV").toString();
                    GlobalData.DEMOTEXT=parentObject.getString("DemoText").toString();
                    GlobalData.EXPIRYDATE=parentObject.getString("ExpiryDate").toString();
                    GlobalData.WEBSITE=parentObject.getString("Website").toString();

                    GlobalData.USEPHP=parentObject.getString("UsePHP").toString();
                    GlobalData.PHPFILELOCATION=parentObject.getString("phpFileLocation").toString();

                    // Server reads GlobalData when it is constructed, so every field above must be
                    // set before this start.
                    Intent i = new Intent(MainActivity.this,Server.class);
                    startActivity(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.server_reply_unreadable, Toast.LENGTH_LONG).show();
            }

        }
    }
}
