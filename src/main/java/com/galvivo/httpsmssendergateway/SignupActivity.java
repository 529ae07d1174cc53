/*
 * Registration screen: collects name, username, password, phone and email and sends them
 * form-encoded to the signup endpoint on a background task. It shows the raw reply text in a
 * toast, or an unreachable message when there is no reply. It does not parse the reply or move to
 * another screen.
 */
package com.galvivo.httpsmssendergateway;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SignupActivity extends AppCompatActivity {

    EditText name,username,password,phone,email;
    Button registration;
    ProgressDialog pdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);
        name = findViewById(R.id.usernameSignin);
        // The view IDs differ from the field names: name reads the view with ID usernameSignin,
        // and username reads the one with ID passwordSignin.
        username = findViewById(R.id.passwordSignin);
        password = findViewById(R.id.password);
        phone = findViewById(R.id.number);
        email = findViewById(R.id.email);

        registration = findViewById(R.id.signupbt);

        registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String Name = name.getText().toString();
                String Username = username.getText().toString();
                String Password = password.getText().toString();
                String Phone = phone.getText().toString();
                String Email = email.getText().toString();
                // The argument order must match the indexes read in doInBackground: 0 name, 1
                // username, 2 password, 3 phone, 4 email.
                new SignUp().execute(Name, Username, Password, Phone, Email);
            }
        });
    }

    public class SignUp extends AsyncTask<String,String,String>
    {
        //name	username	password	number	email

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog=ProgressDialog.show(SignupActivity.this,"Account Create","Please Wait...");
        }

        @Override
        protected String doInBackground(String... params) {
            String postdata;
            try {
                // The username is sent under the key "usrname", spelled as written. Each value is
                // UTF-8 URL-encoded, so a space in a name becomes "+".
                postdata = "name=" + URLEncoder.encode(params[0], "UTF-8") + "&usrname=" + URLEncoder.encode(params[1], "UTF-8") + "&password=" + URLEncoder.encode(params[2], "UTF-8") + "&number=" + URLEncoder.encode(params[3], "UTF-8") + "&email=" + URLEncoder.encode(params[4], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            String mydata = HttpURLRequest.getData(GlobalData.URL + "signup.php", postdata);
            return mydata;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed before the toast whether or not a reply arrived.
            pdialog.dismiss();
            // The whole reply text is shown as received, including the newline HttpURLRequest
            // appends to each line.
            Toast.makeText(getApplicationContext(),s != null ? s : getString(R.string.server_unreachable),Toast.LENGTH_LONG).show();

        }
    }
}
