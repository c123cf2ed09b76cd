/*
 * Checks the rules the jobs depend on by calling methods of GameMidlet and its play canvas
 * directly through reflection and by setting their fields, rather than by playing. Each test
 * starts its own emulator, with the memory record store unless it asks for another, and the @After
 * method destroys its context. Score tests go through addScore with level 1, 0 crossings and a
 * deaths count, the last serving as the tiebreak. Play tests use openMenu and startPlay, so ticks
 * run only when the test calls tick, on a seeded random sequence.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on: ranking, the stored record, levels, the bonus and collisions. */
public class RulesTest {
    private MIDlet game;

    @After
    public void stopGame() {
        if (game != null) {
            stop(game);
        }
    }

    /**
     * Returns the 1-based rank that addScore gives, or 0 when the score misses the table.
     */
    private int addScore(long score, int deaths) {
        return (Integer) call(game, "addScore", score, 1, 0, deaths);
    }

    @Test
    public void highScoresRankByScoreThenFewerDeathsAndKeepFiveRows() {
        game = start();
        // Trace: 100/3 ranks 1, then 200/5 goes above it. 100/1 ranks 2, above the existing 100/3.
        // A second 100/3 ties fully and goes below it, at 4, and 50/0 fills row 5. 40 misses the
        // full table, and 150/9 takes row 2, pushing 50 out.
        assertEquals(1, addScore(100, 3));
        assertEquals("a higher score first", 1, addScore(200, 5));
        assertEquals("fewer deaths first on an equal score", 2, addScore(100, 1));
        assertEquals("a full tie below", 4, addScore(100, 3));
        assertEquals(5, addScore(50, 0));
        assertEquals("does not place", 0, addScore(40, 0));
        assertEquals(2, addScore(150, 9));
        assertArrayEquals(new long[] {200, 150, 100, 100, 100}, (long[]) get(game, "scores"));
        assertArrayEquals(new int[] {5, 9, 1, 3, 3}, (int[]) get(game, "tiebreaks"));
    }

    @Test
    public void theScoresRecordRoundTripsAndAnotherVersionLeavesTheDefaults() throws Exception {
        game = start();
        call(game, "addScore", 70L, 2, 3, 1);
        set(game, "soundEnabled", false);
        call(game, "saveScores");
        call(game, "resetScores");
        call(game, "loadScores");
        assertEquals(false, get(game, "soundEnabled"));
        assertEquals(70L, ((long[]) get(game, "scores"))[0]);
        assertEquals(2, ((int[]) get(game, "levels"))[0]);
        assertEquals(3, ((int[]) get(game, "crossings"))[0]);
        assertEquals(1, ((int[]) get(game, "tiebreaks"))[0]);

        // Builds a record whose version is one less than SAVE_VERSION, followed by a boolean and a
        // long, and puts it in place of the Scores store. Loading must then fall back to the
        // defaults: sound on and all scores zero.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt((Integer) get(game.getClass(), "SAVE_VERSION") - 1);
        out.writeBoolean(false);
        out.writeLong(99L);
        RecordStore.deleteRecordStore("Scores");
        RecordStore store = RecordStore.openRecordStore("Scores", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        call(game, "resetScores");
        call(game, "loadScores");
        assertEquals(true, get(game, "soundEnabled"));
        assertArrayEquals(new long[5], (long[]) get(game, "scores"));
    }

    @Test
    public void levelsTakeCrossingsTimeAndTheMowerFromTheirNumber() {
        game = openMenu();
        Object play = startPlay(game);
        assertEquals(5, get(play, "remainingCrossings"));
        assertEquals(90, get(play, "timeLeft"));
        set(play, "level", 2);
        call(play, "resetLevel");
        assertEquals(99999, get(play, "spawnChanceNext"));
        call(play, "resetLevel");
        assertEquals("the mower from level 4", 260, get(play, "spawnChanceNext"));
        call(play, "spawnVehicle", 0);
        call(play, "resetLevel");
        assertNotEquals("level 5 keeps the road", -1, ((int[]) get(play, "vehicleType"))[0]);
        set(play, "level", 9);
        call(play, "resetLevel");
        assertEquals(10, get(play, "remainingCrossings"));
        assertEquals(150, get(play, "timeLeft"));
    }

    @Test
    public void theBonusPaysTenPointsASecondOrFiveAfterADeath() {
        game = openMenu();
        Object play = startPlay(game);
        // The level's last crossing happens on the next tick with 5 seconds left. Over three ticks
        // the clock drains to zero without going negative, paying 10 a second, 50 in all; with the
        // crossing's 10 the score is 60.
        finishLevel(play, 5);
        for (int i = 0; i < 3; i++) {
            tick(play, 1);
            assertTrue((Integer) get(play, "timeLeft") >= 0);
        }
        assertEquals("the odd last second alone", 0, get(play, "timeLeft"));
        assertEquals(50, get(play, "bonusPoints"));
        assertEquals(60L, get(play, "scoreValue"));
        // Level 2 must begin within 20 ticks, first with its banner, again with 5 crossings and 90
        // seconds.
        for (int i = 0; (Integer) get(play, "level") == 1; i++) {
            assertTrue(i < 20);
            tick(play, 1);
        }
        assertEquals("the level banner", false, get(play, "levelStarted"));
        assertEquals(5, get(play, "remainingCrossings"));
        assertEquals(90, get(play, "timeLeft"));

        // After one death the rate is 5 a second: 4 seconds pay 20, and 60 + 10 + 20 makes 90.
        call(play, "killChicken", 1);
        finishLevel(play, 4);
        tick(play, 3);
        assertEquals(20, get(play, "bonusPoints"));
        assertEquals(90L, get(play, "scoreValue"));
    }

    @Test
    public void touchingEdgesCollideCarsAreHarmlessDuringTheBannerAndTheMowerKills() {
        game = openMenu();
        Object play = startPlay(game);
        // Arguments are two rectangles as corner pairs; edges that meet at 10 count as
        // overlapping, and a one-pixel gap does not.
        assertEquals(true, call(play, "rectsOverlap", 0, 0, 10, 10, 10, 10, 20, 20));
        assertEquals(true, call(play, "rectsOverlap", 0, 0, 10, 10, -5, -5, 20, 20));
        assertEquals(false, call(play, "rectsOverlap", 0, 0, 10, 10, 11, 0, 20, 10));
        assertEquals(false, call(play, "rectsOverlap", 0, 0, 10, 10, 0, 11, 10, 20));

        // Starts level 2 with its banner and puts a vehicle 2 pixels right of the chicken on the
        // same row. The car does no harm until the banner ends; the same placement afterwards
        // kills, and the chicken goes back to its start.
        call(play, "resetLevel");
        call(play, "spawnVehicle", 0);
        int chickenX = (Integer) get(play, "chickenX");
        int chickenY = (Integer) get(play, "chickenY");
        ((int[]) get(play, "vehicleX"))[0] = chickenX + 2;
        ((int[]) get(play, "vehicleY"))[0] = chickenY;
        tick(play, 1);
        assertEquals("harmless during the banner", 0, get(play, "deaths"));
        while (!(Boolean) get(play, "levelStarted")) {
            tick(play, 1);
        }
        ((int[]) get(play, "vehicleX"))[0] = chickenX + 2;
        ((int[]) get(play, "vehicleY"))[0] = chickenY;
        tick(play, 1);
        assertEquals(1, get(play, "deaths"));
        assertEquals(get(play, "chickenStartX"), get(play, "chickenX"));

        set(play, "level", 3);
        // Moves from level 3 to the mower level 4, with the road cleared and the chicken placed 2
        // pixels left of the mower's x. Within 300 ticks the second death must come, with spawning
        // active.
        call(play, "resetLevel");
        call(play, "clearVehicles");
        set(play, "spawnChanceNext", 1);
        set(play, "chickenX", (Integer) get(play, "moverX") - 2);
        for (int i = 0; (Integer) get(play, "deaths") == 1; i++) {
            assertTrue(i < 300);
            tick(play, 1);
        }
        assertEquals(true, get(play, "spawnActive"));
    }
}
