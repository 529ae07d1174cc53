/*
 * Signs up from the login screen's link, checks the stub's answer in a toast, logs in with the new
 * account, then repeats the same signup and expects the username to be refused.
 */
package com.galvivo.httpsmssendergateway;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class SignupActivityTest extends AppTest {

    @Test
    public void signupShowsAnswerThenAccountLogsInAndTakenNameIsRefused() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.signuplink).performClick();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // By what the test shows, usernameSignin takes the display name, which becomes
        // COMPANYNAME, and passwordSignin takes the username.
        type(signup, R.id.usernameSignin, "Bob Smith");
        type(signup, R.id.passwordSignin, "bob");
        // A space and an ampersand reach the stub intact only if the app form-encodes them, so the
        // login below depends on that encoding.
        type(signup, R.id.password, "pa ss&1");
        signup.findViewById(R.id.signupbt).performClick();
        idle();
        // The trailing newline comes with the body as getData returns it.
        assertEquals("Account bob created\n", ShadowToast.getTextOfLatestToast());
        assertNotNull(login("bob", "pa ss&1"));
        assertEquals("Bob Smith", GlobalData.COMPANYNAME);

        // The same form again: the stub refuses a username it already holds.
        signup.findViewById(R.id.signupbt).performClick();
        idle();
        assertEquals("Username bob is taken or empty\n", ShadowToast.getTextOfLatestToast());
    }
}
