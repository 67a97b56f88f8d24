/*
 * Starts the stand-in servers (StubServers) once for a test run, before Robolectric's first sandbox;
 * surefire registers it as a JUnit listener.
 */
package stubs;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class StubListener extends RunListener {
    private StubServers servers;

    @Override
    public void testRunStarted(Description description) {
        servers = StubServers.start();
    }

    @Override
    public void testRunFinished(org.junit.runner.Result result) {
        servers.stop();
    }
}
