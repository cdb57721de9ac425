package cloud.lornevia.quransudaisalshuraim.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone the app runs on, in the parts Robolectric leaves out: each run of the app
 * starts as a new process, external storage is mounted, the podcast server answers, and the audio
 * output (Robolectric's ShadowMediaPlayer) is told about each data source the app asks for, with
 * the real length of that WAV file (a missing one fails). The network is Robolectric's default, a
 * connected one.
 */
public final class Device {
    private static final String APP = "cloud.lornevia.quransudaisalshuraim.";

    private static final String[][] PROCESS_STATE = {{"AudioService", "playlist"},
            {"AudioService", "instance"}, {"AudioCacheService", "cacheMaps"},
            {"Podcast24224_PlaylistManager", "currentPlaylist"}};

    private static final String SERVER = "http://localhost:" + PodcastServer.PORT + "/";

    private Device() {
    }

    /**
     * Readies the phone for a new run of the app. Robolectric keeps the app's classes loaded from
     * one test to the next, so what a new process would not have (the app's process-wide state)
     * is cleared here.
     */
    public static void setUp() {
        for (String[] field : PROCESS_STATE) {
            ReflectionHelpers.setStaticField(
                    ReflectionHelpers.loadClass(Device.class.getClassLoader(), APP + field[0]), field[1], null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PodcastServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
    }

    /**
     * Lets the app run, its main thread and its worker threads, with the main thread's clock
     * moving as real time does, until the condition holds or twenty seconds have passed; answers
     * whether it holds.
     */
    public static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        Path file = name.startsWith(SERVER)
                ? PodcastServer.ROOT.resolve(name.substring(SERVER.length())) : Paths.get(name);
        try (RandomAccessFile wav = new RandomAccessFile(file.toFile(), "r")) {
            wav.seek(28);
            int byteRate = Integer.reverseBytes(wav.readInt());
            return new ShadowMediaPlayer.MediaInfo((int) ((wav.length() - 44) * 1000 / byteRate), 0);
        } catch (IOException e) {
            // A source that is not there fails as on a device: setDataSource throws.
            ShadowMediaPlayer.addException(source, e);
            return new ShadowMediaPlayer.MediaInfo(0, 0);
        }
    }
}
