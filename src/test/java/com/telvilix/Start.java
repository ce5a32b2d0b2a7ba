package com.telvilix;

import android.app.Activity;

import com.telvilix.standin.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host's part and no more. It starts the cloud server stand-in, launches the
 * launcher activity, lets the splash pass and prints the screen it lands on, saving a picture of it
 * in target/start-screen.png. Run with `mvn -q test -Dtest=Start`.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() {
        CloudServer.start();
        Host.boot();
        Activity screen = Host.start();
        System.out.println(Host.describe(screen));
        Host.snapshot(screen, "target/start-screen.png");
    }
}
