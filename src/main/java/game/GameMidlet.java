/*
 * Runs the game's MIDlet lifecycle, switches the display between the menu and crossing canvases,
 * keeps a five-entry high-score table and plays melody resources through the Nokia Sound API. The
 * table lives in four parallel arrays, index 0 being the best, and is stored with the sound
 * setting as one versioned record in the "Scores" record store. startApp loads it once, addScore
 * saves after each insertion, and destroyApp saves again on exit.
 */
package game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point: sets up the canvases, loads/saves scores via RMS and
 * plays OTT melodies.
 */
public class GameMidlet extends MIDlet {
	private static final String SCORE_STORE_NAME = "Scores";
	public static final int SCORE_COUNT = 5;
	/**
	 * loadScores only accepts a record whose leading int equals this, so a change to the record
	 * layout needs a new value.
	 */
	public static final int SAVE_VERSION = 3;

	/**
	 * Lets the static quit reach the running MIDlet.
	 */
	private static GameMidlet instance;
	public MenuCanvas canvas = new MenuCanvas(this);
	public CrossingCanvas screen;
	public Image offscreen;
	public static final Random random = new Random();
	public Date startDate = new Date();

	public boolean soundEnabled;
	public long[] scores = new long[SCORE_COUNT];
	public int[] levels = new int[SCORE_COUNT];
	public int[] crossings = new int[SCORE_COUNT];
	public int[] tiebreaks = new int[SCORE_COUNT];

	public int softKeyHeight;

	public boolean paused = false;
	private Sound sound = null;

	public boolean running = true;

	public GameMidlet() {
		super();

		instance = this;
		long seed = startDate.getTime();
		// Seeding with the launch time gives each run a different random sequence.
		random.setSeed(seed);
	}

	protected void startApp() throws MIDletStateChangeException {
		// A resume after pauseApp finds the game set up and carries on where it was.
		if (screen != null) {
			return;
		}
		// Defaults are set first, so when no record with the current version exists the table
		// stays zeroed and sound stays on.
		resetScores();
		loadScores();

		Font softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		softKeyHeight = softKeyFont.getHeight() + 4;
		// The offscreen image and canvas exclude the soft-key strip, which is the font height plus 4
		// pixels.
		canvas.screenHeight -= softKeyHeight;
		offscreen = Image.createImage(canvas.screenWidth, canvas.screenHeight);

		canvas.enter();
		screen = new CrossingCanvas(this);

		Display.getDisplay(this).setCurrent(canvas);

		playSound("logo", 0);

		canvas.armAutoHide();
	}

	public void startGame() {
		System.gc();
		screen.start();
	}

	public void showGame() {
		Display.getDisplay(this).setCurrent(screen);
	}

	public void returnToMenu() {
		System.gc();
		canvas.open(true);
	}

	public void showMenu() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		saveScores();
		stopSound();
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void resetScores() {
		soundEnabled = true;
		for (int i = 0; i < SCORE_COUNT; i++) {
			scores[i] = 0;
			levels[i] = 0;
			crossings[i] = 0;
			tiebreaks[i] = 0;
		}
	}

	public void rollRandom() {
		Math.abs(random.nextInt() % 3);
	}

	public void playSound(String name, int loops) {
		if (!soundEnabled) {
			return;
		}

		try {
			// Stopping first means at most one Sound is held at a time.
			stopSound();

			// -1 maps to 0 and any other count n to n + 1, so the logo call with 0 passes 1 to
			// play.
			loops = loops == -1 ? 0 : loops + 1;

			InputStream resource = new Object().getClass().getResourceAsStream(
					"/" + name + ".ott");
			// Melodies fit in a fixed 192-byte buffer, read in a single call
			byte[] bytes = new byte[192];
			resource.read(bytes);
			resource.close();

			sound = new Sound(bytes, Sound.FORMAT_TONE);
			sound.init(bytes, Sound.FORMAT_TONE);
			sound.play(loops);

			bytes = null;
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void stopSound() {
		if (sound != null) {
			sound.stop();
			sound.release();
			sound = null;
		}
	}

	public int addScore(long newScore, int newLevel, int newCrossings,
			int newTiebreak) {
		int pos = 0;

		for (int i = 0; i < SCORE_COUNT; i++) {
			// A higher score ranks above; an equal score ranks above only with a smaller tiebreak.
			// With scores {500, 300, 300, 0, 0} and tiebreak 10 at index 1, a new 300 with
			// tiebreak 5 lands at index 1, returns 2, and the last entry is dropped.
			if (newScore > scores[i]
					|| (newScore == scores[i] && newTiebreak < tiebreaks[i])) {
				// Shift lower entries down to make room at position i
				for (int j = SCORE_COUNT - 1; j > i; j--) {
					scores[j] = scores[j - 1];
					levels[j] = levels[j - 1];
					crossings[j] = crossings[j - 1];
					tiebreaks[j] = tiebreaks[j - 1];
				}
				pos = i + 1;
				scores[i] = newScore;
				levels[i] = newLevel;
				crossings[i] = newCrossings;
				tiebreaks[i] = newTiebreak;

				// Ends the outer loop so the entry is inserted only once; pos stays 0 when it
				// ranks nowhere.
				i = SCORE_COUNT;

				saveScores();
			}
		}

		// Whether or not the score was placed, a nonzero exitCount bumps continuousPlay.
		boolean same = MenuCanvas.exitCount != 0;
		if (same) {
			CrossingCanvas.continuousPlay++;
		}

		return pos;
	}

	private void loadScores() {
		// A saved record is 4 + 1 + 5 × (8 + 4 + 4 + 4) = 105 bytes, so it fits this buffer; the
		// stream reads from it in place.
		byte[] bytes = new byte[128];
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);

		try {
			RecordStore rs = RecordStore.openRecordStore(SCORE_STORE_NAME, true);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int recordId = re.nextRecordId();
				rs.getRecord(recordId, bytes, 0);
				int version = dis.readInt();
				if (version == SAVE_VERSION) {
					soundEnabled = dis.readBoolean();

					for (int i = 0; i < SCORE_COUNT; i++) {
						scores[i] = dis.readLong();
						levels[i] = dis.readInt();
						crossings[i] = dis.readInt();
						tiebreaks[i] = dis.readInt();
					}
				}
			}

			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void saveScores() {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		try {
			// The whole store is deleted before writing so it holds only the newest record; the
			// failure on a first save, when no store exists, is ignored.
			RecordStore.deleteRecordStore(SCORE_STORE_NAME);
		} catch (Exception ex) {
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(SCORE_STORE_NAME, true);

			byte[] bytes = null;
			// Field order must match what loadScores reads.
			dos.writeInt(SAVE_VERSION);
			dos.writeBoolean(soundEnabled);
			for (int i = 0; i < SCORE_COUNT; i++) {
				dos.writeLong(scores[i]);
				dos.writeInt(levels[i]);
				dos.writeInt(crossings[i]);
				dos.writeInt(tiebreaks[i]);
			}

			dos.flush();
			bytes = baos.toByteArray();

			rs.addRecord(bytes, 0, bytes.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
