/*
 * Runs the logo wait, the main menu and its help, credits and high score pages on a full-screen
 * canvas. Every page is drawn through bufferGraphics into one shared off-screen image, and paint
 * copies that image to the screen, offset by slideX and slideY while a page slides in. Three timer
 * tasks drive it: TimeoutTask ends the logo wait, SlideTask moves a slide on every 50 ms, and
 * BlinkTask redraws the menu every 200 ms. Soft key labels live in fields; paint draws them, and
 * keyPressed dispatches them to onCommand, which switches pages and swaps the labels.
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

/**
 * The main menu, drawn over the splash screen, with its help, credits and
 * high score pages.
 */
public class MenuCanvas extends FullCanvas {
    
    /**
     * screenMode holds one of these: the menu, or the high scores, credits or help page.
     */
    private static final int MODE_MENU    = 0;
    private static final int MODE_SCORES  = 1;
    private static final int MODE_CREDITS = 2;
    private static final int MODE_HELP    = 3;
    
    /**
     * Size of the splash panel, used by open to place it. A 176 by 208 screen gives offsetX 22,
     * clamped to 0, and offsetY 32, which is replaced by 208 - 144 = 64, so the panel sits on the
     * bottom edge.
     */
    private final int panelWidth  = 132;
    private final int panelHeight = 144;
    /**
     * Right edge, relative to the panel, at which every menu item sprite ends; the cursor sits 2
     * pixels to its right.
     */
    private final int panelCenterX = 113;
    private final int menuTop      = 27;
    /**
     * Vertical distance between menu rows; bufHeight is itemCount times this.
     */
    private final int rowHeight    = 12;
    private final int iconGap      = 10;
    private final int labelGap     = 10;
    private final int originX      = 0;
    /**
     * Width of items 0 and 1 in the buttons sheet; drawMenu reads item 1 starting 23 pixels in,
     * right after item 0.
     */
    private final int leftButtonW  = 23;
    private final int midButtonW   = 23;
    private final int rightButtonW = 23;
    /**
     * Each ...ItemX is where that item starts in the buttons sheet and each ...ItemWidth is its
     * width; drawMenu shifts the sheet left by the x so that only that item falls inside the clip.
     */
    private final int creditsItemX = 46;
    private final int creditsItemWidth = 38;
    private final int scoresItemX = 84;
    private final int scoresItemWidth = 36;
    private final int soundOnItemX = 120;
    private final int soundOnItemWidth = 33;
    private final int soundOffItemX = 153;
    private final int soundOffItemWidth = 34;
    /**
     * The cursor is a 9 by 10 cell. cursorStepY is also the height of one sprite row in the
     * buttons sheet: row 0 holds the cursor frames, row 1 plain items and row 2 highlighted items.
     */
    private final int cursorStepX  = 9;
    private final int cursorStepY = 10;

    private static final int CURSOR_W = 9;
    private static final int ORIGIN_ZERO = 0;
    private static final int PROMPT_Y = 24;
    private static final int TEXT_BOX_W = 71;
    private static final int TEXT_BOX_H = 7;
    private static final int CREDITS_W = 86;
    private static final int LABEL_H = 15;
    private static final int ROW_H_LARGE = 19;
    private static final int SCORES_TITLE_W = 68;
    private static final int NUM_H = 15;
    private static final int SPRITE_H_29 = 29;
    private static final int ROW_H = 14;
    private static final int ALT_ZERO = 0;
    private static final int LEFT_W = 29;
    private static final int LEFT_ITEM_W = 43;
    private static final int SMALL_H = 22;
    private static final int HELP_TITLE_W = 32;
    private static final int CAPTION_H = 15;
    private static final int MIDDLE_W = 97;
    private static final int SLIDE_W = 85;
    private static final int HELP_PAGE1_H = 67;
    private static final int CAPTION_H2 = 15;
    private static final int HELP_PAGE2_H = 70;
    private final int sideMargin = 6;
    private final int topMargin  = 6;
    /**
     * Canvas size, read once in the constructor; every layout value below is computed from these.
     */
    public int screenWidth;
    public int screenHeight;
    private final int halfWidth;
    private Image canvasImage;
    /**
     * Snapshot of the splash area behind the menu items and cursor, bufWidth by bufHeight.
     * drawMenu(false) copies it back to erase the previous highlight and cursor frame before
     * drawing them again.
     */
    private Image menuBuffer;
    private Graphics bufferGraphics;
    private final GameMidlet game;
    private CrossingCanvas gameCanvas;
    private final Command selectCommand;
    private final Command exitCommand;
    private final Command backCommand;
    private final Command clearCommand;
    private final Command yesCommand;
    private final Command noCommand;
    private final Command nextCommand;
    private int selectedIndex = 0;
    /**
     * Timers are replaced rather than reused: starting one cancels the old Timer. Each task also
     * checks that its timer field is still set before acting.
     */
    private TimerTask slideTask;
    private Timer slideTimer;
    private TimerTask blinkTask;
    private Timer blinkTimer;
    /**
     * Logo state. It holds the game's start time while the logo shows, 1 while TimeoutTask waits,
     * and 0 once the menu is open. Any non-zero value blocks menu input and makes paint show only
     * the logo.
     */
    private long phase;
    private Image buttonsImage;
    private Image medianLeftImage;
    private Image medianRightImage;
    private Image panelImage;
    private Image digitsImage;
    /**
     * offsetX and offsetY place the splash panel. sideX is the left edge of the page backdrop
     * band. slideX and slideY are the screen offset of the shared image during a slide, and are 0
     * when no slide runs.
     */
    private int offsetY = 0;
    private int offsetX = 0;
    private int sideX = 0;
    private int slideX = 0;
    private int slideY = 0;
    /**
     * SlideTask adds stepX and stepY to slideX and slideY on each run. dirX and dirY keep the
     * direction the last page slid in, so Back can slide the menu in from the opposite side.
     */
    private int stepX;
    private int stepY;
    private int dirX = 0;
    private int dirY = 0;
    private int screenMode = MODE_MENU;
    /**
     * 0 or 1; selects which of the two cursor frames drawMenu shows.
     */
    private int blinkFlag = 0;
    /**
     * True while the clear-scores question is on screen; it decides how the OK and BACK commands
     * act on the scores page.
     */
    private boolean confirmFlag;
    /**
     * Rectangle of the menu snapshot on the shared image. bufDirty set to true makes the next
     * drawSplash take the snapshot again.
     */
    private int bufX;
    private int bufY;
    private int bufWidth;
    private int bufHeight;
    private boolean bufDirty=true;
    /**
     * Help page shown, 1 or 2.
     */
    private int helpPage;
    /**
     * 5 menu rows, or 4 when enter finds the game not running, which hides the sound item.
     */
    private int itemCount=5;
    private String leftLabel ="";
    private String rightLabel="";
    /**
     * paint draws the soft key bar only while this is true.
     */
    private boolean needsRepaint=true;
    /**
     * These keep their command after removeCommand; only an empty label stops keyPressed from
     * sending them.
     */
    private Command leftCommand;
    private Command rightCommand;
    public static int exitCount;
    
    /**
     * The commands built here never go to the platform. The overridden addCommand below only uses
     * them to fill the soft key bar that paint draws.
     */
    public MenuCanvas(GameMidlet game) {
        super();
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = getWidth() / 2;
        selectCommand = new Command("Select", Command.OK,  1);
        exitCommand = new Command("Exit", Command.EXIT,  1);
        backCommand = new Command("Back", Command.BACK,  1);
        clearCommand = new Command("Clear", Command.OK,  1);
        // Yes has type BACK and No has type OK. onCommand therefore handles Yes on the Back path,
        // where it resets the scores while confirmFlag is set, and No on the OK path.
        yesCommand = new Command("Yes", Command.BACK,  1);
        noCommand = new Command("No", Command.OK,  1);
        nextCommand = new Command("Next", Command.OK,  1);
        this.game = game;
    }
    
    /**
     * Must run before open: it binds bufferGraphics, which every draw method uses, to the game's
     * off-screen image. It paints the logo into that image and stores the start time in phase,
     * which blocks input. It also sets itemCount before open sizes the snapshot from it.
     */
    public void enter() {
        canvasImage = game.offscreen;
        bufferGraphics = canvasImage.getGraphics();
        drawLogo(canvasImage.getGraphics());
        serviceRepaints();
        phase = game.startDate.getTime();
        if (!game.running) itemCount = 4;
    }
    
    /**
     * Keeps the logo up until 4000 ms after game.startDate. For example, if 1500 ms have passed it
     * schedules TimeoutTask 2500 ms later; if more than 4000 ms have passed the menu opens at
     * once.
     */
    public void armAutoHide() {
        phase = game.startDate.getTime();
        long elapsed = System.currentTimeMillis() - phase;
        if (elapsed > 4000L) {
            open(false);
        } else {
            if (slideTimer != null) slideTimer.cancel();
            slideTimer = new Timer();
            TimerTask timeoutTask = new TimeoutTask(this);
            // The timeout shares slideTimer with the slide animation, and open cancels that timer,
            // so opening early also drops the timeout.
            slideTimer.schedule(timeoutTask, 4000L - elapsed);
            // phase 1 marks a pending wait; keyPressed then opens the menu on any key instead of
            // waiting.
            phase = 1L;
        }
    }
    
    /**
     * Opens the menu: cancels any logo timer, loads the button sprites, places the panel, takes a
     * new snapshot and starts the blink. Setting phase to 0 here is what unblocks paint and input.
     */
    public void open(boolean fromInput) {
        if (slideTimer != null) slideTimer.cancel();
        slideTask = null;
        slideTimer = null;
        gameCanvas = game.screen;
        phase = 0L;
        try {
            buttonsImage = Image.createImage("/buttons.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        onAttach(this);
        addCommand(exitCommand);
        addCommand(selectCommand);
        // A panel wider than the screen is centred and cropped; a 128-pixel width gives offsetX
        // -2. A narrower panel is pinned to x 0, and a shorter one to the bottom edge.
        offsetX = (screenWidth - panelWidth) / 2;
        offsetY = (screenHeight - panelHeight) / 2;
        if (offsetX > 0) offsetX = 0;
        if (offsetY > 0) offsetY = screenHeight - panelHeight;
        // Centres the 133-pixel band made of two 18-pixel median strips around the 97-pixel
        // middle; a 176-pixel screen gives sideX 21.
        sideX = (screenWidth - (MIDDLE_W + 2 * 18)) / 2;
        // The snapshot runs from the left edge of the widest item to the cursor's right edge.
        // Credits is the widest at 38 and ends at panelCenterX, so it spans 113 - 38 = 75 to 113 +
        // 2 + 9 = 124, which is 49 wide, with one row per item.
        bufX = offsetX + panelCenterX - creditsItemWidth;
        bufY = offsetY + menuTop;
        bufWidth = 49;
        bufHeight = itemCount * rowHeight;
        menuBuffer = null;
        // The snapshot image is recreated so that its height follows itemCount; bufDirty makes
        // drawSplash fill it.
        menuBuffer = Image.createImage(bufWidth, bufHeight);
        bufDirty = true;
        blinkFlag = 0;
        screenMode = MODE_MENU;
        drawSplash();
        repaint();
        if (fromInput) {
            game.showMenu();
            try { Thread.sleep(10); } catch (Exception ex) { }
        }
        startBlink();
    }
    
    public void onAttach(Canvas canvas) {
    }
    
    /**
     * Overrides the platform method, and the command never reaches the platform. Exit, Back and
     * Yes take the right soft key slot; any other label takes the left slot. Either way the slot's
     * previous entry is replaced and the bar is flagged for a redraw.
     */
    public void addCommand(Command command) {
        if (command.getLabel() == "Exit" || command.getLabel() == "Back" || command.getLabel() == "Yes") {
            rightLabel = command.getLabel();
            rightCommand = command;
        } else {
            leftLabel = command.getLabel();
            leftCommand = command;
        }
        needsRepaint = true;
        repaint();
    }
    
    /**
     * Empties the slot by its label only; the stored command is left in place.
     */
    public void removeCommand(Command command) {
        if (command.getLabel() == "Exit" || command.getLabel() == "Back" || command.getLabel() == "Yes") {
            rightLabel = "";
        } else {
            leftLabel = "";
        }
        needsRepaint = true;
        repaint();
    }
    
    /**
     * Ignored while the logo shows or a slide runs. BACK commands (Back, Yes) leave a page or
     * confirm a clear. OK commands (Select, Next, Clear, No) skip the backPressed block to turn
     * the help page, toggle the clear question, toggle sound or open the selected item. EXIT
     * quits.
     */
    public void onCommand(Command command, Displayable displayable) {
        // a non-zero flag lets each handler run on into the following ones
        int loopIfReachable = CrossingCanvas.continuousPlay;
        // phase is positive during the logo. slideX and slideY share a sign for every direction
        // this class uses, so the sum is 0 only when the menu is idle.
        if (phase + slideX + slideY != 0L) return;
        backPressed: {
            switch (command.getCommandType()) {
                case Command.BACK:
                    break;
                case Command.OK:
                    // Leaves the Back block entirely and continues with the OK handling after it.
                    break backPressed;
                case Command.EXIT:
                    GameMidlet.quit();
                    if (loopIfReachable != 0) {
                        exitCount++;
                        break;
                    }
                    return;
                default:
                    return;
            }
            // Yes on the clear question: wipes the scores and restores Back and Clear, staying on
            // the scores page.
            if (screenMode == MODE_SCORES && confirmFlag) {
                game.resetScores();
                removeCommand(yesCommand);
                removeCommand(noCommand);
                addCommand(backCommand);
                addCommand(clearCommand);
                confirmFlag = false;
                drawScores();
                repaint();
                if (loopIfReachable == 0) return;
            }
            // Leaving a page: restores Exit and Select, frees the page's images, redraws the menu
            // into the shared image, then slides it in opposite to how the page came in.
            stopBlink();
            removeCommand(backCommand);
            removeCommand(clearCommand);
            removeCommand(nextCommand);
            addCommand(exitCommand);
            addCommand(selectCommand);
            releaseScreen: {
                if (screenMode == MODE_SCORES) {
                    releaseScores();
                    if (loopIfReachable == 0) break releaseScreen;
                }
                if (screenMode == MODE_CREDITS) {
                    releaseCredits();
                    if (loopIfReachable == 0) break releaseScreen;
                }
                if (screenMode == MODE_HELP) {
                    releaseHelp();
                }
            }
            screenMode = MODE_MENU;
            drawSplash();
            // For example, help came in with dirX 1, so this calls setSlide(-1, 0) and the menu
            // enters from the right.
            setSlide(-dirX, -dirY);
            if (loopIfReachable == 0) return;
        }
        
        // Next on help moves from page 1 to page 2. From page 2 it calls itself with Back, which
        // passes the idle check because no slide has started yet, and returns to the menu.
        if (screenMode == MODE_HELP) {
            if (helpPage >= 2) {
                onCommand(backCommand, null);
                if (loopIfReachable == 0) return;
            }
            helpPage++;
            drawHelp();
            repaint();
            if (loopIfReachable == 0) return;
        }
        if (screenMode == MODE_SCORES) {
            // Clear raises the yes/no question. No, which also has type OK, arrives with
            // confirmFlag set and takes the question down again.
            if (!confirmFlag) {
                removeCommand(clearCommand);
                removeCommand(backCommand);
                addCommand(yesCommand);
                addCommand(noCommand);
                confirmFlag = true;
                drawScores();
                repaint();
                if (loopIfReachable == 0) return;
            }
            removeCommand(yesCommand);
            removeCommand(noCommand);
            addCommand(backCommand);
            addCommand(clearCommand);
            confirmFlag = false;
            drawScores();
            repaint();
            if (loopIfReachable == 0) return;
        }
        // Sound item: flips the setting and saves it. Nothing is redrawn here; the next blink
        // tick's drawMenu picks up the new sound sprite.
        if (selectedIndex == 4) {
            game.soundEnabled = !game.soundEnabled;
            game.saveScores();
            if (loopIfReachable == 0) return;
        }
        // Opening an item: stop the blink, build the page in the shared image, then slide it in
        // along dirX and dirY. Help enters from the left, credits from the top and scores from the
        // top left; item 0 starts the game through shutdown.
        stopBlink();
        chooseItem: {
            if (selectedIndex == 0) {
                shutdown();
                if (loopIfReachable == 0) break chooseItem;
            }
            if (selectedIndex == 1) {
                loadHelp();
                screenMode = MODE_HELP;
                dirX = 1;
                dirY = 0;
                if (loopIfReachable == 0) break chooseItem;
            }
            if (selectedIndex == 2) {
                loadCredits();
                screenMode = MODE_CREDITS;
                dirX = 0;
                dirY = 1;
                if (loopIfReachable == 0) break chooseItem;
            }
            if (selectedIndex == 3) {
                // Cleared before loadScores draws, so the page opens without the question box.
                confirmFlag = false;
                loadScores();
                screenMode = MODE_SCORES;
                dirX = 1;
                dirY = 1;
            }
        }
        // Exit and Select are removed. Every item except 0 gets Back; scores also get Clear and
        // help gets Next.
        removeCommand(exitCommand);
        removeCommand(selectCommand);
        addCommands: {
            if (selectedIndex > 0) {
                addCommand(backCommand);
                if (screenMode == MODE_SCORES) {
                    addCommand(clearCommand);
                    if (loopIfReachable == 0) break addCommands;
                }
                if (screenMode == MODE_HELP) {
                    addCommand(nextCommand);
                }
            }
        }
        setSlide(dirX, dirY);
    }
    
    /**
     * While phase is 1, any key ends the logo wait. During the logo or a slide, keys are ignored.
     * -6 and -7 are the Nokia left and right soft key codes, and each goes to the command in that
     * slot if its label is set.
     */
    public void keyPressed(int keyCode) {
        if (phase == 1L) {
            open(false);
            return;
        }
        if (phase != 0L || slideX + slideY != 0) return;
        int prevIndex = selectedIndex;
        switch (keyCode) {
            case -7:
                if (rightLabel != "") onCommand(rightCommand, null);
                return;
            case -6:
                if (leftLabel != "") onCommand(leftCommand, null);
                return;
            // Key 1 on the menu jumps to item 0 and selects it.
            case Canvas.KEY_NUM1:
                if (screenMode == MODE_MENU) {
                    selectedIndex = 0;
                    onCommand(selectCommand, null);
                    return;
                }
                return;
            default:
                switch (getGameAction(keyCode)) {
                    // Movement wraps: up from item 0 lands on itemCount - 1, which is 4 or 3.
                    // Nothing is drawn here; the next blink tick redraws the highlight.
                    case Canvas.UP:
                    case Canvas.LEFT:
                        if (screenMode == MODE_MENU) {
                            selectedIndex--;
                            if (selectedIndex < 0) selectedIndex = itemCount - 1;
                            return;
                        }
                        return;
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                        if (screenMode == MODE_MENU) {
                            selectedIndex++;
                            if (selectedIndex >= itemCount) selectedIndex = 0;
                            return;
                        }
                        return;
                    // Fire selects on the menu and acts as Back on every page, so on help it
                    // leaves rather than turning the page.
                    case Canvas.FIRE:
                        if (screenMode == MODE_MENU) {
                            onCommand(selectCommand, null);
                            return;
                        } else {
                            onCommand(backCommand, null);
                            return;
                        }
                    default:
                        return;
                }
        }
    }
    
    /**
     * Sets up a 10-step slide back to offset 0. On a 176-pixel-wide screen with dirX 1, stepX is
     * 17 and slideX is -170, so the image comes in from the left. dirX -1 gives slideX 170 and
     * stepX -17, so it comes in from the right. A zero direction leaves that axis at 0. The
     * parameters shadow the dirX and dirY fields.
     */
    private void setSlide(int dirX, int dirY) {
        this.stepX = 0;
        this.stepY = 0;
        if (dirX != 0) this.stepX = this.screenWidth / 10;
        if (dirY != 0) this.stepY = this.screenHeight / 10;
        this.slideX = this.stepX * 10;
        this.slideY = this.stepY * 10;
        if (dirX > 0) this.slideX = -this.slideX;
        else this.stepX = -this.stepX;
        if (dirY > 0) this.slideY = -this.slideY;
        else this.stepY = -this.stepY;
        startSlide();
    }
    
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
        if (blinkTask != null) blinkTask = null;
    }
    
    /**
     * Replaces any running slide timer. The first step runs after 1 ms and then every 50 ms, so a
     * 10-step slide takes about half a second.
     */
    private void startSlide() {
        if (slideTimer != null) {
            slideTimer.cancel();
            slideTimer = null;
        }
        if (slideTask != null) slideTask = null;
        slideTimer = new Timer();
        slideTask = new SlideTask(this);
        slideTimer.schedule(slideTask, 1L, 50L);
    }
    
    /**
     * Runs every 200 ms. SlideTask also restarts it when a slide ends, including on pages where
     * tickBlink does nothing.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
        if (blinkTask != null) blinkTask = null;
        blinkTimer = new Timer();
        blinkTask = new BlinkTask(this);
        blinkTimer.schedule(blinkTask, 1L, 200L);
    }
    
    /**
     * While phase is non-zero, it blanks the screen, draws the shared image and blacks out the
     * soft key band without labels. Otherwise it draws the shared image at the current slide
     * offset.
     */
    protected void paint(Graphics g) {
        if(phase!=0L){
            g.setClip(0,0,getWidth(),getHeight());
            g.setColor(0,0,0);
            g.fillRect(0,0,getWidth(),getHeight());
        }
        // With a negative slide offset the clip starts off screen and covers the whole view.
        g.setClip(slideX, slideY, screenWidth - slideX, screenHeight - slideY);
        g.drawImage(canvasImage, slideX, slideY, Graphics.TOP | Graphics.LEFT);
        if(phase!=0L){
            g.setClip(0,super.getHeight()-game.softKeyHeight,super.getWidth(),game.softKeyHeight);
            g.setColor(0,0,0);
            g.fillRect(0,super.getHeight()-game.softKeyHeight,super.getWidth(),game.softKeyHeight);
            return;
        }
        // The soft key bar is drawn only on the first paint after a label change.
        if(!needsRepaint)return;
        int w = super.getWidth();
        int h = super.getHeight();
        needsRepaint=false;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setClip(0,h-game.softKeyHeight,w,game.softKeyHeight);
        g.setColor(255,255,255);
        g.fillRect(0,h-game.softKeyHeight,w,game.softKeyHeight);
        g.setColor(0x000000);
        g.drawString(leftLabel, 2,      h-2,Graphics.BOTTOM|Graphics.LEFT);
        g.drawString(rightLabel,w-2,    h-2,Graphics.BOTTOM|Graphics.RIGHT);
    }
    
    /**
     * If the logo fails to load, the screen is left black and the exception is dropped.
     */
    public void drawLogo(Graphics graphics) {
        graphics.setClip(ORIGIN_ZERO, ORIGIN_ZERO, screenWidth, screenHeight);
        graphics.setColor(ALT_ZERO, 0, 0);
        graphics.fillRect(ORIGIN_ZERO, ORIGIN_ZERO, screenWidth, screenHeight);
        try {
            graphics.drawImage(Image.createImage("/logo.png"), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception exception) {
        }
        repaint();
    }
    
    /**
     * Returns 1 for the selected item and 0 otherwise; drawMenu multiplies it by cursorStepY to
     * pick the highlighted sprite row.
     */
    private int isSelected(int index) {
        return index == selectedIndex ? 1 : 0;
    }
    
    /**
     * force skips restoring the snapshot; drawSplash uses it right after redrawing the whole
     * splash.
     */
    private void drawMenu(boolean force) {
        if (!force) {
            bufferGraphics.setClip(bufX, bufY, bufWidth, bufHeight);
            bufferGraphics.drawImage(menuBuffer, bufX, bufY, Graphics.TOP|Graphics.LEFT);
        }
        // Each item gets a clip one item wide and 10 high at its row, right-aligned to
        // panelCenterX. The sheet is shifted left by the item's sheet x and up by 10, or by 20 if
        // selected. For example, item 0 shows sheet rows 10 to 19 when unselected and rows 20 to
        // 29 when selected.
        bufferGraphics.setClip(offsetX + panelCenterX - leftButtonW, offsetY + menuTop, 
                               leftButtonW, cursorStepX + 1);
        bufferGraphics.drawImage(buttonsImage, offsetX + panelCenterX - leftButtonW - originX, 
                                 offsetY + menuTop - cursorStepY - isSelected(0) * cursorStepY, 
                                 Graphics.TOP|Graphics.LEFT);
        bufferGraphics.setClip(offsetX + panelCenterX - leftButtonW, 
                               offsetY + menuTop + rowHeight, leftButtonW, cursorStepX + 1);
        bufferGraphics.drawImage(buttonsImage, offsetX + panelCenterX - leftButtonW - originX - 23, 
                                 offsetY + menuTop + rowHeight - cursorStepY - isSelected(1) * cursorStepY, 
                                 Graphics.TOP|Graphics.LEFT);
        bufferGraphics.setClip(offsetX + panelCenterX - creditsItemWidth, 
                               offsetY + menuTop + 2 * rowHeight, creditsItemWidth, cursorStepX + 1);
        bufferGraphics.drawImage(buttonsImage, offsetX + panelCenterX - creditsItemWidth - originX - creditsItemX, 
                                 offsetY + menuTop + 2 * rowHeight - cursorStepY - isSelected(2) * cursorStepY, 
                                 Graphics.TOP|Graphics.LEFT);
        bufferGraphics.setClip(offsetX + panelCenterX - scoresItemWidth, 
                               offsetY + menuTop + 3 * rowHeight, scoresItemWidth, cursorStepX + 1);
        bufferGraphics.drawImage(buttonsImage, offsetX + panelCenterX - scoresItemWidth - originX - scoresItemX, 
                                 offsetY + menuTop + 3 * rowHeight - cursorStepY - isSelected(3) * cursorStepY, 
                                 Graphics.TOP|Graphics.LEFT);
        // The fifth row shows the sound-on or sound-off sprite according to game.soundEnabled at
        // each redraw.
        if (itemCount > 4) {
            if (game.soundEnabled) {
                bufferGraphics.setClip(offsetX + panelCenterX - soundOnItemWidth, 
                                       offsetY + menuTop + 4 * rowHeight, soundOnItemWidth, cursorStepX + 1);
                bufferGraphics.drawImage(buttonsImage, offsetX + panelCenterX - soundOnItemWidth - originX - soundOnItemX, 
                                         offsetY + menuTop + 4 * rowHeight - cursorStepY - isSelected(4) * cursorStepY, 
                                         Graphics.TOP|Graphics.LEFT);
            } else {
                bufferGraphics.setClip(offsetX + panelCenterX - soundOffItemWidth, 
                                       offsetY + menuTop + 4 * rowHeight, soundOffItemWidth, cursorStepX + 1);
                bufferGraphics.drawImage(buttonsImage, offsetX + panelCenterX - soundOffItemWidth - originX - soundOffItemX, 
                                         offsetY + menuTop + 4 * rowHeight - cursorStepY - isSelected(4) * cursorStepY, 
                                         Graphics.TOP|Graphics.LEFT);
            }
        }
        // The cursor is drawn from sheet row 0, 2 pixels right of the items and 1 pixel above the
        // selected row. blinkFlag 1 shifts the sheet 9 pixels left to show the second frame.
        bufferGraphics.setClip(offsetX + panelCenterX + 2, 
                               offsetY + menuTop + selectedIndex * rowHeight - 1, cursorStepX, cursorStepY);
        bufferGraphics.drawImage(buttonsImage, offsetX + panelCenterX + 2 - blinkFlag * cursorStepX, 
                                 offsetY + menuTop + selectedIndex * rowHeight - 1, 
                                 Graphics.TOP|Graphics.LEFT);
    }
    
    /**
     * Rebuilds the whole menu screen in the shared image, in this order: black fill, background,
     * splash panel, snapshot, items.
     */
    private void drawSplash() {
        Image splash = null;
        Image splashBg = null;
        try {
            splash = Image.createImage("/splash.png");
            splashBg = Image.createImage("/splashbg.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        bufferGraphics.setClip(ORIGIN_ZERO, ORIGIN_ZERO, screenWidth, screenHeight);
        bufferGraphics.setColor(ALT_ZERO, 0, 0);
        bufferGraphics.fillRect(ORIGIN_ZERO, ORIGIN_ZERO, screenWidth, screenHeight);
        // Only when the panel overflows the screen in both directions does one background copy
        // fill the view. Otherwise the background is tiled in 132 by 144 cells from the origin,
        // for example 2 by 2 cells on a 176 by 208 screen.
        if (offsetX < ORIGIN_ZERO && offsetY < ORIGIN_ZERO) {
            bufferGraphics.setClip(offsetX, offsetY, panelWidth, panelHeight);
            bufferGraphics.drawImage(splashBg, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            int rowIndex = ORIGIN_ZERO;
            while (rowIndex * panelHeight < screenHeight) {
                for (int colIndex = ORIGIN_ZERO; colIndex * panelWidth < screenWidth; colIndex++) {
                    bufferGraphics.setClip(colIndex * panelWidth, rowIndex * panelHeight, 
                                           panelWidth, panelHeight);
                    bufferGraphics.drawImage(splashBg, colIndex * panelWidth, rowIndex * panelHeight, 
                                             Graphics.TOP | Graphics.LEFT);
                }
                rowIndex++;
            }
        }
        bufferGraphics.setClip(offsetX, offsetY, panelWidth, panelHeight);
        bufferGraphics.drawImage(splash, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        // The snapshot is taken after the splash but before any item is drawn, so it holds the
        // clean background that blink redraws start from.
        if (bufDirty) {
            Graphics graphics = menuBuffer.getGraphics();
            graphics.setClip(ORIGIN_ZERO, ORIGIN_ZERO, bufWidth, bufHeight);
            graphics.drawImage(canvasImage, -bufX, -bufY, Graphics.TOP | Graphics.LEFT);
            bufDirty = false;
        }
        drawMenu(true);
        repaint();
        splash = null;
        splashBg = null;
    }
    
    /**
     * The alternate frame lasts exactly one 200 ms tick. From frame 0 the cursor switches only
     * when GameMidlet.random.nextInt() gives zero or less, so blinks come at irregular times.
     */
    private void toggleBlink() {
        if (blinkFlag == ALT_ZERO) {
            if (GameMidlet.random.nextInt() <= 0) blinkFlag = 1;
        } else {
            blinkFlag = ALT_ZERO;
        }
        drawMenu(false);
        repaint();
    }

    /**
     * Shared by help, credits and scores. It fills the screen green, draws a black band 120 wide
     * from sideX, and places the two 18-wide median strips on either side of the 97-wide middle,
     * repeated every 160 pixels while y stays within the screen height.
     */
    private void drawBackdrop() {
        bufferGraphics.setClip(ORIGIN_ZERO, ORIGIN_ZERO, screenWidth, screenHeight);
        bufferGraphics.setColor(31, 186, 5);
        bufferGraphics.fillRect(ORIGIN_ZERO, ORIGIN_ZERO, screenWidth, screenHeight);
        bufferGraphics.setColor(ALT_ZERO, 0, 0);
        bufferGraphics.fillRect(sideX, ORIGIN_ZERO, 120, screenHeight);
        for (int y = ALT_ZERO; y <= screenHeight; y += 160) {
            bufferGraphics.setClip(sideX, y, 18, 160);
            bufferGraphics.drawImage(medianLeftImage, sideX, y, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.setClip(sideX + 18 + MIDDLE_W, y, 18, 160);
            bufferGraphics.drawImage(medianRightImage, sideX + 18 + MIDDLE_W, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads the backdrop strips and the help sheet, then draws page 1. A failed load is only
     * printed.
     */
    private void loadHelp(){
        try {
            medianLeftImage=Image.createImage("/medianleft.png");
            medianRightImage=Image.createImage("/medianright.png");
            panelImage=Image.createImage("/help.png");
                  }catch(Exception ex){ ex.printStackTrace();}
                  helpPage=1;
                  drawHelp();
    }
     /**
      * Drops the page images and calls System.gc before the menu returns.
      */
     private void releaseHelp(){
         medianLeftImage=null;medianRightImage=null;panelImage=null;
         System.gc();
     }
     /**
      * The help sheet holds the title in rows 0 to 14, page 2 in rows 15 to 84 and page 1 in rows
      * 85 to 151. Each draw offsets the sheet so that only the wanted band falls inside its clip.
      */
     private void drawHelp(){
         int textTop = 24;
         drawBackdrop();
                  bufferGraphics.setClip((screenWidth-HELP_TITLE_W)/2,topMargin-2,HELP_TITLE_W,LABEL_H);
                  bufferGraphics.drawImage(panelImage,(screenWidth-HELP_TITLE_W)/2,topMargin-2,Graphics.TOP|Graphics.LEFT);
                  if(helpPage==1){
                      bufferGraphics.setClip(sideX+18,textTop,MIDDLE_W,HELP_PAGE1_H);
                      bufferGraphics.drawImage(panelImage,sideX+18,-61,Graphics.TOP|Graphics.LEFT);
                  }else if(helpPage==2){
                      bufferGraphics.setClip(sideX+18,textTop-1,MIDDLE_W,HELP_PAGE2_H);
                      bufferGraphics.drawImage(panelImage,sideX+18,8,Graphics.TOP|Graphics.LEFT);
                  }
     }
    private void loadCredits() {
        try{
            medianLeftImage=Image.createImage("/medianleft.png");
            medianRightImage=Image.createImage("/medianright.png");
            panelImage=Image.createImage("/credits.png");
        }catch(Exception ex){ ex.printStackTrace();}
        drawCredits();
    }
    private void releaseCredits(){
        medianLeftImage=null;medianRightImage=null;panelImage=null;
        System.gc();
    }
    /**
     * The caption comes from the top 15 rows of the credits sheet, and the remaining height is
     * split into three slices, each showing a 19-row band. For a height of 208, the slice is (208
     * - 6 - 15) / 3 = 62 and the first top is 19 + 21 = 40. Bands therefore sit at 40, 102 and
     * 164, showing sheet rows from 15, 34 and 53.
     */
    private void drawCredits(){
         drawBackdrop();
                  bufferGraphics.setClip((screenWidth-CREDITS_W)/2,topMargin-4,CREDITS_W,CAPTION_H);
                  bufferGraphics.drawImage(panelImage,(screenWidth-CREDITS_W)/2,topMargin-4,Graphics.TOP|Graphics.LEFT);
         int sliceHeight=(screenHeight-topMargin-CAPTION_H)/3,
                             rowTop=ROW_H_LARGE+(sliceHeight-ROW_H_LARGE)/2;
                  for(int i=0;i<3;i++){
                      bufferGraphics.setClip((screenWidth-CREDITS_W)/2,rowTop+i*sliceHeight,CREDITS_W,ROW_H_LARGE);
                      bufferGraphics.drawImage(panelImage,(screenWidth-CREDITS_W)/2,
                              rowTop+i*sliceHeight-CAPTION_H-i*ROW_H_LARGE,Graphics.TOP|Graphics.LEFT);
                  }
     }
    private void loadScores() {
        try{
            medianLeftImage=Image.createImage("/medianleft.png");
            medianRightImage=Image.createImage("/medianright.png");
            panelImage=Image.createImage("/scores.png");
            digitsImage=Image.createImage("/digits.png");
        }catch(Exception ex){ ex.printStackTrace();}
        drawScores();
    }
    private void releaseScores(){
        medianLeftImage=null;medianRightImage=null;panelImage=null;digitsImage=null;
        System.gc();
    }

    /**
     * drawRect covers w + 1 by h + 1 pixels, so callers pass one less than the box size.
     */
    private void drawPanel(int x,int y,int w,int h){
        bufferGraphics.setColor(0,0x60,0);
        bufferGraphics.fillRect(x,y,w,h);
        bufferGraphics.setColor(0x80,0x80,0x80);
        bufferGraphics.drawRect(x,y,w,h);
        bufferGraphics.setColor(255,255,255);
        bufferGraphics.drawLine(x,y,x+w-1,y);
        bufferGraphics.drawLine(x,y,x,y+h);
    }
    /**
     * Draws the title from the sheet's top rows, then three column headings from sheet rows 15 to
     * 23 at sheet x 29, 0 and 43. Then come five rows 10 pixels apart from y 46, showing rank,
     * game.levels, game.scores and game.tiebreaks right-aligned on their column x. With
     * confirmFlag set, the centred question box is added.
     */
    private void drawScores(){
        int labelX = 21;
        int col1X = 42;
        int col2X = 77;
        int col3X = 104;
        drawBackdrop();
        int rowY = 46;
        int rowStep = 10;
        
        bufferGraphics.setClip((screenWidth-SCORES_TITLE_W)/2,6,SCORES_TITLE_W,LABEL_H);
        bufferGraphics.drawImage(panelImage,(screenWidth-SCORES_TITLE_W)/2,6,Graphics.TOP|Graphics.LEFT);
        
                  bufferGraphics.setClip(sideX+col1X-14+sideMargin,rowY-12,14,9);
        bufferGraphics.drawImage(panelImage,sideX+col1X-14+sideMargin-LEFT_W,rowY-12-LABEL_H,Graphics.TOP|Graphics.LEFT);
        bufferGraphics.setClip(sideX+col2X-LEFT_W+sideMargin,rowY-12,LEFT_W,9);
        bufferGraphics.drawImage(panelImage,sideX+col2X-LEFT_W+sideMargin-ORIGIN_ZERO,rowY-12-LABEL_H,Graphics.TOP|Graphics.LEFT);
        bufferGraphics.setClip(sideX+col3X-22+sideMargin,rowY-12,22,9);
        bufferGraphics.drawImage(panelImage,sideX+col3X-22+sideMargin-LEFT_ITEM_W,rowY-12-LABEL_H,Graphics.TOP|Graphics.LEFT);

        for(int i=0;i<5;i++){
            drawNumber(i+1, sideX + labelX, rowY + i * rowStep);
            drawNumber(game.levels[i], sideX + col1X, rowY + i * rowStep);
            drawNumber(game.scores[i], sideX + col2X, rowY + i * rowStep);
            drawNumber(game.tiebreaks[i], sideX + col3X, rowY + i * rowStep);
            bufferGraphics.setColor(255,255,255);
            // The dot sits at labelX + 7, one pixel past the single rank digit that ends at labelX
            // + 6.
            bufferGraphics.setClip(sideX+labelX+sideMargin+1,rowY+i*rowStep+4,2,2);
            bufferGraphics.fillRect(sideX+labelX+sideMargin+1,rowY+i*rowStep+4,2,2);
        }
        if (!confirmFlag) return;
                  int boxW = 79;
                  int boxH = 21;
                  // A 79 by 21 box centred on the screen; drawPanel gets 78 by 20 because drawRect
                  // adds a pixel in each direction.
                  bufferGraphics.setClip((screenWidth-boxW)/2,(screenHeight-boxH)/2,boxW,boxH);
                  drawPanel((screenWidth-boxW)/2,(screenHeight-boxH)/2,boxW-1,boxH-1);
        bufferGraphics.setClip((screenWidth-TEXT_BOX_W)/2,(screenHeight-TEXT_BOX_H)/2,TEXT_BOX_W,TEXT_BOX_H);
        // The question text is a 71 by 7 band at row 24 of the scores sheet.
        bufferGraphics.drawImage(panelImage,(screenWidth-TEXT_BOX_W)/2-ORIGIN_ZERO,(screenHeight-TEXT_BOX_H)/2-PROMPT_Y,Graphics.TOP|Graphics.LEFT);
        
    }
    
     /**
      * Draws digits from the ones place leftwards, 6 pixels apart, from a strip of 6 by 6 digits
      * in which digit d starts at x 6d. The n == 0 test makes 0 draw a single zero. For example,
      * 305 puts 5 at x, 0 at x - 6 and 3 at x - 12.
      */
     private void drawNumber(long number,int x,int y){
         int n=0;
        while(number>0||n==0){
            int digit=(int)(number%10);
            number/=10;
                bufferGraphics.setClip(x-6*n,y,6,6);
                bufferGraphics.drawImage(digitsImage,x-6*n-digit*6,y,Graphics.TOP|Graphics.LEFT);
                n++;
        }
     }
    
    
    /**
     * The blink timer keeps running on the help, credits and scores pages, but only the menu
     * reacts to it.
     */
    private void tickBlink() {
        if(screenMode==MODE_MENU)toggleBlink();
    }
    
    /**
     * Stops the menu timers, drops the menu images and hands control back to the game.
     */
    private void shutdown() {
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
        if (blinkTask != null) blinkTask = null;
        if (slideTimer != null) {
            slideTimer.cancel();
            slideTimer = null;
        }
        if (slideTask != null) slideTask = null;
        // open loads both of these again.
        buttonsImage = null;
        menuBuffer = null;
        game.startGame();
    }
    
    /**
     * Package-level static accessors through which SlideTask, BlinkTask and TimeoutTask read and
     * change this canvas's private slide and blink state.
     */
    static Timer getSlideTimer(MenuCanvas canvas) {
        return canvas.slideTimer;
    }
    
    static Timer setSlideTimer(MenuCanvas canvas, Timer timer) {
        return canvas.slideTimer = timer;
    }
    
    static int addSlideX(MenuCanvas canvas, int dx) {
        return canvas.slideX += dx;
    }
    
    static int getStepX(MenuCanvas canvas) {
        return canvas.stepX;
    }
    
    static int addSlideY(MenuCanvas canvas, int dy) {
        return canvas.slideY += dy;
    }
    
    static int getStepY(MenuCanvas canvas) {
        return canvas.stepY;
    }
    
    static int getSlideX(MenuCanvas canvas) {
        return canvas.slideX;
    }
    
    static int getSlideY(MenuCanvas canvas) {
        return canvas.slideY;
    }
    
    static void startBlinkOf(MenuCanvas canvas) {
        canvas.startBlink();
    }
    
    static Timer getBlinkTimer(MenuCanvas canvas) {
        return canvas.blinkTimer;
    }
    
    static void tickBlinkOf(MenuCanvas canvas) {
        canvas.tickBlink();
    }
}
