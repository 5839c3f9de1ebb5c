package de.pelrivo.webapp.library.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.pelrivo.media.library.service.ExoPlayerService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** The service, created, and handed to whoever binds it. */
    public static ExoPlayerService bindableService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ExoPlayerService service = Robolectric.setupService(ExoPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class), service.onBind(null));
        return service;
    }

    /** A WAV response of silence (8 kHz, mono, 16 bit), sent at four times its playing speed. */
    public static MockResponse wav(int millis) {
        int size = 16 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(size);
        return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(b.array()))
                .throttleBody(32000, 500, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper in steps of 10 ms until the condition holds (5 s of player time at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
