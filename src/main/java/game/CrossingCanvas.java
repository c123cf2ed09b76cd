/*
 * Runs a road-crossing game and its between-level scenes on one full-screen canvas. start lays out
 * every position from the screen size, loads the art, resets the score and level, draws a first
 * frame and schedules a Timer that fires every 200 ms; each tick runs update, which moves the
 * chicken, runs the clock and the level-complete and game-over countdowns, and then calls render.
 * render draws into the MIDlet's shared offscreen image and also moves cars, checks collisions,
 * spawns traffic and counts down the level banner, so every extra render call advances the game.
 * paint only copies that image and draws the soft-key bar. When a level whose number is a multiple
 * of 3 ends, one of five scenes replaces the road until it finishes or is skipped, and then the
 * next level starts.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================
// CrossingCanvas.java - Main game canvas
// Draws the road with its traffic, the chicken, the HUD and the
// intermission scenes into an offscreen image that paint()
// copies to the screen.
// ============================================================
public class CrossingCanvas extends FullCanvas {
    // --- Game constants ---

    // Road/median dimensions
    public final int roadSegmentHeight     = 160; // height of one tiling of each shoulder graphic
    public final int shoulderWidth         = 18;  // left/right road shoulder width in pixels
    private final int medianCenterHeight   = 162; // height of one tiling of center median graphic
    private final int centerlineStep      = 165;  // height of one tiling of the dashed lane markings
    private final int medianCenterWidth    = 25;  // width of center median graphic
    private final int centerlineWidth      = 1;   // width of dashed lane markings
    private final int lanesWidth = 35;   // gap between left shoulder and center median
    private final int lanePadding         = 17;   // inset of the lane stripe from the shoulder/median
    /**
     * Height of the HUD bar at the top. spawnVehicle uses it to start a downward car with its
     * bottom edge on the bar's lower edge, and the HUD is drawn after the cars, so they slide out
     * from under it.
     */
    private final int hudBarHeight = 13;
    private final int sideMargin          = 6;
    private final int stripeInset          = 6;
    private final int stopLineOffset     = 8;
    private final int scoreOffsetX          = 10;
    private final int timerOffsetY        = 12;
    private final int hudHeight        = 16;
    private final int hudGap                = 3;
    private final int pauseTextX             = 134;
    private final int pauseTextY               = 37;
    private final int carSpriteX            = 9;
    private final int digitsOffset         = 104;
    private final int buttonOffsetY            = 29;
    private final int bonusTextX = 0;
    private final int bonusTextWidth = 36;
    private final int cardOffsetY     = 93;
    private final int bannerGap             = 10;
    private final int bannerY        = 36;
    private final int gameOverY             = 56;

    private static final int gameOverTextX = 172;
    private static final int gameOverTextWidth = 55;
    private static final int mowerLaneY              = 228;
    private static final int hudIconGap        = 28;
    private static final int hudIconY           = 14;
    private static final int tickLimitX         = 17;
    private static final int tickLimitY         = 11;
    private static final int stageDelayX        = 14;
    private static final int stageDelayY         = 7;
    private static final int levelTextX           = 23;
    private static final int levelTextY               = 16;
    private static final int resultTextX       = 44;
    private static final int resultTextY        = 36;
    private static final int resultBoxX               = 50;
    private static final int resultBoxY               = 24;

    private static final int stageSpriteWidth        = 75;
    private static final int stageSpriteHeight       = 21;
    private static final int stageSpriteGap      = 54;
    private static final int stageSpriteOffset                = 34;
    private static final int stageSpriteBase           = 0;
    private static final int stageSpriteStep          = 34;
    private static final int stageSpriteLimit             = 28;
    private static final int stageSpriteAlt          = 20;
    private static final int stageSpriteAlt2       = 48;
    private static final int stageSpriteAlt3               = 44;
    private static final int stageSpriteAlt4                = 20;
    private static final int stageSpriteAlt5              = 20;

    private final int playSpriteX           = 5;
    private final int playSpriteY                         = 4;
    private final int playSpriteGap               = 20;
    private final int playSpriteStep             = 6;
    private final int playSpriteSpeed               = 5;
    private final int playAreaWidth          = 120;   // width of the intermission stage
    private final int playAreaHeight             = 96; // height of the intermission stage
    private final int playSpriteDelay                 = 5;
    /**
     * Top-left corner of the 120 x 96 scene stage, centred by start. At 176 x 208 it is (28, 56).
     * Every scene draw routine positions its sprites from this corner.
     */
    private int playAreaX;
    private int playAreaY;
    // Drawing is done to an offscreen Image then blitted to the screen
    // in paint().
    private Image backBuffer;
    /**
     * Graphics of the shared offscreen image. A clip stays set until the next setClip, so each
     * blit below sets its own clip first, often to one frame of a sprite sheet.
     */
    private Graphics backGraphics;
    /**
     * Owning MIDlet. It supplies the screen size, the offscreen image, sound, score recording and
     * the Random that every random choice here uses.
     */
    private final GameMidlet game;
    private int screenWidth;
    private int screenHeight;
    private int leftEdgeX;
    private final Command backCommand;
    private final Command pauseCommand;
    private final Command resumeCommand;
    private final Command skipCommand;
    /**
     * Task and Timer that drive update. startTimer replaces both and shutdown cancels the Timer.
     * Only one Timer is alive at a time.
     */
    private TimerTask tickTask;
    private Timer tickTimer;
    /**
     * In-game pause set by the OK command. It differs from game.paused, which only decides whether
     * update forces an immediate repaint with serviceRepaints.
     */
    private boolean paused;
    private Image medianLeftImage;
    private Image medianCenterImage;
    private Image medianRightImage;
    private Image centerlineImage;
    private Image digitsImage;
    private Image miscImage;
    private Image carsImage;
    private Image chickenImage;
    private Image messagesImage;
    private Image deadImage;
    private Image mowerImage;
    private Image stageImage;
    private Image intCarsImage;
    private Image intSmallChicksImage;
    private Image intBigChicksImage;
    private Image intStretcherImage;
    private Image intDancingChicksImage;
    private Image intCarDisintegrateImage;
    private Image intPeckingChicksImage;
    private Image intJumpingChicksImage;
    /**
     * Road x positions, computed once in start from leftEdgeX and the width constants. render
     * tiles the road art at these columns every frame.
     */
    private int medianX;
    private int rightEdgeX;
    private int leftLaneMarkX;
    private int rightLaneMarkX;
    private int spareX;
    /**
     * HUD x positions. drawNumber treats each one as the left edge of the rightmost digit and
     * grows leftward from it.
     */
    private int scoreX;
    private int minutesX;
    private int secondsX;
    private int crossingsX;
    private int crossingsIconX;
    private int colonX;

    /**
     * Left edge of the chicken sprite. During play only chickenX changes, and chickenY stays at
     * the value start gives it.
     */
    private int chickenX;
    private int chickenY;
    private int chickenStartX;
    /**
     * Passing this x ends one crossing, and moveChicken sends the chicken back to chickenStartX.
     */
    private int chickenLimitX;
    /**
     * In play this is the walking frame, 0 or 1, and the third chicken hit box uses it. During a
     * scene the same field is the scene's animation counter, with ranges of 0 to 5 in the dancing
     * scene, up to 14 in the jumping scene, and counting without a bound in the pecking scene.
     */
    private int chickenFrame;
    private long scoreValue;
    private int level;
    /**
     * Value returned by game.addScore when the game ends. A nonzero value makes drawResultPanel
     * taller and shows the number.
     */
    private int rank;
    private int crossings;
    private int deaths;
    /**
     * Crossings still needed this level: 5 for levels 1 to 9, 10 for levels 10 to 19, and so on.
     */
    private int remainingCrossings;
    /**
     * Level clock in seconds. update takes one second off for every 5 ticks of play, which is 5 x
     * 200 ms. After a win, awardBonus drains what is left into points.
     */
    private int timeLeft;
    private int timeTicks;
    private int blinkTicks;
    private boolean leftHeld;
    private boolean rightHeld;
    /**
     * levelComplete and winning are set together when the last crossing is made. gameOver is set
     * when the clock runs out before that. render uses these three flags to pick the panel it
     * draws and to decide whether the chicken, spawning and the level banner still run.
     */
    private boolean levelComplete;
    private boolean gameOver;
    private boolean winning;
    /**
     * Cleared by any death during the level. A level finished without a death scores 10 points per
     * bonus second, and one with a death scores 5.
     */
    private boolean alive;
    private int bonusPoints;
    /**
     * Makes awardBonus call stopSound only once, on the first tick after the bonus has drained the
     * clock.
     */
    private boolean endLevelSent;
    /**
     * This is a shared countdown. It times the level banner (decremented in render), the hold
     * after the bonus tally, and the game-over hold (both decremented in update). Each use is
     * guarded by levelComplete or gameOver, so they do not overlap.
     */
    private int stateTimer;
    /**
     * Cycles 1, 2, 3, 4, 0 once per render in drawLevelComplete. The flashing part is drawn on 0
     * and 1, which is 2 frames in every 5.
     */
    private int celebrateFrame;
    /**
     * False while the level banner counts down and after the level ends. While false, the chicken
     * can't move, the clock stands still and cars don't collide.
     */
    boolean levelStarted;
    private int laneEndY;
    /**
     * Each lane has a 1-in-spawnRate chance per tick to spawn a car once spacing allows, for
     * example 1 in 48 at level 1. resetLevel never sets it below 25.
     */
    private int spawnRate;
    private int pendingSoundDelay;

    // Car/vehicle data - parallel arrays indexed by vehicle slot or lane slot
    private int[] carWidths;
    /**
     * Per-type sprite data for the five car types: width, height, and the x offset of the type's
     * first column in cars.png.
     */
    private int[] carHeights;
    private int[] carOffsets;
    /**
     * Pixel x of each lane's centre. Lanes 0 and 1 are left of the median, and lanes 2 and 3 are
     * right of it.
     */
    private int[] laneCenterX;
    /**
     * A lane changes speed with a 1-in-laneSpeedOdds chance per tick. 99999 makes this very rare.
     */
    private int[] laneSpeedOdds;
    /**
     * Signed speed of each lane in pixels per tick, where a positive value moves down the screen.
     * resetLevel sets magnitudes from 2 to 6, and updateSpawns accepts only new values from -5 to
     * 5 that are never 0.
     */
    private int[] laneDirections;
    /**
     * Number of live cars in each lane. A count of 0 lets the lane spawn without waiting for
     * spacing.
     */
    private int[] laneCounts;
    /**
     * Slot of the newest car in each lane. Only that car adds its movement to laneProgress.
     */
    private int[] laneSlotIndex;
    /**
     * laneProgress is how far the lane's newest car has moved since it spawned. laneThreshold is
     * that car's height plus 6. The next car may spawn only once the absolute progress passes the
     * threshold, so cars in a lane never start overlapping.
     */
    private int[] laneProgress;
    private int[] laneThreshold;
    // vehicleType[slot] - which car type (0-4) occupies this slot, -1 = empty
    private int[] vehicleType;
    /**
     * Lane and top-left position of the car in each of the 20 slots. These values mean something
     * only while vehicleType for that slot is not -1.
     */
    private int[] vehicleLane;
    private int[] vehicleX;
    private int[] vehicleY;
    /**
     * Five death-animation slots, each holding the chicken's x at the moment of death and a frame
     * count. The count runs down from 5, and -1 marks a free slot.
     */
    private int[] deathX;
    private int[] deathFrames;
    /**
     * Sprite-row offset in dead.png for death animations: 0 when the killer moved up and 14
     * otherwise. All slots share it.
     */
    private int deathOffsetY;
    /**
     * The mower appears with a 1-in-spawnChanceNext chance per tick while it is off the road.
     * Before level 4 the value is 99999.
     */
    private int spawnChanceNext;
    // True while the mower is on the road
    private boolean spawnActive;

    // Mower state
    private int moverX;
    private int moverY;
    private int moverDirection;
    /**
     * Sprite column (0 to 2) in mower.png. moverLastFrame keeps the animation from jumping
     * straight between columns 0 and 2.
     */
    private int moverFrame;
    private int moverLastFrame;
    /**
     * Row offset into mower.png: 0 for the downward sprite and 17 for the upward one.
     */
    private int moverYOffset;
    /**
     * Two hit boxes, given relative to the mower's top-left. updateSpawns sets them and mirrors
     * them vertically for the upward direction. A hit on either box kills the chicken.
     */
    private int moverHitX;
    private int moverAltX;
    private int moverHitY;
    private int moverAltY;
    private int moverHitWidth;
    private int moverAltWidth;
    private int moverHitHeight;
    private int moverAltHeight;

    // Intermission state
    private boolean stageActive;
    /**
     * Scene number, 0 to 4, advanced by startIntermission. start sets it to -1 so that the first
     * scene shown is 0.
     */
    private int stageIndex;
    /**
     * Scene step. updateIntermission tears the scene down on the first tick after this reaches 0,
     * and values from 1 up are scene-specific steps.
     */
    private int stagePhase;
    private int stageX;
    private int stageStep;
    private int stageY;
    private int stageCarX;
    private int stageCarStep;
    private int stageCarY;
    /**
     * A random 0 or 1 in most scenes that picks the car sprite variant. In scene 3 it counts from
     * 0 to 3 and selects the car-breakup row.
     */
    private int stageFlip;

    // Soft key labels and the commands they trigger
    private String leftLabel;
    private String rightLabel;
    /**
     * Set whenever a soft-key label changes. paint redraws the soft-key bar only while this is
     * set, and clears it when it does.
     */
    private boolean dirty;
    private Command leftCommand;
    private Command rightCommand;
    /**
     * When 0, drawStageJumping returns right after each phase change, so the new phase is first
     * drawn on the next tick. Any other value lets it fall through and draw the new phase in the
     * same call.
     */
    public static int continuousPlay;

    /**
     * Creates the commands and the fixed-size tables. Layout, images and game state wait for
     * start, because they depend on the screen size.
     */
    public CrossingCanvas(GameMidlet game) {
        this.playAreaX        = 0;
        this.playAreaY         = 0;
        this.backCommand      = new Command("Back",   Command.BACK, 1);
        this.pauseCommand     = new Command("Pause",  Command.OK,   1);
        this.resumeCommand    = new Command("Resume", Command.OK,   1);
        this.skipCommand      = new Command("Skip",   Command.OK,   1);
        // Five car types, four lanes, twenty vehicle slots and five death slots. The loops
        // elsewhere use these counts as literals, so all of them must change together.
        this.carWidths        = new int[5];
        this.carHeights       = new int[5];
        this.carOffsets       = new int[5];
        this.laneCenterX      = new int[4];
        this.laneSpeedOdds    = new int[4];
        this.laneDirections   = new int[4];
        this.laneCounts       = new int[4];
        this.laneSlotIndex    = new int[4];
        this.laneProgress     = new int[4];
        this.laneThreshold    = new int[4];
        this.vehicleType      = new int[20];
        this.vehicleLane      = new int[20];
        this.vehicleX         = new int[20];
        this.vehicleY         = new int[20];
        this.deathX           = new int[5];
        this.deathFrames      = new int[5];
        this.stageActive      = false;
        this.leftLabel        = "";
        this.rightLabel       = "";
        this.dirty            = true;
        this.game             = game;

        // Each car type uses two columns in cars.png, a normal one at carOffsets and a flipped one
        // a width further on. For example, type 0 covers 0 to 13 and type 1 starts at 14 = 2 x 7.
        this.carWidths[0]  = 7;
        this.carHeights[0] = 14;
        this.carOffsets[0] = 0;   // X offset of this car type in cars.png
        this.carWidths[1]  = 8;
        this.carHeights[1] = 14;
        this.carOffsets[1] = 14;
        this.carWidths[2]  = 9;
        this.carHeights[2] = 18;
        this.carOffsets[2] = 30;
        this.carWidths[3]  = 8;
        this.carHeights[3] = 17;
        this.carOffsets[3] = 48;
        this.carWidths[4]  = 11;
        this.carHeights[4] = 34;
        this.carOffsets[4] = 64;
    }

    /**
     * Must run before the first tick. It derives the layout, resets the game, loads the art and
     * starts the Timer last, so no tick can see half-built state.
     */
    public void start() {
        this.screenWidth   = this.game.canvas.screenWidth;
        this.screenHeight  = this.game.canvas.screenHeight;
        // --- Layout: compute screen-relative pixel positions ---
        // The road (shoulder, two lanes, median, two lanes, shoulder) is
        // 131 pixels wide and centered horizontally.
        this.leftEdgeX      = (this.screenWidth - 131) / 2;
        // Worked example at 176 px wide: leftEdgeX 22, medianX 75, rightEdgeX 135, and the right
        // shoulder ends at 153 = 22 + 131.
        this.medianX        = this.leftEdgeX + this.shoulderWidth + this.lanesWidth;  // center median X
        this.rightEdgeX     = this.medianX + this.medianCenterWidth + this.lanesWidth; // right shoulder X
        // The lane stripes sit 17 px inside the lanes. At 176 px wide they fall at x 57 and 117.
        this.leftLaneMarkX  = this.leftEdgeX + this.shoulderWidth + this.lanePadding; // left lane stripe X
        this.rightLaneMarkX = this.medianX + this.medianCenterWidth + this.lanePadding; // right lane stripe X
        this.scoreX         = 27;
        // HUD right side, right to left: seconds end at secondsX, minutes at minutesX, and the
        // separator dots sit at colonX between them. The crossings count and its icon sit
        // around the centre.
        this.secondsX       = this.screenWidth - 3 - 6;
        // Worked example at 176 px wide: secondsX is 167, minutesX is 152, colonX is 159,
        // crossingsX is 94 and crossingsIconX is 80.
        this.minutesX       = this.secondsX - 12 - 3;
        this.colonX         = this.minutesX + 6 + 1;
        this.crossingsX     = this.screenWidth / 2 + 6;
        this.crossingsIconX = this.screenWidth / 2 - 8;

        // Chicken starts on the left shoulder, vertically centered below the HUD bar
        this.chickenY      = 13 + (this.screenHeight - 13) / 2 - 8;
        this.chickenStartX  = this.leftEdgeX + 18 - 12 - 3;
        this.chickenLimitX = this.rightEdgeX + 3;

        // laneCenterX[lane] = X pixel of lane center; 0/1 = left side, 2/3 = right side
        this.laneCenterX[0] = this.leftLaneMarkX - 8 - 1;
        this.laneCenterX[1] = this.leftLaneMarkX + 8 + 1;
        this.laneCenterX[2] = this.rightLaneMarkX - 8 - 1;
        this.laneCenterX[3] = this.rightLaneMarkX + 8 + 1;

        this.laneEndY = this.screenHeight - 13;
        this.moverX   = this.medianX + 5;

        this.playAreaX = (this.screenWidth - this.playAreaWidth) / 2;
        this.playAreaY = (this.screenHeight - this.playAreaHeight) / 2;

        // The offscreen image belongs to the MIDlet. All drawing here goes into it, and paint
        // copies it whole.
        this.backBuffer = this.game.offscreen;
        this.backGraphics = this.backBuffer.getGraphics();

        // addCommand only records labels here. Back takes the right soft key and Pause takes the
        // left.
        this.addCommand(this.backCommand);
        this.addCommand(this.pauseCommand);
        onCanvasReady(this);

        // Level starts at 0 because resetLevel increments it before use. stageIndex starts at -1
        // so that the first scene is number 0.
        this.paused        = false;
        this.scoreValue    = 0;
        this.level         = 0;
        this.levelComplete = false;
        this.gameOver      = false;
        this.stateTimer     = 0;
        this.levelStarted  = false;
        this.crossings     = 0;
        this.deaths        = 0;
        this.stageIndex    = -1;
        this.clearVehicles();

        // Load all visual art from individual PNG files.
        try {
            this.medianLeftImage   = Image.createImage("/medianleft.png");
            this.medianCenterImage = Image.createImage("/mediancenter.png");
            this.medianRightImage  = Image.createImage("/medianright.png");
            this.centerlineImage   = Image.createImage("/centerline.png");
            this.digitsImage       = Image.createImage("/digits.png");
            this.miscImage         = Image.createImage("/misc.png");
            this.carsImage         = Image.createImage("/cars.png");
            this.chickenImage      = Image.createImage("/chicken.png");
            this.messagesImage     = Image.createImage("/messages.png");
            this.deadImage         = Image.createImage("/dead.png");
            this.mowerImage        = Image.createImage("/mower.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // resetLevel must come before render so that the lanes and timers are set. render runs
        // before showGame so the first paint has a frame to copy. Because render advances the
        // game, this first call also uses one step of the level banner.
        this.resetLevel();
        this.render();   // draw the first frame before the first tick
        this.game.showGame();
        this.startTimer();
    }
    
    /**
     * Advances to the next level and rebuilds its parameters. Difficulty rises in steps of 10
     * levels for crossings and time, and with each level for lane speed, speed-change odds, spawn
     * rate and mower odds.
     */
    private void resetLevel() {
        this.stageActive = false;
        this.level++;

        // For levels 1 to 9 this gives 5 crossings and 90 s. For levels 10 to 19 it gives 10
        // crossings and 150 s.
        this.remainingCrossings = 5 * (this.level / 10 + 1);
        this.timeLeft          = 60 * (this.level / 10 + 1) + 30;
        this.timeTicks           = 0;
        this.blinkTicks = 0;
        this.pendingSoundDelay = 0;
        this.bonusPoints = 0;
        this.endLevelSent = false;
        this.chickenX        = this.chickenStartX;
        this.chickenFrame      = 0;
        this.leftHeld     = false;
        this.rightHeld    = false;
        this.levelStarted = false;
        this.levelComplete     = false;
        this.winning   = false;
        this.alive    = true;
        // Shows the level banner for 12 renders, about 2.4 s. render counts it down and then sets
        // levelStarted.
        this.stateTimer    = 12;
        this.laneDirections[0] = 2;
        this.laneDirections[1] = 2;
        this.laneDirections[2] = 2;
        this.laneDirections[3] = 2;
        // Lane speeds start at 2, and speed changes are almost never allowed until the loops below
        // pick lanes.
        this.laneSpeedOdds[0] = 99999;
        this.laneSpeedOdds[1] = 99999;
        this.laneSpeedOdds[2] = 99999;
        this.laneSpeedOdds[3] = 99999;
        this.spawnChanceNext = 99999;

        // Randomly boost speed in some lanes
        for (int i = 0; i < this.level / 2; i++) {
            int lane = Math.abs(GameMidlet.random.nextInt() % 4);
            if (Math.abs(this.laneDirections[lane]) < 6) {
                this.laneDirections[lane]++;
            }
        }

        // Let some lanes change their speed more often
        for (int i = 0; i < this.level / 2; i++) {
            int lane = Math.abs(GameMidlet.random.nextInt() % 4);
            this.laneSpeedOdds[lane] = Math.max(50,  300 - this.level * 20);
        }

        // Mower chance for levels 4+
        if (this.level >= 4) {
            this.spawnChanceNext  = Math.max(60, 300 - this.level * 10);
        }

        // Negative speeds move up. In levels 1 to 9 the left pair of lanes moves down and the
        // right pair moves up. From level 10 the lanes alternate, with lanes 1 and 3 moving up.
        if (this.level > 9) {
            // Reverse lanes 1 and 3 after level 9
            this.laneDirections[1] *= -1;
            this.laneDirections[3] *= -1;
        } else {
            // Reverse the two right-side lanes
            this.laneDirections[2] *= -1;
            this.laneDirections[3] *= -1;
        }

        // Spawn odds per lane are 1 in 48 at level 1. They tighten by 2 per level and stay at 25
        // from level 13 on.
        this.spawnRate = Math.max(50 - 2 * this.level, 25);
        // This matches levels 7, 10, 13 and so on, which are the levels that follow a scene after
        // level 6, 9, 12 and so on. Those levels start on an empty road. Level 4 also follows a
        // scene but keeps its traffic.
        if (this.level > 3 && this.level % 3 == 1) {
            this.clearVehicles();
        }

        this.game.playSound("startlevel", 0);
        // game.rollRandom() is called once this counts down to zero in update. Several events
        // reload it with different delays.
        this.pendingSoundDelay = 15;
    }

    /**
     * Starts the scene chosen by the next stageIndex. The left soft key becomes Skip, and from now
     * on update calls updateIntermission instead of the road logic.
     */
    private void startIntermission() {
        this.removeCommand(this.pauseCommand);
        this.addCommand(this.skipCommand);
        this.stageActive = true;

        this.stagePhase = 1;
        this.stageIndex = (this.stageIndex + 1) % 5;

        // Each branch sets the chick and car start positions for its scene. Scenes 0 and 2 share
        // their opening walk-by.
        if (this.stageIndex == 0 || this.stageIndex == 2) {
            this.stageX    = this.playAreaX - 12;
            this.stageY    = this.playAreaY + 64;
            this.stageStep = 4;
            this.chickenFrame = 0;
            this.stageFlip = Math.abs(GameMidlet.random.nextInt()) % 2;
            this.stageCarStep = 6;
            this.stageCarY = this.stageY + 16 - 24;
            // With the 120 px stage, a chick step of 4 and a car step of 6, the car starts 50 + 60
            // = 110 px left of the chick and gains 2 px per tick.
            this.stageCarX = this.stageX - 50 - (this.stageCarStep - this.stageStep) * (this.playAreaWidth / this.stageStep);
        } else if (this.stageIndex == 1) {
            this.stageX = this.playAreaX + 15;
            this.stageY = this.playAreaY + 64 + 16 - 34;
            this.chickenFrame = 0;
            this.stageFlip = Math.abs(GameMidlet.random.nextInt()) % 2;
            this.stageCarStep = 8;
            this.stageCarY = this.stageY + 34 - 24;
            // The car starts 8 x 22 = 176 px left of the stage and moves 8 px per tick, so it
            // takes 22 ticks to reach the stage's left edge.
            this.stageCarX = this.playAreaX - this.stageCarStep * 22;
        } else if (this.stageIndex == 3) {
            // In scene 3, stageX is an offset from playAreaX, not a screen x. At -44 the 44 px
            // chicks start fully outside the stage.
            this.stageX = -44;
            this.stageY = this.playAreaY + 64 + 16 - 36;
            this.stageStep = 2;
            this.chickenFrame = 0;
            this.stageCarY = this.stageY + 36 - 24;
            this.stageCarX = this.playAreaX + 35;
            this.stageFlip = 0;
        } else if (this.stageIndex == 4) {
            this.stageX = this.playAreaX + this.playAreaWidth - 46;
            this.stageY = this.playAreaY + 64;
            this.chickenFrame = 0;
            this.stageFlip = Math.abs(GameMidlet.random.nextInt()) % 2;
            this.stageCarStep = 6;
            this.stageCarY = this.stageY + 16 - 24;
            this.stageCarX = this.playAreaX - 50 - this.stageCarStep * 6;
        }

        // Only the sheets the chosen scene draws are loaded. updateIntermission drops them all
        // again when the scene ends.
        try {
            this.stageImage = Image.createImage("/stage.png");
            if (this.stageIndex == 0) {
                this.intCarsImage = Image.createImage("/intcars.png");
                this.intSmallChicksImage = Image.createImage("/intsmallchicks.png");
                this.intStretcherImage = Image.createImage("/intstretcher.png");
            } else if (this.stageIndex == 1) {
                this.intCarsImage = Image.createImage("/intcars.png");
                this.intDancingChicksImage = Image.createImage("/intdancingchicks.png");
            } else if (this.stageIndex == 2) {
                this.intCarsImage = Image.createImage("/intcars.png");
                this.intSmallChicksImage = Image.createImage("/intsmallchicks.png");
                this.intBigChicksImage = Image.createImage("/intbigchicks.png");
            } else if (this.stageIndex == 3) {
                this.intCarDisintegrateImage = Image.createImage("/intcardisintigrate.png");
                this.intBigChicksImage = Image.createImage("/intbigchicks.png");
                this.intPeckingChicksImage = Image.createImage("/intpeckingchicks.png");
            } else if (this.stageIndex == 4) {
                this.intCarsImage = Image.createImage("/intcars.png");
                this.intSmallChicksImage = Image.createImage("/intsmallchicks.png");
                this.intJumpingChicksImage = Image.createImage("/intjumpingchicks.png");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Set up intermission music based on stage index
        if (this.stageIndex == 4) {
            this.game.playSound("int4", 0);
        } else if (this.stageIndex == 1) {
            this.game.playSound("int3", 0);
        } else if (this.stageIndex == 3) {
            this.game.playSound("int2", -1);
        } else {
            this.game.playSound("int1", -1);
        }

        this.pendingSoundDelay = 0;
    }
    
    /**
     * Empties every vehicle slot, lane count and death slot, and takes the mower off the road. It
     * does not reset lane speeds.
     */
    private void clearVehicles() {
        for (int i = 0; i < 20; i++) {
            this.vehicleType[i] = -1;
        }
        for (int i = 0; i < 4; i++) {
            this.laneCounts[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            this.deathFrames[i] = -1;
        }
        this.spawnActive = false;
    }

    /**
     * Puts a random car type into the first free slot of the given lane. If all 20 slots are in
     * use, nothing changes, including the lane's spacing state.
     */
    private void spawnVehicle(int lane) {
        int slot = -1;
        int type = Math.abs(GameMidlet.random.nextInt()) % 5;

        for (int s = 0; s < 20 && slot == -1; s++) {
            if (this.vehicleType[s] == -1) {
                slot = s;
            }
        }

        if (slot > -1) {
            this.vehicleType[slot]   = type;
            this.vehicleLane[slot]   = lane;
            // Centres the car on its lane. For example, type 4 (11 px wide) in lane 0 at centre 48
            // gets x 43.
            this.vehicleX[slot]   = this.laneCenterX[lane] - this.carWidths[type] / 2;

            if (this.laneDirections[lane] < 0) {
                // An upward car starts with its top at screenHeight, just below the visible area.
                this.vehicleY[slot] = this.screenHeight;           // moving up: start at screen bottom
            } else {
                // The car's bottom edge sits on the 13 px HUD bar's lower edge. The HUD is drawn
                // after the vehicles, so the car slides out from under it.
                this.vehicleY[slot] = this.hudBarHeight - this.carHeights[type]; // moving down: start just above the HUD bar
            }

            this.laneCounts[lane]++;
            // The new car becomes the one whose movement gates the next spawn. For example, a type
            // 4 car (34 px tall) gives a threshold of 40, which is 21 ticks at speed 2.
            this.laneSlotIndex[lane]  = slot;        // record latest slot used in this lane
            this.laneProgress[lane] = 0;        // reset spacing counter
            this.laneThreshold[lane] = this.carHeights[type] + 6;
        }
    }

    /**
     * Runs once per unpaused render while the game is not over. It may change each lane's speed,
     * may spawn a car in each lane, and may launch the mower.
     */
    private void updateSpawns() {
        int r;

        // Maybe change lane speed
        for (int lane = 0; lane < 4; lane++) {
            // This is a 1-in-laneSpeedOdds[lane] chance per tick. 99999 makes changes very rare,
            // while lanes picked in resetLevel drop to max(50, 300 - 20*level), e.g. 260 at level
            // 2.
            if (Math.abs(GameMidlet.random.nextInt()) % this.laneSpeedOdds[lane] == 0) {
                // In Java, nextInt() % 2 takes the sign of the dividend, so the step is -1, 0 or
                // +1. Rejecting 0 means a lane's direction can never change sign this way, and
                // moveVehicle's exit tests depend on that.
                r = this.laneDirections[lane] + GameMidlet.random.nextInt() % 2;
                if (r != 0 && r < 6 && r > -6) {
                    this.laneDirections[lane] = r;
                }
            }

            // Check spacing and spawn
            if (Math.abs(this.laneProgress[lane]) > this.laneThreshold[lane] || this.laneCounts[lane] == 0) {
                if (Math.abs(GameMidlet.random.nextInt()) % this.spawnRate == 0) {
                    this.spawnVehicle(lane);
                }
            }
        }

        // Mower spawn
        if (!this.spawnActive && Math.abs(GameMidlet.random.nextInt()) % this.spawnChanceNext == 0) {
            this.spawnActive = true;
            this.moverFrame        = 0;
            this.moverLastFrame    = 0;

            // nextInt() is below zero for about half of all values, so each direction is about
            // equally likely.
            if (GameMidlet.random.nextInt() < 0) {
                // Move down from the top
                this.moverY             = -4;
                this.moverDirection     = 1;
                this.moverYOffset   = 0;
                this.moverHitX    = 1;
                this.moverHitY    = 1;
                this.moverHitWidth = 12;
                this.moverHitHeight = 4;
                this.moverAltX   = 4;
                this.moverAltY = 5;
                this.moverAltWidth  = 6;
                this.moverAltHeight = 10;
            } else {
                // Move up from the bottom
                this.moverY             = this.screenHeight;
                this.moverDirection     = -1;
                this.moverYOffset   = 17;
                this.moverHitX    = 1;
                this.moverHitY    = 12;
                this.moverHitWidth = 12;
                this.moverHitHeight = 4;
                this.moverAltX   = 4;
                this.moverAltY = 2;
                this.moverAltWidth  = 6;
                this.moverAltHeight = 10;
            }
        }
    }

    /**
     * Empty hook that start calls once the commands are in place.
     */
    public void onCanvasReady(Canvas canvas) {
    }

    /**
     * The platform never receives these commands. The canvas keeps one left and one right soft-key
     * slot. Labels Exit, Back and Yes go on the right and any other label goes on the left, and a
     * new command replaces the one already in its slot.
     */
    public void addCommand(Command cmd) {
        if (cmd.getLabel() != "Exit" && cmd.getLabel() != "Back" && cmd.getLabel() != "Yes") {
            this.leftLabel = cmd.getLabel();
            this.leftCommand = cmd;
        } else {
            this.rightLabel = cmd.getLabel();
            this.rightCommand = cmd;
        }
        // Marks the soft-key bar for paint to redraw and asks for a repaint.
        this.dirty = true;
        this.repaint();
    }

    /**
     * The side is picked by label, as addCommand places it. Only the label is cleared, and
     * keyPressed treats a cleared label as having no command.
     */
    public void removeCommand(Command cmd) {
        if (cmd.getLabel() == "Exit" || cmd.getLabel() == "Back" || cmd.getLabel() == "Yes") {
            this.rightLabel = "";
        } else {
            this.leftLabel = "";
        }
        this.dirty = true;
        this.repaint();
    }

    /**
     * Commands are told apart by type, not by object. Pause, Resume and Skip are all OK commands,
     * so stageActive and paused decide what OK does.
     */
    public void handleCommand(Command command, Displayable displayable) {
        switch (command.getCommandType()) {
            case Command.BACK:
                // Back button: stop the game
                this.removeCommand(this.backCommand);
                // shutdown cancels the Timer, so no further ticks run after Back.
                this.shutdown();
                break;
            case Command.OK:
                // During an intermission, OK just skips it: updateIntermission sees stagePhase 0 on
                // the next tick and tears the scene down.
                if (this.stageActive) {
                    // Skip the intermission
                    this.stagePhase = 0;
                    break;
                }
                // Pausing draws the banner into the buffer at once. While paused, render draws it
                // again on every tick and stops spawning, movement and the clock.
                if (!this.paused) {
                    this.paused = true;
                    this.removeCommand(this.pauseCommand);
                    this.addCommand(this.resumeCommand);  // OK button label -> "Resume"
                    this.drawPausedBanner();
                    this.game.stopSound();
                } else {
                    this.paused = false;
                    this.removeCommand(this.resumeCommand);
                    this.addCommand(this.pauseCommand);
                    // Resuming calls rollRandom, just as update does when pendingSoundDelay
                    // reaches zero.
                    this.game.rollRandom();
                }
                break;
            case Command.EXIT:
                GameMidlet.quit();
                break;
        }
    }

    /**
     * Key codes -6 and -7 are the soft keys. Codes 52 and 54 are the character codes for '4' and
     * '6'. Pressing one direction clears the other, so at most one of leftHeld and rightHeld is
     * set.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:  // right softkey
                if (this.rightLabel != "") {
                    this.handleCommand(this.rightCommand, null);
                }
                break;
            case -6:  // left softkey
                if (this.leftLabel != "") {
                    this.handleCommand(this.leftCommand, null);
                }
                break;
            case 52:  // numpad 4: move left
                this.leftHeld  = true;
                this.rightHeld = false;
                break;
            case 54:  // numpad 6: move right
                this.rightHeld = true;
                this.leftHeld  = false;
                break;
            default:
                // Any other key goes through getGameAction, so that joystick left and right move
                // the chicken as well. The return statements act the same as break here.
                switch (this.getGameAction(keyCode)) {
                    case Canvas.LEFT:
                        this.leftHeld  = true;
                        this.rightHeld = false;
                        return;
                    case Canvas.RIGHT:
                        this.rightHeld = true;
                        this.leftHeld  = false;
                        return;
                }
        }
    }

    /**
     * Clears only the matching held flag. The chicken moves only while its flag is set.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case 52:  // numpad 4: stop moving left
                this.leftHeld = false;
                break;
            case 54:  // numpad 6: stop moving right
                this.rightHeld = false;
                break;
            default:
                switch (this.getGameAction(keyCode)) {
                    case Canvas.LEFT:
                        this.leftHeld = false;
                        return;
                    case Canvas.RIGHT:
                        this.rightHeld = false;
                        return;
                }
        }
    }

    /**
     * Cancels any earlier Timer first, so that two Timers never call update.
     * java.util.Timer.schedule with a period runs with fixed delay, first after 1 ms and then 200
     * ms after each previous run.
     */
    private void startTimer() {
        if (this.tickTimer != null) { 
            this.tickTimer.cancel(); 
            this.tickTimer = null; 
        }
        if (this.tickTask != null) { this.tickTask = null; }
        this.tickTimer = new Timer();
        this.tickTask = new PollTask(this);
        this.tickTimer.schedule(this.tickTask, 1, 200);
    }

    /**
     * Runs once per tick from update. The chicken moves only while the game is unpaused and
     * levelStarted is set, but the scoring check below runs on every tick.
     */
    private void moveChicken() {
        if (!this.paused && this.levelStarted) {
            // Counts only while play is active, so the clock stops during the banner, during a
            // pause and after the level ends.
            this.timeTicks++;
            // The chicken moves 3 px per tick and cannot back up past its start. There is no right
            // limit, because passing chickenLimitX ends the crossing.
            if (this.leftHeld && this.chickenX > this.chickenStartX) {
                this.chickenX -= 3;
                this.chickenFrame = (this.chickenFrame + 1) % 2;
            }
            if (this.rightHeld) {
                this.chickenX += 3;
                this.chickenFrame = (this.chickenFrame + 1) % 2;
            }
        }
        // At 176 px wide the chicken goes from 25 to past 138. That takes 38 steps right (25 + 3 x
        // 38 = 139), about 7.6 s of holding the key.
        if (this.chickenX > this.chickenLimitX) {
            // Scored crossing!
            this.remainingCrossings--;
            this.crossings++;
            this.scoreValue += 10;
            this.chickenX = this.chickenStartX;
            // levelStarted is turned off so that the chicken and the clock stop while the bonus is
            // tallied. update then sees levelComplete and winning.
            if (this.remainingCrossings <= 0) {
                // All crossings done: level complete
                this.levelComplete = true;
                this.winning = true;
                this.levelStarted = false;
                this.celebrateFrame = 0;
                this.game.playSound("endlevel", 0);
                this.pendingSoundDelay = 0;
            } else {
                // Still more crossings to do
                this.game.playSound("cross", 0);
                // After 5 ticks, update calls game.rollRandom.
                this.pendingSoundDelay = 5;
            }
        }
    }
    
    /**
     * Runs instead of the road logic while a scene is active. When stagePhase reaches 0, it stops
     * the music, drops the scene images, restores Pause and calls resetLevel, which starts the
     * next level's banner.
     */
    private void updateIntermission() {
        if (this.stagePhase == 0) {
            this.game.stopSound();
            // Release the intermission images so they can be GC'd
            this.stageImage = null;
            this.intCarsImage = null;
            this.intSmallChicksImage = null;
            this.intBigChicksImage = null;
            this.intStretcherImage = null;
            this.intDancingChicksImage = null;
            this.intPeckingChicksImage = null;
            this.intCarDisintegrateImage = null;
            this.intJumpingChicksImage = null;
            System.gc();
            this.removeCommand(this.skipCommand);
            this.addCommand(this.pauseCommand);
            this.resetLevel();
        } else {
            // Animate the intermission frame by frame
            this.drawStageFrame();
            this.repaint();
            if (!this.game.paused) {
                this.serviceRepaints();
            }
        }
    }

    /**
     * One game step. The order matters: the chicken moves and may score, then the clock runs, then
     * the timeout check runs, and only after the level-complete and game-over countdowns does
     * render draw the frame and move the traffic.
     */
    private void update() {
        if (this.stageActive) {
            this.updateIntermission();
        } else {
            boolean endLevelPending = false;
            this.moveChicken();
            // timeTicks counts only ticks of play, so the clock loses one second per 5 such ticks
            // (5 x 200 ms).
            if (this.timeTicks > 4) {
                this.timeLeft--;
                this.timeTicks = 0;
            }
            // Time runs out only while the level is still in progress. gameOver is set here, so
            // addScore records the score just once.
            if (this.timeLeft <= 0 && !this.levelComplete && !this.gameOver) {
                this.gameOver      = true;
                this.levelStarted = false;
                this.stateTimer     = 30;
                this.rank = this.game.addScore(this.scoreValue, this.level, this.crossings, this.deaths);
                this.game.playSound("gameover", 0);
                this.pendingSoundDelay = 0;
            }

            if (this.pendingSoundDelay > 0) {
                this.pendingSoundDelay--;
                if (this.pendingSoundDelay == 0 && !this.paused) {
                    this.game.rollRandom();
                }
            }

            // By now the banner countdown has finished, so stateTimer is 0 and only awardBonus
            // runs at first. Once the clock has drained, awardBonus sets stateTimer to 15, and 15
            // ticks later the next level or a scene starts. A scene follows when the finished
            // level is a multiple of 3.
            if (this.levelComplete && !this.paused) {
                if (this.stateTimer > 0) {
                    this.stateTimer--;
                    if (this.stateTimer == 0) {
                        if (this.level % 3 == 0) {
                            this.startIntermission();
                        } else {
                            this.resetLevel();
                        }
                    }
                }
                if (this.winning && !this.paused) {
                    this.awardBonus();
                }
            }
            // stateTimer is 30 on the tick that ended the game, so that tick still renders the
            // result panel. From the next tick render is skipped and the last frame stays on
            // screen. After 29 more ticks, about 6 s, the Back command shuts the game down.
            if (this.gameOver && !this.paused) {
                if (this.stateTimer < 30) {
                    endLevelPending = true;   // keep the game-over frame on screen
                }
                this.stateTimer--;
                if (this.stateTimer <= 0) {
                    this.handleCommand(this.backCommand, this);
                }
            }
            if (!endLevelPending) {
                this.render();
                this.repaint();
                if (!this.game.paused) {
                    this.serviceRepaints();
                }
            }
        }
    }

    // Counts the remaining time down into bonus points
    private void awardBonus() {
        if (this.timeLeft <= 0 && !this.endLevelSent) {
            this.game.stopSound();
            this.endLevelSent = true;
        }
        if (this.timeLeft > 0) {
            int bonus = 2;
            if (this.timeLeft < 2) {
                bonus = this.timeLeft;  // eat whatever ticks remain
            }
            this.timeLeft -= bonus;
            if (this.alive) {
                this.bonusPoints += 10 * bonus;
                this.scoreValue += 10 * bonus;
            } else {
                this.bonusPoints += 5 * bonus;
                this.scoreValue += 5 * bonus;
            }
        } else if (this.stateTimer == 0) {
            this.stateTimer = 15;
        }
    }

    /**
     * Draws a panel in dark green with a grey outline and lighter top and left edges. drawRect
     * covers rw + 1 by rh + 1 pixels, so callers pass width and height minus 1 to keep the box
     * inside their clip.
     */
    private void drawBox(int rx, int ry, int rw, int rh) {
        this.backGraphics.setColor(0, 96, 0);
        this.backGraphics.fillRect(rx, ry, rw, rh);
        this.backGraphics.setColor(128, 128, 128);
        this.backGraphics.drawRect(rx, ry, rw, rh);
        this.backGraphics.setColor(255, 255, 255);
        this.backGraphics.drawLine(rx, ry, rx + rw - 1, ry);
        this.backGraphics.drawLine(rx, ry, rx, ry + rh);
    }

    /**
     * Game-over panel. It is 17 px tall, or 26 when rank is nonzero, and then a second row shows a
     * label with the rank number right-aligned. Each text piece is cut from messages.png by a clip
     * and a source offset.
     */
    private void drawResultPanel() {
        int boxWidth  = 63;
        int buttonWidth = 38;
        int boxHeight = 17;
        int boxY    = (this.screenHeight - 9) / 2 + 1;
        // With a rank shown, the text row moves up so that the rank row fits under it.
        if (this.rank != 0) {
            boxHeight += 9;
            boxY     = this.screenHeight / 2 - 9;
        }
        this.backGraphics.setClip((this.screenWidth - boxWidth) / 2, (this.screenHeight - boxHeight) / 2, boxWidth, boxHeight);
        this.drawBox((this.screenWidth - boxWidth) / 2, (this.screenHeight - boxHeight) / 2, boxWidth  - 1, boxHeight - 1);
        if (this.rank != 0) {
            this.backGraphics.setClip((this.screenWidth - buttonWidth) / 2, this.screenHeight / 2 + 1, 28, 9);
            this.backGraphics.drawImage(this.messagesImage, (this.screenWidth - buttonWidth) / 2 - 228, this.screenHeight / 2 + 1, 20);
            this.drawNumber(this.rank, (this.screenWidth - buttonWidth) / 2 + buttonWidth - 6, this.screenHeight / 2 + 2);
        }
        this.backGraphics.setClip((this.screenWidth - gameOverTextWidth) / 2, boxY, gameOverTextWidth, 9);
        this.backGraphics.drawImage(this.messagesImage, (this.screenWidth - gameOverTextWidth) / 2 - gameOverTextX, boxY, 20);
    }

    /**
     * Level banner. A label cut from messages.png sits next to the level number, which is
     * right-aligned 10 px inside the box's right edge.
     */
    private void drawLevelBanner() {
        int boxWidth  = 51;
        int boxHeight = 17;
        this.backGraphics.setClip((this.screenWidth - boxWidth) / 2, (this.screenHeight - boxHeight) / 2, boxWidth, boxHeight);
        this.drawBox((this.screenWidth - boxWidth) / 2, (this.screenHeight - boxHeight) / 2, boxWidth  - 1, boxHeight - 1);
        this.backGraphics.setClip((this.screenWidth - boxWidth) / 2 + 4, (this.screenHeight - 9) / 2 + 1, 29, 9);
        this.backGraphics.drawImage(this.messagesImage, (this.screenWidth - boxWidth) / 2 + 4 - 104, 
        		(this.screenHeight - 9) / 2 + 1, 20);
        this.drawNumber(this.level, 
        		(this.screenWidth - boxWidth) / 2 + boxWidth - 4 - 6, (this.screenHeight - 9) / 2 + 2);
    }

    /**
     * Level-complete panel. Without a death it adds a row with a flashing piece. The bonus row
     * shows bonusPoints, which grows on each tick while awardBonus drains the clock.
     */
    private void drawLevelComplete() {
        int boxWidth  = 84;
        int boxHeight = 17;
        int boxY    = (this.screenHeight - 9) / 2 + 1;
        if (this.alive) {
            boxHeight += 9;
            boxY     = this.screenHeight / 2 + 1;
        }
        this.backGraphics.setClip((this.screenWidth - boxWidth) / 2, (this.screenHeight - boxHeight) / 2, boxWidth, boxHeight);
        this.drawBox((this.screenWidth - boxWidth) / 2, (this.screenHeight - boxHeight) / 2, boxWidth  - 1, boxHeight - 1);
        if (this.alive) {
            this.backGraphics.setClip((this.screenWidth - boxWidth) / 2 + 4, this.screenHeight / 2 - 9, 56, 9);
            this.backGraphics.drawImage(this.messagesImage, (this.screenWidth - boxWidth) / 2 + 4 - 36, this.screenHeight / 2 - 9, 20);
            celebrateFrame++;
            if (celebrateFrame > 4) {
                celebrateFrame = 0;
            }
            // celebrateFrame steps once per render, so the flashing piece shows on 2 of every 5
            // frames.
            if (celebrateFrame < 2) {
                this.backGraphics.setClip((this.screenWidth - boxWidth) / 2 + boxWidth - 10 - 4, this.screenHeight / 2 - 9, 10, 9);
                this.backGraphics.drawImage(this.messagesImage, (this.screenWidth - boxWidth) / 2 + boxWidth - 10 - 4 - 93, this.screenHeight / 2 - 9, 20);
            }
        }
        this.backGraphics.setClip((this.screenWidth - boxWidth) / 2 + 4, boxY, bonusTextWidth, 9);
        this.backGraphics.drawImage(this.messagesImage, (this.screenWidth - boxWidth) / 2 + 4 - bonusTextX, boxY, 20);
        this.drawNumber(this.bonusPoints, (this.screenWidth - boxWidth) / 2 + boxWidth - 10, boxY + 1);
    }

    /**
     * Draws the top bar: score on the left, remaining crossings with their icon in the middle, and
     * the clock as minutes and two-digit seconds on the right.
     */
    private void drawHud() {
        boolean visibleOnTick = true;
        // For example, 90 s shows as 1:30. 7 s shows as 0:07, with the tens digit drawn as a
        // separate 0 at secondsX - 6. Negative values are clamped to 0.
        int minutes = this.timeLeft / 60;
        int seconds = this.timeLeft - 60 * minutes;
        if (seconds < 0) {
            seconds = 0;
        }
        if (minutes < 0) {
            minutes = 0;
        }

        this.backGraphics.setClip(0, 0, this.screenWidth, 13);
        this.backGraphics.setColor(0, 96, 0);
        this.backGraphics.fillRect(0, 0, this.screenWidth, 13);
        this.backGraphics.setColor(128, 128, 128);
        this.backGraphics.drawLine(0, 12, this.screenWidth, 12);

        this.drawNumber(this.scoreValue, this.scoreX, 3);
        // The clock blinks during the last seconds
        if (this.timeLeft < 20 && !this.winning) {
            this.blinkTicks = (this.blinkTicks + 1) % 5;
            if (this.blinkTicks < 2 && this.timeLeft > 0) {
                visibleOnTick = false;
            }
        }
        if (visibleOnTick) {
            this.backGraphics.setClip(0, 0, this.screenWidth, 13);
            this.backGraphics.setColor(255, 255, 255);
            this.backGraphics.drawLine(this.colonX, 5, this.colonX + 1, 5);
            this.backGraphics.drawLine(this.colonX, 8, this.colonX + 1, 8);
            this.drawNumber(seconds, this.secondsX, 3);
            if (seconds < 10) {
                this.drawNumber(0, this.secondsX - 6, 3);
            }
            this.drawNumber(minutes, this.minutesX, 3);
        }

        this.drawNumber(this.remainingCrossings, this.crossingsX, 3);

        this.backGraphics.setClip(this.crossingsIconX, 1, 8, 10);
        this.backGraphics.drawImage(this.miscImage, this.crossingsIconX, 1, 20);
    }

    /**
     * Tests inclusive rectangles given by their corners, where x1 <= x2 and y1 <= y2. The y spans
     * meet if B's top or bottom lies inside A or B covers A, and the x spans are tested the same
     * way. For example, A from y 0 to 10 and B from y 5 to 20 meet because B's top, 5, lies inside
     * A.
     */
    private boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        boolean overlap = false;
        if ((by1 >= ay1 && by1 <= ay2 || by2 <= ay2 && by2 >= ay1 || by2 > ay2 && by1 < ay1) && (bx1 >= ax1 && bx1 <= ax2 || bx2 >= ax1 && bx2 <= ax2 || bx1 < ax1 && bx2 > ax2)) {
            overlap = true;
        }
        return overlap;
    }

    /**
     * Records a death and sends the chicken back to the start. The level and the clock go on.
     * direction is the killer's speed or the mower's direction, and its sign picks the dead.png
     * row.
     */
    private void killChicken(int direction) {
        this.game.playSound("dead", 0);
        this.pendingSoundDelay = 3;
        this.alive    = false;
        this.deaths++;
        // Takes the first free of the five slots. If all five are busy, the death still counts but
        // no animation is shown. Setting slot to 5 ends the loop after the first slot is filled.
        for (int slot = 0; slot < 5; slot++) {
            if (this.deathFrames[slot] == -1) {
                this.deathFrames[slot] = 5;
                this.deathX[slot]   = this.chickenX;
                if (direction < 0) {
                    this.deathOffsetY = 0;
                } else {
                    this.deathOffsetY = 14;
                }
                this.backGraphics.setClip(this.deathX[slot], this.chickenY, 11, 14);
                // The offset of 66 is 6 x 11, which draws column 6 at once. drawDeaths then steps
                // down through columns 5 to 0.
                this.backGraphics.drawImage(this.deadImage, this.deathX[slot] - 66, this.chickenY - this.deathOffsetY, 20);
                slot = 5;
            }
        }
        this.chickenX = this.chickenStartX;
    }

    /**
     * The car's box is shrunk by 1 px on each side. The chicken is tested as three small boxes,
     * the third of which drops 1 px on walk frame 1, and any overlap kills the chicken.
     */
    private void checkCollision(int slot) {
        boolean hit = true;
        int x1 = this.vehicleX[slot] + 1;
        int x2 = this.vehicleX[slot] + this.carWidths[this.vehicleType[slot]] - 1;
        int y1 = this.vehicleY[slot] + 1;
        int y2 = this.vehicleY[slot] + this.carHeights[this.vehicleType[slot]] - 1;
        if (!this.rectsOverlap(x1, y1, x2, y2, this.chickenX + 8, this.chickenY, this.chickenX + 11, this.chickenY + 5) && !this.rectsOverlap(x1, y1, x2, y2, this.chickenX + 2, this.chickenY + 5, this.chickenX + 10, this.chickenY + 12) && !this.rectsOverlap(x1, y1, x2, y2, this.chickenX + 1, this.chickenY + 3 + this.chickenFrame, this.chickenX + 4, this.chickenY + 5 + this.chickenFrame)) {
            hit = false;
        }
        if (hit) {
            this.killChicken(this.laneDirections[this.vehicleLane[slot]]);
        }
    }

    /**
     * Moves the mower 1 px per tick, picks a new random frame on about a third of ticks, and takes
     * the mower off the road once it leaves the screen. The hit test runs whenever the game is
     * unpaused and not over, including during the level banner.
     */
    private void updateMover() {
        if (!this.paused && !this.gameOver) {
            this.moverY += this.moverDirection;
            if (Math.abs(GameMidlet.random.nextInt() % 3) == 0) {
                this.moverFrame = Math.abs(GameMidlet.random.nextInt() % 3);
                // A random jump between columns 0 and 2 is replaced with column 1, so the
                // animation always passes through the middle frame.
                if (Math.abs(this.moverLastFrame - this.moverFrame) > 1) {
                    this.moverFrame = 1;
                }
                this.moverLastFrame = this.moverFrame;
            }
        }
        // A downward mower leaves once its top is below the screen. An upward one leaves once its
        // 17 px sprite is fully above the 13 px HUD bar.
        if (this.moverDirection > 0) {
            if (this.moverY > this.screenHeight) {
                this.spawnActive = false;
            }
        } else if (this.moverY + 17 < 13) {
            this.spawnActive = false;
        }
        if (!this.paused && this.spawnActive && !this.gameOver) {
            boolean hit = true;
            int x1 = this.moverX + this.moverHitX;
            int x2 = x1 + this.moverHitWidth;
            int y1 = this.moverY + this.moverHitY;
            int y2 = y1 + this.moverHitHeight;
            if (!this.rectsOverlap(x1, y1, x2, y2, this.chickenX + 8, this.chickenY, this.chickenX + 11, this.chickenY + 5) && !this.rectsOverlap(x1, y1, x2, y2, this.chickenX + 2, this.chickenY + 5, this.chickenX + 10, this.chickenY + 12) && !this.rectsOverlap(x1, y1, x2, y2, this.chickenX + 1, this.chickenY + 3 + this.chickenFrame, this.chickenX + 4, this.chickenY + 5 + this.chickenFrame)) {
                hit = false;
            }
            // The second box is tested only if the first missed, and hit is reset so that this box
            // alone decides.
            if (!hit) {
                hit = true;
                int altX1 = this.moverX + this.moverAltX;
                int altX2 = altX1 + this.moverAltWidth;
                int altY1 = this.moverY + this.moverAltY;
                int altY2 = altY1 + this.moverAltHeight;
                if (!this.rectsOverlap(altX1, altY1, altX2, altY2, this.chickenX + 8, this.chickenY, this.chickenX + 11, this.chickenY + 5) && !this.rectsOverlap(altX1, altY1, altX2, altY2, this.chickenX + 2, this.chickenY + 5, this.chickenX + 10, this.chickenY + 12) && !this.rectsOverlap(altX1, altY1, altX2, altY2, this.chickenX + 1, this.chickenY + 3 + this.chickenFrame, this.chickenX + 4, this.chickenY + 5 + this.chickenFrame)) {
                    hit = false;
                }
            }
            if (hit) {
                this.killChicken(this.moverDirection);
            }
        }
    }

    /**
     * Moves one car by its lane's current speed. It frees the slot once the car leaves through the
     * far end and tests for collision only while levelStarted is set.
     */
    private void moveVehicle(int slot, int type) {
        int speed = this.laneDirections[this.vehicleLane[slot]];
        this.vehicleY[slot] += speed;
        // Only the lane's newest car advances the spacing counter that updateSpawns checks.
        if (this.laneSlotIndex[this.vehicleLane[slot]] == slot) {
            this.laneProgress[this.vehicleLane[slot]] += speed;
        }
        if (speed > 0) {
            if (this.vehicleY[slot] > this.screenHeight) {
                this.laneCounts[this.vehicleLane[slot]]--;
                this.vehicleType[slot] = -1;
            }
        } else if (this.vehicleY[slot] + this.carHeights[type] < 13) {
            this.laneCounts[this.vehicleLane[slot]]--;
            this.vehicleType[slot] = -1;
        }
        if (this.vehicleType[slot] != -1 && this.levelStarted) {
            this.checkCollision(slot);
        }
    }
    
    /**
     * Called from render. Each live car moves (unless the game is paused or over) and is then
     * drawn if it still exists. Then the mower moves and is drawn the same way.
     */
    private void updateVehicles() {
        for (int slot = 0; slot < 20; slot++) {
            int type = this.vehicleType[slot];
            if (type > -1) {
                if (!this.paused && !this.gameOver) {
                    this.moveVehicle(slot, type);
                }
                if (this.vehicleType[slot] > -1) {
                    int flip = 0;
                    // Cars in upward lanes use the flipped column, one car width to the right in
                    // cars.png.
                    if (this.laneDirections[this.vehicleLane[slot]] < 0) {
                        flip = 1;
                    }
                    this.backGraphics.setClip(this.vehicleX[slot], this.vehicleY[slot], this.carWidths[type], this.carHeights[type]);
                    this.backGraphics.drawImage(this.carsImage, this.vehicleX[slot] - this.carOffsets[type] -  flip * this.carWidths[type], this.vehicleY[slot], 20);
                }
            }
        }
        if (this.spawnActive) {
            this.updateMover();
            if (this.spawnActive) {
                this.backGraphics.setClip(this.moverX, this.moverY, 14, 17);
                // The frame column is moverFrame x 14, and moverYOffset picks the row for the
                // direction.
                this.backGraphics.drawImage(this.mowerImage, this.moverX - this.moverFrame * 14, this.moverY - this.moverYOffset, 20);
            }
        }
    }

    /**
     * Each render draws every active death at its next column and counts it down. A death shows 6
     * frames in all and then frees its slot at -1.
     */
    private void drawDeaths() {
        for (int i = 0; i < 5; i++) {
            if (this.deathFrames[i] > -1) {
                this.backGraphics.setClip(this.deathX[i], this.chickenY, 11, 14);
                this.backGraphics.drawImage(this.deadImage, this.deathX[i] - 11 * this.deathFrames[i], this.chickenY - this.deathOffsetY, 20);
                this.deathFrames[i]--;
            }
        }
    }

    /**
     * Draws the 12 x 16 walk frame chosen by chickenFrame.
     */
    private void drawChicken() {
        this.backGraphics.setClip(this.chickenX, this.chickenY, 12, 16);
        this.backGraphics.drawImage(this.chickenImage, this.chickenX - this.chickenFrame * 12, this.chickenY, 20);
    }

    /**
     * Draws a full road frame, moving the game on as it goes. The layers run background, deaths,
     * cars and mower, HUD, then a panel or the chicken, then a banner, so the HUD covers cars
     * entering at the top. Synchronized, like drawPausedBanner, which the OK command can call
     * between ticks.
     */
    private synchronized void render() {
        this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.backGraphics.setColor(31, 186, 5);
        this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.backGraphics.setColor(0, 0, 0);
        this.backGraphics.fillRect(this.leftEdgeX, 0, this.rightEdgeX - this.leftEdgeX, this.screenHeight);
        // Each strip is tiled from y 0 in steps of its art height while y <= screenHeight, so the
        // last tile reaches the bottom edge.
        for (int y = 0; y <= this.screenHeight; y += 160) {
            this.backGraphics.setClip(this.leftEdgeX, y, 18, 160);
            this.backGraphics.drawImage(this.medianLeftImage, this.leftEdgeX, y, 20);
            this.backGraphics.setClip(this.rightEdgeX, y, 18, 160);
            this.backGraphics.drawImage(this.medianRightImage, this.rightEdgeX, y, 20);
        }
        for (int y = 0; y <= this.screenHeight; y += 162) {
            this.backGraphics.setClip(this.medianX, y, 25, 162);
            this.backGraphics.drawImage(this.medianCenterImage, this.medianX, y, 20);
        }
        for (int y = 0; y <= this.screenHeight; y += 165) {
            this.backGraphics.setClip(this.leftLaneMarkX, y, 1, 165);
            this.backGraphics.drawImage(this.centerlineImage, this.leftLaneMarkX, y, 20);
            this.backGraphics.setClip(this.rightLaneMarkX, y, 1, 165);
            this.backGraphics.drawImage(this.centerlineImage, this.rightLaneMarkX, y, 20);
        }
        this.drawDeaths();
        this.updateVehicles();
        this.drawHud();
        if (this.winning) {
            this.drawLevelComplete();
        } else if (this.gameOver) {
            this.drawResultPanel();
        } else {
            this.drawChicken();
        }

        if (this.paused) {
            this.drawPausedBanner();
        } else if (this.stateTimer > 0 && !this.levelComplete && !this.gameOver) {
            this.drawLevelBanner();
            this.stateTimer--;
            if (this.stateTimer == 0) {
                this.levelStarted = true;
            }
        }
        // Spawning comes after drawing, so a new car first appears in the next frame.
        if (!this.paused && !this.gameOver) {
            this.updateSpawns();
        }
    }

    /**
     * Scene 0. The chick and the car cross left to right at their own speeds. Once the car leaves
     * the stage, a 75 x 21 sprite enters from the right edge and crosses back at the chick's
     * speed. The scene ends when that sprite is fully off the left edge.
     */
    private void drawStageStretcher() {
        if (this.stagePhase == 1) {
            this.backGraphics.setClip(this.stageX, this.stageY, 23, 16);
            this.backGraphics.drawImage(this.intSmallChicksImage, this.stageX, this.stageY - this.chickenFrame * 16, 20);
            this.backGraphics.setClip(this.stageCarX, this.stageCarY, 50, 24);
            this.backGraphics.drawImage(this.intCarsImage, this.stageCarX - this.stageFlip * 2 * 50, this.stageCarY - this.chickenFrame * 24, 20);
            this.stageX += this.stageStep;
            this.stageCarX += this.stageCarStep;
            this.chickenFrame = (this.chickenFrame + 1) % 2;
            if (this.stageCarX > this.playAreaX + this.playAreaWidth) {
                this.stagePhase = 2;
                this.stageX    = this.playAreaX + this.playAreaWidth;
                // Moves stageY so that the 21 px tall sprite's bottom edge lines up with the 16 px
                // chick's bottom edge.
                this.stageY    = this.stageY + 16 - 21;
            }
        } else if (this.stagePhase == 2) {
            this.stageX -= this.stageStep;
            this.chickenFrame = (this.chickenFrame + 1) % 2;
            this.backGraphics.setClip(this.stageX, this.stageY, 75, 21);
            this.backGraphics.drawImage(this.intStretcherImage, this.stageX, this.stageY - this.chickenFrame * 21, 20);
            if (this.stageX < this.playAreaX - 75) {
                this.stagePhase = 0;
            }
        }
    }

    /**
     * Scene 2. It opens like scene 0. Then the big chicks chase the car back to the left, with the
     * chicks at 6 px per tick and the car at 4, and the scene ends once the chicks pass the
     * stage's left edge.
     */
    private void drawStageBigChicks() {
        if (this.stagePhase == 1) {
            this.backGraphics.setClip(this.stageX, this.stageY, 23, 16);
            this.backGraphics.drawImage(this.intSmallChicksImage, this.stageX, this.stageY - this.chickenFrame * 16, 20);
            this.backGraphics.setClip(this.stageCarX, this.stageCarY, 50, 24);
            this.backGraphics.drawImage(this.intCarsImage, this.stageCarX - this.stageFlip * 2 * 50, this.stageCarY - this.chickenFrame * 24, 20);
            this.stageX += this.stageStep;
            this.stageCarX += this.stageCarStep;
            this.chickenFrame = (this.chickenFrame + 1) % 2;
            if (this.stageCarX > this.playAreaX + this.playAreaWidth) {
                this.stagePhase = 2;
                this.stageCarStep = 4;
                this.stageStep   = 6;
                // The chicks start behind the car's right end: 50 + (6 - 4) x (145 / 4) = 50 + 72
                // = 122 px right of the car's left edge.
                this.stageX      = this.stageCarX + 50 + (this.stageStep - this.stageCarStep) * (145 / this.stageCarStep);
                this.stageY      = this.stageY + 16 - 36;
            }
        } else if (this.stagePhase == 2) {
            this.backGraphics.setClip(this.stageX, this.stageY, 44, 36);
            this.backGraphics.drawImage(this.intBigChicksImage, this.stageX - 44, this.stageY - this.chickenFrame * 36, 20);
            this.backGraphics.setClip(this.stageCarX, this.stageCarY, 50, 24);
            // The extra -50 picks the car's left-facing column.
            this.backGraphics.drawImage(this.intCarsImage, this.stageCarX - this.stageFlip * 2 * 50 - 50, this.stageCarY - this.chickenFrame * 24, 20);
            this.stageX -= this.stageStep;
            this.stageCarX -= this.stageCarStep;
            this.chickenFrame = (this.chickenFrame + 1) % 2;
            if (this.stageX < this.playAreaX - 44) {
                this.stagePhase = 0;
            }
        }
    }

    /**
     * Scene 1. Two dancers are drawn side by side, and the car drives through from the left at 8
     * px per tick. The phases advance as the car's front (stageCarX + 50) passes each dancer, and
     * each dancer that has been passed changes to a different sprite. chickenFrame cycles 0 to 5,
     * and chickenFrame / 3 alternates the two dancers' columns every 3 ticks.
     */
    private void drawStageDancing() {
        int frame = this.chickenFrame % 2;

        if (this.stagePhase == 1) {
            this.backGraphics.setClip(this.stageX, this.stageY, 54, 34);
            this.backGraphics.drawImage(this.intDancingChicksImage, this.stageX - this.chickenFrame / 3 * 54, this.stageY, 20);
            this.backGraphics.setClip(this.stageX + 50, this.stageY, 54, 34);
            this.backGraphics.drawImage(this.intDancingChicksImage, this.stageX + 50 - (1 - (this.chickenFrame / 3)) * 54, this.stageY, 20);
            if (this.stageCarX + 50 > this.stageX + 10 && this.chickenFrame > 3) {
                this.stagePhase = 2;
            }
        } else if (this.stagePhase == 2) {
            this.backGraphics.setClip(this.stageX - 10, this.stageY, 54, 34);
            this.backGraphics.drawImage(this.intDancingChicksImage, this.stageX - 10 - 108, this.stageY, 20);
            this.backGraphics.setClip(this.stageX + 50, this.stageY, 54, 34);
            this.backGraphics.drawImage(this.intDancingChicksImage, this.stageX + 50 - (1 - (this.chickenFrame / 3)) * 54, this.stageY, 20);
            if (this.stageCarX + 50 > this.stageX + 10 + 4 * this.stageCarStep) {
                this.stagePhase = 3;
            }
        } else if (this.stagePhase == 3) {
            this.backGraphics.setClip(this.stageX + 15, this.stageY + 34 - 20, 28, 20);
            this.backGraphics.drawImage(this.intDancingChicksImage, this.stageX + 15 - 0, this.stageY + 34 - 20 - 34, 20);
            this.backGraphics.setClip(this.stageX + 50, this.stageY, 54, 34);
            this.backGraphics.drawImage(this.intDancingChicksImage, this.stageX + 50 - (1 - (this.chickenFrame / 3)) * 54, this.stageY, 20);
            if (this.stageCarX + 50 > this.stageX + 50 + 10 && this.chickenFrame < 3) {
                this.stagePhase = 4;
            }
        } else if (this.stagePhase == 4) {
            this.backGraphics.setClip(this.stageX + 15, this.stageY + 34 - 20, 28, 20);
            this.backGraphics.drawImage(this.intDancingChicksImage, this.stageX + 15 - 0, this.stageY + 34 - 20 - 34, 20);
            this.backGraphics.setClip(this.stageX + 50 - 10, this.stageY, 54, 34);
            this.backGraphics.drawImage(this.intDancingChicksImage, this.stageX + 50 - 10 - 108, this.stageY, 20);
            if (this.stageCarX + 50 > this.stageX + 50 + 10 + 4 * this.stageCarStep) {
                this.stagePhase = 5;
            }
        } else if (this.stagePhase == 5) {
            this.backGraphics.setClip(this.stageX + 15, this.stageY + 34 - 20, 28, 20);
            this.backGraphics.drawImage(this.intDancingChicksImage, this.stageX + 15 - 0, this.stageY + 34 - 20 - 34, 20);
            this.backGraphics.setClip(this.stageX + 50 + 10, this.stageY + 34 - 20, 28, 20);
            this.backGraphics.drawImage(this.intDancingChicksImage, this.stageX + 50 + 10 - 0, this.stageY + 34 - 20 - 34, 20);
        }

        // Ends the scene once the car is 8 x 6 = 48 px past the stage's right edge, whatever phase
        // the dancers are in.
        if (this.stageCarX > this.playAreaX + this.playAreaWidth + this.stageCarStep * 6) {
            this.stagePhase = 0;
        }
        this.backGraphics.setClip(this.stageCarX, this.stageCarY, 50, 24);
        // The car's frame comes from chickenFrame before this tick's increment.
        this.backGraphics.drawImage(this.intCarsImage, this.stageCarX - this.stageFlip * 2 * 50, this.stageCarY - frame * 24, 20);
        this.stageCarX += this.stageCarStep;
        this.chickenFrame    = (this.chickenFrame + 1) % 6;
    }

    /**
     * Scene 3. The car stays at the stage's x 35, and two big chicks walk in from both sides at 2
     * px per tick as mirror images. They then take turns with random sprite frames while stageFlip
     * moves the car through sprite rows 0 to 3.
     */
    private void drawStageDisintegrate() {
        int f;
        int g;

        this.backGraphics.setClip(this.stageCarX, this.stageCarY, 50, 24);
        this.backGraphics.drawImage(this.intCarDisintegrateImage, this.stageCarX, this.stageCarY - this.stageFlip * 24, 20);
        if (this.stagePhase == 1) {
            this.backGraphics.setClip(this.playAreaX + this.stageX, this.stageY, 44, 36);
            this.backGraphics.drawImage(this.intBigChicksImage, this.playAreaX + this.stageX, this.stageY - this.chickenFrame * 36, 20);
            this.backGraphics.setClip(this.playAreaX + this.playAreaWidth - 44 - this.stageX, this.stageY, 44, 36);
            this.backGraphics.drawImage(this.intBigChicksImage, this.playAreaX + this.playAreaWidth - 44 - this.stageX - 44, this.stageY - this.chickenFrame * 36, 20);
            this.stageX += this.stageStep;
            this.chickenFrame      = (this.chickenFrame + 1) % 2;
            // With the car at offset 35, phase 1 ends when stageX > 1. From -44 in steps of 2 that
            // takes 23 ticks, ending at stageX 2.
            if (this.playAreaX + this.stageX + 44 > this.stageCarX + 10) {
                this.stagePhase = 2;
                this.chickenFrame = 0;
            }
        } else if (this.stagePhase == 2) {
            f = 0;
            g = 0;
            if (this.chickenFrame % 2 == 0) {
                if (Math.abs(GameMidlet.random.nextInt() % 2) == 0) {
                    f = 1;
                }
            } else if (Math.abs(GameMidlet.random.nextInt() % 2) == 0) {
                g = 1;
            }
            this.backGraphics.setClip(this.playAreaX + this.stageX, this.stageY - 8, 48, 44);
            this.backGraphics.drawImage(this.intPeckingChicksImage, this.playAreaX + this.stageX - 48, this.stageY - 8 - f * 44, 20);
            this.backGraphics.setClip(this.playAreaX + this.playAreaWidth - 44 - this.stageX, this.stageY - 8, 48, 44);
            this.backGraphics.drawImage(this.intPeckingChicksImage, this.playAreaX + this.playAreaWidth - 44 - this.stageX, this.stageY - 8 - g * 44, 20);
            // stageFlip moves on to the next row at chickenFrame 10, 20 and 30, and the scene ends
            // at 40, so phase 2 lasts 40 ticks.
            this.chickenFrame++;
            if (this.chickenFrame % 10 == 0) {
                if (this.stageFlip < 3) {
                    this.stageFlip++;
                } else {
                    this.stagePhase = 0;
                }
            }
        }
    }

    /**
     * Scene 4. The car comes from the left, a chick hops 60 px left over it in four steps of 15,
     * and the car leaves to the right. The car then comes back leftward, the chick hops back, and
     * the car leaves on the left. f picks a random chick frame on even ticks.
     */
    private void drawStageJumping() {
        int continuousPlay = CrossingCanvas.continuousPlay;
        int f = 0;
        if (this.chickenFrame % 2 == 0 && Math.abs(GameMidlet.random.nextInt() % 2) == 0) {
            f = 1;
        }
        if (this.stagePhase == 1) {
            this.backGraphics.setClip(this.stageX, this.stageY, 23, 16);
            this.backGraphics.drawImage(this.intSmallChicksImage, this.stageX - 23, this.stageY - f * 16, 20);
            this.backGraphics.setClip(this.stageCarX, this.stageCarY, 50, 24);
            this.backGraphics.drawImage(this.intCarsImage, this.stageCarX - this.stageFlip * 2 * 50, this.stageCarY - this.chickenFrame * 24, 20);
            this.stageCarX += this.stageCarStep;
            this.chickenFrame    = (this.chickenFrame + 1) % 2;
            // Phase 1 lasts while the car's front plus 35 px has not reached the chick.
            if (this.stageCarX + 50 + 35 <= this.stageX) {
                return;
            }
            this.stagePhase = 2;
            this.stageX += 2;
            this.chickenFrame = 0;
            if (continuousPlay == 0) {
                return;
            }
        }
        int g;
        if (this.stagePhase == 2) {
            // The jump column g is (chickenFrame - 2) / 2 clamped to 0..4. It moves from 0 to 4
            // between frames 2 and 10 and stays at 4 until the phase ends at frame 14.
            g = Math.min(Math.max((this.chickenFrame - 2) / 2, 0), 4);
            this.backGraphics.setClip(this.stageX, this.stageY, 20, 20);
            this.backGraphics.drawImage(this.intJumpingChicksImage, this.stageX - g * 20, this.stageY - 20, 20);
            this.backGraphics.setClip(this.stageCarX, this.stageCarY, 50, 24);
            this.backGraphics.drawImage(this.intCarsImage, this.stageCarX - this.stageFlip * 2 * 50, this.stageCarY - this.chickenFrame % 2 * 24, 20);
            this.stageCarX += this.stageCarStep;
            this.chickenFrame++;
            // Hops at frames 4, 6, 8 and 10 go up 18 and 12 and then down 12 and 18, so the chick
            // ends 60 px left at its starting height. Each frame value matches only one test, so
            // the breaks change nothing.
            hopLeft: {
                if (this.chickenFrame == 4) {
                    this.stageX -= 15;
                    this.stageY -= 18;
                    if (continuousPlay == 0) {
                        break hopLeft;
                    }
                }
                if (this.chickenFrame == 6) {
                    this.stageX -= 15;
                    this.stageY -= 12;
                    if (continuousPlay == 0) {
                        break hopLeft;
                    }
                }
                if (this.chickenFrame == 8) {
                    this.stageX -= 15;
                    this.stageY += 12;
                    if (continuousPlay == 0) {
                        break hopLeft;
                    }
                }
                if (this.chickenFrame == 10) {
                    this.stageX -= 15;
                    this.stageY += 18;
                }
            }
            if (this.chickenFrame < 14) {
                return;
            }
            this.stagePhase = 3;
            this.stageX -= 2;
            this.chickenFrame = 0;
            if (continuousPlay == 0) {
                return;
            }
        }
        if (this.stagePhase == 3) {
            this.backGraphics.setClip(this.stageX, this.stageY, 23, 16);
            this.backGraphics.drawImage(this.intSmallChicksImage, this.stageX, this.stageY - f * 16, 20);
            this.backGraphics.setClip(this.stageCarX, this.stageCarY, 50, 24);
            this.backGraphics.drawImage(this.intCarsImage, this.stageCarX - this.stageFlip * 2 * 50, this.stageCarY - this.chickenFrame * 24, 20);
            this.stageCarX += this.stageCarStep;
            this.chickenFrame    = (this.chickenFrame + 1) % 2;
            if (this.stageCarX <= this.playAreaX + this.playAreaWidth) {
                return;
            }
            this.stagePhase    = 4;
            // Negating the step sends the car back left, and phases 4 to 6 draw the left-facing
            // car column.
            this.stageCarStep = -this.stageCarStep;
            if (continuousPlay == 0) {
                return;
            }
        }
        if (this.stagePhase == 4) {
            this.backGraphics.setClip(this.stageX, this.stageY, 23, 16);
            this.backGraphics.drawImage(this.intSmallChicksImage, this.stageX, this.stageY - f * 16, 20);
            this.backGraphics.setClip(this.stageCarX, this.stageCarY, 50, 24);
            this.backGraphics.drawImage(this.intCarsImage, this.stageCarX - this.stageFlip * 2 * 50 - 50, this.stageCarY - this.chickenFrame * 24, 20);
            this.stageCarX += this.stageCarStep;
            this.chickenFrame    = (this.chickenFrame + 1) % 2;
            // Phase 4 lasts until the car's left edge minus 35 reaches the chick's right edge.
            // Then the hop to the right starts.
            if (this.stageCarX - 35 >= this.stageX + 23) {
                return;
            }
            this.stagePhase = 5;
            this.stageX += 2;
            this.chickenFrame = 0;
            if (continuousPlay == 0) {
                return;
            }
        }
        if (this.stagePhase == 5) {
            g = Math.min(Math.max((this.chickenFrame - 2) / 2, 0), 4);
            this.backGraphics.setClip(this.stageX, this.stageY, 20, 20);
            this.backGraphics.drawImage(this.intJumpingChicksImage, this.stageX - g * 20, this.stageY, 20);
            this.backGraphics.setClip(this.stageCarX, this.stageCarY, 50, 24);
            this.backGraphics.drawImage(this.intCarsImage, this.stageCarX - this.stageFlip * 2 * 50 - 50, this.stageCarY - this.chickenFrame % 2 * 24, 20);
            this.stageCarX += this.stageCarStep;
            this.chickenFrame++;
            hopRight: {
                if (this.chickenFrame == 4) {
                    this.stageX += 15;
                    this.stageY -= 18;
                    if (continuousPlay == 0) {
                        break hopRight;
                    }
                }
                if (this.chickenFrame == 6) {
                    this.stageX += 15;
                    this.stageY -= 12;
                    if (continuousPlay == 0) {
                        break hopRight;
                    }
                }
                if (this.chickenFrame == 8) {
                    this.stageX += 15;
                    this.stageY += 12;
                    if (continuousPlay == 0) {
                        break hopRight;
                    }
                }
                if (this.chickenFrame == 10) {
                    this.stageX += 15;
                    this.stageY += 18;
                }
            }
            if (this.chickenFrame < 14) {
                return;
            }
            this.stagePhase = 6;
            this.stageX -= 2;
            this.chickenFrame = 0;
            if (continuousPlay == 0) {
                return;
            }
        }
        if (this.stagePhase == 6) {
            this.backGraphics.setClip(this.stageX, this.stageY, 23, 16);
            this.backGraphics.drawImage(this.intSmallChicksImage, this.stageX - 23, this.stageY - f * 16, 20);
            this.backGraphics.setClip(this.stageCarX, this.stageCarY, 50, 24);
            this.backGraphics.drawImage(this.intCarsImage, this.stageCarX - this.stageFlip * 2 * 50 - 50, this.stageCarY - this.chickenFrame * 24, 20);
            this.stageCarX += this.stageCarStep;
            this.chickenFrame    = (this.chickenFrame + 1) % 2;
            if (this.stageCarX + 50 < this.playAreaX) {
                this.stagePhase = 0;
            }
        }
    }

    /**
     * Draws one scene frame. It clears the screen, fills the stage green, draws the current scene,
     * overlays stage.png on the stage, and then blacks out the columns left and right of the stage
     * so that sprites entering or leaving from the sides are hidden. An unknown stageIndex ends
     * the scene at once.
     */
    private void drawStageFrame() {
        this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.backGraphics.setColor(0, 0, 0);
        this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.backGraphics.setColor(0, 192, 0);
        this.backGraphics.fillRect(this.playAreaX, this.playAreaY, this.playAreaWidth, this.playAreaHeight);
        if (this.stageIndex == 0) {
            this.drawStageStretcher();
        } else if (this.stageIndex == 1) {
            this.drawStageDancing();
        } else if (this.stageIndex == 2) {
            this.drawStageBigChicks();
        } else if (this.stageIndex == 3) {
            this.drawStageDisintegrate();
        } else if (this.stageIndex == 4) {
            this.drawStageJumping();
        } else {
            this.stagePhase = 0;
        }
        this.backGraphics.setClip(this.playAreaX, this.playAreaY, this.playAreaWidth, this.playAreaHeight);
        this.backGraphics.drawImage(this.stageImage, this.playAreaX, this.playAreaY, 20);
        this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.backGraphics.setColor(0, 0, 0);
        this.backGraphics.fillRect(0, 0, this.playAreaX, this.screenHeight);
        this.backGraphics.fillRect(this.playAreaX + this.playAreaWidth, 0, this.screenWidth - (this.playAreaX + this.playAreaWidth), this.screenHeight);
    }

    // Draws a number right-aligned, one 6x6 digit sprite per place
    private void drawNumber(long digitValue, int x, int y) {
        // Digits are drawn right to left from x, 6 px apart, at y. The
        // digitCount == 0 test makes 0 print as one digit. Example: 305 at x 27 puts 5 at 27, 0 at
        // 21 and 3 at 15.
        int digitCount = 0;
        while (digitValue > 0 || digitCount == 0) {
            int digit = (int)(digitValue % 10);
            digitValue    /= 10;
            this.backGraphics.setClip(x - digitCount * 6, y, 6, 6);
            // The digit's column in digits.png is digit x 6, so the source is shifted left by that
            // amount under the 6 x 6 clip.
            this.backGraphics.drawImage(this.digitsImage, x - digitCount * 6 - digit * 6, y, 20);
            digitCount++;
        }
    }

    /**
     * Draws the pause box with its label from messages.png. It is synchronized with render because
     * handleCommand calls it from key handling, outside the tick.
     */
    private synchronized void drawPausedBanner() {
        int boxWidth  = 45;
        int boxHeight = 17;
        this.backGraphics.setClip((this.screenWidth - boxWidth) / 2, (this.screenHeight - boxHeight) / 2, boxWidth, boxHeight);
        this.drawBox((this.screenWidth - boxWidth) / 2, (this.screenHeight - boxHeight) / 2, boxWidth - 1, boxHeight - 1);
        this.backGraphics.setClip((this.screenWidth - 37) / 2, (this.screenHeight - 9) / 2 + 1, 37, 9);
        this.backGraphics.drawImage(this.messagesImage, (this.screenWidth - 37) / 2 - 134, (this.screenHeight - 9) / 2 + 1, 20);
    }

    /**
     * Copies the offscreen image with anchor 20, which is TOP | LEFT.
     */
    protected void paint(Graphics g) {
        g.drawImage(this.backBuffer, 0, 0, 20);

        // Soft key bar at the bottom, redrawn only when the labels changed
        if (this.dirty) {
            int w = super.getWidth();
            int h = super.getHeight();
            this.dirty = false;

            // Font.getFont(0, 1, 8) is the small bold system font. Anchors 36 and 40 are BOTTOM |
            // LEFT and BOTTOM | RIGHT, placing the two labels in the bar's bottom corners.
            Font smallFont = Font.getFont(0, 1, 8);
            g.setFont(smallFont);
            g.setClip(0, h - this.game.softKeyHeight, w, this.game.softKeyHeight);
            g.setColor(255, 255, 255);
            g.fillRect(0, h - this.game.softKeyHeight, w, this.game.softKeyHeight);
            g.setColor(0, 0, 0);
            g.drawString(this.leftLabel, 2, h - 2, 36);
            g.drawString(this.rightLabel, w - 2, h - 2, 40);
        }
    }

    // ---- Cleanup ----
    /**
     * Removes all game commands, stops the Timer, frees
     * the image references for GC, then calls GameMidlet.returnToMenu().
     */
    private void shutdown() {
        this.removeCommand(this.pauseCommand);
        this.removeCommand(this.resumeCommand);
        this.removeCommand(this.backCommand);
        // Cancelling the Timer stops further ticks before the images are released. Timer.cancel
        // does not stop a run that is already in progress.
        if (this.tickTimer != null) {
            this.tickTimer.cancel();
            this.tickTimer = null;
        }
        if (this.tickTask != null) {
            this.tickTask = null;
        }

        this.medianLeftImage   = null;
        this.medianCenterImage = null;
        this.medianRightImage  = null;
        this.centerlineImage   = null;
        this.digitsImage       = null;
        this.miscImage         = null;
        this.carsImage         = null;
        this.chickenImage      = null;
        this.messagesImage     = null;
        this.deadImage         = null;
        this.mowerImage        = null;

        this.game.stopSound();
        System.gc();
        this.game.returnToMenu();
    }

    /**
     * Static accessor for the private Timer field.
     */
    static Timer getTickTimer(CrossingCanvas canvas) {
        return canvas.tickTimer;
    }

    /**
     * Static entry point that runs one game step on the given canvas through update.
     */
    static void tick(CrossingCanvas canvas) {
        canvas.update();
    }
}
