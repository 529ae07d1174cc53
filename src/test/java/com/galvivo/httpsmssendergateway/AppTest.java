package com.galvivo.httpsmssendergateway;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import gateway.GatewayServer;

import static org.robolectric.Shadows.shadowOf;

/** The stand-in gateway on 127.0.0.1 with GlobalData.URL pointed at it; AsyncTasks run on the test thread. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    GatewayServer gateway;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startGateway() throws Exception {
        gateway = new GatewayServer(0);
        GlobalData.URL = gateway.url();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // As Android does at install for an app that targets 22.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** The activity AndroidManifest.xml names as MAIN/LAUNCHER, started through its intent. */
    Activity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Logs in on the login screen; returns the intent of the activity it started, or null. */
    static Intent login(String username, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.username, username);
        type(main, R.id.password, password);
        main.findViewById(R.id.login).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** A new account "ann", logged in, on the gateway screen. */
    Server openGatewayScreen() {
        HttpURLRequest.getData(gateway.url() + "signup.php", "name=Ann&usrname=ann&password=secret&number=8801700000000");
        return Robolectric.buildActivity(Server.class, login("ann", "secret")).setup().get();
    }
}
