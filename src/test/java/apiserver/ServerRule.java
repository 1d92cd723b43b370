package apiserver;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in API server for a test on a free port, with the data the test gives after the
 * app key, and points the app's base address (api.base_url) at it.
 */
public class ServerRule extends ExternalResource {

    public ApiServer server;
    private File data;

    public void data(String... lines) throws IOException {
        List<String> all = new ArrayList<>(Arrays.asList(lines));
        all.add(0, "app_key=com.pelvalix.recorder.videorecorder.screenshot");
        Files.write(data.toPath(), all);
    }

    /** Runs the main looper until the condition holds (5 s at most) while answers arrive. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    protected void before() throws IOException {
        data = File.createTempFile("api", ".properties");
        data();
        server = new ApiServer(data);
        System.setProperty("api.base_url", "http://localhost:" + server.start(0) + "/");
    }

    @Override
    protected void after() {
        server.stop();
        data.delete();
    }
}
