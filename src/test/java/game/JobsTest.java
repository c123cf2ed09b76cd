/*
 * Drives GameMidlet through the headless emulator with key presses, test-driven timer ticks and
 * reflective field reads, one test for each thing a player can see. Each test keeps the MIDlet it
 * starts in the game field, and the @After method destroys that MIDlet's context so timers it left
 * running stop before the next test starts another emulator. Menu tests press keys on the canvas
 * that menu() returns, and press waits for any menu slide to end before the assertions read
 * fields. Play tests go through startPlay, which cancels the tick timer, so ticks happen only when
 * the test calls tick. Reflected values come back boxed, so phase is compared with a long and
 * indexes and modes with ints.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in JOBS.md, each through GameMidlet as the emulator starts it. */
public class JobsTest {
    /**
     * Null until a test starts the game; stopGame then has nothing to destroy.
     */
    private MIDlet game;

    @After
    public void stopGame() {
        if (game != null) {
            stop(game);
        }
    }

    /**
     * Read on each call, because tests compare this canvas by identity with what the display
     * currently shows.
     */
    private Object menu() {
        return get(game, "canvas");
    }

    /**
     * Both soft-key labels are compared with assertEquals, so a blank label has to be the empty
     * string, not null.
     */
    private void assertLabels(Object canvas, String left, String right) {
        assertEquals(left, get(canvas, "leftLabel"));
        assertEquals(right, get(canvas, "rightLabel"));
    }

    @Test
    public void startShowsTheLogoWithItsTuneThenTheMenuAfterFourSeconds() {
        long started = System.currentTimeMillis();
        game = start();
        // While the logo shows, the menu canvas is already current on the display, with phase 1.
        waitUntil(() -> shown(game) == menu());
        assertEquals(1L, get(menu(), "phase"));
        assertNotNull("the logo tune", get(game, "sound"));
        // The blink timer appearing marks the switch to the menu, which must come at least four
        // seconds after the test began starting the game.
        waitUntil(() -> get(menu(), "blinkTimer") != null);
        assertTrue(System.currentTimeMillis() - started >= 4000);
        assertEquals(0L, get(menu(), "phase"));
        assertEquals(5, get(menu(), "itemCount"));
        assertLabels(menu(), "Select", "Exit");
    }

    @Test
    public void resumeAfterAPauseCarriesOnWhereTheGameWas() throws Exception {
        game = openMenu();
        // Height, play screen and a score are recorded so the test can show that resuming keeps
        // the same objects and data rather than rebuilding them.
        int height = (Integer) get(menu(), "screenHeight");
        Object play = get(game, "screen");
        ((long[]) get(game, "scores"))[0] = 42L;
        MIDletBridge.getMIDletAccess(game).pauseApp();
        MIDletBridge.getMIDletAccess(game).startApp();
        assertEquals(height, get(menu(), "screenHeight"));
        assertSame(play, get(game, "screen"));
        assertEquals(42L, ((long[]) get(game, "scores"))[0]);
        // Resuming goes straight to the menu phase instead of replaying the logo.
        assertEquals(0L, get(menu(), "phase"));
        waitUntil(() -> shown(game) == menu());
    }

    @Test
    public void menuCursorWrapsAndTheOneKeyStartsPlay() {
        game = openMenu();
        // From row 0, UP wraps to row 4 and RIGHT wraps from 4 back to 0, so RIGHT moves like
        // DOWN; DOWN, DOWN reaches row 2 and LEFT steps back to row 1.
        press(menu(), UP);
        assertEquals(4, get(menu(), "selectedIndex"));
        press(menu(), RIGHT);
        assertEquals(0, get(menu(), "selectedIndex"));
        press(menu(), DOWN);
        press(menu(), DOWN);
        press(menu(), LEFT);
        assertEquals(1, get(menu(), "selectedIndex"));
        // The 1 key starts play from any row, not just the first.
        press(menu(), KEY_1);
        waitUntil(() -> shown(game) == get(game, "screen"));
    }

    @Test
    public void helpTurnsToPageTwoAndReturnsToTheMenu() {
        game = openMenu();
        // DOWN selects row 1, help, shown in screenMode 3. Left soft turns to page 2, and pressed
        // again on page 2 it returns to mode 0. FIRE on the still-selected row reopens help, and
        // FIRE inside help closes it.
        press(menu(), DOWN);
        press(menu(), FIRE);
        assertEquals(3, get(menu(), "screenMode"));
        assertEquals(1, get(menu(), "helpPage"));
        assertLabels(menu(), "Next", "Back");
        press(menu(), LEFT_SOFT);
        assertEquals(2, get(menu(), "helpPage"));
        press(menu(), LEFT_SOFT);
        assertEquals(0, get(menu(), "screenMode"));
        assertLabels(menu(), "Select", "Exit");
        press(menu(), FIRE);
        assertEquals(3, get(menu(), "screenMode"));
        press(menu(), FIRE);
        assertEquals(0, get(menu(), "screenMode"));
    }

    @Test
    public void creditsOpenAndBackReturnsToTheMenu() {
        game = openMenu();
        press(menu(), DOWN);
        press(menu(), DOWN);
        // Left soft opens the selected row just as FIRE does; row 2 is credits, mode 2, which has
        // no left label.
        press(menu(), LEFT_SOFT);
        assertEquals(2, get(menu(), "screenMode"));
        assertLabels(menu(), "", "Back");
        press(menu(), RIGHT_SOFT);
        assertEquals(0, get(menu(), "screenMode"));
        assertLabels(menu(), "Select", "Exit");
    }

    @Test
    public void highScoresClearAsksYesOrNo() {
        game = openMenu();
        // Seeds a 300-point row so the test can tell a cancelled clear from a completed one.
        call(game, "addScore", 300L, 2, 5, 1);
        // Two UPs from row 0 wrap round to row 3, the high-score table in mode 1.
        press(menu(), UP);
        press(menu(), UP);
        press(menu(), FIRE);
        assertEquals(1, get(menu(), "screenMode"));
        assertLabels(menu(), "Clear", "Back");
        // After the question the labels read No and Yes, so left soft cancels and keeps 300. The
        // test then asks again and answers Yes with right soft, which zeroes both scores and
        // tiebreaks, and a further right soft, now Back, leaves the table.
        press(menu(), LEFT_SOFT);
        assertLabels(menu(), "No", "Yes");
        press(menu(), LEFT_SOFT);
        assertLabels(menu(), "Clear", "Back");
        assertEquals(300L, ((long[]) get(game, "scores"))[0]);
        press(menu(), LEFT_SOFT);
        press(menu(), RIGHT_SOFT);
        assertLabels(menu(), "Clear", "Back");
        assertArrayEquals(new long[5], (long[]) get(game, "scores"));
        assertArrayEquals(new int[5], (int[]) get(game, "tiebreaks"));
        press(menu(), RIGHT_SOFT);
        assertEquals(0, get(menu(), "screenMode"));
    }

    @Test
    public void soundRowSwitchesSoundOffStoresItAndNoTuneIsAskedFor() {
        game = openMenu();
        // Kept for comparison: if starting play with sound off asks for no level tune, the sound
        // field still holds the logo tune.
        Object logoTune = get(game, "sound");
        // UP from row 0 wraps to row 4, the sound row; FIRE turns sound off and the menu stays
        // open.
        press(menu(), UP);
        press(menu(), FIRE);
        assertEquals(false, get(game, "soundEnabled"));
        assertEquals(0, get(menu(), "screenMode"));
        // Resetting and then loading reads the value back from the record store, which proves the
        // toggle itself saved it.
        call(game, "resetScores");
        call(game, "loadScores");
        assertEquals("stored", false, get(game, "soundEnabled"));
        press(menu(), KEY_1);
        assertSame("no level tune", logoTune, get(game, "sound"));
    }

    @Test
    public void playWalksTheChickenAcrossForTenPointsAndCarsSendItBack() {
        game = openMenu();
        Object play = startPlay(game);
        assertEquals(5, get(play, "remainingCrossings"));
        assertEquals(90, get(play, "timeLeft"));
        int start = (Integer) get(play, "chickenStartX");
        // The chicken moves 3 pixels a tick: two ticks right reach start + 6, and one tick after
        // key 4 brings it back to start + 3.
        press(play, RIGHT);
        tick(play, 2);
        assertEquals(start + 6, get(play, "chickenX"));
        press(play, KEY_4);
        tick(play, 1);
        assertEquals(start + 3, get(play, "chickenX"));
        // Key 6 keeps the chicken walking right. Because the random sequence is seeded, the run is
        // repeatable; it stops once there has been both a crossing and a death, or after 1000
        // ticks. Whenever either count goes up, the chicken must be back at its start.
        press(play, KEY_6);
        int crossings = 0;
        int deaths = 0;
        for (int i = 0; i < 1000 && (crossings == 0 || deaths == 0); i++) {
            tick(play, 1);
            if ((Integer) get(play, "crossings") > crossings || (Integer) get(play, "deaths") > deaths) {
                assertEquals(start, get(play, "chickenX"));
            }
            crossings = (Integer) get(play, "crossings");
            deaths = (Integer) get(play, "deaths");
        }
        assertTrue(crossings > 0 && deaths > 0);
        // Each crossing is worth exactly 10 points and takes one off the five remaining crossings;
        // deaths change neither.
        assertEquals(10L * crossings, get(play, "scoreValue"));
        assertEquals(5 - crossings, get(play, "remainingCrossings"));
        assertTrue((Integer) get(play, "timeLeft") < 90);
    }

    @Test
    public void intermissionsPlayInTurnAndSkipEndsOne() {
        game = openMenu();
        Object play = startPlay(game);
        // Each round sets level 3 and finishes it, so every intermission leads to level 4. The
        // stage index must run 0 to 4 and then wrap to 0 on the sixth round, and that round is
        // ended early with Skip.
        for (int round = 0; round < 6; round++) {
            set(play, "level", 3);
            finishLevel(play, 20);
            // The intermission has to begin within 100 ticks of the last crossing.
            for (int i = 0; !(Boolean) get(play, "stageActive"); i++) {
                assertTrue(i < 100);
                tick(play, 1);
            }
            assertEquals(round % 5, get(play, "stageIndex"));
            assertEquals("Skip", get(play, "leftLabel"));
            if (round == 5) {
                press(play, LEFT_SOFT);
            }
            // The intermission, or its end after Skip, must finish within 400 ticks.
            for (int i = 0; (Boolean) get(play, "stageActive"); i++) {
                assertTrue(i < 400);
                tick(play, 1);
            }
            assertEquals(4, get(play, "level"));
            assertEquals("Pause", get(play, "leftLabel"));
            // Afterwards all 20 vehicle slots must be empty (-1) and spawning stopped.
            int[] empty = new int[20];
            Arrays.fill(empty, -1);
            assertArrayEquals(empty, (int[]) get(play, "vehicleType"));
            assertEquals(false, get(play, "spawnActive"));
        }
    }

    @Test
    public void pauseStopsTheClockAndTrafficUntilResume() {
        game = openMenu();
        Object play = startPlay(game);
        // Ticks until at least one vehicle slot is filled (-1 marks an empty one), so that frozen
        // traffic can be observed.
        while (Arrays.stream((int[]) get(play, "vehicleType")).allMatch(type -> type == -1)) {
            tick(play, 1);
        }
        press(play, LEFT_SOFT);
        assertLabels(play, "Resume", "Back");
        int time = (Integer) get(play, "timeLeft");
        int[] cars = ((int[]) get(play, "vehicleY")).clone();
        // While paused, ten ticks change neither the clock nor any vehicle's y position.
        tick(play, 10);
        assertEquals(time, get(play, "timeLeft"));
        assertArrayEquals(cars, (int[]) get(play, "vehicleY"));
        press(play, LEFT_SOFT);
        assertLabels(play, "Pause", "Back");
        // After Resume, ten ticks must take exactly two seconds off the clock and move the
        // traffic.
        tick(play, 10);
        assertEquals(time - 2, get(play, "timeLeft"));
        assertFalse(Arrays.equals(cars, (int[]) get(play, "vehicleY")));
    }

    @Test
    public void backDuringPlayReturnsToTheMenu() {
        game = openMenu();
        Object play = startPlay(game);
        // Right soft leaves play; the test also checks that the play canvas has dropped its timer.
        press(play, RIGHT_SOFT);
        waitUntil(() -> shown(game) == menu());
        assertNull(get(play, "tickTimer"));
        assertLabels(menu(), "Select", "Exit");
    }

    @Test
    public void gameOverRanksTheScoreSavesTheTableAndReturnsToTheMenuAfterSixSeconds() {
        game = openMenu();
        // Seeds 200 with no deaths and 100 with three. Play then ends with 150 points and 2 deaths
        // when the one-second clock runs out, within 10 ticks, and ranks second. Reloading the
        // table proves that game over saved it; the level column shows 1 for the new row.
        call(game, "addScore", 200L, 5, 9, 0);
        call(game, "addScore", 100L, 2, 4, 3);
        Object play = startPlay(game);
        set(play, "scoreValue", 150L);
        set(play, "deaths", 2);
        set(play, "timeLeft", 1);
        for (int i = 0; !(Boolean) get(play, "gameOver"); i++) {
            assertTrue(i < 10);
            tick(play, 1);
        }
        assertEquals(2, get(play, "rank"));
        call(game, "resetScores");
        call(game, "loadScores");
        assertArrayEquals(new long[] {200, 150, 100, 0, 0}, (long[]) get(game, "scores"));
        assertArrayEquals(new int[] {0, 2, 3, 0, 0}, (int[]) get(game, "tiebreaks"));
        assertArrayEquals(new int[] {5, 1, 2, 0, 0}, (int[]) get(game, "levels"));
        // The end screen holds for 28 further ticks, and the 29th returns to the menu.
        tick(play, 28);
        assertNotNull("still held", get(play, "tickTimer"));
        tick(play, 1);
        waitUntil(() -> shown(game) == menu());
    }

    @Test
    public void scoresAndTheSoundSettingOutliveTheProgram() {
        // A file-backed record store survives from one emulator start to the next; resetting and
        // saving first clears anything left by earlier runs. FIRE skips the logo, UP and FIRE turn
        // sound off, a 500 row is added and right soft exits, and the second start must read all
        // of it back.
        game = start("--rms", "file");
        call(game, "resetScores");
        call(game, "saveScores");
        press(menu(), FIRE);
        press(menu(), UP);
        press(menu(), FIRE);
        call(game, "addScore", 500L, 3, 7, 1);
        press(menu(), RIGHT_SOFT);
        game = start("--rms", "file");
        assertEquals(false, get(game, "soundEnabled"));
        assertEquals(500L, ((long[]) get(game, "scores"))[0]);
        assertEquals(1, ((int[]) get(game, "tiebreaks"))[0]);
    }

    @Test
    public void exitSavesTheTableAndEndsTheMidlet() {
        game = openMenu();
        ((long[]) get(game, "scores"))[0] = 42L;
        press(menu(), RIGHT_SOFT);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        call(game, "resetScores");
        call(game, "loadScores");
        assertEquals(42L, ((long[]) get(game, "scores"))[0]);
    }
}
