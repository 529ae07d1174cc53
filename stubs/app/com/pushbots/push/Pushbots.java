/*
 * A stand-in for the Pushbots push-notification library, which no registry serves.
 * It only keeps what the app hands it (the context and the alias) and logs it; it receives no pushes.
 */
package com.pushbots.push;

import android.content.Context;
import android.util.Log;

public class Pushbots {
    private static final Pushbots INSTANCE = new Pushbots();
    private Context context;
    private String alias;

    public static Pushbots sharedInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        Log.i("Pushbots", "stand-in set up for " + this.context.getPackageName());
    }

    public void setAlias(String alias) {
        this.alias = alias;
        Log.i("Pushbots", "alias " + alias);
    }
}
