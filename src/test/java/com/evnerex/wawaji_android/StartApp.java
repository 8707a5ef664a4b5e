/*
 * Launches the app once under native graphics so a real screenshot can be drawn, optionally
 * signing in a named user first. It then settles, saves the reached screen as a PNG named after
 * its activity and prints the activity, the file path and the visible texts.
 */
package com.evnerex.wawaji_android;

import com.evnerex.wawaji_android.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command (not a test): runs the app in its host with the game-server stand-in, saves the screen it
 * reaches as a PNG and prints its texts. With -Dwawaji.user=NAME the stand-in knows a user of that name whose token is
 * stored first, so the app goes on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w375dp-h667dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRunner app = new AppRunner();
        String user = System.getProperty("wawaji.user");
        // An empty property counts as absent, so no token is stored and the app stops at login.
        if (user != null && !user.isEmpty()) {
            PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", app.server.addUser(user, 100));
        }
        app.launch();
        app.settle(3000);
        // The file is named after the current activity's simple name, so each screen reached gets
        // its own PNG.
        File png = app.screenshot(new File("target/screens/" + app.current.getClass().getSimpleName() + ".png"));
        System.out.println("Screen: " + app.current.getClass().getName());
        System.out.println("Saved: " + png.getAbsolutePath());
        System.out.println("Texts: " + app.visibleTexts());
        app.stop();
    }
}
