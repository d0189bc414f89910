/*
 * Launches a separate game for each test through SketchDriver and checks three things: what the
 * start shows, what the music keys do, and that quitting gives the audio streams back. Song state
 * is read through private fields on the running sketch. The first two tests quit in a finally
 * block, so a failed assertion still ends the sketch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

import org.junit.Test;

import ddf.minim.AudioPlayer;

/** Starting, the music and quitting, each on a game of its own. */
public class PowerslideLifecycleTest {

    private static int song(Powerslide game) {
        return SketchDriver.get(game, "currently_playing");
    }

    private static AudioPlayer player(Powerslide game) {
        // Indexes the player array with the current song, so after N or a song change this returns
        // the new song's player.
        return ((AudioPlayer[]) SketchDriver.get(game, "audio_players"))[song(game)];
    }

    @Test
    public void startShowsTheLoadingScreenWithTheThirdSongThenTheBoard() {
        SketchDriver driver = SketchDriver.launch();
        Powerslide game = driver.sketch;
        try {
            assertEquals(game.LOADING, game.state);
            assertEquals(2, song(game));
            assertTrue(player(game).isPlaying());
            driver.waitFor(() -> game.state == game.SHOWING_BOARD, 60);
            // millis() counts from the sketch's start, so the board never shows before 12 s have
            // passed.
            assertTrue(game.millis() >= 12000);
        } finally {
            driver.quit();
        }
    }

    @Test
    public void musicKeysMutePauseAndSkipAndSongsFollowEachOther() {
        SketchDriver driver = SketchDriver.launch();
        Powerslide game = driver.sketch;
        try {
            // M works while loading, when ENTER is ignored
            driver.press(KeyEvent.VK_M);
            driver.press(KeyEvent.VK_ENTER);
            driver.frames(2);
            assertTrue(player(game).isMuted());
            assertEquals(game.LOADING, game.state);
            driver.press(KeyEvent.VK_M);
            driver.frames(2);
            assertFalse(player(game).isMuted());

            driver.waitFor(() -> game.state != game.LOADING, 60);
            // a fresh song first, so that none ends by itself while N is pressed
            driver.press(KeyEvent.VK_N);
            driver.frames(2);
            // Four presses from any song pass from 3 to 0 exactly once; starting at 1, the songs
            // go 2, 3, 0, 1, and the third press sets wrapped.
            boolean wrapped = false;
            for (int i = 0; i < 4; i++) {
                int before = song(game);
                driver.press(KeyEvent.VK_N);
                driver.frames(2);
                assertEquals((before + 1) % 4, song(game));
                wrapped |= before == 3;
            }
            assertTrue(wrapped);

            driver.press(KeyEvent.VK_P);
            driver.frames(2);
            assertFalse(player(game).isPlaying());
            driver.press(KeyEvent.VK_P);
            driver.frames(2);
            assertTrue(player(game).isPlaying());

            // the songs are 10 s long: the next starts when one ends
            int playing = song(game);
            // playing is captured before the wait; 30 s leaves room for a 10 s song to finish.
            driver.waitFor(() -> song(game) == (playing + 1) % 4, 30);
            assertTrue(player(game).isPlaying());
        } finally {
            driver.quit();
        }
    }

    @Test
    public void quittingStopsMinimAndReleasesTheAudioLines() throws Exception {
        // The count is taken before the launch, so streams already open in this process are not
        // counted against the game.
        int before = audioLines();
        SketchDriver driver = SketchDriver.launch();
        assertTrue(audioLines() > before);
        driver.quit();
        // The wait allows for the streams to close some time after quit returns.
        driver.waitFor(() -> audioLines() == before, 10);
    }

    /** The PulseAudio streams that this process plays. */
    private static int audioLines() {
        // The runtime name takes the common "pid@host" form, so the part before '@' is this
        // process's id.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        int lines = 0;
        try {
            // pactl prints one block of properties per playing stream, and each block names its
            // owning process id.
            Process pactl = new ProcessBuilder("pactl", "list", "sink-inputs").start();
            BufferedReader out = new BufferedReader(new InputStreamReader(pactl.getInputStream()));
            for (String line; (line = out.readLine()) != null; ) {
                if (line.contains("application.process.id = \"" + pid + "\"")) {
                    lines++;
                }
            }
            // The output is read to its end first, so pactl never blocks on a full pipe before
            // exiting.
            pactl.waitFor();
        } catch (Exception e) {
            // A failure such as pactl not being installed fails the calling test.
            throw new RuntimeException(e);
        }
        return lines;
    }
}
