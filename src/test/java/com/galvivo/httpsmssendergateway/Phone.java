package com.galvivo.httpsmssendergateway;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start, run by name (mvn -q test -Dtest=Phone): the app in Robolectric, its host here, against the
 * stand-in gateway (AppTest's setup); it opens the launcher activity and prints what that screen shows.
 */
public class Phone extends AppTest {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println("Gateway (stand-in): " + GlobalData.URL + "\nScreen: " + screen.getTitle());
        print(screen.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId())
                    + (text.length() > 0 ? ": " + text.getText() : " (hint): " + text.getHint()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
