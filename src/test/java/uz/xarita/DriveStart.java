package uz.xarita;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** The start command (README): the app's servers on loopback, then DriveActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class DriveStart {
    @Test
    public void start() throws Exception {
        StubServer server = Drive.server(30000);
        try {
            DriveActivity activity = Drive.start().get();
            Drive.until(() -> !activity.packView.isShown());
            Drive.idleFor(1000);
            System.out.println(Drive.screen(activity));
        } finally {
            server.stop();
        }
    }
}
