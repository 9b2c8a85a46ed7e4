/*
 * Runs a soccer game on top of GameMidlet: a timed splash, menu pages (mode choice, career map,
 * level briefing, result, ending, offer), a loading bar, and the match, which MatchEngine
 * simulates and this class draws. screenMode picks what update, paint and onCommand do each frame:
 * 1 menus, 2 match, 4 loading, and 3 while control passes to the host's menu screens through
 * pendingAction and processAction. In a match, update turns nextEvent into currentEvent, opens a
 * message and sets matchPhase (0 message, 1 open play, 2 duel, 3 duel celebration, 4 goal);
 * onCommand sets advanceRequested when the player confirms, and processPendingState picks the
 * follow-up. Menu pages change through sliding transitions whose action fires in updateMenu once
 * the slide covers the screen. Career progress (nine level states plus first-run and ending flags)
 * is kept in the record "ssiisav".
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on GameMidlet for screenWidth, screenHeight, soundPlayer, canvas, menuScreen and
 * highScores, which are used here unqualified and are not declared in this class.
 */
public class StreetSoccerII extends GameMidlet {
    private int unusedCounter = 0;
    public static int unusedMode = 0;
    private int unusedValue = 0;
    /**
     * Set by onPause and cleared by startMatch and updateScreen; while set, startMatch leaves the
     * pause soft key off, updateScreen skips restarting the music, and the loading screen repaints
     * the background every frame.
     */
    private boolean interrupted = false;
    private static boolean unusedStaticFlag = false;
    private int unusedTimer = 0;
    /**
     * Length in ms of the goal phase (matchPhase 4); update resets play and queues the kickoff
     * once goalTime passes it.
     */
    public static final int GOAL_CELEBRATION_TIME;
    public static final int[][] KEY_CONFIG;
    /**
     * paintHud redraws the HUD only when this is at least 500 and then sets it to 0. Open play
     * adds dt to it, so the clock repaints about every half second, and other code writes 500 or
     * 501 to force the next redraw.
     */
    private int hudTimer = 501;
    private int timerSeconds;
    private int timerMinutes;
    /**
     * Time in ms after a message opens before a confirm key may advance it. Half of it, 400 ms, is
     * how long paintTextBox takes to grow the box and how long update waits before starting queued
     * music.
     */
    public static final int TEXT_DELAY;
    /**
     * Value textTimer is set to after paging a message. At 400 the box stays fully open, because
     * it is not below TEXT_DELAY / 2, but the next advance needs another 400 ms to pass
     * TEXT_DELAY.
     */
    public static final int TEXT_SCROLL_DELAY;
    private boolean unusedSwitch = false;
    private static final int[] CRC_TABLE;
    /**
     * Splash stage: -1 not started or finished, 0 blank white screen, 1 title over the animated
     * background, 2 publisher logo. updateSplash moves between stages by time or by splashSkipped.
     */
    private int splashState = -1;
    private int splashTimeout = -1;
    /**
     * Set by any key during the splash; it ends the current splash stage on the next updateSplash,
     * which clears it.
     */
    private boolean splashSkipped = false;
    private Image splashLogo;
    private Image publisherLogo;
    private Image titleImage;
    private boolean soundOn = true;
    private boolean unusedFlag = true;
    private boolean unusedOption = true;
    private boolean splashDirty = false;
    /**
     * Request for the host, read and cleared by processAction: 1 and 2 select links on menuScreen
     * and 3 shows high scores. Value 5 is only recorded as lastAction, and while it is pending
     * paint skips the menu's text layer.
     */
    private int pendingAction = 0;
    private Command pauseCommand;
    private Command backCommand;
    private Command okCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command selectCommand;
    private Command exitCommand;
    private Image pauseIcon;
    /**
     * Which page screenMode 1 shows: 0 mode list, 3 career map, 4 level briefing, 8 match result,
     * 9 a text page leading to the high scores, 11 ending, 12 offer page. updateMenu,
     * handleMenuCommand and paint all switch on it.
     */
    private int menuState;
    /**
     * Top-level mode read by update, paint and onCommand: 0 after a progress reset, 1 menus, 2
     * match, 3 handed to the host menu, 4 loading bar.
     */
    private int screenMode;
    /**
     * Mode before the loading screen began; paint draws the last match frame behind the bar when
     * it was 2 and the plain background otherwise.
     */
    private int previousMode;
    /**
     * Match sub-state: 0 a message shows while the camera moves, 1 open play, 2 duel, 3 duel
     * celebration, 4 goal. It is passed to the engine's key handlers, and beginLoading copies it
     * to savedPhase.
     */
    public static int matchPhase;
    public static int savedPhase;
    /**
     * Selected row of the mode list: 0 starts the career, 1 a quick match on a random reached
     * level.
     */
    private int menuIndex;
    /**
     * True when play started from the career entry; only then do wins change levelStatus, and
     * afterResult returns to the map instead of the host menu.
     */
    private boolean careerMode;
    /**
     * Stored flag, 1 until the map has shown its first-run text once; showMap clears and saves it.
     */
    private byte firstRun;
    private static Font boldFont;
    private static Font smallFont;
    private static Font bigFont;
    /**
     * Pixel height reserved for the title strip at the top of menu pages; initMetrics derives it
     * from the skyline image or the bold font.
     */
    private static int titleHeight;
    private static int boldHeight;
    private static int smallHeight;
    /**
     * Message box rectangle computed by showText and read by paintTextBox; boxY already includes
     * the room left above the box for the speaker face.
     */
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Values substituted into the next formatted string that showText shows; showMatchResult fills
     * nine slots, the briefing and knockout messages one.
     */
    private String[] textArgs;
    /**
     * Size of one cell of the outfield sprite sheets, set in loadGroup(3); frameHeight is public
     * static and also scales the points popups and the icon offsets.
     */
    private int frameWidth;
    public static int frameHeight;
    private static String[] menuItems;
    private static String[] levelNames;
    /**
     * Wrapped lines per menu item, nine slots allocated by loadGroup(0); setMenuItems fills the
     * first menuCount.
     */
    private String[][] menuLines;
    private int menuCount;
    /**
     * Line count of the tallest item; paintMenu gives every row this height so the rows stay
     * evenly spaced.
     */
    private int menuMaxLines;
    /**
     * Set whenever menu or match state changes; paint draws the menu's text layer, and paintMatch
     * its static message screens, only while it is set, then clears it.
     */
    public boolean needsRedraw;
    /**
     * One-shot key flags set by onKeyPressed outside open play and duels, read by
     * handleMenuCommand or onCommand and cleared after each handling.
     */
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean firePressed;
    /**
     * Marks which loadGroup groups already hold their assets; only groups 0, 3 and 4 check it.
     */
    private boolean[] loadedGroups = new boolean[10];
    private Image runnerImage;
    private Image flagImage;
    private Image mapImage;
    private Image arrowImage;
    private Image skylineImage;
    private Image birdImage;
    private Image planeImage;
    private Image cursorImage;
    private Image homeSprites;
    private Image homeSpritesAlt;
    private Image awaySprites;
    private Image awaySpritesAlt;
    private Image awaySprites2;
    private Image awaySprites2Alt;
    private Image awaySprites3;
    private Image awaySprites3Alt;
    private Image speakerImage;
    private Image endingImage;
    private Image keeperSprites;
    private Image refereeImage;
    private Image sparkImage;
    private Image starImage;
    private Image smokeImage;
    private Image flashImage;
    private Image impactImage;
    private Image hitImage;
    private Image shotImage;
    private Image beamImage;
    private Image smallDigits;
    private Image largeDigits;
    private Image hudBackground;
    private Image shadowImage;
    private Image selectedShadow;
    private Image panelTile;
    private Image[] duelPoses;
    private Image[] awayHeadsAlt;
    private Image[] homeHeads;
    private Image[] awayHeads;
    private Image[] homeHeadsAlt;
    private Image[] awayOverlays;
    private Image powerBarImage;
    private Image goalBanner;
    private Image[] ballFrames;
    private Image trailImage;
    private Image pointerImage;
    private Image stadium1Grass;
    private Image stadium2Grass;
    private Image stadium3Grass;
    private Image stadium1Line;
    private Image stadium2Line;
    private Image stadium3Line;
    private Image stadium1Wall;
    private Image stadium2Wall;
    private Image stadium3Wall;
    private Image stadium1Side;
    private Image stadium2Side;
    private Image stadium3Side;
    private Image stadium1Edge;
    private Image stadium2Edge;
    private Image stadium3Edge;
    private Image goalNet;
    private Image goalFrame;
    private Image goalPost;
    private Image propImage20;
    private Image propImage15;
    private Image propImage14;
    private Image propImage10;
    private Image propImage11;
    private Image propImage12;
    private Image propImage16;
    private Image propImage17;
    private Image propImage18;
    /**
     * Width of the stadium side strip; the default 5 is replaced by the width of stadium1Side when
     * match images load, and paintPitch uses half of it to place the side lines.
     */
    private int sideWidth = 5;
    /**
     * Height of the stadium wall, replaced by stadium1Wall's height on load; paintTopWall and
     * paintSides use it to decide whether a wall is in view.
     */
    private int wallHeight = 20;
    public static Image pickupImage;
    private Image statusIcons;
    private Image centerCircle;
    /**
     * Set once loadMatchImages has run; startMatch then skips those images and counts 8 fewer
     * loading steps.
     */
    private boolean matchImagesLoaded = false;
    /**
     * Ms of play in the current period; the HUD clock counts down from it and 90000 ends the
     * period.
     */
    private int matchTime;
    private int endingTime;
    private int celebrationTime;
    /**
     * Camera x in world units when the duel celebration starts; paintMatch divides it by 15 to
     * place the runners.
     */
    public static int celebrationX;
    /**
     * Extra travel of the celebration runners after 3000 ms, 1500 per 2000 ms, in the same units
     * as celebrationX.
     */
    public static int celebrationOffset;
    private int goalTime;
    /**
     * Ms gathered since the last match step; update runs match logic only once this passes 50.
     */
    private int frameAccumulator;
    private String[] titleLines;
    private int titleScroll;
    /**
     * Direction of the current menu slide: 0 none, 1 forward (confirm), 2 back, 4 the slide-in
     * started by showMainMenu. While it is nonzero, menu input is ignored.
     */
    private int transition;
    /**
     * 1 when the player has finished the current match message; processPendingState acts on it and
     * clears it.
     */
    private int advanceRequested;
    /**
     * Match event waiting to start; update copies it into currentEvent, runs its setup once and
     * resets it to 0.
     */
    public static int nextEvent;
    /**
     * Event that set up the current message or phase; processPendingState, paintMatch and showText
     * branch on it.
     */
    public static int currentEvent;
    private boolean hideText;
    /**
     * False while a slide moves outwards towards its action point, true while it returns to rest.
     */
    private boolean transitionOut;
    private int transitionOffset;
    /**
     * Slide position with 15 fraction bits; transitionOffset is its integer part, and the page
     * action fires once that passes 512.
     */
    private int transitionPosition;
    private int transitionAccel;
    private int transitionVelocity;
    /**
     * Career map node centres as fractions of the map width; nodeY is scaled by the width too, so
     * both arrays grow with the map width.
     */
    private static int[] nodeX;
    private static int[] nodeY;
    /**
     * Level index 0 to 8 shared by the map cursor and the match; drawPlayer picks the away kit
     * from currentLevel % 3.
     */
    public static int currentLevel;
    private int selectedLevel;
    /**
     * True while a match is running or paused; processAction sets flag 8 from it, and activate
     * offers the resume item when it is set.
     */
    private boolean matchActive;
    /**
     * Ms since a level was won on the map, capped at 1536. paintMap draws the new path with
     * pathProgress - 512 out of 1024, so the line starts after half a second and is complete at
     * 1536.
     */
    private int pathProgress;
    /**
     * Ms, capped at 512, since the map cursor reappeared; paintMap shrinks the cursor ring from
     * nodeRadius + 7 to nodeRadius + 3 as this rises.
     */
    private int cursorGrow;
    /**
     * Repeating 0 to 512 ms counter that moves the four cursor arrows in and out.
     */
    private int cursorPulse;
    private int blinkTime;
    /**
     * Set only around paintMap's first drawPath call, so that call alone is cut to the path
     * progress.
     */
    private boolean animatePath;
    /**
     * True from a career win until the new path has finished drawing; it hides the map cursor and
     * blocks entering a level.
     */
    private boolean levelWon;
    /**
     * Progress of the loading bar; loadingStep advances loadStep towards loadSteps.
     */
    private int loadStep;
    private int loadSteps;
    /**
     * Head image index and offsets from the body pose, set by setHeadPose before each duelist is
     * drawn.
     */
    private int headFrame;
    private int headOffsetX;
    private int headOffsetY;
    /**
     * Height of the HUD strip at the top of the match screen; most match drawing clips below it.
     */
    private static int hudHeight;
    /**
     * Per-slot unlock flags for playable characters, recomputed by updateUnlocks before each
     * match.
     */
    public static int[] unlockedPlayers;
    private boolean resumed;
    /**
     * Last id passed to showMessage, so a resumed match can reopen the same message.
     */
    private int messageId;
    /**
     * Career state per level: 0 not reached, 1 playable, 2 beaten. Stored in the record in index
     * order.
     */
    private int[] levelStatus;
    /**
     * 1 while the first-run map text is on screen; map navigation is suspended until it is closed.
     */
    private byte tutorialShowing;
    /**
     * Stored flag, set to 1 once the ending that follows beating level 8 has been shown.
     */
    private byte endingSeen;
    /**
     * False until the splash ends; loadProgress and saveProgress do nothing before then.
     */
    private boolean storageReady;
    private static Random randomGenerator;
    /**
     * 256-step sine table scaled to ±1000, filled by initMetrics.
     */
    public static int[] sineTable;
    /**
     * Width of duel pose 0, set in loadGroup(4).
     */
    public static int poseWidth;
    private int poseHalfWidth;
    /**
     * Ms since a duelist ran out of energy; paintDuel closes the duel box between 2250 and 3000.
     */
    public static int duelEndTime;
    /**
     * Set when the celebration's points popup has started, so its 1000 ms timer is armed only
     * once.
     */
    public boolean popupShown;
    /**
     * True until the first kickoff of a match, whose message uses a different text from later
     * kickoffs.
     */
    private boolean firstKickoff;
    /**
     * Set when an overtime draw leads to a deciding duel; that duel has no timeout and its result
     * decides the match.
     */
    private boolean finalDuel;
    /**
     * Outcome flag of the last duel, read to choose the result of a final duel and which duelist
     * the celebration shows.
     */
    public static boolean duelWon;
    private boolean newHighScore;
    /**
     * Space kept for the soft-key labels at the bottom, derived in initMetrics.
     */
    private int softkeyHeight;
    public MatchEngine match;
    private boolean duelStarted;
    /**
     * True after the first 90 s period; the next time-out then ends the match instead of starting
     * overtime.
     */
    public boolean overtime;
    /**
     * Camera position stored when a duel starts, so the duel and celebration screens draw the
     * pitch from the same spot.
     */
    private int savedCamY;
    private int savedCamX;
    /**
     * One-shot flag telling showMessage not to reset textTimer; every call clears it.
     */
    private boolean keepTextTimer;
    /**
     * Ms since the current message opened; it drives the box growth, the confirm delay and the
     * start of queued music.
     */
    private int textTimer;
    /**
     * Loading-bar length for a first match load, set in initMetrics.
     */
    private int loadingSteps;
    private int currentMusic;
    /**
     * Set once a duelist is out of energy; it stops the 20 s timeout from starting.
     */
    public static boolean duelOver;
    /**
     * Top-left of the goal banner, centred on screen by loadMatchImages; confetti positions are
     * relative to it.
     */
    private int bannerX;
    private int bannerY;
    /**
     * Set before handing over to the high-score screen, so activate continues with afterResult
     * instead of the pause menu.
     */
    private boolean fromHighScores;
    /**
     * False while startMatch loads; paintMatch draws nothing until update sets it.
     */
    private boolean matchRunning;
    /**
     * Paces the speaker face's random frame changes; speakerTalkTime, reset by showText, stops the
     * talking after 5 s.
     */
    private int speakerTimer;
    /**
     * Five background fliers in 16.16 fixed point: positions in pixels, speeds per ms, and a flap
     * counter whose size picks the animation frame. Index 0 is drawn with the plane image.
     */
    private int[] birdX;
    private int[] birdY;
    private int[] birdSpeedX;
    private int[] birdSpeedY;
    private int[] birdFlap;
    /**
     * Ms of background animation; it scrolls the skyline and phases the fliers' wobble.
     */
    private int backgroundTime;
    /**
     * Music waiting for the message box to open: 1 level music, 2 duel music, 0 none.
     */
    private int pendingMusic;
    /**
     * Last queued music, queued again when a paused match resumes.
     */
    private int savedMusic;
    /**
     * Last action processAction handled; activate ignores a return to scene 9 that followed action
     * 5.
     */
    private int lastAction;
    /**
     * False while the ending text shows, true once the animated ending plays.
     */
    private boolean endingStarted;
    /**
     * Ms since a duel timed out; after 750 the timeout message opens, and paintDuel uses it to
     * close the box.
     */
    public static int timeoutTime;
    /**
     * Duel intros shown so far; the first three use one text and later ones another.
     */
    private int duelIntroCount;
    private int speakerFrame;
    private int speakerTalkTime;
    /**
     * When 1, paintDuel draws an extra overlay image on the away duelist for each pose.
     */
    public static int showOverlay;
    private boolean commandsCreated;
    /**
     * Set when the ending moved on to the offer page, so a later return shows it again while it is
     * still available.
     */
    private boolean offerPending;
    private boolean endingMusicPlayed = false;
    /**
     * Makes the loading screen draw its backdrop only once per load; later frames draw only the
     * bar over it.
     */
    private boolean loadingDrawn;
    /**
     * Chooses the image banner for goals; when false, paintMatch draws goalText in the large font
     * instead.
     */
    private boolean showBanner;
    private String goalText;
    private long unusedTime = 0L;

    static {
        GOAL_CELEBRATION_TIME = 5000;
        KEY_CONFIG = new int[][]{{2, 3}};
        TEXT_DELAY = 800;
        TEXT_SCROLL_DELAY = 400;
        CRC_TABLE = buildCrcTable();
        randomGenerator = new Random();
    }

    /**
     * Creates the engine first, then loads assets in dependency order: group 6 (splash images and
     * sounds), group 7 (fonts, progress arrays, background images, flier arrays and sine table
     * storage), then group 0 (map images and menu line slots). initMetrics needs the fonts,
     * skyline and sineTable from group 7, so it must follow those loads.
     */
    public StreetSoccerII() {
        match = new MatchEngine(GameMidlet.screenWidth, GameMidlet.screenHeight);
        loadGroup(6);
        loadGroup(7);
        loadGroup(1);
        loadGroup(0);
        initMetrics();
        pauseIcon = ResourceManager.getImage(2);
    }

    public void loadResources() {}

    public void initScreens() {
        // Flag 8 starts at 1, the value processAction uses when no match is active.
        GameState.setFlag(8, 1);
    }

    /**
     * Marking sound off lets updateScreen see sound as newly switched on and restart the menu
     * music when the setting allows it.
     */
    public void resetGame() {
        releaseSound();
        soundOn = false;
    }

    public void onPause() {
        // Tells startMatch, updateScreen and the loading screen that a pause arrived; the sound
        // player is reset both before and after releaseSound.
        interrupted = true;
        soundPlayer.reset();
        releaseSound();
        soundPlayer.reset();
        // Pausing always queues action 2, which processAction turns into menuScreen.selectLink(2).
        pendingAction = 2;
    }

    public void onExit() {}

    /**
     * Reads eleven bytes in the order saveProgress writes them: nine level states, then firstRun,
     * then endingSeen. Does nothing until storageReady is set at the end of the splash.
     */
    public void loadProgress() {
        if (storageReady) {
            try {
                DataInputStream stream = GameState.openRecordInput("ssiisav");
                // With no stored record, or one that can't be read whole, resetProgress writes
                // fresh defaults.
                if (stream == null) {
                    resetProgress();
                } else {
                    for (int level = 0; level < 9; level++) {
                        levelStatus[level] = stream.readByte();
                    }
                    firstRun = stream.readByte();
                    endingSeen = stream.readByte();
                    stream.close();
                    GameState.closeRecords();
                }
            } catch (Exception e) {
                resetProgress();
            }
        }
    }

    /**
     * Writes the 11-byte layout loadProgress reads. Skipped before the splash ends and whenever
     * the engine's cheatMode is on, so the cheat progress set by resetProgress is never stored.
     * Write errors are swallowed.
     */
    public void saveProgress() {
        if (storageReady && !match.cheatMode) {
            try {
                DataOutputStream stream = GameState.openRecordOutput("ssiisav");
                for (int level = 0; level < 9; level++) {
                    stream.writeByte(levelStatus[level]);
                }
                stream.writeByte(firstRun);
                stream.writeByte(endingSeen);
                stream.close();
                GameState.closeRecords();
            } catch (Exception e) {}
        }
    }

    /**
     * previousMode 3 makes the next loading screen paint the background instead of a match frame.
     */
    public void markMenuReturn() {
        previousMode = 3;
    }

    /**
     * Frees the splash images, enables storage and loads saved progress, which falls back to
     * resetProgress when nothing is stored; the host menu then takes over.
     */
    public void onSplashDone() {
        splashLogo = null;
        publisherLogo = null;
        titleImage = null;
        storageReady = true;
        loadProgress();
        screenMode = 3;
    }

    /**
     * Returns false once the splash is over. The first call arms stage 0 for 500 ms; stage 1
     * (title, music 105 when sound is on) then lasts 2000 ms, and a key press ends either stage
     * early. Example: a first call at time 1000 arms 1500; a call at 1510 enters stage 1 until
     * 3510, after which it returns false and resets splashState to -1.
     */
    public boolean updateSplash(int dt, int time) {
        boolean running = true;
        if (splashState == -1) {
            splashTimeout = time + 500;
            splashState = 0;
            splashDirty = true;
        }
        if (splashState == 0 && (splashTimeout < time || splashSkipped)) {
            splashTimeout = time + 2000;
            splashState = 1;
            splashSkipped = false;
            // Variable 3 equal to 0 means sound is on, the same test updateScreen uses.
            if (GameState.getVariable(3) == 0) {
                soundPlayer.play(105, -1);
            }
            splashDirty = true;
        }
        if (splashState == 2 && (splashTimeout < time || splashSkipped)) {
            splashTimeout = time + 2000;
            splashState = 1;
            splashSkipped = false;
            if (GameState.getVariable(3) == 0) {
                soundPlayer.play(105, -1);
            }
            splashDirty = true;
        }
        // Stage 1 also animates the skyline and fliers behind the title.
        if (splashState == 1) {
            updateBackground(dt, time);
            if (splashTimeout < time || splashSkipped) {
                splashState = -1;
                running = false;
                splashSkipped = false;
            }
        }
        return running;
    }

    /**
     * Draws the current splash stage: a white fill for stage 0, black with the centred publisher
     * logo for stage 2, and the background with the centred title image for stage 1. splashDirty
     * stays true, so every frame repaints.
     */
    public void paintSplash(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (splashDirty) {
            if (splashState == 0) {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            } else if (splashState == 2) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                if (publisherLogo != null) {
                    graphics.drawImage(publisherLogo, GameMidlet.screenWidth >> 1, GameMidlet.screenHeight >> 1, 3);
                }
            } else if (splashState == 1) {
                paintBackground(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (titleImage != null) {
                    graphics.drawImage(titleImage, GameMidlet.screenWidth >> 1, GameMidlet.screenHeight >> 1, 3);
                } else {
                    graphics.setColor(16777215);
                    graphics.setFont(boldFont);
                    // Fallback when the title image is absent: string 107 one bold line above the
                    // centre and "2" a third of a line below it, both outlined.
                    drawOutlinedText(graphics, ResourceManager.getString(107), screenWidth >> 1, (screenHeight >> 1) - boldFont.getHeight(), 17);
                    drawOutlinedText(graphics, "2", screenWidth >> 1, (screenHeight >> 1) - boldFont.getHeight() + boldFont.getHeight() * 4 / 3, 17);
                }
            }
            splashDirty = true;
        }
    }

    /**
     * Loads one asset group into fields. Groups 0, 3 and 4 are skipped when loadedGroups already
     * marks them; groups 6 and 7 load every time, and group 7 allocates levelStatus and
     * unlockedPlayers, so it must run before any progress is loaded. Other group numbers load
     * nothing.
     */
    private void loadGroup(int group) {
        switch (group) {
            case 0:
                if (!loadedGroups[0]) {
                    mapImage = ResourceManager.getImage(9);
                    cursorImage = ResourceManager.getImage(10);
                    endingImage = ResourceManager.getImage(11);
                    menuLines = new String[9][];
                    loadedGroups[0] = true;
                }
                break;
            case 3:
                {
                    if (!loadedGroups[3]) {
                        homeSprites = ResourceManager.getImage(15);
                        homeSpritesAlt = ResourceManager.getImage(16);
                        awaySprites = ResourceManager.getImage(17);
                        awaySpritesAlt = ResourceManager.getImage(18);
                        awaySprites3 = ResourceManager.getImage(21);
                        awaySprites3Alt = ResourceManager.getImage(22);
                        awaySprites2 = ResourceManager.getImage(19);
                        awaySprites2Alt = ResourceManager.getImage(20);
                        // The sheet is 5 columns by 7 rows.
                        frameWidth = homeSprites.getWidth() / 5;
                        // Example: a 100 by 140 sheet gives 20 by 20 cells; drawPlayer then finds
                        // frame 7 at column 7 % 5 = 2 and row 7 / 5 = 1.
                        frameHeight = homeSprites.getHeight() / 7;
                        keeperSprites = ResourceManager.getImage(23);
                        shadowImage = ResourceManager.getImage(24);
                        selectedShadow = ResourceManager.getImage(25);
                        // Runner and flag images for the duel celebration drawn in paintMatch.
                        runnerImage = ResourceManager.getImage(72);
                        flagImage = ResourceManager.getImage(73);
                        loadedGroups[3] = true;
                    }
                    break;
                }
            case 4:
                // Duel art: two head frames per side and condition, seven body poses, and seven
                // away overlays indexed by the same pose number.
                if (!loadedGroups[4]) {
                    homeHeads = new Image[2];
                    homeHeads[0] = ResourceManager.getImage(47);
                    homeHeads[1] = ResourceManager.getImage(48);
                    awayHeads = new Image[2];
                    awayHeads[0] = ResourceManager.getImage(49);
                    awayHeads[1] = ResourceManager.getImage(50);
                    awayHeadsAlt = new Image[2];
                    awayHeadsAlt[0] = ResourceManager.getImage(45);
                    awayHeadsAlt[1] = ResourceManager.getImage(46);
                    homeHeadsAlt = new Image[2];
                    homeHeadsAlt[0] = ResourceManager.getImage(51);
                    homeHeadsAlt[1] = ResourceManager.getImage(52);
                    duelPoses = new Image[7];
                    duelPoses[0] = ResourceManager.getImage(38);
                    duelPoses[1] = ResourceManager.getImage(39);
                    duelPoses[2] = ResourceManager.getImage(40);
                    duelPoses[3] = ResourceManager.getImage(41);
                    duelPoses[4] = ResourceManager.getImage(42);
                    duelPoses[5] = ResourceManager.getImage(43);
                    duelPoses[6] = ResourceManager.getImage(44);
                    awayOverlays = new Image[7];
                    awayOverlays[0] = ResourceManager.getImage(53);
                    awayOverlays[1] = ResourceManager.getImage(54);
                    awayOverlays[2] = ResourceManager.getImage(55);
                    awayOverlays[3] = ResourceManager.getImage(56);
                    awayOverlays[4] = ResourceManager.getImage(57);
                    awayOverlays[5] = ResourceManager.getImage(58);
                    awayOverlays[6] = ResourceManager.getImage(59);
                    // poseWidth and poseHalfWidth size the duelists' reach and effect points in
                    // duelPlayerX and paintDuel.
                    poseWidth = duelPoses[0].getWidth();
                    poseHalfWidth = duelPoses[2].getWidth() / 2;
                }
                // The same flag is checked again before it is set below, so on the first load both
                // blocks run.
                if (!loadedGroups[4]) {
                    sparkImage = ResourceManager.getImage(30);
                    shotImage = ResourceManager.getImage(28);
                    starImage = ResourceManager.getImage(31);
                    smokeImage = ResourceManager.getImage(32);
                    flashImage = ResourceManager.getImage(33);
                    impactImage = ResourceManager.getImage(34);
                    hitImage = ResourceManager.getImage(37);
                    beamImage = ResourceManager.getImage(29);
                }
                loadedGroups[4] = true;
                break;
            // Splash images and the seven sounds 105 to 111 that playMusic and soundPlayer.play
            // use later; this group has no load guard.
            case 6:
                splashLogo = ResourceManager.getImage(3);
                titleImage = ResourceManager.getImage(5);
                soundPlayer.load(105);
                soundPlayer.load(106);
                soundPlayer.load(107);
                soundPlayer.load(108);
                soundPlayer.load(109);
                soundPlayer.load(110);
                soundPlayer.load(111);
                break;
            // Fonts, progress arrays, background images and storage for five fliers and the sine
            // table; initMetrics fills sineTable afterwards.
            case 7:
                unlockedPlayers = new int[3];
                levelStatus = new int[9];
                boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                arrowImage = ResourceManager.getImage(1);
                skylineImage = ResourceManager.getImage(6);
                panelTile = ResourceManager.getImage(13);
                speakerImage = ResourceManager.getImage(12);
                birdImage = ResourceManager.getImage(8);
                planeImage = ResourceManager.getImage(7);
                birdX = new int[5];
                birdY = new int[5];
                birdSpeedX = new int[5];
                birdSpeedY = new int[5];
                birdFlap = new int[5];
                sineTable = new int[256];
                break;
            default:
                break;
        }
    }

    private void unloadGroup(int group) {}

    /**
     * Derives layout sizes from the fonts and images loaded by groups 6 and 7 and fills sineTable.
     * titleHeight is a fifth of the skyline height, raised to the bold line plus 2 when it falls
     * more than 2 pixels short of the bold line. Font.getSize returns the size constant SIZE_SMALL
     * (8), not a pixel height, so softkeyHeight is 24.
     */
    private void initMetrics() {
        boldHeight = boldFont.getHeight();
        if (skylineImage == null) {
            titleHeight = boldHeight * 2;
        } else {
            titleHeight = skylineImage.getHeight() / 5;
            if (titleHeight + 2 < boldHeight) {
                titleHeight = boldHeight + 2;
            }
        }
        softkeyHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).getSize() + 16;
        smallHeight = smallFont.getHeight();
        // fixed-point sine table, values scaled to +-1000
        int step = 804;
        int sin = 0;
        int cos = 32768;
        // Each pass rotates the (cos, sin) pair by 804/32768 radians, about 2π/256, so the 256
        // entries cover one full turn. cos is updated with the old sin and sin with the new cos,
        // which keeps the amplitude steady; entry 64, a quarter turn, is about 1000.
        for (int angle = 0; angle < 256; angle++) {
            // sin carries 15 fraction bits, so (sin << 1) * 1000 >> 16 equals sin * 1000 / 32768.
            sineTable[angle] = (sin << 1) * 1000 >> 16;
            cos -= sin * step >> 15;
            sin += cos * step >> 15;
        }
        // startMatch passes this plus one to beginLoading: its own six loadingStep calls and the
        // eight in loadMatchImages make 14.
        loadingSteps = 13;
    }

    /**
     * Switches music. With sound on it resets the player, with a 15 ms sleep before and after,
     * then plays music with the given loop argument (-1 for the tracks, 1 for message jingle 110).
     * currentMusic is updated even with sound off, and the frame timer restarts after the blocking
     * calls.
     */
    private void playMusic(int music, int loop) {
        if (GameState.getVariable(3) == 0) {
            try {
                Thread.sleep(15L);
            } catch (Exception e) {}
            soundPlayer.reset();
            try {
                Thread.sleep(15L);
            } catch (Exception e) {}
            soundPlayer.play(music, loop);
        }
        this.currentMusic = music;
        resetFrameTimer();
    }

    /**
     * Ends a match: frees the match groups, reloads the map group, fills the nine textArgs of
     * result text 79, submits the score, decides the outcome, updates career progress and opens
     * the result page with music 105.
     */
    public void showMatchResult() {
        unloadGroup(3);
        unloadGroup(4);
        releaseInput();
        loadGroup(0);
        matchActive = false;
        matchTime = 0;
        menuState = 8;
        setTitle(ResourceManager.getString(46));
        int goalPoints = MatchEngine.teamScores[0] * 500;
        int bonus = match.bonusPoints + match.totalPoints;
        int levelBonus = 20 + currentLevel * 10;
        // Example: 2 goals give 1000, bonus 300 and level 3 gives levelBonus 50, so total is 1300
        // * 150 / 100 = 1950.
        int total = (goalPoints + bonus) * (100 + levelBonus) / 100;
        textArgs = new String[9];
        textArgs[1] = "" + MatchEngine.teamScores[0];
        textArgs[2] = "" + MatchEngine.teamScores[1];
        textArgs[3] = "" + goalPoints;
        textArgs[4] = "" + bonus;
        textArgs[5] = "" + levelBonus;
        textArgs[6] = "" + total;
        // submitScore returning 1 is taken as a new high score; textArgs[7] then carries string
        // 82, otherwise it stays empty.
        if (highScores.submitScore(0, new int[]{total}, "") == 1) {
            textArgs[7] = ResourceManager.getString(82);
            newHighScore = true;
        } else {
            textArgs[7] = "";
            newHighScore = false;
        }
        levelWon = false;
        // Outcome order: a final duel decides alone; otherwise all three away outfield players (1
        // to 3) without energy is a win, all three home ones a loss, and only then the score,
        // where a draw counts as a loss.
        if (finalDuel) {
            if (duelWon) {
                levelWon = true;
                textArgs[0] = ResourceManager.getString(80);
            } else {
                textArgs[0] = ResourceManager.getString(81);
            }
        } else if (match.awayPlayers[1].energy < 1 && match.awayPlayers[2].energy < 1 && match.awayPlayers[3].energy < 1) {
            levelWon = true;
            textArgs[0] = ResourceManager.getString(80);
        } else if (match.homePlayers[1].energy < 1 && match.homePlayers[2].energy < 1 && match.homePlayers[3].energy < 1) {
            textArgs[0] = ResourceManager.getString(81);
        } else if (MatchEngine.teamScores[0] > MatchEngine.teamScores[1]) {
            levelWon = true;
            textArgs[0] = ResourceManager.getString(80);
        } else {
            textArgs[0] = ResourceManager.getString(81);
        }
        textArgs[8] = "";
        // Only a career win on a level still at status 1 counts: the level is marked beaten, an
        // unlocked player may be announced (level 0 frees slot 2 and level 2 slot 0, as in
        // updateUnlocks), and currentLevel moves to the next level, which opens. Replaying a
        // beaten level clears levelWon so the map shows no new path.
        if (careerMode) {
            if (levelWon) {
                if (levelStatus[currentLevel] == 1) {
                    if (currentLevel == 0 && unlockedPlayers[2] == 0) {
                        textArgs[8] = ResourceManager.getString(83) + ResourceManager.getString(84);
                    } else if (currentLevel == 2 && unlockedPlayers[0] == 0) {
                        textArgs[8] = ResourceManager.getString(83) + ResourceManager.getString(85);
                    }
                    levelStatus[currentLevel] = 2;
                    if (currentLevel != 8) {
                        currentLevel++;
                        if (levelStatus[currentLevel] == 0) {
                            levelStatus[currentLevel] = 1;
                        }
                    }
                } else {
                    levelWon = false;
                }
                saveProgress();
            }
        } else {
            levelWon = false;
        }
        // Switches to the result page (menuState 8) with only an OK soft key.
        screenMode = 1;
        transition = 1;
        showText(79);
        setSoftKeys(okCommand, null, null, null);
        playMusic(105, -1);
    }

    public void processPendingState() {
        // Runs the follow-up of the message the player just confirmed. onCommand sets
        // advanceRequested once the text is finished.
        if (advanceRequested == 1) {
            // In phase 0 the follow-up depends on which event opened the message: 1 enters the
            // duel and saves the camera; 5, 12 and 14 resume play; 7 starts overtime and then a
            // kickoff; 11 leads to the final duel (event 1); 4 leads to a kickoff; 9, 10 and 13
            // end the match; 2 and 3 go to the duel celebration (event 6), or end the match after
            // a final duel.
            switch (matchPhase) {
                case 0:
                    if (currentEvent == 1) {
                        matchPhase = 2;
                        savedCamY = match.viewTopY;
                        savedCamX = match.viewLeftX;
                        break;
                    }
                    if (currentEvent == 5) {
                        matchPhase = 1;
                        resetFrameTimer();
                        break;
                    }
                    if (currentEvent == 7) {
                        enterOvertime();
                        queueMusic(1);
                        nextEvent = 5;
                        break;
                    }
                    if (currentEvent != 10 && currentEvent != 9) {
                        if (currentEvent == 11) {
                            nextEvent = 1;
                            break;
                        }
                        if (currentEvent == 4) {
                            nextEvent = 5;
                            queueMusic(1);
                            break;
                        }
                        if (currentEvent == 12) {
                            matchPhase = 1;
                            break;
                        }
                        if (currentEvent == 14) {
                            matchPhase = 1;
                            break;
                        }
                        if (currentEvent == 13) {
                            showMatchResult();
                            break;
                        }
                        if (currentEvent != 3 && currentEvent != 2) {
                            break;
                        }
                        if (!finalDuel) {
                            nextEvent = 6;
                            break;
                        }
                        showMatchResult();
                        break;
                    }
                    showMatchResult();
                    break;
                // After the celebration is confirmed: a side with no outfield energy left ends the
                // match through event 13, otherwise the next kickoff is queued with level music. A
                // final duel does nothing here.
                case 3:
                    if (!finalDuel) {
                        if (match.awayPlayers[1].energy < 1 && match.awayPlayers[2].energy < 1 && match.awayPlayers[3].energy < 1) {
                            nextEvent = 13;
                            break;
                        }
                        if (match.homePlayers[1].energy < 1 && match.homePlayers[2].energy < 1 && match.homePlayers[3].energy < 1) {
                            nextEvent = 13;
                            break;
                        }
                        queueMusic(1);
                        nextEvent = 5;
                    }
                    break;
                case 4:
                    // A goal can't be moved on from before 1500 ms; returning early leaves
                    // advanceRequested at 1, so the request is retried on the next update.
                    if (goalTime < 1500) {
                        return;
                    }
                    // With the ball in the upper half, homeKickoff is cleared for the restart.
                    if (match.ball.y < match.fieldHeight >> 1) {
                        match.homeKickoff = false;
                    }
                    match.resetPlay();
                    textTimer = 0;
                    nextEvent = 5;
                    break;
                default:
                    break;
            }
            needsRedraw = true;
            advanceRequested = 0;
        }
    }

    /**
     * Schedules music for when the next message box has opened: in a match, update starts it once
     * textTimer reaches TEXT_DELAY / 2. It also resets textTimer and keeps the choice in
     * savedMusic for resuming; passing 0 cancels a queued track.
     */
    public void queueMusic(int music) {
        this.pendingMusic = music;
        textTimer = 0;
        savedMusic = music;
    }

    /**
     * Per-frame logic. The speaker timers always advance. In a match the step runs at most every
     * 50 ms with dt capped at 200: start queued music, turn nextEvent into the current event's
     * setup, run processPendingState, then advance the active matchPhase. In menus it calls
     * updateMenu.
     */
    public void update(int dt, int time) {
        speakerTimer += dt;
        speakerTalkTime += dt;
        frameAccumulator += dt;
        // Example: frames of 20 ms accumulate 20, 40, 60, and the third runs with dt 60; a 500 ms
        // stall runs once with dt 200.
        if (frameAccumulator > 50 && screenMode == 2) {
            frameAccumulator = Math.min(200, frameAccumulator);
            dt = frameAccumulator;
            frameAccumulator = 0;
        } else if (screenMode == 2) {
            return;
        }
        if (screenMode == 2) {
            // Level music by range: levels 0 to 2 play 106, 3 to 5 play 107, 6 to 8 play 108;
            // queued duel music plays 109.
            if (pendingMusic == 1 && textTimer >= TEXT_DELAY >> 1) {
                pendingMusic = 0;
                if (currentLevel >= 3) {
                    if (currentLevel < 6) {
                        playMusic(107, -1);
                    } else if (currentLevel < 9) {
                        playMusic(108, -1);
                    }
                } else {
                    playMusic(106, -1);
                }
            }
            if (pendingMusic == 2 && textTimer >= TEXT_DELAY >> 1) {
                pendingMusic = 0;
                playMusic(109, -1);
            }
        }
        if (screenMode == 2) {
            matchActive = true;
            matchRunning = true;
            if (nextEvent != 0) {
                // Each event's setup runs once, when it is consumed here; most set matchPhase 0
                // and open a message through showMessage.
                currentEvent = nextEvent;
                switch (nextEvent) {
                    case 1:
                        // Event 1 starts a duel, with duel music queued behind the duel intro
                        // message and the HUD forced to redraw.
                        this.match.startDuel();
                        duelEndTime = 0;
                        duelStarted = false;
                        hudTimer = 500;
                        queueMusic(2);
                        matchPhase = 0;
                        showMessage(3);
                        break;
                    case 2:
                        matchPhase = 0;
                        showMessage(9);
                        break;
                    case 3:
                        matchPhase = 0;
                        showMessage(8);
                        break;
                    // Event 5 is a kickoff: play is reset, and the first kickoff of a match uses
                    // its own message.
                    case 5:
                        this.match.resetPlay();
                        matchPhase = 0;
                        if (firstKickoff) {
                            firstKickoff = false;
                            showMessage(0);
                        } else {
                            showMessage(1);
                        }
                        hudTimer = 500;
                        break;
                    case 6:
                        popupShown = false;
                        this.match.popupTimer = 0;
                        // Event 6 adds 300 points to the time bonus; a popup shows them only when the
                        // home side won the duel.
                        this.match.pointsAwarded = 300;
                        this.match.totalPoints += this.match.pointsAwarded;
                        // The celebration runners start from the current camera x.
                        celebrationX = this.match.cameraX;
                        celebrationOffset = 0;
                        hudTimer = 500;
                        celebrationTime = 0;
                        textTimer = 0;
                        matchPhase = 3;
                        resetFrameTimer();
                        break;
                    case 7:
                        matchPhase = 0;
                        showMessage(4);
                        break;
                    // Event 8 is a goal: phase 4 with goalTime from 0. With the ball in the upper
                    // half, a 1500 ms popup of 500 points is placed at the active home player.
                    case 8:
                        if (this.match.ball.y < this.match.fieldHeight >> 1) {
                            for (int player = 1; player < 4; player++) {
                                if (player == this.match.activePlayer || this.match.homePlayers[player].energy <= 0) {
                                    this.match.popupX = this.match.homePlayers[this.match.activePlayer].getColumn();
                                    this.match.popupY = this.match.homePlayers[this.match.activePlayer].getRow();
                                }
                            }
                            this.match.popupTimer = 1500;
                            this.match.pointsAwarded = 500;
                        }
                        goalTime = 0;
                        matchPhase = 4;
                        hudTimer = 500;
                        break;
                    // Events 9 and 10 end overtime with either side ahead; both use message 5.
                    case 9:
                    case 10:
                        matchPhase = 0;
                        showMessage(5);
                        break;
                    case 11:
                        {
                            finalDuel = true;
                            // Player 1 is the default duelist. Player 2 replaces it if it has more
                            // energy, then player 3 replaces the best so far if it has more. The
                            // away side below works the same way.
                            int bestHome = this.match.homePlayers[1].energy;
                            this.match.selectedPlayers[0] = 1;
                            if (this.match.homePlayers[2].energy > bestHome) {
                                this.match.selectedPlayers[0] = 2;
                                bestHome = this.match.homePlayers[2].energy;
                            }
                            if (this.match.homePlayers[3].energy > bestHome) {
                                this.match.selectedPlayers[0] = 3;
                                bestHome = this.match.homePlayers[3].energy;
                            }
                            int bestAway = this.match.awayPlayers[1].energy;
                            this.match.selectedPlayers[1] = 1;
                            if (this.match.awayPlayers[2].energy > bestAway) {
                                this.match.selectedPlayers[1] = 2;
                                bestAway = this.match.awayPlayers[2].energy;
                            }
                            if (this.match.awayPlayers[3].energy > bestAway) {
                                this.match.selectedPlayers[1] = 3;
                                bestAway = this.match.awayPlayers[3].energy;
                            }
                            matchPhase = 0;
                            showMessage(6);
                            break;
                        }
                    case 12:
                        matchPhase = 0;
                        showMessage(11);
                        break;
                    // Event 13 announces that one side has no outfield energy left; textArgs[0]
                    // names which, by checking the home side.
                    case 13:
                        matchPhase = 0;
                        textArgs = new String[1];
                        if (this.match.homePlayers[1].energy < 1 && this.match.homePlayers[2].energy < 1 && this.match.homePlayers[3].energy < 1) {
                            textArgs[0] = ResourceManager.getString(102);
                        } else {
                            textArgs[0] = ResourceManager.getString(101);
                        }
                        showMessage(13);
                        break;
                    case 14:
                        matchPhase = 0;
                        showMessage(14);
                        break;
                    default:
                        break;
                }
                needsRedraw = true;
                nextEvent = 0;
            }
            processPendingState();
        }
        if (screenMode == 2) {
            switch (matchPhase) {
                // While a message shows, only the camera moves and textTimer advances.
                case 0:
                    this.match.updateCamera(dt);
                    textTimer += dt;
                    break;
                // Open play: engine step, popup countdown clamped at 0, the period clock and the
                // HUD timer.
                case 1:
                    resumed = false;
                    this.match.updateGame(dt);
                    if (this.match.popupTimer > 0) {
                        this.match.popupTimer -= dt;
                        if (this.match.popupTimer < 0) {
                            this.match.popupTimer = 0;
                        }
                    }
                    matchTime += dt;
                    hudTimer += dt;
                    // At 90 s the first period ends with the overtime message (event 7); in
                    // overtime it ends with event 9 (home ahead), 10 (away ahead) or 11 (a draw,
                    // leading to the final duel).
                    if (matchTime > 90000) {
                        hudTimer = 500;
                        if (!overtime) {
                            nextEvent = 7;
                            break;
                        }
                        if (MatchEngine.teamScores[0] > MatchEngine.teamScores[1]) {
                            nextEvent = 9;
                            break;
                        }
                        if (MatchEngine.teamScores[0] < MatchEngine.teamScores[1]) {
                            nextEvent = 10;
                            break;
                        }
                        nextEvent = 11;
                    }
                    break;
                // Duel phase. While both duelists have energy, the engine steps with dt capped at
                // 99 ms.
                case 2:
                    if (currentEvent == 1) {
                        if (this.match.popupTimer > 0) {
                            this.match.popupTimer -= dt;
                            if (this.match.popupTimer < 0) {
                                this.match.popupTimer = 0;
                            }
                        }
                        if (this.match.energies[1] > 0 && this.match.energies[0] > 0 && currentEvent != 4) {
                            this.match.updateDuel(Math.min(dt, 99));
                        }
                        for (int side = 0; side < 2; side++) {
                            for (int particle = 0; particle < this.match.particleCounts[side]; particle++) {
                                if (side == 0) {
                                    // Particle velocities are applied as velocity * dt << 2; side
                                    // 1's x moves the other way because the away duelist is drawn
                                    // mirrored.
                                    this.match.particleX[side][particle] += this.match.particleVelX[side][particle] * dt << 2;
                                } else {
                                    this.match.particleX[side][particle] -= this.match.particleVelX[side][particle] * dt << 2;
                                }
                                this.match.particleY[side][particle] += this.match.particleVelY[side][particle] * dt << 2;
                                this.match.particleLives[side][particle] -= dt;
                                // A charging duelist (state 1) with more than 200 charge recycles
                                // particles whose life has run out.
                                if (this.match.states[side] == 1 && this.match.chargeAmounts[side] > 200 && this.match.particleLives[side][particle] < 0) {
                                    this.match.resetParticle(side, particle);
                                }
                            }
                        }
                        // When both fall at once, home is left with 1 energy, so only the away
                        // duelist is out.
                        if (this.match.energies[0] <= 0 && this.match.energies[1] <= 0) {
                            this.match.energies[0] = 1;
                        }
                        // From the moment a duelist is out, duelEndTime counts up for the closing
                        // animation and endDuel is called each step.
                        if (this.match.energies[1] <= 0 || this.match.energies[0] <= 0) {
                            duelEndTime += dt;
                            if (!duelOver) {
                                duelOver = true;
                            }
                            this.match.endDuel();
                        }
                        // A non-final duel lasting over 20 s times out through event 4; the event
                        // switch has no case for 4, so it only sets currentEvent and the phase
                        // stays 2.
                        if (this.match.duelTime > 20000 && !finalDuel && !duelOver) {
                            nextEvent = 4;
                            timeoutTime = 0;
                        }
                        break;
                    }
                    // Timeout: after 750 ms the timeout message opens and phase 0 takes over.
                    if (currentEvent == 4) {
                        timeoutTime += dt;
                        if (timeoutTime > 750) {
                            matchPhase = 0;
                            showMessage(10);
                            this.match.endDuel();
                        }
                    }
                    break;
                // Celebration: after 3000 ms the points popup starts once at 1000 ms and counts
                // down, and celebrationOffset grows 1500 per 2000 ms, reaching 1500 at 5000 ms.
                case 3:
                    celebrationTime += dt;
                    textTimer += dt;
                    if (celebrationTime >= 3000) {
                        if (!popupShown) {
                            this.match.popupTimer = 1000;
                            popupShown = true;
                        } else {
                            this.match.popupTimer -= dt;
                        }
                        celebrationOffset = 1500 * (celebrationTime - 3000) / 2000;
                    }
                    this.match.updateCamera(dt);
                    // After 8 s a non-final duel moves on by itself, with the same knockout check
                    // processPendingState makes.
                    if (celebrationTime > 8000 && !finalDuel) {
                        if (this.match.awayPlayers[1].energy < 1 && this.match.awayPlayers[2].energy < 1 && this.match.awayPlayers[3].energy < 1) {
                            nextEvent = 13;
                            break;
                        }
                        if (this.match.homePlayers[1].energy < 1 && this.match.homePlayers[2].energy < 1 && this.match.homePlayers[3].energy < 1) {
                            nextEvent = 13;
                            break;
                        }
                        queueMusic(1);
                        nextEvent = 5;
                    }
                    break;
                // Goal phase. Keepers reset and players pose: with the ball in the upper half the
                // home players celebrate, otherwise the away players do, while the camera follows
                // slowly.
                case 4:
                    {
                        goalTime += dt;
                        this.match.popupTimer -= dt;
                        this.match.refereeActive = false;
                        // Frames below are cells of the 5-wide sheet: (baseRow - 1) * 5 + 1 = 31,
                        // (baseRow - 3) * 5 = 20, (baseRow - 4) * 5 = 15, (baseRow - 2) * 5 + 1 =
                        // 26.
                        int baseRow = 7;
                        this.match.homePlayers[0].reset();
                        this.match.awayPlayers[0].reset();
                        if (this.match.ball.y < this.match.fieldHeight >> 1) {
                            for (int player = 1; player < 4; player++) {
                                this.match.homePlayers[player].flipped = false;
                                this.match.awayPlayers[player].flipped = false;
                                // Home players with energy other than the ball carrier hold frame
                                // 31; the carrier runs towards three quarters of the field width
                                // during the first 3 s.
                                if (player != this.match.carrierIndex && this.match.homePlayers[player].energy > 0) {
                                    this.match.homePlayers[player].frame = (baseRow - 1) * 5 + 1;
                                } else if (this.match.homePlayers[player].energy > 0) {
                                    if (this.match.homePlayers[player].posX < 3 * this.match.fieldWidth / 4 && goalTime < 3000) {
                                        this.match.homePlayers[player].posX += dt >> 1;
                                        this.match.homePlayers[player].posY += dt >> 2;
                                        this.match.homePlayers[player].frame = (baseRow - 3) * 5;
                                        // A 1200 ms cycle: above 800 the runner pauses on frame 31
                                        // and this step's move is undone, 600 to 800 adds 3 to the
                                        // frame, 200 to 400 adds 2. Example: goalTime 700 gives
                                        // 700 % 1200 = 700, so frame 23.
                                        if (goalTime % 1200 > 800) {
                                            this.match.homePlayers[player].frame = (baseRow - 1) * 5 + 1;
                                            this.match.homePlayers[player].posX -= dt >> 1;
                                            this.match.homePlayers[player].posY -= dt >> 2;
                                        } else if (goalTime % 1200 > 600) {
                                            this.match.homePlayers[player].frame += 3;
                                        } else if (goalTime % 1200 < 400 && goalTime % 1200 > 200) {
                                            this.match.homePlayers[player].frame += 2;
                                        }
                                    } else if (this.match.homePlayers[player].posX > 3 * this.match.fieldWidth / 4 && goalTime < 3000) {
                                        this.match.homePlayers[player].posY += dt >> 1;
                                        this.match.homePlayers[player].frame = (baseRow - 4) * 5;
                                        if (goalTime % 1200 > 800) {
                                            this.match.homePlayers[player].frame = (baseRow - 1) * 5 + 1;
                                            this.match.homePlayers[player].posY -= dt >> 1;
                                        } else if (goalTime % 1200 > 600) {
                                            this.match.homePlayers[player].frame += 3;
                                        } else if (goalTime % 1200 < 400 && goalTime % 1200 > 200) {
                                            this.match.homePlayers[player].frame += 2;
                                        }
                                    } else if (goalTime > 3000) {
                                        this.match.homePlayers[player].frame = (baseRow - 2) * 5 + 1;
                                    }
                                }
                                if (this.match.awayPlayers[player].energy > 1) {
                                    this.match.awayPlayers[player].frame = (baseRow - 4) * 5;
                                }
                            }
                            this.match.sortByDepth(dt >> 1);
                            this.match.updateCamera(dt >> 2);
                        } else {
                            for (int player = 1; player < 4; player++) {
                                this.match.homePlayers[player].flipped = false;
                                this.match.awayPlayers[player].flipped = false;
                                if (this.match.homePlayers[player].energy > 0) {
                                    this.match.homePlayers[player].frame = 10;
                                }
                                // Subtracting 4 matches the way paintPlayers numbers away players
                                // 4 to 7.
                                if (player != this.match.carrierIndex - 4 && this.match.awayPlayers[player].energy > 0) {
                                    this.match.awayPlayers[player].frame = (baseRow - 1) * 5 + 1;
                                } else if (this.match.awayPlayers[player].energy > 0) {
                                    this.match.awayPlayers[player].frame = (baseRow - 2) * 5 + 1;
                                }
                            }
                            this.match.updateCamera(dt >> 1);
                        }
                        // the home particle slots are reused as falling confetti
                        for (int piece = 0; piece < 5; piece++) {
                            // Confetti positions are 16.16 fixed point. particleVelX holds each
                            // piece's base x, and the piece sways around it with the sine of its
                            // remaining life.
                            this.match.particleY[0][piece] += this.match.particleVelY[0][piece] * dt;
                            this.match.particleLives[0][piece] -= dt;
                            this.match.particleX[0][piece] = this.match.particleVelX[0][piece] + MatchEngine.sine(this.match.particleLives[0][piece] << 1) * 1000;
                            if (this.match.particleLives[0][piece] < 0) {
                                this.match.particleY[0][piece] = 0;
                                // Respawn: life 1000 to 1999 ms, base x anywhere across the banner
                                // width in 16.16, and a fall speed from 2048 to 4095 units per ms.
                                this.match.particleLives[0][piece] = random() % 1000 + 1000;
                                this.match.particleVelX[0][piece] = random() % goalBanner.getWidth() << 16;
                                this.match.particleVelY[0][piece] = (random() & 0xffff) + 65536 >> 5;
                            }
                        }
                        // The goal phase also ends by itself after GOAL_CELEBRATION_TIME, with the
                        // same kickoff handover as a confirmed goal.
                        if (goalTime > GOAL_CELEBRATION_TIME) {
                            if (this.match.ball.y < this.match.fieldHeight >> 1) {
                                this.match.homeKickoff = false;
                            }
                            this.match.resetPlay();
                            textTimer = 0;
                            nextEvent = 5;
                            goalTime = 0;
                        }
                        this.match.updateCamera(dt);
                        break;
                    }
                default:
                    break;
            }
        } else if (screenMode == 1) {
            updateMenu(dt);
        }
    }

    /**
     * Per-frame menu logic: background animation, the map path and cursor timers, the ending
     * clock, title scrolling, and the slide transition whose outward leg triggers the page action.
     */
    private void updateMenu(int dt) {
        needsRedraw = true;
        updateBackground(dt, 0);
        // The new path only grows on the map page, and not while the first-run text is open.
        if (levelWon && tutorialShowing == 0 && menuState == 3) {
            pathProgress += dt;
        }
        if (pathProgress > 1536) {
            levelWon = false;
            pathProgress = 1536;
            cursorGrow = 0;
        }
        if (!levelWon) {
            cursorGrow += dt;
            if (cursorGrow > 512) {
                cursorGrow = 512;
            }
        }
        if (menuState == 11) {
            endingTime += dt;
        }
        cursorPulse += dt;
        blinkTime += dt;
        if (cursorPulse > 512) {
            cursorPulse = 0;
        }
        if (blinkTime > 768) {
            blinkTime = 0;
        }
        // Multi-line titles cycle: each line takes 1000 ms, and the cycle restarts at 1000 * lines
        // - 500, e.g. 1500 for two lines, half a second after the last line has scrolled in.
        if (titleLines.length > 1) {
            titleScroll += dt;
            if (titleScroll > 1000 * titleLines.length - 500) {
                titleScroll = 0;
            }
        }
        // Slide physics in fixed point: acceleration grows by dt, velocity by accel * dt, position
        // by velocity * dt, and transitionOffset = position >> 15. With 50 ms frames the offset
        // runs 3, 15, 38, 76, 133, 213, 320, 457, 629, so the action fires at the start of the
        // tenth frame.
        if (transition != 0) {
            if (!transitionOut) {
                // Once the slide covers the screen, the page's action runs and the slide turns
                // back, starting again from zero speed.
                if (transitionOffset > 512) {
                    transitionOut = true;
                    transitionAccel = 0;
                    transitionVelocity = 0;
                    switch (menuState) {
                        case 0:
                            if (transition == 1) {
                                if (menuIndex == 0) {
                                    careerMode = true;
                                    showMap();
                                    break;
                                }
                                if (menuIndex == 1) {
                                    careerMode = false;
                                    resumed = false;
                                    // A quick match picks a random level with nonzero status; it
                                    // relies on at least one reached level, which resetProgress
                                    // provides by opening level 0.
                                    do {
                                        currentLevel = random() % 9;
                                    } while (levelStatus[currentLevel] == 0);
                                    selectedLevel = currentLevel;
                                    startMatch();
                                    break;
                                }
                                break;
                            }
                            if (transition == 2) {
                                clearSoftKeys();
                                screenMode = 3;
                                pendingAction = 2;
                            }
                            break;
                        case 3:
                            // Forward from the map opens the briefing for currentLevel: text 70 +
                            // currentLevel with the level name as its argument.
                            if (transition == 1) {
                                setTitle(ResourceManager.getString(45));
                                menuState = 4;
                                textArgs = new String[]{levelNames[currentLevel]};
                                if (currentLevel == 0) {
                                    showText(70);
                                } else if (currentLevel == 1) {
                                    showText(71);
                                } else if (currentLevel == 2) {
                                    showText(72);
                                } else if (currentLevel == 3) {
                                    showText(73);
                                } else if (currentLevel == 4) {
                                    showText(74);
                                } else if (currentLevel == 5) {
                                    showText(75);
                                } else if (currentLevel == 6) {
                                    showText(76);
                                } else if (currentLevel == 7) {
                                    showText(77);
                                } else if (currentLevel == 8) {
                                    showText(78);
                                }
                                setSoftKeys(okCommand, null, backCommand, null);
                                break;
                            }
                            if (transition == 2) {
                                clearSoftKeys();
                                screenMode = 3;
                                pendingAction = 2;
                            }
                            break;
                        case 4:
                            if (transition == 1) {
                                selectedLevel = currentLevel;
                                resumed = false;
                                startMatch();
                                break;
                            }
                            if (transition == 2) {
                                showMap();
                            }
                            break;
                        case 8:
                            // Back from the result page hands over with action 5 and stops the
                            // slide at once.
                            if (transition == 1) {
                                afterResult();
                                break;
                            }
                            if (transition == 2) {
                                clearSoftKeys();
                                pendingAction = 5;
                                transition = 0;
                            }
                            break;
                        case 9:
                            // Forward leads to the high-score screen; fromHighScores lets activate
                            // continue with afterResult afterwards.
                            if (transition == 1) {
                                fromHighScores = true;
                                GameState.setVariable(9, 0);
                                pendingAction = 3;
                                break;
                            }
                            if (transition == 2) {
                                if (offerPending && GameState.offerAvailable) {
                                    menuState = 12;
                                    showText(87);
                                    setTitle(ResourceManager.getString(38));
                                    setSoftKeys(okCommand, null, exitCommand, null);
                                    offerPending = false;
                                    break;
                                }
                                afterResult();
                            }
                            break;
                        case 11:
                            // The first forward starts the animated ending when its images exist;
                            // the next one plays music 105 once and shows the offer page if
                            // available, otherwise returns to the host menu.
                            if (transition == 1) {
                                if (!endingStarted && endingImage != null && skylineImage != null) {
                                    endingStarted = true;
                                    endingTime = 0;
                                    break;
                                }
                                if (!endingMusicPlayed) {
                                    endingMusicPlayed = true;
                                    playMusic(105, -1);
                                }
                                if (GameState.offerAvailable) {
                                    menuState = 12;
                                    showText(87);
                                    setTitle(ResourceManager.getString(38));
                                    setSoftKeys(okCommand, null, exitCommand, null);
                                    offerPending = true;
                                    break;
                                }
                                clearSoftKeys();
                                screenMode = 3;
                                pendingAction = 2;
                            }
                            break;
                        case 12:
                            // The offer page acts only while GameState.offerAvailable; forward
                            // sets variable 9 and selects link 1, back returns to the host menu.
                            if (GameState.offerAvailable) {
                                offerPending = false;
                                if (transition == 1) {
                                    clearSoftKeys();
                                    menuScreen.setClickSource(1);
                                    GameState.setVariable(9, 1);
                                    pendingAction = 1;
                                    break;
                                }
                                if (transition == 2) {
                                    clearSoftKeys();
                                    screenMode = 3;
                                    pendingAction = 2;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                transitionAccel += dt;
                transitionVelocity += transitionAccel * dt;
                transitionPosition += transitionVelocity * dt;
                transitionOffset = transitionPosition >> 15;
            } else {
                // Return leg: the deceleration mirrors the outward motion until the offset drops
                // below 0, which resets every slide field and ends the transition.
                transitionAccel -= dt;
                transitionVelocity += transitionAccel * dt;
                transitionPosition += transitionVelocity * dt;
                transitionOffset = transitionPosition >> 15;
                if (transitionOffset < 0) {
                    transitionAccel = 0;
                    transitionVelocity = 0;
                    transitionOffset = 0;
                    transitionPosition = 0;
                    transition = 0;
                    transitionOut = false;
                }
            }
            needsRedraw = true;
        }
        textTimer += dt;
    }

    /**
     * Handles a soft-key command or, with command null, the key flags set by onKeyPressed, for the
     * current menu page. Input is ignored while a slide runs; otherwise the key flags are cleared
     * after handling.
     */
    public void handleMenuCommand(Command command) {
        if (transition == 0) {
            transitionOut = false;
            switch (menuState) {
                case 0:
                    // On the mode list, select or fire confirms; up and down move within the list
                    // without wrapping; back starts a backward slide.
                    if (command != selectCommand && !firePressed) {
                        if (downPressed) {
                            if (menuIndex < menuItems.length - 1) {
                                menuIndex++;
                            }
                            break;
                        }
                        if (upPressed) {
                            if (menuIndex > 0) {
                                menuIndex--;
                            }
                            break;
                        }
                        if (command == backCommand) {
                            transition = 2;
                        }
                        break;
                    }
                    transition = 1;
                    break;
                case 3:
                    {
                        // tutorial records whether the first-run text was open before this key, so
                        // the key that closes it does not also move the cursor.
                        int tutorial = 0;
                        if (tutorialShowing == 1) {
                            tutorial = 1;
                        }
                        // Without the first-run text and with no path animation, OK or fire enters
                        // a reached level. While the text is open, OK, fire or down after
                        // TEXT_DELAY pages it or, at its end, closes it. Exit backs out in either
                        // case.
                        if (command != okCommand && !firePressed || tutorialShowing != 0 || levelWon) {
                            if (command != okCommand && !firePressed && !downPressed || tutorialShowing != 1 || textTimer <= TEXT_DELAY) {
                                if (command == exitCommand) {
                                    transition = 2;
                                }
                            } else if (MessageBox.isAtEnd()) {
                                tutorialShowing = 0;
                            } else {
                                textTimer = TEXT_SCROLL_DELAY;
                                MessageBox.scroll(1);
                            }
                        } else if (levelStatus[currentLevel] != 0) {
                            transition = 1;
                        }
                        if (tutorial != 0 && upPressed) {
                            textTimer = TEXT_SCROLL_DELAY;
                            MessageBox.scroll(-1);
                        }
                        // Map navigation: up or left go to the previous level, down or right to
                        // the next, within 0 to 8. Unreached levels can be selected but not
                        // entered.
                        if (tutorial == 0) {
                            if (!upPressed && !leftPressed) {
                                if (!downPressed && !rightPressed || currentLevel >= 8) {
                                    break;
                                }
                                currentLevel++;
                                break;
                            }
                            if (currentLevel > 0) {
                                currentLevel--;
                            }
                        }
                        break;
                    }
                case 4:
                case 8:
                case 12:
                    // Text pages: after TEXT_DELAY, OK, fire or down pages the text or, at its
                    // end, confirms with a forward slide; up pages back; back cancels; exit
                    // cancels only on an offer that is still available.
                    if (textTimer > TEXT_DELAY && (command == okCommand || firePressed || downPressed)) {
                        if (MessageBox.isAtEnd()) {
                            transition = 1;
                            break;
                        }
                        textTimer = TEXT_SCROLL_DELAY;
                        MessageBox.scroll(1);
                        break;
                    }
                    if (upPressed) {
                        textTimer = TEXT_SCROLL_DELAY;
                        MessageBox.scroll(-1);
                        break;
                    }
                    if (command == backCommand) {
                        transition = 2;
                        break;
                    }
                    if (command == exitCommand && GameState.offerAvailable) {
                        transition = 2;
                    }
                    break;
                case 9:
                    // The page for menuState 9 confirms with yes or fire after TEXT_DELAY, pages
                    // with up and down at any time, and cancels with no or exit.
                    if (command != yesCommand && !firePressed || textTimer <= TEXT_DELAY) {
                        if (downPressed) {
                            MessageBox.scroll(1);
                            textTimer = TEXT_SCROLL_DELAY;
                            break;
                        }
                        if (upPressed) {
                            MessageBox.scroll(-1);
                            textTimer = TEXT_SCROLL_DELAY;
                            break;
                        }
                        if (command != noCommand && command != exitCommand) {
                            break;
                        }
                        transition = 2;
                        break;
                    }
                    if (MessageBox.isAtEnd()) {
                        transition = 1;
                        clearSoftKeys();
                        break;
                    }
                    MessageBox.scroll(1);
                    textTimer = TEXT_SCROLL_DELAY;
                    break;
                case 11:
                    // Before the animated ending starts, the ending text pages like other text;
                    // once it plays, OK or fire moves on.
                    if (!endingStarted) {
                        if (command != okCommand && !firePressed && !downPressed) {
                            if (upPressed) {
                                MessageBox.scroll(-1);
                                textTimer = TEXT_SCROLL_DELAY;
                            }
                            break;
                        }
                        if (MessageBox.isAtEnd()) {
                            transition = 1;
                            break;
                        }
                        MessageBox.scroll(1);
                        textTimer = TEXT_SCROLL_DELAY;
                        break;
                    }
                    if (command != okCommand && !firePressed) {
                        break;
                    }
                    transition = 1;
                    break;
                default:
                    break;
            }
            upPressed = false;
            downPressed = false;
            leftPressed = false;
            rightPressed = false;
            MessageBox.scroll(0);
            firePressed = false;
            needsRedraw = true;
        }
    }

    /**
     * Opens the text box for a match message: each id maps to one text id, and messages 4, 5, 6
     * and 13 also play jingle 110 once, unless the match was just resumed, and cancel queued
     * music. textTimer restarts unless keepTextTimer was set for this call.
     */
    private void showMessage(int message) {
        if (!keepTextTimer) {
            textTimer = 0;
        }
        keepTextTimer = false;
        this.messageId = message;
        if (message == 0) {
            showText(89);
        } else if (message == 1) {
            showText(90);
        } else if (message == 3) {
            // The first three duel intros use text 95, later ones 96.
            duelIntroCount++;
            if (duelIntroCount <= 3) {
                showText(95);
            } else {
                showText(96);
            }
        } else if (message == 5) {
            if (!resumed) {
                playMusic(110, 1);
            }
            queueMusic(0);
            showText(94);
        } else if (message == 4) {
            if (!resumed) {
                playMusic(110, 1);
            }
            queueMusic(0);
            showText(91);
        } else if (message == 9) {
            showText(98);
        } else if (message == 8) {
            showText(97);
        } else if (message == 10) {
            showText(99);
        } else if (message == 6) {
            if (!resumed) {
                playMusic(110, 1);
            }
            queueMusic(0);
            showText(93);
        } else if (message == 11) {
            showText(100);
        } else if (message == 14) {
            showText(123);
        } else if (message == 13) {
            if (!resumed) {
                playMusic(110, 1);
            }
            queueMusic(0);
            if (match.homePlayers[1].energy <= 0 && match.homePlayers[2].energy <= 0 && match.homePlayers[3].energy <= 0) {
                showText(102);
            } else {
                showText(101);
            }
        }
    }

    /**
     * Shows the career map page. On the first run it also opens text 69 and stores firstRun as 0
     * at once, so that text shows only once.
     */
    private void showMap() {
        tutorialShowing = 0;
        if (firstRun == 1) {
            showText(69);
            tutorialShowing = 1;
            firstRun = 0;
            saveProgress();
        }
        setTitle(ResourceManager.getString(44));
        setSoftKeys(okCommand, null, exitCommand, null);
        menuState = 3;
        // Restarting pathProgress replays the path growth whenever levelWon is set.
        pathProgress = 0;
    }

    /**
     * Chooses where a finished result leads. In the career, the first time level 8 is beaten the
     * ending text (86) and music follow; with level 8 current, beaten and the ending seen, control
     * returns to the host menu; otherwise the map. Quick matches always return to the host menu.
     */
    private void afterResult() {
        if (careerMode) {
            if (levelStatus[8] == 2 && endingSeen == 0) {
                endingSeen = 1;
                MessageBox.hide();
                showText(86);
                soundPlayer.play(111, -1);
                setTitle(ResourceManager.getString(48));
                setSoftKeys(okCommand, null, null, null);
                menuState = 11;
                levelWon = false;
                endingStarted = false;
                endingMusicPlayed = false;
                saveProgress();
            } else if (currentLevel == 8 && levelStatus[8] == 2 && endingSeen == 1) {
                clearSoftKeys();
                screenMode = 3;
                pendingAction = 2;
            } else {
                showMap();
            }
        } else {
            screenMode = 3;
            pendingAction = 2;
        }
    }

    /**
     * Loads and starts a match on currentLevel behind a loading bar. The loading screen (mode 4)
     * repaints at each loadingStep until screenMode becomes 2 near the end. Level data loads
     * before the sprite groups, and loadMatchImages sets hudHeight and the banner position that
     * match painting needs.
     */
    private void startMatch() {
        interrupted = false;
        int steps = this.loadingSteps;
        if (matchImagesLoaded) {
            steps -= 8;
        }
        beginLoading(steps + 1);
        loadingStep();
        matchRunning = false;
        soundPlayer.reset();
        unloadGroup(0);
        loadingStep();
        match.loadLevel(currentLevel);
        loadingStep();
        loadGroup(3);
        loadingStep();
        loadGroup(4);
        loadingStep();
        matchTime = 0;
        frameAccumulator = 0;
        loadMatchImages();
        // updateUnlocks reads currentLevel and levelStatus to decide which players are available
        // in this match.
        updateUnlocks();
        loadingStep();
        // The first match update then runs event 5, the kickoff with its opening message, and
        // starts the level music 400 ms into it.
        nextEvent = 5;
        firstKickoff = true;
        overtime = false;
        finalDuel = false;
        textTimer = 0;
        needsRedraw = true;
        MatchEngine.teamScores[0] = 0;
        MatchEngine.teamScores[1] = 0;
        match.bonusPoints = 0;
        match.totalPoints = 0;
        match.kickCharge = 0;
        hudTimer = 501;
        screenMode = 2;
        needsRedraw = true;
        queueMusic(1);
        resetFrameTimer();
        // If a pause arrived during loading, no pause key is added, and matchActive lets the host
        // menu resume the match.
        if (!interrupted) {
            setSoftKeys(null, null, pauseCommand, pauseIcon);
        } else {
            clearSoftKeys();
            matchActive = true;
        }
    }

    /**
     * Rebuilds the mode list behind a short loading bar and slides it into view.
     */
    private void showMainMenu() {
        screenMode = 3;
        beginLoading(9);
        loadingStep();
        unloadGroup(3);
        loadingStep();
        loadingStep();
        loadGroup(0);
        loadingStep();
        loadingStep();
        // transition 4 with position 16777216 gives an offset of exactly 512 with transitionOut
        // set, so updateMenu only runs the return leg: the list slides back into place and no page
        // action fires.
        transition = 4;
        loadingStep();
        transitionPosition = 16777216;
        transitionOffset = transitionPosition >> 15;
        transitionOut = true;
        setTitle(ResourceManager.getString(43));
        loadingStep();
        setMenuItems(menuItems);
        loadingStep();
        loadingStep();
        setSoftKeys(selectCommand, null, backCommand, null);
        screenMode = 1;
        menuState = 0;
        matchActive = false;
        levelWon = false;
        resetFrameTimer();
    }

    /**
     * Starts overtime: the clock restarts, play resets, and every player of both sides, keepers
     * included, gets full energy 1000.
     */
    private void enterOvertime() {
        matchTime = 0;
        hudTimer = 501;
        match.resetPlay();
        overtime = true;
        for (int player = 0; player < 4; player++) {
            match.homePlayers[player].energy = 1000;
            match.awayPlayers[player].energy = 1000;
        }
    }

    /**
     * Switches to the loading screen for the given number of steps, remembering the mode and match
     * phase. Soft keys are removed unless a paused match is being resumed.
     */
    private void beginLoading(int steps) {
        if (!resumed) {
            clearSoftKeys();
        }
        previousMode = screenMode;
        savedPhase = matchPhase;
        screenMode = 4;
        loadStep = 0;
        this.loadSteps = steps;
        needsRedraw = true;
        loadingDrawn = false;
    }

    /**
     * Advances the bar and repaints at once, but only while the loading screen is active.
     */
    private void loadingStep() {
        if (screenMode == 4) {
            loadStep++;
            ResourceManager.releaseStreams();
            repaintNow();
        }
    }

    /**
     * Wraps each item to the screen width less 16 in the small font; at most nine items fit the
     * slots from loadGroup(0).
     */
    private void setMenuItems(String[] items) {
        int lineWidth = GameMidlet.screenWidth - 16;
        menuCount = items.length;
        menuMaxLines = 1;
        for (int item = 0; item < menuCount; item++) {
            menuLines[item] = MessageBox.wrapLine(items[item], lineWidth, smallFont);
            if (menuLines[item].length > menuMaxLines) {
                menuMaxLines = menuLines[item].length;
            }
        }
    }

    /**
     * Wraps the title to 90% of the screen width in the bold font and restarts its scroll; more
     * than one line makes paintTitle cycle through them.
     */
    private void setTitle(String title) {
        titleScroll = 0;
        titleLines = MessageBox.wrapLine(title, GameMidlet.screenWidth * 9 / 10, boldFont);
    }

    /**
     * Syncs sound with setting variable 3 (0 means on). When sound has just been switched on and
     * no pause interrupted, menu music 105 restarts. The interrupted flag is consumed here and a
     * repaint requested.
     */
    public void updateScreen() {
        boolean wasSoundOn = this.soundOn;
        if (GameState.getVariable(3) == 0) {
            this.soundOn = true;
        } else {
            this.soundOn = false;
        }
        soundPlayer.setEnabled(this.soundOn);
        if (!wasSoundOn && this.soundOn && !interrupted) {
            playMusic(105, -1);
        }
        if (interrupted) {
            interrupted = false;
        }
        GameState.repaint = true;
    }

    /**
     * Runs when the host hands control back. The first call builds the commands and the strings
     * and map coordinates that need loaded resources. The host scene then decides what follows:
     * scene 9 resumes a match or leads to the main menu, the offer page or afterResult, and scene
     * 12 resets progress.
     */
    public void activate() {
        if (!commandsCreated) {
            pauseCommand = new Command(ResourceManager.getString(6), Command.BACK, 1);
            backCommand = new Command(ResourceManager.getString(7), Command.BACK, 1);
            okCommand = new Command(ResourceManager.getString(5), Command.OK, 1);
            selectCommand = new Command(ResourceManager.getString(4), Command.OK, 1);
            // pauseCommand and exitCommand share a label but are separate objects; the handlers
            // compare commands by identity.
            exitCommand = new Command(ResourceManager.getString(6), Command.BACK, 1);
            yesCommand = new Command(ResourceManager.getString(9), Command.OK, 1);
            noCommand = new Command(ResourceManager.getString(10), Command.BACK, 1);
            // String 108 equal to "n" switches the image goal banner off in favour of drawn text.
            if (ResourceManager.getString(108).equals("n")) {
                showBanner = false;
            } else {
                showBanner = true;
            }
            goalText = ResourceManager.getString(103);
            int width = mapImage.getWidth();
            // Example for a 160-pixel map: node 0 sits at (14, 22) and node 8 at (136, 108).
            nodeX = new int[]{9 * width / 100, 33 * width / 100, 33 * width / 100, 51 * width / 100, 51 * width / 100,
                    51 * width / 100, 67 * width / 100, 85 * width / 100, 85 * width / 100};
            nodeY = new int[]{14 * width / 100, 14 * width / 100, 34 * width / 100, 34 * width / 100,
                    47 * width / 100, 57 * width / 100, 57 * width / 100, 57 * width / 100, 68 * width / 100};
            menuItems = new String[]{ResourceManager.getString(49), ResourceManager.getString(50)};
            levelNames = new String[]{ResourceManager.getString(60), ResourceManager.getString(61), ResourceManager.getString(62),
                    ResourceManager.getString(63), ResourceManager.getString(64), ResourceManager.getString(65),
                    ResourceManager.getString(66), ResourceManager.getString(67), ResourceManager.getString(68)};
            commandsCreated = true;
        }
        pendingAction = 0;
        switch (GameState.getCurrentScene()) {
            case 9:
                // A return that followed action 5 does nothing here.
                if (lastAction != 5) {
                    if (offerPending && GameState.offerAvailable) {
                        menuState = 12;
                        showText(87);
                        setTitle(ResourceManager.getString(38));
                        setSoftKeys(okCommand, null, exitCommand, null);
                        offerPending = false;
                        fromHighScores = false;
                        break;
                    }
                    if (!fromHighScores) {
                        // The host menu lists a resume item first when a match is active, so the
                        // main-menu item is at cursor 1; without a match it is at 0.
                        int index = 0;
                        if (matchActive) {
                            index++;
                        }
                        if (GameState.cursor == index) {
                            showMainMenu();
                            break;
                        }
                        // Resume: back to match mode with the pause key, reopening the message
                        // that was showing with the box at full size (textTimer 400) and the saved
                        // music queued again.
                        if (matchActive && GameState.cursor == 0) {
                            selectedLevel = currentLevel;
                            screenMode = 2;
                            setSoftKeys(null, null, pauseCommand, pauseIcon);
                            if (matchPhase == 0) {
                                keepTextTimer = true;
                                showMessage(messageId);
                            }
                            resumed = true;
                            needsRedraw = true;
                            hudTimer = 500;
                            soundPlayer.reset();
                            queueMusic(savedMusic);
                            textTimer = TEXT_DELAY >> 1;
                        }
                        break;
                    }
                    fromHighScores = false;
                    afterResult();
                }
                break;
            // Scene 12 wipes progress and leaves through link 1.
            case 12:
                screenMode = 0;
                resetProgress();
                pendingAction = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Slot 1 is always available. Slot 2 needs level 0 beaten and a later level being played; slot
     * 0 needs level 2 beaten and a level after it.
     */
    private void updateUnlocks() {
        unlockedPlayers[1] = 1;
        if (levelStatus[0] == 2 && currentLevel > 0) {
            unlockedPlayers[2] = 1;
        } else {
            unlockedPlayers[2] = 0;
        }
        if (levelStatus[2] == 2 && currentLevel > 2) {
            unlockedPlayers[0] = 1;
        } else {
            unlockedPlayers[0] = 0;
        }
    }

    /**
     * Restores default progress. Normally only level 0 is open and firstRun is set so the map's
     * first-run text shows; with the engine's cheatMode, levels 0 to 7 are beaten and level 8
     * open. Either way currentLevel returns to 0 and no match is active.
     */
    private void resetProgress() {
        if (match.cheatMode) {
            levelStatus[8] = 1;
            for (int level = 0; level < 8; level++) {
                levelStatus[level] = 2;
            }
            firstRun = 0;
            currentLevel = 0;
            endingSeen = 0;
            saveProgress();
        } else {
            levelStatus[0] = 1;
            for (int level = 1; level < 9; level++) {
                levelStatus[level] = 0;
            }
            firstRun = 1;
            currentLevel = 0;
            endingSeen = 0;
            saveProgress();
        }
        matchActive = false;
        previousMode = 3;
    }

    /**
     * Masks to 24 bits, so results run 0 to 16777215 and are never negative, which keeps % results
     * non-negative for callers; e.g. random() % 9 is always 0 to 8.
     */
    public static int random() {
        return randomGenerator.nextInt() & 0xffffff;
    }

    /**
     * Positions the message box and fills it with text textId. In a match outside a duel the box
     * sits in the upper half below the HUD; elsewhere it fills the space between title and soft
     * keys. Either way it is inset by a sixteenth and moved down by half the speaker image, which
     * is drawn above the box.
     */
    private void showText(int textId) {
        MessageBox.hide();
        speakerTalkTime = 0;
        if (screenMode == 2 && currentEvent != 1) {
            // Example, 176 by 208 screen with HUD 16: boxX 11, boxY = (104 - 16) >> 4 = 5, width
            // 154, height 104 - 10 = 94, then boxY becomes 21 plus half the speaker height.
            boxX = screenWidth >> 4;
            boxY = (GameMidlet.screenHeight >> 1) - hudHeight >> 4;
            boxWidth = GameMidlet.screenWidth - (boxX << 1);
            boxHeight = (screenHeight >> 1) - (boxY << 1);
            boxY += hudHeight;
            boxY += speakerImage.getHeight() / 2;
        } else {
            boxX = screenWidth >> 4;
            int space = screenHeight - titleHeight - softkeyHeight;
            boxY = space >> 4;
            boxWidth = GameMidlet.screenWidth - (boxX << 1);
            boxHeight = space - (boxY << 1);
            boxY += titleHeight;
            boxY += speakerImage.getHeight() / 2;
            boxHeight -= speakerImage.getHeight() / 2;
        }
        // The page for menuState 9 opens the box through MessageBox.showMessage, every other case
        // through showTooltip.
        if (screenMode == 1 && menuState == 9) {
            MessageBox.showMessage(null, "", 1, boxX, boxY, boxWidth, boxHeight, null);
        } else {
            MessageBox.showTooltip(boxX, boxY, boxWidth, boxHeight, 0, 1, new int[]{16777215, -1, -1});
        }
        // In a quick match the first kickoff text is built from several strings around the level
        // name instead of formatting text 89.
        if (textId == 89 && !careerMode) {
            MessageBox.showText(ResourceManager.getString(59) + ResourceManager.getString(105) + ResourceManager.getString(104)
                    + ResourceManager.getString(105) + levelNames[currentLevel] + ResourceManager.getString(105)
                    + ResourceManager.getString(89));
        } else {
            MessageBox.showText(ResourceManager.getFormattedString(textId, textArgs));
        }
    }

    /**
     * Clears all soft keys, then sets up to two; null leaves a side empty.
     */
    private void setSoftKeys(Command left, Image leftIcon, Command right, Image rightIcon) {
        clearSoftKeys();
        if (left != null) {
            canvas.setSoftKey(left, leftIcon);
        }
        if (right != null) {
            canvas.setSoftKey(right, rightIcon);
        }
    }

    /**
     * Removes every command this class uses, so only the keys set afterwards remain.
     */
    private void clearSoftKeys() {
        canvas.removeSoftKey(exitCommand);
        canvas.removeSoftKey(backCommand);
        canvas.removeSoftKey(pauseCommand);
        canvas.removeSoftKey(selectCommand);
        canvas.removeSoftKey(okCommand);
        canvas.removeSoftKey(yesCommand);
        canvas.removeSoftKey(noCommand);
    }

    /**
     * Entry for soft keys and, with null, for key flags. In menus it defers to handleMenuCommand;
     * in a match, pause hands over to the host menu, and in the message, celebration and goal
     * phases confirm keys page through or finish the message.
     */
    public void onCommand(Command command) {
        if (screenMode == 1) {
            if (transition == 0) {
                handleMenuCommand(command);
            }
        } else if (screenMode == 2) {
            if (command == pauseCommand) {
                clearSoftKeys();
                screenMode = 3;
                pendingAction = 2;
                // Clearing soundOn makes updateScreen treat sound as newly switched on when the game
                // returns, so the menu music starts again.
                if (GameState.getVariable(3) == 0) {
                    soundOn = false;
                }
            }
            // Finishing a message sets advanceRequested for processPendingState; in the goal phase
            // it queues the kickoff directly, cutting the celebration short.
            if (matchPhase == 0 || matchPhase == 4 || matchPhase == 3) {
                if (textTimer > TEXT_DELAY && (command == okCommand || firePressed || downPressed)) {
                    if (MessageBox.isAtEnd()) {
                        textTimer = 0;
                        if (matchPhase == 4) {
                            nextEvent = 5;
                            advanceRequested = 0;
                        } else {
                            advanceRequested = 1;
                        }
                    } else {
                        // Paging sets textTimer to 400, so the next page can't be skipped for
                        // another 400 ms.
                        textTimer = TEXT_SCROLL_DELAY;
                        MessageBox.scroll(1);
                        advanceRequested = 0;
                    }
                } else if (upPressed) {
                    textTimer = TEXT_SCROLL_DELAY;
                    MessageBox.scroll(-1);
                }
            }
            upPressed = false;
            downPressed = false;
            firePressed = false;
            needsRedraw = true;
        }
    }

    /**
     * Runs the action queued in pendingAction and clears it: 1 and 2 select host menu links, 3
     * shows the high scores for the current scene.
     */
    public void processAction() {
        if (matchActive) {
            // Flag 8 is 0 while a match is active and 1 otherwise.
            GameState.setFlag(8, 0);
        } else {
            GameState.setFlag(8, 1);
        }
        // Kept so activate can tell which action led back to it.
        lastAction = pendingAction;
        switch (pendingAction) {
            case 1:
                menuScreen.selectLink(1);
                break;
            case 2:
                menuScreen.selectLink(2);
                break;
            case 3:
                highScores.showScores(GameState.getCurrentScene());
                GameState.setScreenKind(2);
                break;
            default:
                break;
        }
        pendingAction = 0;
    }

    /**
     * Draws the pitch in two layers: the base (ground, top wall, lines, props, optional pickups,
     * top goal, optional players) and the overlay (side walls, bottom goal, HUD), which covers
     * anything drawn under it.
     */
    public void paintScene(Graphics graphics, boolean withPlayers, boolean withPickups, boolean overlay) {
        if (!overlay) {
            paintPitch(graphics);
            paintTopWall(graphics);
            paintPitchLines(graphics);
            paintProps(graphics);
            if (withPickups) {
                paintPickups(graphics);
            }
            paintTopGoal(graphics);
            if (withPlayers) {
                paintPlayers(graphics);
            }
        } else {
            paintSides(graphics);
            paintBottomGoal(graphics);
            paintHud(graphics);
        }
    }

    /**
     * Draws the match for the current phase: the live pitch during play, goals and messages over
     * play; the celebration runners after a duel; or the duel screen; then the goal banner and the
     * text box on top. Nothing is drawn until update has set matchRunning after loading.
     */
    public void paintMatch(Graphics graphics) {
        if (matchRunning) {
            // duelEvent marks the duel outcome and timeout messages (events 2, 3 and 4), which
            // show over the duel screen rather than the pitch.
            boolean showTextBox = needsRedraw & matchPhase == 0;
            int duelEvent = (currentEvent == 3 ? 1 : 0) | (currentEvent == 2 ? 1 : 0) | (currentEvent == 4 ? 1 : 0);
            int playing = (matchPhase == 1 ? 1 : 0) | (matchPhase == 4 ? 1 : 0) | (showTextBox && duelEvent == 0 ? 1 : 0);
            if (currentEvent == 2 || currentEvent == 3 || currentEvent == 4) {
                showTextBox = true;
            }
            if (playing != 0) {
                int cameraY = match.viewTopY;
                // With the ball in the lower half, or with the banner off, the camera shakes by -6
                // to +6 pixels between 900 and 1400 ms; the old camera y is restored after
                // drawing.
                if (matchPhase == 4 && (match.ball.y > match.fieldHeight >> 1 || !showBanner)) {
                    int shake = 13;
                    if (goalTime > 900 && goalTime < 1400) {
                        match.viewTopY += random() % shake - (shake >> 1);
                    }
                }
                graphics.setClip(0, hudHeight, GameMidlet.screenWidth, GameMidlet.screenHeight - hudHeight);
                paintScene(graphics, true, true, false);
                paintScene(graphics, true, true, true);
                // The points popup rises one frame height over its life: 1000 ms in the goal
                // phase, starting a frame height higher, 1500 ms otherwise.
                if (match.popupTimer > 0) {
                    if (matchPhase == 4) {
                        drawNumber(graphics, match.pointsAwarded, match.popupX - match.viewLeftX, match.popupY - match.viewTopY - (1000 - match.popupTimer) * frameHeight / 1000 - frameHeight,
                                true);
                    } else {
                        drawNumber(graphics, match.pointsAwarded, match.popupX - match.viewLeftX, match.popupY - match.viewTopY - (1500 - match.popupTimer) * frameHeight / 1500, true);
                    }
                }
                // While a kick is held, the power bar shows the charge out of 2000.
                if (match.kickHeld) {
                    drawPowerBar(graphics, match.kickCharge, 2000);
                }
                match.viewTopY = cameraY;
            } else if (matchPhase != 2 && (!showTextBox || duelEvent == 0)) {
                // Celebration or a plain message: the pitch from the saved duel camera, with two
                // runners carrying a rope and flag across.
                if (matchPhase == 3 || showTextBox && duelEvent == 0) {
                    graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                    match.viewTopY = savedCamY;
                    paintScene(graphics, false, false, false);
                    // The runner image holds three frames side by side.
                    int runnerWidth = runnerImage.getWidth() / 3;
                    // Runner frames cycle 0, 1, 2, 0 every 128 ms, folding step 3 back to 0.
                    int runnerFrame = (celebrationTime >> 7) % 4;
                    if (runnerFrame == 3) {
                        runnerFrame = 0;
                    }
                    int runnerTop = GameMidlet.screenHeight * 2 / 3 - runnerImage.getHeight();
                    int runnerX;
                    // The runners enter from three widths off the left over 2000 ms, stand still
                    // until 3000 ms, then move on by celebrationOffset / 15.
                    if (celebrationTime < 2000) {
                        runnerX = -runnerWidth * 3 + ((screenWidth >> 1) + runnerWidth) * celebrationTime / 2000;
                    } else if (celebrationTime >= 2000 && celebrationTime < 3000) {
                        runnerFrame = 0;
                        runnerX = -runnerWidth * 2 + (screenWidth >> 1);
                    } else {
                        runnerX = -runnerWidth * 2 + (screenWidth >> 1) + celebrationOffset / 15;
                    }
                    int spacing = runnerWidth + flagImage.getWidth();
                    int drawX = runnerX + (celebrationX / 15 - (screenWidth >> 1)) - match.viewLeftX;
                    if (celebrationTime < 3000) {
                        // Until 3000 ms a duelist is shown at the centre: the home one when
                        // duelWon is false, the away one otherwise.
                        if (!duelWon) {
                            int duelist = match.selectedPlayers[0];
                            drawPlayer(graphics, match.homePlayers[duelist].frame, GameMidlet.screenWidth >> 1, runnerTop + runnerImage.getHeight(), match.homePlayers[duelist].flipped, 1,
                                    match.homePlayers[duelist].energy, true, duelist > 1);
                        } else {
                            int duelist = match.selectedPlayers[1];
                            drawPlayer(graphics, match.awayPlayers[duelist].frame, GameMidlet.screenWidth >> 1, runnerTop + runnerImage.getHeight(), match.awayPlayers[duelist].flipped, 2,
                                    match.awayPlayers[duelist].energy, true, duelist > 2 || duelist == 2 && match.awayPlayers[2].speed > 64);
                        }
                    }
                    // The right 38 pixels stay clear of the runners and rope.
                    int clipRight = screenWidth - 38;
                    int ropeY = runnerTop + (runnerImage.getHeight() >> 1);
                    graphics.setClip(0, 0, clipRight, screenHeight);
                    graphics.setColor(8947848);
                    graphics.fillRect(drawX + (runnerWidth >> 1), ropeY - 4, spacing, 4);
                    graphics.setColor(0);
                    graphics.fillRect(drawX + (runnerWidth >> 1), ropeY - 5, spacing, 1);
                    int runnerY = ropeY - (runnerImage.getHeight() >> 1);
                    // Two runners spaced by one runner width plus the flag width, each clipped to
                    // its cell and to the screen.
                    for (int runner = 0; runner < 2; runner++) {
                        int clipWidth = runnerWidth;
                        int clipX = drawX;
                        if (drawX + runnerWidth > clipRight) {
                            clipWidth = clipRight - drawX;
                        }
                        if (drawX < 0) {
                            clipX = 0;
                            clipWidth = runnerWidth + drawX;
                        }
                        if (drawX < clipRight && drawX + runnerWidth > 0) {
                            graphics.setClip(0, hudHeight, clipRight, screenHeight - hudHeight);
                            graphics.drawImage(shadowImage, drawX + (runnerWidth >> 1), runnerY + runnerImage.getHeight() - (shadowImage.getHeight() >> 1), 17);
                            graphics.setClip(clipX, runnerY, clipWidth, runnerImage.getHeight());
                            graphics.drawImage(runnerImage, drawX - runnerFrame * runnerWidth, runnerY, 20);
                        }
                        drawX += spacing;
                    }
                    int flagX = drawX - spacing * 2;
                    int flagY = runnerY + (runnerImage.getHeight() >> 1);
                    graphics.setClip(0, 0, clipRight, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(flagX + (runnerWidth >> 1), flagY, spacing, 2);
                    // After 3000 ms the flag appears, switching between the upper and lower half
                    // of its image every 200 ms.
                    if (celebrationTime >= 3000) {
                        flagY += 5;
                        int flagTop = flagY - flagImage.getHeight() / 2;
                        graphics.setClip(0, flagTop, clipRight, flagImage.getHeight() / 2);
                        graphics.drawImage(flagImage, flagX + runnerWidth, flagTop - celebrationTime / 200 % 2 * flagImage.getHeight() / 2, 20);
                    }
                    if (duelWon && match.popupTimer > 0) {
                        drawNumber(graphics, match.pointsAwarded, screenWidth >> 1, (screenHeight >> 1) - (1000 - match.popupTimer) * frameHeight / 1000, true);
                    }
                    hudTimer = 500;
                    paintScene(graphics, false, false, true);
                    needsRedraw = false;
                }
            } else {
                // Duel screen: pitch from the saved camera, the duel box, then the home duelist's
                // power bar, out of 400 while sliding (state 4) and the charge out of 1500
                // otherwise, until the box starts closing.
                graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                match.viewLeftX = savedCamX;
                match.viewTopY = savedCamY;
                hudTimer = 500;
                paintScene(graphics, false, false, false);
                duelStarted = false;
                paintScene(graphics, false, false, true);
                paintDuel(graphics);
                if (duelEndTime < 2250 && timeoutTime <= 0) {
                    if (match.states[0] == 4) {
                        drawPowerBar(graphics, match.slideTimers[0], 400);
                    } else {
                        drawPowerBar(graphics, match.chargeTimers[0], 1500);
                    }
                }
            }
            // Goal overlay: the banner slices or plain text, with confetti once the banner has
            // landed.
            if (matchPhase == 4) {
                needsRedraw = false;
                if (showBanner) {
                    graphics.setClip(0, hudHeight, screenWidth, screenHeight - hudHeight);
                    // Confetti starts after 900 ms with the ball in the lower half and after 1500
                    // ms in the upper half, drawn from the flier image in cells a quarter of the
                    // plane image's width.
                    if (match.ball.y > match.fieldHeight >> 1 && goalTime > 900 || match.ball.y < match.fieldHeight >> 1 && goalTime > 1500) {
                        int confettiWidth = 0;
                        if (planeImage != null) {
                            confettiWidth = planeImage.getWidth() / 4;
                        }
                        for (int piece = 0; piece < 5; piece++) {
                            int pieceX = bannerX + (match.particleX[0][piece] >> 16);
                            int pieceY = this.bannerY + (match.particleY[0][piece] >> 16);
                            if (pieceY > hudHeight) {
                                int pieceFrame = match.particleLives[0][piece] / 40 % 4;
                                if (birdImage != null) {
                                    graphics.setClip(pieceX, pieceY, confettiWidth, birdImage.getHeight());
                                    graphics.drawImage(birdImage, pieceX - pieceFrame * confettiWidth, pieceY, 20);
                                }
                            }
                        }
                    }
                    int letterX = bannerX;
                    int bannerTop = this.bannerY;
                    // The banner is cut into four column slices, 23, 23, 22 and 40 pixels wide
                    // from offsets 0, 22, 44 and 66, that move separately.
                    for (int letter = 0; letter < 4; letter++) {
                        int startX = letterX;
                        int offsetY = 0;
                        // Ball in the upper half: each slice drops in 200 ms after the previous
                        // one, then bobs on a cosine wave.
                        if (match.ball.y < match.fieldHeight >> 1) {
                            int delay = -letter * 200 + goalTime;
                            if (delay < 0) {
                                delay = 0;
                            }
                            if (goalTime < 900 + letter * 200) {
                                offsetY += -MatchEngine.cosine(delay) * screenHeight * 5 / 4000;
                            } else {
                                offsetY += MatchEngine.cosine(goalTime * 3 - letter * 200) * 30 / 1000;
                            }
                        }
                        int clipX;
                        int clipWidth;
                        if (letter == 0) {
                            clipX = letterX;
                            clipWidth = 23;
                        } else if (letter == 1) {
                            clipX = letterX + 22;
                            clipWidth = 23;
                        } else if (letter == 2) {
                            clipX = letterX + 44;
                            clipWidth = 22;
                        } else {
                            clipX = letterX + 66;
                            clipWidth = 40;
                        }
                        if (letterX < startX) {
                            letterX = startX;
                        }
                        // Ball in the lower half: all slices drop together, then shake by -3 to +2
                        // pixels until 1400 ms and rest.
                        if (match.ball.y > match.fieldHeight >> 1) {
                            offsetY += -MatchEngine.cosine(goalTime) * screenHeight * 5 / 4000;
                            if (match.ball.y > match.fieldHeight >> 1 && goalTime > 900) {
                                if (goalTime < 1400) {
                                    offsetY = random() % 6 - 3;
                                } else {
                                    offsetY = 0;
                                }
                            }
                        }
                        int drawY = bannerTop + offsetY;
                        // Slices are clipped to stay below the HUD.
                        if (drawY + goalBanner.getHeight() >= hudHeight) {
                            int clipY = drawY;
                            int height = goalBanner.getHeight();
                            if (drawY < hudHeight) {
                                height -= hudHeight - drawY;
                                clipY = hudHeight;
                            }
                            graphics.setClip(clipX, clipY, clipWidth, height);
                            graphics.drawImage(goalBanner, letterX, drawY, 20);
                        }
                    }
                } else {
                    // Text fallback: goalText in the large font with a one-pixel black outline,
                    // dropping in over 900 ms and shaking until 1400 ms.
                    graphics.setClip(0, hudHeight, screenWidth, screenHeight - hudHeight);
                    graphics.setFont(bigFont);
                    int textX = screenWidth >> 1;
                    int textY = (screenHeight >> 1) - (bigFont.getHeight() >> 1);
                    if (goalTime <= 900) {
                        textY += -MatchEngine.cosine(goalTime) * screenHeight * 3 / 4000;
                    }
                    if (goalTime > 900 && goalTime < 1400) {
                        textY += random() % 6 - 3;
                    }
                    graphics.setColor(0);
                    graphics.drawString(goalText, textX - 1, textY, 17);
                    graphics.drawString(goalText, textX + 1, textY, 17);
                    graphics.drawString(goalText, textX, textY - 1, 17);
                    graphics.drawString(goalText, textX, textY + 1, 17);
                    graphics.setColor(16777215);
                    graphics.drawString(goalText, textX, textY, 17);
                }
            }
            // Static message screens clear needsRedraw after drawing the box, so they are not
            // repainted until something changes; during play the pitch is redrawn every frame
            // anyway.
            if (showTextBox && screenMode != 4) {
                paintTextBox(graphics);
                if (playing == 0) {
                    needsRedraw = false;
                }
            }
        }
    }

    /**
     * Picks the head image and its offset from the body for a body pose. Poses 3 to 5 use head
     * frame 1; style 1 shifts that frame one pixel right and style 2 one left. paintDuel passes 1
     * or 3 for home and 2 or 0 for away, depending on injury.
     */
    private void setHeadPose(int style, int pose) {
        headFrame = 0;
        if (pose == 3 || pose == 4 || pose == 5) {
            headFrame = 1;
        }
        switch (pose) {
            case 0:
                headOffsetX = 17;
                headOffsetY = 6;
                break;
            case 1:
                headOffsetX = 20;
                headOffsetY = 0;
                break;
            case 2:
                headOffsetX = 31;
                headOffsetY = 1;
                break;
            case 3:
                headOffsetX = 14;
                headOffsetY = 2;
                break;
            case 4:
                headOffsetX = 30;
                headOffsetY = 0;
                break;
            case 5:
                headOffsetX = 5;
                headOffsetY = 0;
                break;
            case 6:
                headOffsetX = 24;
                headOffsetY = 0;
                break;
            default:
                break;
        }
        if (style == 1 && headFrame == 1) {
            headOffsetX++;
        }
        if (style == 2 && headFrame == 1) {
            headOffsetX--;
        }
    }

    /**
     * Horizontal anchor of a duelist: x = centre - (reach - sway + offset) for home and centre +
     * (reach - sway + offset) for away, where reach is 1.5 pose widths, so a larger offset puts
     * the duelist further from the centre.
     */
    private int duelPlayerX(int duelist) {
        int side = duelist;
        int reach = duelPoses[0].getWidth() * 3 / 2;
        int centerX = GameMidlet.screenWidth >> 1;
        int base = 0;
        int offset;
        if (match.energies[side] <= 0) {
            // A knocked-out duelist slides out once duelEndTime passes 1500: ((t - 1500) * t * 8)
            // / 3000, e.g. 2666 at t = 2000, which gives about 0.89 of the reach.
            int fallen = ((duelEndTime - 1500) * duelEndTime << 3) / 3000;
            if (fallen < 0) {
                fallen = 0;
            }
            offset = base + fallen * reach / 3000;
        } else {
            // The knockback and the fall use a 0..3000 range mapped onto a reach of 1.5 pose widths.
            offset = match.knockbacks[side] * reach / 3000;
            if (match.states[side] == 2) {
                // Wind-up (state 2) subtracts (1500 - windUpTimers) / 1500 of a quarter reach.
                offset -= ((1500 - match.windUpTimers[side]) * reach >> 2) / 1500;
            }
            // A slide (state 4) adds up to a quarter reach, peaking at slideTimers 200 and back to
            // none at 400.
            if (match.states[side] == 4 && match.slideTimers[side] < 400) {
                if (match.slideTimers[side] < 200) {
                    offset += match.slideTimers[side] * reach / 400 >> 1;
                } else {
                    offset += (reach >> 1) - (match.slideTimers[side] - 200) * reach / 400 >> 1;
                }
            }
            if (match.states[side] == 5) {
                offset -= poseWidth / 5;
            }
        }
        // The winner is pulled back by an eighth of the loser's slide.
        if (match.energies[side ^ 1] <= 0) {
            int fallen = ((duelEndTime - 1500) * duelEndTime << 3) / 3000;
            if (fallen < 0) {
                fallen = 0;
            }
            offset -= (fallen * reach >> 3) / 3000;
        }
        if (match.animFrames[side] == 1) {
            offset -= duelPoses[1].getWidth() / 4;
        }
        int x;
        if (side == 0) {
            x = centerX - (reach - match.swayOffsets[side] + offset);
        } else {
            x = centerX + (reach - match.swayOffsets[side] + offset);
        }
        return x;
    }

    /**
     * Baseline 52 pixels below the centre, the half-height paintDuel gives its box, moved by sway.
     */
    private int duelPlayerY(int duelist) {
        return (GameMidlet.screenHeight >> 1) + 52 + match.swayOffsets[duelist];
    }

    /**
     * Draws the duel box: a 176-pixel-wide frame around the centre with a 170 by 98 clip, energy
     * bars, both duelists with heads and overlays, then hit effects and particles. Once the duel
     * ends or times out, the box shrinks away between 2250 and 3000 ms.
     */
    public void paintDuel(Graphics graphics) {
        int margin = 22;
        int barOffset = 10;
        int poseHeight = duelPoses[0].getHeight();
        int boxLeft = (GameMidlet.screenWidth >> 1) - 88;
        int boxTop = (GameMidlet.screenHeight >> 1) - 52;
        int clipX = boxLeft + 3;
        int clipY = boxTop + 3;
        int clipWidth = 170;
        int clipHeight = 98;
        int endTime = StreetSoccerII.duelEndTime;
        if (currentEvent == 4) {
            endTime = timeoutTime + 2250;
        }
        // Example: endTime 2625 leaves 375 of 750 ms, so the clip is 85 by 49, centred.
        if (endTime > 2250) {
            int shrinkTime = 750;
            int remaining = 3000 - endTime;
            clipWidth = clipWidth * remaining / shrinkTime;
            clipHeight = clipHeight * remaining / shrinkTime;
            clipX = (GameMidlet.screenWidth >> 1) - (clipWidth >> 1);
            clipY = (GameMidlet.screenHeight >> 1) - (clipHeight >> 1);
        }
        int barY = barOffset + boxTop;
        if (endTime < 3000) {
            graphics.setClip(clipX - 3, clipY - 3, clipWidth + 6, clipHeight + 6);
            // A skyline narrower than 166 pixels is not used as a backdrop.
            if (skylineImage == null || skylineImage.getWidth() >= 166) {
                if (skylineImage != null) {
                    graphics.drawImage(skylineImage, boxLeft, boxTop, 20);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(clipX - 3, clipY - 3, clipWidth + 6, clipHeight + 6);
                }
            }
            graphics.setColor(0);
            graphics.drawRect(clipX - 3, clipY - 3, clipWidth + 5, clipHeight + 5);
            graphics.setColor(8785);
            graphics.drawRect(clipX - 2, clipY - 2, clipWidth + 3, clipHeight + 3);
            graphics.drawRect(clipX - 1, clipY - 1, clipWidth + 1, clipHeight + 1);
        }
        if (clipWidth <= 0) {
            clipWidth = 1;
        }
        if (clipHeight <= 0) {
            clipHeight = 1;
        }
        if (match.popupTimer > 0 && endTime < 2250) {
            int popupX = duelPlayerX(1) - duelPoses[0].getWidth() * 4 / 5;
            int popupY = GameMidlet.screenHeight >> 1;
            drawNumber(graphics, match.pointsAwarded, popupX, popupY - poseHeight / 3 - (1000 - match.popupTimer) * 22 / 1000, false);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // As the duel ends, four alternating quarter arcs grow to the screen width and turn once
        // per 3000 ms.
        for (int quarter = 0; quarter < 4; quarter++) {
            if ((quarter & 1) == 0) {
                graphics.setColor(539013);
            } else {
                graphics.setColor(27837);
            }
            int radius = StreetSoccerII.duelEndTime * screenWidth / 3000;
            graphics.fillArc((screenWidth >> 1) - radius, (screenHeight >> 1) - radius, radius << 1, radius << 1,
                    quarter * 90 + StreetSoccerII.duelEndTime * 360 / 3000, 90);
        }
        int barWidth = 54;
        if (screenWidth < 140) {
            barWidth = (screenWidth >> 1) - 15;
        }
        int barHeight = 6;
        if (!finalDuel && endTime < 2250) {
            // Countdown in whole seconds: (20999 - duelTime) / 1000, e.g. 20 at the start and 15
            // at 5500 ms.
            drawNumber(graphics, (20999 - match.duelTime) / 1000, GameMidlet.screenWidth >> 1, barY + (barHeight >> 1), true);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        for (int side = 1; side >= 0; side--) {
            int duelist = side;
            // draw the attacking player last so it overlaps the other one
            if ((match.states[1] == 3 || match.states[1] == 4) && match.states[0] != 3 && match.states[0] != 4) {
                if (side == 1) {
                    duelist = 0;
                } else {
                    duelist = 1;
                }
            }
            int barX = Math.max(margin + boxLeft, 5);
            if (duelist == 1) {
                // The away bar sits right of the box centre and at least 5 pixels inside the
                // screen edge.
                barX = Math.min(boxLeft + 176 - margin - barWidth, screenWidth - barWidth - 5);
            }
            graphics.setColor(0);
            graphics.fillRect(barX - 1, barY - 1, barWidth + 2, barHeight + 2);
            // Bar colour by energy out of 1000: red below 333, yellow below 666, otherwise green.
            if (match.energies[duelist] < 333) {
                graphics.setColor(16711680);
            } else if (match.energies[duelist] < 666) {
                graphics.setColor(16776960);
            } else {
                graphics.setColor(65280);
            }
            // Small player icons beside the bars, frames 20 and 24, shown until the box starts
            // closing.
            if (endTime < 2250) {
                if (duelist == 0) {
                    boolean hurt = match.homePlayers[match.selectedPlayers[0]].state == 3;
                    boolean tired = match.homePlayers[match.selectedPlayers[0]].state == 2;
                    drawPlayer(graphics, 20, barX - 7, barY + frameHeight / 2 - 5, false, 1, 0, true, hurt | tired);
                } else {
                    boolean alternate = match.awayPlayers[match.selectedPlayers[1]].state == 3 | match.awayPlayers[match.selectedPlayers[1]].state == 2;
                    drawPlayer(graphics, 24, barX + barWidth + 7, barY + frameHeight / 2 - 5, true, 2, 0, false, alternate);
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // The home bar fills from the left and the away bar from the right; energy 500 on a
            // 54-pixel bar gives 27 pixels.
            if (duelist == 0) {
                graphics.fillRect(barX, barY, match.energies[duelist] * barWidth / 1000, barHeight);
            } else {
                graphics.fillRect(barX + barWidth - match.energies[duelist] * barWidth / 1000, barY, match.energies[duelist] * barWidth / 1000, barHeight);
            }
            int poseX = duelPlayerX(duelist);
            int poseY = duelPlayerY(duelist);
            int pose = match.animFrames[duelist];
            int injured = 0;
            if (duelist == 0) {
                if (match.homePlayers[match.selectedPlayers[0]].state == 3 || match.homePlayers[match.selectedPlayers[0]].state == 2) {
                    injured = 1;
                }
                if (injured != 0) {
                    setHeadPose(3, pose);
                } else {
                    setHeadPose(1, pose);
                }
            } else {
                if (match.awayPlayers[match.selectedPlayers[1]].state == 3 || match.awayPlayers[match.selectedPlayers[1]].state == 2) {
                    injured = 1;
                }
                if (injured != 0) {
                    setHeadPose(0, pose);
                } else {
                    setHeadPose(2, pose);
                }
            }
            // Away heads mirror their offsets, because the away body is drawn flipped.
            if (duelist == 1) {
                headOffsetX = -headOffsetX;
            }
            if (duelist == 0) {
                Image head;
                if (injured != 0) {
                    head = homeHeadsAlt[headFrame];
                } else {
                    head = homeHeads[headFrame];
                }
                graphics.drawImage(head, poseX + headOffsetX, poseY - duelPoses[pose].getHeight() + headOffsetY, 36);
            } else if (duelist == 1) {
                Image head;
                if (injured != 0) {
                    head = awayHeadsAlt[headFrame];
                } else {
                    head = awayHeads[headFrame];
                }
                graphics.drawImage(head, poseX + headOffsetX, poseY - duelPoses[pose].getHeight() + headOffsetY, 40);
            }
            if (duelist == 0) {
                graphics.drawImage(duelPoses[pose], poseX, poseY, 36);
            } else if (duelist == 1) {
                // Mirrored, so the away duelist faces left.
                DirectUtils.getDirectGraphics(graphics).drawImage(duelPoses[pose], poseX, poseY, 40, DirectGraphics.FLIP_HORIZONTAL);
            }
            // Per-pose offsets place the overlay on the mirrored away body.
            if (duelist == 1 && showOverlay == 1) {
                int overlayX = poseX;
                int overlayY = poseY;
                switch (pose) {
                    case 0:
                        overlayX -= 16;
                        overlayY += 7;
                        break;
                    case 1:
                        overlayX -= 17;
                        overlayY += 0;
                        break;
                    case 2:
                        overlayX -= 30;
                        overlayY--;
                        break;
                    case 3:
                        overlayX -= 13;
                        overlayY++;
                        break;
                    case 4:
                        overlayX -= 31;
                        overlayY += 0;
                        break;
                    case 5:
                        overlayX -= 6;
                        overlayY--;
                        break;
                    case 6:
                        overlayX -= 22;
                        overlayY -= 2;
                        break;
                    default:
                        break;
                }
                graphics.drawImage(awayOverlays[pose], overlayX, overlayY - duelPoses[pose].getHeight(), 24);
            }
        }
        // Effects pass: for each side, find the point effects come from relative to the body pose,
        // then draw flashes, impacts, hits, shots and particles while duelEndTime is at most 1500.
        for (int side = 1; side >= 0; side--) {
            int poseX = duelPlayerX(side);
            int effectY = duelPlayerY(side);
            int reach = 0;
            if (match.states[side] == 3) {
                if (match.chargeAmounts[side] <= 200) {
                    reach += duelPoses[6].getWidth();
                    effectY -= duelPoses[6].getHeight() * 5 / 6;
                } else {
                    int range = duelPoses[4].getWidth() - poseHalfWidth;
                    reach += duelPoses[4].getWidth();
                    effectY -= duelPoses[2].getHeight() * 5 / 6;
                    // The charged attack (charge above 200) moves its effect point outwards during
                    // its first 100 ms.
                    if (match.stateTimers[side] < 100) {
                        reach -= (100 - match.stateTimers[side]) * range / 100;
                    }
                }
            }
            if (match.states[side] == 4) {
                reach += duelPoses[3].getWidth() * 7 / 8;
                effectY -= duelPoses[3].getHeight() * 4 / 5;
            }
            if (match.states[side] == 1) {
                reach += poseHalfWidth;
                effectY -= duelPoses[2].getHeight() * 6 / 7;
            }
            int effectX;
            if (side == 0) {
                effectX = poseX + reach;
            } else {
                effectX = poseX - reach;
            }
            if ((match.states[side] == 3 && !match.missedFlags[side] && match.stateTimers[side] >= 100 || match.states[side] == 4 && match.slideTimers[side] >= 400)
                    && StreetSoccerII.duelEndTime <= 1500) {
                if (match.animFrames[side] != 6 && match.animFrames[side] != 3) {
                    if (match.animFrames[side] == 4) {
                        if (side == 0) {
                            graphics.drawImage(impactImage, effectX, effectY, 10);
                        } else if (side == 1) {
                            DirectUtils.getDirectGraphics(graphics).drawImage(impactImage, effectX, effectY, 6, DirectGraphics.FLIP_HORIZONTAL);
                        }
                    }
                } else if (side == 0) {
                    graphics.drawImage(flashImage, effectX, effectY, 24);
                } else if (side == 1) {
                    DirectUtils.getDirectGraphics(graphics).drawImage(flashImage, effectX, effectY, 20, DirectGraphics.FLIP_HORIZONTAL);
                }
                if (match.states[side] != 1 && (match.states[side] != 3 || match.chargeAmounts[side] <= 200 || match.stateTimers[side] >= 100)) {
                    if (match.hitFlags[side]) {
                        graphics.drawImage(hitImage, effectX, effectY, 3);
                    }
                    if (match.shotFlags[side]) {
                        // Charged shot: from 100 to 250 ms the shot image moves 2/5 of the beam
                        // width; later the beam moves 3/5 of its width per 150 ms. A slide shows
                        // the shot image until 600 ms, then the beam moving 3/5 per 200 ms.
                        if (match.states[side] == 3) {
                            if (match.stateTimers[side] >= 100 && match.stateTimers[side] < 250) {
                                int beamOffset = (match.stateTimers[side] - 100) * beamImage.getWidth() * 2 / 5 / 150;
                                if (side == 0) {
                                    graphics.drawImage(shotImage, beamOffset + effectX, effectY, 36);
                                } else {
                                    DirectUtils.getDirectGraphics(graphics).drawImage(shotImage, -beamOffset + effectX, effectY, 40, DirectGraphics.FLIP_HORIZONTAL);
                                }
                            } else {
                                int beamOffset = (match.stateTimers[side] - 250) * beamImage.getWidth() * 3 / 5 / 150;
                                if (side == 0) {
                                    graphics.drawImage(beamImage, beamOffset + effectX, effectY - (shotImage.getHeight() >> 1), 36);
                                } else {
                                    DirectUtils.getDirectGraphics(graphics)
                                            .drawImage(beamImage, -beamOffset + effectX, effectY - (shotImage.getHeight() >> 1), 40, DirectGraphics.FLIP_HORIZONTAL);
                                }
                            }
                        } else if (match.slideTimers[side] < 600) {
                            if (side == 0) {
                                graphics.drawImage(shotImage, effectX, effectY, 36);
                            } else {
                                DirectUtils.getDirectGraphics(graphics).drawImage(shotImage, effectX, effectY, 40, DirectGraphics.FLIP_HORIZONTAL);
                            }
                        } else {
                            int beamOffset = (match.slideTimers[side] - 600) * beamImage.getWidth() * 3 / 5 / 200;
                            if (side == 0) {
                                graphics.drawImage(beamImage, beamOffset + effectX, effectY - (shotImage.getHeight() >> 1), 36);
                            } else {
                                DirectUtils.getDirectGraphics(graphics)
                                        .drawImage(beamImage, -beamOffset + effectX, effectY - (shotImage.getHeight() >> 1), 40, DirectGraphics.FLIP_HORIZONTAL);
                            }
                        }
                    }
                }
                // Particles are drawn only while alive and inside the duel clip.
                if (match.energies[side] > 0) {
                    for (int particle = 0; particle < match.particleCounts[side]; particle++) {
                        int particleX = effectX + (match.particleX[side][particle] >> 16);
                        int particleY = effectY + (match.particleY[side][particle] >> 16);
                        int particleFrame = match.particleLives[side][particle] / 40 % 3;
                        Image image;
                        if (match.particleKinds[side][particle] == 0) {
                            image = sparkImage;
                        } else if (match.particleKinds[side][particle] == 1) {
                            image = starImage;
                        } else {
                            image = smokeImage;
                        }
                        int width = image.getWidth();
                        int height = image.getHeight();
                        if (particleX < clipX + clipWidth && particleX - width >= clipX && particleY < clipY + clipHeight && particleY - height >= clipY
                                && match.particleLives[side][particle] > 0) {
                            graphics.drawImage(image, particleX, particleY, 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws value with digit cells from the small (10 cells) or large (12 cells) sheet, centred on
     * (x, y), up to six digits. The number is skipped entirely unless it lies fully on screen
     * below the HUD.
     */
    public void drawNumber(Graphics graphics, int value, int x, int y, boolean large) {
        Image digits;
        int digitWidth;
        if (!large) {
            digits = this.smallDigits;
            digitWidth = digits.getWidth() / 10;
        } else {
            digits = largeDigits;
            digitWidth = digits.getWidth() / 12;
        }
        int height = digits.getHeight();
        int digitCount = 1;
        int limit = 10;
        int count = 0;
        // Example: 1950 stops at limit 10000 with four digits, so divisor starts at 1000 and the
        // cells 1, 9, 5, 0 follow.
        for (; count < 5 && value >= limit; limit *= 10, count++) {
            digitCount++;
        }
        int divisor = limit / 10;
        int left = x - (digitCount * digitWidth >> 1);
        int top = y - (height >> 1);
        if (top > hudHeight && top + height <= screenHeight && left >= 0 && left + digitWidth * digitCount <= screenWidth) {
            int digitX = left;
            for (int digit = 0; digit < digitCount; digit++) {
                if (digitX < GameMidlet.screenWidth) {
                    int digitValue = value / divisor % 10;
                    graphics.setClip(digitX, top, digitWidth, height);
                    graphics.drawImage(digits, digitX - digitValue * digitWidth, top, 20);
                }
                divisor /= 10;
                digitX += digitWidth;
            }
            return;
        }
    }

    /**
     * Tiles grass over the view, then draws the side and top lines and the field markings. Tiling
     * starts at world (-38, -100) so grass also covers the area beyond the field edges.
     */
    public void paintPitch(Graphics graphics) {
        Image grass;
        Image line;
        if (match.stadium == 1) {
            grass = this.stadium1Grass;
            line = this.stadium1Line;
        } else if (match.stadium == 2) {
            grass = stadium2Grass;
            line = stadium2Line;
        } else {
            grass = stadium3Grass;
            line = stadium3Line;
        }
        int row = (100 + match.viewTopY) / grass.getHeight();
        int tileY = -100 + row * grass.getHeight();
        // Successive grass rows start 19 pixels apart, alternating by row parity, so the pattern
        // stays fixed to the world as the camera moves.
        int offset = row & 1;
        int column = (38 + match.viewLeftX) / grass.getWidth();
        for (; tileY < match.viewTopY + screenHeight; tileY += grass.getHeight()) {
            offset ^= 1;
            for (int x = (2 + offset) * -19 + column * grass.getWidth(); x < match.viewLeftX + screenWidth; x += grass.getWidth()) {
                graphics.drawImage(grass, x - match.viewLeftX, tileY - match.viewTopY, 20);
            }
        }
        if (match.viewLeftX < line.getWidth()) {
            for (int y = -100; y < 200 + match.fieldRows; y += line.getHeight()) {
                graphics.drawImage(line, -sideWidth / 2 - match.viewLeftX, y - match.viewTopY, 20);
            }
        }
        if (match.viewTopY < 35) {
            for (int x = -(sideWidth >> 1); x < 76 + match.fieldColumns; x += line.getWidth()) {
                graphics.drawImage(line, x - match.viewLeftX, 0 - match.viewTopY, 36);
            }
        }
        // Halfway line three pixels high and the outer boundary, then darker strips along the left
        // part of the boundary and halfway line.
        graphics.setColor(13684944);
        graphics.fillRect(2 - match.viewLeftX, match.fieldRows / 2 - match.viewTopY - 1, match.fieldColumns - 4, 3);
        graphics.drawRect(2 - match.viewLeftX, 0 - match.viewTopY - 1, match.fieldColumns - 1 - 4, match.fieldRows + 1);
        graphics.setColor(9474192);
        graphics.fillRect(2 - match.viewLeftX, match.fieldRows / 2 - match.viewTopY - 1, line.getWidth() - sideWidth / 2 - 2, 3);
        graphics.fillRect(2 - match.viewLeftX, -1 - match.viewTopY, 1, match.fieldRows + 1);
        graphics.fillRect(2 - match.viewLeftX, -1 - match.viewTopY, line.getWidth() - sideWidth / 2 - 2, 1);
        graphics.fillRect(2 - match.viewLeftX, match.fieldRows - match.viewTopY, line.getWidth() - sideWidth / 2 - 2, 1);
    }

    /**
     * Draws the wall row at world y -100 only when the view reaches within wallHeight of it,
     * tiling a screen width plus two tiles aligned to the -38 origin.
     */
    public void paintTopWall(Graphics graphics) {
        if (match.viewTopY > -100 + wallHeight) {
            return;
        }
        Image wall;
        if (match.stadium == 1) {
            wall = this.stadium1Wall;
        } else if (match.stadium == 2) {
            wall = stadium2Wall;
        } else {
            wall = stadium3Wall;
        }
        int width = wall.getWidth();
        int wallX = -38 + (match.viewLeftX + 38) / width * width;
        int count = screenWidth / width + 2;
        for (int tile = 0; tile < count; tile++) {
            graphics.drawImage(wall, wallX - match.viewLeftX, -100 - match.viewTopY, 20);
            wallX += width;
        }
    }

    /**
     * Penalty areas: half-width (fieldColumns + goal frame width) / 4 around the centre, depth a
     * sixth of the field rows, the lower one starting at five sixths. Example: 300 columns and a
     * 60-pixel frame give a 180-pixel-wide box. Each is a double-line rectangle.
     */
    public void paintPitchLines(Graphics graphics) {
        graphics.setColor(13684944);
        int boxHalfWidth = match.fieldColumns + goalFrame.getWidth() >> 2;
        int boxLeft = (match.fieldColumns >> 1) - boxHalfWidth - match.viewLeftX;
        int boxDepth = match.fieldRows / 6;
        int areaWidth = boxHalfWidth << 1;
        int topY = 0 - match.viewTopY;
        int bottomY = 5 * match.fieldRows / 6 - match.viewTopY;
        if (topY + boxDepth >= 0) {
            graphics.drawRect(boxLeft, topY - 1, areaWidth, boxDepth);
            graphics.drawRect(boxLeft + 1, topY, areaWidth - 2, boxDepth - 2);
        }
        if (bottomY < screenHeight) {
            graphics.drawRect(boxLeft, bottomY, areaWidth, boxDepth);
            graphics.drawRect(boxLeft + 1, bottomY + 1, areaWidth - 2, boxDepth - 2);
        }
        if (centerCircle != null) {
            graphics.drawImage(centerCircle, (match.fieldColumns >> 1) - match.viewLeftX, (match.fieldRows >> 1) - match.viewTopY, 3);
        }
    }

    /**
     * Draws up to eight props by type, culling any fully off screen. Types 16 to 18 are pinned to
     * the top wall: their stored y is overwritten so their top edge sits 3 pixels below the
     * wall's.
     */
    public void paintProps(Graphics graphics) {
        for (int index = 0; index < 8; index++) {
            Image prop;
            switch (match.propTypes[index]) {
                case 10:
                    prop = this.propImage10;
                    break;
                case 11:
                    prop = propImage11;
                    break;
                case 12:
                    prop = propImage12;
                    break;
                case 14:
                    prop = propImage14;
                    break;
                case 15:
                    prop = propImage15;
                    break;
                case 16:
                    prop = propImage16;
                    match.propY[index] = -100 + prop.getHeight() / 2 + 3;
                    break;
                case 17:
                    prop = propImage17;
                    match.propY[index] = -100 + prop.getHeight() / 2 + 3;
                    break;
                case 18:
                    prop = propImage18;
                    match.propY[index] = -100 + prop.getHeight() / 2 + 3;
                    break;
                case 20:
                    prop = propImage20;
                    break;
                default:
                    prop = null;
                    break;
            }
            if (prop != null && match.propX[index] - match.viewLeftX + (prop.getWidth() >> 1) >= 0
                    && match.propX[index] - match.viewLeftX - (prop.getWidth() >> 1) < GameMidlet.screenWidth
                    && match.propY[index] - match.viewTopY + (prop.getHeight() >> 1) >= 0
                    && match.propY[index] - match.viewTopY - (prop.getHeight() >> 1) < GameMidlet.screenHeight) {
                graphics.drawImage(prop, match.propX[index] - match.viewLeftX, match.propY[index] - match.viewTopY, 3);
            }
        }
    }

    /**
     * Draws up to four bonus pickups from a 3-by-3 sheet: the row is the bonus type and the column
     * an animation frame every 200 ms, two frames for type 1 and three otherwise. Type -1 marks an
     * empty slot, and world positions are divided by 15 to get pixels.
     */
    public void paintPickups(Graphics graphics) {
        int cellWidth = pickupImage.getWidth() / 3;
        int cellHeight = pickupImage.getHeight() / 3;
        for (int pickup = 0; pickup < 4; pickup++) {
            if (match.bonusTypes[pickup] != -1) {
                int pickupLeft = match.bonusX[pickup] / 15 - match.viewLeftX - (cellWidth >> 1);
                int pickupTop = match.bonusY[pickup] / 15 - match.viewTopY - (cellHeight >> 1);
                if (pickupLeft + cellWidth >= 0 && pickupLeft <= screenWidth && pickupTop + cellHeight >= hudHeight && pickupTop <= screenHeight) {
                    graphics.setClip(0, hudHeight, screenWidth, screenHeight);
                    graphics.drawImage(shadowImage, pickupLeft, pickupTop + (cellHeight >> 1), 20);
                    int frameTop = pickupTop - (cellHeight >> 1);
                    int clipX = pickupLeft;
                    int clipY = frameTop;
                    int clipWidth = cellWidth;
                    int clipHeight = cellHeight;
                    if (pickupLeft < 0) {
                        clipWidth = cellWidth + pickupLeft;
                        clipX = 0;
                    } else if (pickupLeft + cellWidth > screenWidth) {
                        clipWidth = screenWidth - pickupLeft;
                    }
                    if (frameTop < hudHeight) {
                        clipHeight = cellHeight - hudHeight + frameTop;
                        clipY = hudHeight;
                    } else if (frameTop + cellHeight > screenHeight) {
                        clipHeight = screenHeight - frameTop;
                    }
                    int frame;
                    if (match.bonusTypes[pickup] == 1) {
                        frame = match.bonusTimers[pickup] / 200 % 2;
                    } else if (match.bonusTypes[pickup] == 0) {
                        frame = match.bonusTimers[pickup] / 200 % 3;
                    } else {
                        frame = match.bonusTimers[pickup] / 200 % 3;
                    }
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    graphics.drawImage(pickupImage, pickupLeft - frame * cellWidth, frameTop - match.bonusTypes[pickup] * cellHeight, 20);
                }
            }
        }
    }

    /**
     * Draws the top goal when the view reaches y 0: the frame centred across the field, net tiles
     * outwards on both sides, and three posts.
     */
    public void paintTopGoal(Graphics graphics) {
        if (match.viewTopY > 0) {
            return;
        }
        graphics.setClip(0 - match.viewLeftX, hudHeight, match.fieldColumns, screenHeight);
        int width = goalNet.getWidth();
        int frameLeft = (match.fieldColumns >> 1) - (goalFrame.getWidth() >> 1);
        graphics.drawImage(goalFrame, frameLeft - match.viewLeftX, 2 - match.viewTopY - goalNet.getHeight(), 20);
        int rightOffset = goalFrame.getWidth() - match.viewLeftX;
        for (int offset = 0; frameLeft - offset > 0; offset += width) {
            graphics.drawImage(goalNet, frameLeft + offset + rightOffset, 0 - match.viewTopY, 36);
            graphics.drawImage(goalNet, frameLeft - offset - match.viewLeftX, 0 - match.viewTopY, 40);
        }
        graphics.setClip(0, hudHeight, screenWidth, screenHeight);
        graphics.drawImage(goalPost, frameLeft + 1 - match.viewLeftX, 0 - match.viewTopY, 40);
        graphics.drawImage(goalPost, -1 - match.viewLeftX, 0 - match.viewTopY, 36);
        graphics.drawImage(goalPost, match.fieldColumns - match.viewLeftX, 0 - match.viewTopY, 40);
    }

    /**
     * Draws one outfield sprite bottom-centred at (x, y), clipped to the screen and below the HUD,
     * with its shadow and, when it has energy, a small energy bar. The sheet depends on team (1
     * home, 2 away), the away kit on currentLevel % 3, and alternate picks the second sheet of
     * each kit.
     */
    public void drawPlayer(Graphics graphics, int frame, int x, int y, boolean mirrored, int team, int energy, boolean plainShadow, boolean alternate) {
        int left = x - (this.frameWidth >> 1);
        int top = y - StreetSoccerII.frameHeight;
        // Sprites wholly off screen are skipped; partly visible ones are clipped, with the top cut
        // at the HUD.
        if (left + this.frameWidth >= 0 && top + StreetSoccerII.frameHeight >= 0 && left < GameMidlet.screenWidth && top < GameMidlet.screenHeight) {
            int srcX = frame % 5 * this.frameWidth;
            int srcY = frame / 5 * StreetSoccerII.frameHeight;
            int clipX = left;
            int clipY = top;
            int clipWidth = this.frameWidth;
            int clipHeight = StreetSoccerII.frameHeight;
            if (left + this.frameWidth > GameMidlet.screenWidth) {
                clipWidth = screenWidth - left;
            }
            if (top + StreetSoccerII.frameHeight > GameMidlet.screenHeight) {
                clipHeight = screenHeight - top;
            }
            if (left < 0) {
                clipX = 0;
                clipWidth = this.frameWidth + left;
            }
            if (top < hudHeight) {
                clipY = hudHeight;
                clipHeight = StreetSoccerII.frameHeight + top - hudHeight;
            }
            Image sprites = this.homeSprites;
            if (alternate) {
                sprites = homeSpritesAlt;
            }
            if (team == 2) {
                sprites = awaySprites;
                if (alternate) {
                    sprites = awaySpritesAlt;
                }
                // Away kit by level: level % 3 equal to 0 uses the first away sheet, 1 the second,
                // 2 the third.
                if (currentLevel % 3 == 1) {
                    sprites = awaySprites2;
                    if (alternate) {
                        sprites = awaySprites2Alt;
                    }
                }
                if (currentLevel % 3 == 2) {
                    sprites = awaySprites3;
                    if (alternate) {
                        sprites = awaySprites3Alt;
                    }
                }
            }
            if (energy > 0) {
                // plainShadow false uses the highlighted shadow; paintPlayers passes that for the
                // player under control.
                if (!plainShadow) {
                    graphics.setClip(0, hudHeight, screenWidth, screenHeight - hudHeight);
                    graphics.drawImage(selectedShadow, left + (this.frameWidth >> 1), top + StreetSoccerII.frameHeight - (selectedShadow.getHeight() >> 1), 17);
                } else {
                    graphics.setClip(0, hudHeight, screenWidth, screenHeight - hudHeight);
                    graphics.drawImage(shadowImage, left + (this.frameWidth >> 1), top + StreetSoccerII.frameHeight - (shadowImage.getHeight() >> 1), 17);
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if (mirrored) {
                DirectUtils.getDirectGraphics(graphics).drawImage(sprites, left - srcX, top - srcY, 20, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                graphics.drawImage(sprites, left - srcX, top - srcY, 20);
            }
            // Energy bar below the feet, half a frame wide: energy 1000 fills barWidth + 1 pixels.
            if (energy > 0) {
                int barX = left + (this.frameWidth >> 2);
                int barY = top + (StreetSoccerII.frameHeight * 5 >> 2);
                int barHeight = 2;
                int barWidth = this.frameWidth >> 1;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(65280);
                if (barY + barHeight >= hudHeight && barY < screenHeight) {
                    if (barY < hudHeight) {
                        barHeight = hudHeight - barY;
                        barY = hudHeight;
                    }
                    graphics.fillRect(barX, barY, energy * (barWidth + 1) / 1000, barHeight);
                    graphics.setColor(0);
                    graphics.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
                }
            }
            return;
        }
    }

    /**
     * Draws a keeper cell from a 3-column sheet whose cell height is a quarter of the sheet
     * height, e.g. 25 for a 100-pixel sheet, with the plain shadow and no energy bar.
     */
    public void drawKeeper(Graphics graphics, int frame, int x, int y, boolean mirrored, int team) {
        int cellWidth = keeperSprites.getWidth() / 3;
        int cellHeight = (keeperSprites.getHeight() >> 1) * 2 / 4;
        int left = x - cellWidth / 2;
        int top = y - cellHeight;
        if (left + cellWidth >= 0 && top + cellHeight >= 0 && left < GameMidlet.screenWidth && top < GameMidlet.screenHeight) {
            int srcX = frame % 3 * cellWidth;
            int srcY = frame / 3 * cellHeight;
            int clipX = left;
            int clipY = top;
            int clipWidth = cellWidth;
            int clipHeight = cellHeight;
            if (left + cellWidth > GameMidlet.screenWidth) {
                clipWidth = screenWidth - left;
            }
            if (top + cellHeight > GameMidlet.screenHeight) {
                clipHeight = screenHeight - top;
            }
            if (left < 0) {
                clipX = 0;
                clipWidth = cellWidth + left;
            }
            if (top < hudHeight) {
                clipY = hudHeight;
                clipHeight = cellHeight + top - hudHeight;
            }
            Image image = keeperSprites;
            graphics.setClip(0, hudHeight, screenWidth, screenHeight - hudHeight);
            graphics.drawImage(shadowImage, left + (cellWidth >> 1), top + cellHeight - (shadowImage.getHeight() >> 1), 17);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if (mirrored) {
                DirectUtils.getDirectGraphics(graphics).drawImage(image, left - srcX, top - srcY, 20, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                graphics.drawImage(image, left - srcX, top - srcY, 20);
            }
            return;
        }
    }

    /**
     * Walks the eight entries of drawOrder: 0 to 3 are home players and 4 to 7 away players, with
     * index 0 of each side drawn as the keeper. Each outfield player also gets status icons
     * stacked above the head.
     */
    public void paintPlayers(Graphics graphics) {
        int ballDrawn = 0;
        int refereeDrawn = 0;
        // players are drawn in depth order; the ball and referee are slotted in by their y position
        for (int slot = 0; slot < 8; slot++) {
            int index = match.drawOrder[slot];
            if (index < 4) {
                if (ballDrawn == 0 && match.ball.y < match.homePlayers[index].posY) {
                    paintBall(graphics);
                    ballDrawn = 1;
                }
                if (refereeDrawn == 0 && match.refereeY < match.homePlayers[index].posY) {
                    paintReferee(graphics);
                    refereeDrawn = 1;
                }
                if (index == 0) {
                    drawKeeper(graphics, match.homePlayers[index].frame, match.homePlayers[index].getColumn() - match.viewLeftX, match.homePlayers[index].getRow() - match.viewTopY,
                            match.homePlayers[index].flipped, 1);
                } else {
                    boolean alternate = false;
                    if (match.homePlayers[index].state == 3 || match.homePlayers[index].state == 2) {
                        alternate = true;
                    }
                    drawPlayer(graphics, match.homePlayers[index].frame, match.homePlayers[index].getColumn() - match.viewLeftX, match.homePlayers[index].getRow() - match.viewTopY,
                            match.homePlayers[index].flipped, 1, match.homePlayers[index].energy, match.activePlayer != index, alternate);
                    int iconWidth = statusIcons.getWidth() / 3;
                    int iconX = match.homePlayers[index].getColumn() - match.viewLeftX - (iconWidth >> 1);
                    int iconHeight = statusIcons.getHeight();
                    int iconY = match.homePlayers[index].getRow() - match.viewTopY - frameHeight - iconHeight * 3 / 2;
                    for (int icon = 0; icon < 3; icon++) {
                        int clipX = iconX;
                        int clipY = iconY;
                        int clipWidth = iconWidth;
                        int clipHeight = iconHeight;
                        if (iconX + iconWidth > GameMidlet.screenWidth) {
                            clipWidth = screenWidth - iconX;
                        }
                        if (iconY + iconHeight > GameMidlet.screenHeight) {
                            clipHeight = screenHeight - iconY;
                        }
                        if (iconX < 0) {
                            clipX = 0;
                            clipWidth = iconWidth + iconX;
                        }
                        if (iconY < hudHeight) {
                            clipY = hudHeight;
                            clipHeight = iconHeight + iconY - hudHeight;
                        }
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        // Icon cells: cell 1 for boost, cell 0 for shield, cell 2 for power; each
                        // shown icon moves the next one up by an icon height.
                        if (icon == 0 && match.homePlayers[index].boostTimer > 0) {
                            graphics.drawImage(statusIcons, iconX - iconWidth, iconY, 20);
                            iconY -= iconHeight;
                        }
                        if (icon == 1 && match.homePlayers[index].shieldTimer > 0) {
                            graphics.drawImage(statusIcons, iconX, iconY, 20);
                            iconY -= iconHeight;
                        }
                        if (icon == 2 && match.homePlayers[index].powerTimer > 0) {
                            graphics.drawImage(statusIcons, iconX - iconWidth * 2, iconY, 20);
                            iconY -= iconHeight;
                        }
                    }
                }
            } else {
                index -= 4;
                if (ballDrawn == 0 && match.ball.y < match.awayPlayers[index].posY) {
                    paintBall(graphics);
                    ballDrawn = 1;
                }
                if (refereeDrawn == 0 && match.refereeY < match.awayPlayers[index].posY) {
                    paintReferee(graphics);
                    refereeDrawn = 1;
                }
                if (index != 0) {
                    boolean alternate = false;
                    // For away players the alternate sheet needs state 3, or state 2 with speed
                    // above 64.
                    if (match.awayPlayers[index].state == 3 || match.awayPlayers[index].state == 2 && match.awayPlayers[index].speed > 64) {
                        alternate = true;
                    }
                    drawPlayer(graphics, match.awayPlayers[index].frame, match.awayPlayers[index].getColumn() - match.viewLeftX, match.awayPlayers[index].getRow() - match.viewTopY,
                            match.awayPlayers[index].flipped, 2, match.awayPlayers[index].energy, true, alternate);
                    int iconWidth = statusIcons.getWidth() / 3;
                    int iconX = match.awayPlayers[index].getColumn() - match.viewLeftX - (iconWidth >> 1);
                    int iconHeight = statusIcons.getHeight();
                    int iconY = match.awayPlayers[index].getRow() - match.viewTopY - frameHeight - iconHeight * 3 / 2;
                    for (int icon = 0; icon < 3; icon++) {
                        int clipX = iconX;
                        int clipY = iconY;
                        int clipWidth = iconWidth;
                        int clipHeight = iconHeight;
                        if (iconX + iconWidth > GameMidlet.screenWidth) {
                            clipWidth = screenWidth - iconX;
                        }
                        if (iconY + iconHeight > GameMidlet.screenHeight) {
                            clipHeight = screenHeight - iconY;
                        }
                        if (iconX < 0) {
                            clipX = 0;
                            clipWidth = iconWidth + iconX;
                        }
                        if (iconY < hudHeight) {
                            clipY = hudHeight;
                            clipHeight = iconHeight + iconY - hudHeight;
                        }
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        if (icon == 0 && match.awayPlayers[index].boostTimer > 0) {
                            graphics.drawImage(statusIcons, iconX - iconWidth, iconY, 20);
                            iconY -= iconHeight;
                        }
                        if (icon == 1 && match.awayPlayers[index].shieldTimer > 0) {
                            graphics.drawImage(statusIcons, iconX, iconY, 20);
                            iconY -= iconHeight;
                        }
                        if (icon == 2 && match.awayPlayers[index].powerTimer > 0) {
                            graphics.drawImage(statusIcons, iconX - iconWidth * 2, iconY, 20);
                            iconY -= iconHeight;
                        }
                    }
                } else {
                    drawKeeper(graphics, match.awayPlayers[index].frame, match.awayPlayers[index].getColumn() - match.viewLeftX, match.awayPlayers[index].getRow() - match.viewTopY,
                            match.awayPlayers[index].flipped, 2);
                }
            }
        }
        // A ball or referee below every player is drawn after all of them.
        if (ballDrawn == 0) {
            paintBall(graphics);
        }
        if (refereeDrawn == 0) {
            paintReferee(graphics);
        }
        // off-screen pointer towards the controlled player
        int arrowFrame = 2;
        int arrowX = match.homePlayers[match.activePlayer].getColumn() - match.viewLeftX;
        int arrowY = match.homePlayers[match.activePlayer].getRow() - match.viewTopY - frameHeight - pointerImage.getHeight();
        int arrowWidth = pointerImage.getWidth() >> 2;
        int arrowHeight = pointerImage.getHeight();
        int offscreen = 1;
        // The arrow appears only when the controlled player's marker would leave the screen. It is
        // clamped to the edge, with frame 1 for the left edge, 0 the top, 3 the right and 2 the
        // bottom; later checks win at corners.
        if (arrowX >= 0 && arrowX + arrowWidth < screenWidth && arrowY + arrowHeight >= hudHeight && arrowY + arrowHeight < screenHeight) {
            offscreen = 0;
        } else {
            if (arrowX < 0) {
                arrowX = 0;
                arrowFrame = 1;
            }
            if (arrowY < hudHeight) {
                arrowY = hudHeight;
                arrowFrame = 0;
            }
            if (arrowX + arrowWidth >= screenWidth) {
                arrowX = screenWidth - arrowWidth;
                arrowFrame = 3;
            }
            if (arrowY + arrowHeight >= screenHeight) {
                arrowY = screenHeight - arrowHeight;
                arrowFrame = 2;
            }
        }
        if (offscreen != 0) {
            graphics.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
            graphics.drawImage(pointerImage, arrowX - arrowFrame * arrowWidth, arrowY, 20);
        }
    }

    /**
     * Draws the referee from a two-cell image whose frame changes every 200 ms; walking in the
     * other direction uses frames 2 and 3, and frames 1 and 3 are mirrored.
     */
    public void paintReferee(Graphics graphics) {
        // The referee appears only from level 4 on, and between crossings only in the last 3
        // seconds of the wait.
        if (!match.refereeActive && match.refereeCooldown > 3000 || currentLevel < 4) {
            return;
        }
        int refX = match.refereeX / 15 - match.viewLeftX;
        int refY = match.refereeY / 15 - match.viewTopY;
        graphics.setClip(refX - refereeImage.getWidth() / 4, hudHeight, refereeImage.getWidth() / 2, screenHeight);
        int frame = match.refereeTimer % 400 / 200;
        if (match.refereeDirection == -1 && match.refereeActive || match.refereeDirection == 1 && !match.refereeActive) {
            frame += 2;
        }
        if (frame == 0) {
            graphics.drawImage(refereeImage, refX - refereeImage.getWidth() / 4, refY, 6);
        } else if (frame == 1) {
            DirectUtils.getDirectGraphics(graphics).drawImage(refereeImage, refX - 3 * refereeImage.getWidth() / 4, refY, 6, DirectGraphics.FLIP_HORIZONTAL);
        } else if (frame == 2) {
            graphics.drawImage(refereeImage, refX - 3 * refereeImage.getWidth() / 4, refY, 6);
        } else if (frame == 3) {
            DirectUtils.getDirectGraphics(graphics).drawImage(refereeImage, refX - refereeImage.getWidth() / 4, refY, 6, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Draws the ball's shadow when airborne, the ball frame, and a ten-segment trail while
     * trailTime runs.
     */
    public void paintBall(Graphics graphics) {
        graphics.setClip(0, hudHeight, screenWidth, screenHeight);
        if (match.ball.height > 0) {
            // The shadow shrinks with height, width * (201 - height) / 200 but at least 3 pixels,
            // and is offset by height / 15 and height / 7.
            int shadowSize = Math.max(3, ballFrames[0].getWidth() * (201 - match.ball.height) / 200);
            graphics.setColor(328965);
            graphics.fillArc(match.ball.getColumn() - match.viewLeftX + match.ball.height / 15 - (shadowSize >> 1),
                    match.ball.getRow() - match.viewTopY + match.ball.height / 7 - (shadowSize >> 1), shadowSize, shadowSize, 0, 360);
        }
        // Ball frame from the engine's animation index, centred on the ball.
        graphics.drawImage(ballFrames[match.ball.getAnimFrame()], match.ball.getColumn() - match.viewLeftX, match.ball.getRow() - match.viewTopY, 3);
        if (match.ball.trailTime > 0) {
            int sparkWidth = trailImage.getWidth() / 3;
            int sparkHeight = trailImage.getHeight();
            // Trail positions carry 66666 units per pixel for sub-pixel steps; the x step uses the
            // sine at heading + 900 and the y step the sine at heading.
            int scale = 66666;
            int trailX = (match.ball.getColumn() - match.viewLeftX - (sparkWidth >> 1)) * scale;
            int trailY = (match.ball.getRow() - match.viewTopY - (sparkHeight >> 1)) * scale;
            int step = match.ball.speed * 3 / 2 / 15;
            int fadeFar = 6;
            int fadeNear = 3;
            for (int segment = 0; segment < 10; segment++) {
                int sparkFrame = 0;
                // Segments 0 to 3 use frame 0, 4 to 6 frame 1, and 7 to 9 frame 2.
                if (segment > fadeFar) {
                    sparkFrame = 2;
                } else if (segment > fadeNear) {
                    sparkFrame = 1;
                }
                int stepX = -step * MatchEngine.sine(match.ball.heading + 900);
                int stepY = step * MatchEngine.sine(match.ball.heading);
                int nextX = trailX + stepX;
                int nextY = trailY + stepY;
                // Random sideways jitter grows with the segment index.
                trailX = nextX + (segment * stepY * (random() % 128 - 64) >> 8);
                trailY = nextY - (segment * stepX * (random() % 128 - 64) >> 8);
                int drawX = trailX / scale;
                int drawY = trailY / scale;
                if (drawX + sparkWidth > 0 && drawY + sparkHeight > hudHeight && drawX < screenWidth && drawY < screenHeight) {
                    int clipX = drawX;
                    int clipY = drawY;
                    int clipWidth = sparkWidth;
                    int clipHeight = sparkHeight;
                    if (drawX < 0) {
                        clipX = 0;
                        clipWidth = sparkWidth + drawX;
                    }
                    if (drawY < hudHeight) {
                        clipY = hudHeight;
                        clipHeight = sparkHeight - (hudHeight - drawY);
                    }
                    if (drawX + sparkWidth > screenWidth) {
                        clipWidth = screenWidth - drawX;
                    }
                    if (drawY + sparkHeight > screenHeight) {
                        clipHeight = screenHeight - drawY;
                    }
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    graphics.drawImage(trailImage, drawX - sparkFrame * sparkWidth, drawY, 20);
                }
            }
        }
    }

    /**
     * Overlay walls at the field edges: the left side strip when the view passes x 0, and on the
     * right either the mirrored side strip and corner wall (stadiums 2 and 3) or stadium 1's edge
     * tiles, mid-field wall and corner pieces.
     */
    public void paintSides(Graphics graphics) {
        graphics.setClip(0, hudHeight, GameMidlet.screenWidth, GameMidlet.screenHeight - hudHeight);
        if (match.viewLeftX < 0) {
            Image side;
            if (match.stadium == 1) {
                side = this.stadium1Side;
            } else if (match.stadium == 2) {
                side = stadium2Side;
            } else {
                side = stadium3Side;
            }
            int tileHeight = side.getHeight();
            int tileY = (match.viewTopY + 100) / tileHeight * tileHeight - 100;
            int count = screenHeight / tileHeight + 2;
            for (int tile = 0; tile < count; tile++) {
                graphics.drawImage(side, 0 - match.viewLeftX, tileY - match.viewTopY, 24);
                tileY += tileHeight;
            }
        }
        if (match.viewLeftX > match.fieldColumns - screenWidth) {
            if (match.stadium != 1) {
                Image edge;
                if (match.stadium == 2) {
                    edge = stadium2Side;
                } else {
                    edge = stadium3Side;
                }
                int tileHeight = edge.getHeight();
                int tileY = (match.viewTopY + 100) / tileHeight * tileHeight - 100 - match.viewTopY;
                int count = screenHeight / tileHeight + 2;
                int clipOffset = 0;
                if (hudHeight > -100 - match.viewTopY) {
                    clipOffset = hudHeight - (-100 - match.viewTopY);
                }
                graphics.setClip(0, Math.max(-100 - match.viewTopY, hudHeight), screenWidth, match.fieldRows + 100 - clipOffset);
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                for (int tile = 0; tile < count; tile++) {
                    directGraphics.drawImage(edge, match.fieldColumns - match.viewLeftX, tileY, 20, DirectGraphics.FLIP_HORIZONTAL);
                    tileY += tileHeight;
                }
                graphics.setClip(0, hudHeight, screenWidth, screenHeight - hudHeight);
                Image wall;
                if (match.stadium == 2) {
                    wall = this.stadium2Wall;
                } else {
                    wall = stadium3Wall;
                }
                graphics.drawImage(wall, match.fieldColumns - match.viewLeftX, match.fieldRows - match.viewTopY, 36);
            } else {
                Image edge;
                if (match.stadium == 1) {
                    edge = stadium1Edge;
                } else if (match.stadium == 2) {
                    edge = stadium2Edge;
                } else {
                    edge = stadium3Edge;
                }
                int tileHeight = edge.getHeight();
                if (match.stadium == 1) {
                    // Stadium 1 edge tiles overlap by 12 pixels.
                    tileHeight -= 12;
                }
                int tileY = (match.viewTopY + 100) / tileHeight * tileHeight - 100 - match.viewTopY;
                int count = screenHeight / tileHeight + 2;
                int clipOffset = 0;
                if (hudHeight > -100 - match.viewTopY) {
                    clipOffset = hudHeight - (-100 - match.viewTopY);
                }
                // The clip starts at the wall row (world y -100) or the HUD, whichever is lower,
                // and covers the field height plus 100.
                graphics.setClip(0, Math.max(hudHeight, -100 - match.viewTopY), screenWidth, Math.max(0, match.fieldRows + 100 - clipOffset));
                for (int tile = 0; tile < count; tile++) {
                    graphics.drawImage(edge, match.fieldColumns - match.viewLeftX, tileY, 20);
                    tileY += tileHeight;
                }
                graphics.setClip(0, hudHeight, screenWidth, screenHeight - hudHeight);
                if (match.stadium == 1) {
                    graphics.drawImage(this.stadium1Wall, match.fieldColumns - match.viewLeftX, match.fieldRows / 3 - match.viewTopY, 20);
                    graphics.drawImage(stadium1Edge, match.fieldColumns - match.viewLeftX, match.fieldRows / 3 - match.viewTopY, 36);
                    int cutOff = 0;
                    if (hudHeight > match.fieldRows / 3 + (this.stadium1Wall.getHeight() >> 1) - match.viewTopY) {
                        cutOff = hudHeight - (match.fieldRows / 3 + (this.stadium1Wall.getHeight() >> 1) - match.viewTopY);
                    }
                    graphics.setClip(0, Math.max(hudHeight, match.fieldRows / 3 + (this.stadium1Wall.getHeight() >> 1) - match.viewTopY), screenWidth,
                            Math.max(0, 3 * (stadium1Edge.getHeight() >> 2) - cutOff));
                    graphics.drawImage(stadium1Edge, match.fieldColumns - match.viewLeftX, match.fieldRows / 3 + (this.stadium1Wall.getHeight() >> 1) - match.viewTopY, 20);
                    graphics.setClip(0, hudHeight, screenWidth, screenHeight - hudHeight);
                }
                if (match.viewTopY > match.fieldRows - wallHeight - screenHeight) {
                    Image wall;
                    if (match.stadium == 1) {
                        wall = this.stadium1Wall;
                    } else if (match.stadium == 2) {
                        wall = this.stadium2Wall;
                    } else {
                        wall = stadium3Wall;
                    }
                    graphics.drawImage(wall, match.fieldColumns - match.viewLeftX, match.fieldRows - match.viewTopY, 36);
                    if (match.stadium == 1) {
                        graphics.drawImage(stadium1Edge, match.fieldColumns - match.viewLeftX, match.fieldRows - match.viewTopY - wall.getHeight(), 36);
                    }
                }
            }
        }
    }

    /**
     * Mirror of paintTopGoal for the bottom edge at fieldRows, drawn only when the view is within
     * a net height of it, with the clip starting at the field's left edge or screen x 0.
     */
    public void paintBottomGoal(Graphics graphics) {
        if (match.viewTopY < match.fieldRows - goalNet.getHeight() - screenHeight) {
            return;
        }
        int leftEdge = 0 - match.viewLeftX;
        int cut;
        if (leftEdge < 0) {
            cut = leftEdge * -1;
        } else {
            cut = 0;
        }
        graphics.setClip(0 - match.viewLeftX + cut, hudHeight, match.fieldColumns - cut, screenHeight - hudHeight);
        int width = goalNet.getWidth();
        int frameLeft = (match.fieldColumns >> 1) - (goalFrame.getWidth() >> 1);
        graphics.drawImage(goalFrame, frameLeft - match.viewLeftX, 2 + match.fieldRows - match.viewTopY - goalNet.getHeight(), 20);
        for (int offset = 0; offset < frameLeft; offset += width) {
            graphics.drawImage(goalNet, frameLeft + offset + goalFrame.getWidth() - match.viewLeftX, match.fieldRows - match.viewTopY, 36);
            graphics.drawImage(goalNet, frameLeft - offset - match.viewLeftX, match.fieldRows - match.viewTopY, 40);
        }
        graphics.setClip(0, hudHeight, screenWidth, screenHeight - hudHeight);
        graphics.drawImage(goalPost, frameLeft + 1 - match.viewLeftX, match.fieldRows - match.viewTopY, 40);
        graphics.drawImage(goalPost, 0 - match.viewLeftX, match.fieldRows - match.viewTopY, 40);
        graphics.drawImage(goalPost, match.fieldColumns - match.viewLeftX - 1, match.fieldRows - match.viewTopY, 36);
    }

    /**
     * Shows value out of max as a bar cut to one of 24 steps, three bar heights above the bottom;
     * in a duel a black backing is drawn first. Example: 750 of 1500 on a 48-pixel image shows 12
     * steps of 2 pixels plus 1, so 25 pixels.
     */
    public void drawPowerBar(Graphics graphics, int value, int max) {
        int barX = (GameMidlet.screenWidth >> 1) - (powerBarImage.getWidth() >> 1);
        int barY = GameMidlet.screenHeight - powerBarImage.getHeight() * 3;
        if (matchPhase == 2) {
            graphics.setClip(barX, barY, powerBarImage.getWidth(), powerBarImage.getHeight());
            graphics.setColor(0);
            graphics.fillRect(barX, barY, powerBarImage.getWidth(), powerBarImage.getHeight());
        }
        if (value > 0) {
            graphics.setClip(barX, barY, value * 24 / max * (powerBarImage.getWidth() / 24) + 1, powerBarImage.getHeight());
            graphics.drawImage(powerBarImage, barX, barY, 20);
        }
    }

    /**
     * Redraws the HUD only when hudTimer has reached 500, then resets it. The clock shows 90999 -
     * matchTime, so a period starts at 1:30, and matchTime 45500 shows 0:45. The score sits left
     * of centre and the clock right of it, with large-sheet cell 10 as the dash and 11 as the
     * colon.
     */
    public void paintHud(Graphics graphics) {
        Image digits = this.largeDigits;
        int centerX = GameMidlet.screenWidth >> 1;
        int digitY = (hudHeight >> 1) - (digits.getHeight() >> 1);
        int digitWidth = digits.getWidth() / 12;
        if (hudTimer >= 500) {
            if (hudBackground != null) {
                graphics.setClip(0, 0, GameMidlet.screenWidth, hudHeight);
                for (int tileX = 0; tileX < screenWidth; tileX += hudBackground.getWidth()) {
                    graphics.drawImage(hudBackground, tileX, 0, 20);
                }
                graphics.setColor(0);
                graphics.fillRect(0, hudHeight - 1, screenWidth, 1);
            } else {
                graphics.setClip(0, 0, GameMidlet.screenWidth, hudHeight);
                graphics.setColor(4815822);
                graphics.fillRect(0, 0, screenWidth, hudHeight);
                graphics.setColor(0);
                graphics.fillRect(0, hudHeight - 1, screenWidth, 1);
                graphics.setColor(804721);
                graphics.fillRect(0, hudHeight - 2, screenWidth, 1);
            }
            int remaining = 90999 - matchTime;
            timerSeconds = remaining / 1000 % 60;
            timerMinutes = remaining / 60000;
            hudTimer = 0;
            int minuteTensX = centerX + digitWidth;
            // Tens below 10 draw cell 0, a leading zero.
            if (timerMinutes < 10) {
                graphics.setClip(minuteTensX, digitY, digitWidth, digits.getHeight());
                graphics.drawImage(digits, minuteTensX, digitY, 20);
            } else {
                graphics.setClip(minuteTensX, digitY, digitWidth, digits.getHeight());
                graphics.drawImage(digits, minuteTensX - timerMinutes / 10 * digitWidth, digitY, 20);
            }
            int minuteUnitsX = minuteTensX + digitWidth;
            graphics.setClip(minuteUnitsX, digitY, digitWidth, digits.getHeight());
            graphics.drawImage(digits, minuteUnitsX - timerMinutes % 10 * digitWidth, digitY, 20);
            int colonX = minuteUnitsX + digitWidth;
            graphics.setClip(colonX, digitY, digitWidth, digits.getHeight());
            graphics.drawImage(digits, colonX - 11 * digitWidth, digitY, 20);
            int secondTensX = colonX + digitWidth;
            if (timerSeconds < 10) {
                graphics.setClip(secondTensX, digitY, digitWidth, digits.getHeight());
                graphics.drawImage(digits, secondTensX, digitY, 20);
            } else {
                graphics.setClip(secondTensX, digitY, digitWidth, digits.getHeight());
                graphics.drawImage(digits, secondTensX - timerSeconds / 10 * digitWidth, digitY, 20);
            }
            int secondUnitsX = secondTensX + digitWidth;
            graphics.setClip(secondUnitsX, digitY, digitWidth, digits.getHeight());
            graphics.drawImage(digits, secondUnitsX - timerSeconds % 10 * digitWidth, digitY, 20);
            int scoreX = (screenWidth >> 1) - digitWidth * 6;
            int homeGoals = MatchEngine.teamScores[0];
            int awayGoals = MatchEngine.teamScores[1];
            // Home tens are drawn only from 10 goals; the away units shift right when the away
            // score has two digits.
            if (homeGoals >= 10) {
                graphics.setClip(scoreX, digitY, digitWidth, digits.getHeight());
                graphics.drawImage(digits, scoreX - homeGoals / 10 * digitWidth, digitY, 20);
            }
            int homeUnitsX = scoreX + digitWidth;
            graphics.setClip(homeUnitsX, digitY, digitWidth, digits.getHeight());
            graphics.drawImage(digits, homeUnitsX - homeGoals % 10 * digitWidth, digitY, 20);
            int dashX = homeUnitsX + digitWidth;
            graphics.setClip(dashX, digitY, digitWidth, digits.getHeight());
            graphics.drawImage(digits, dashX - 10 * digitWidth, digitY, 20);
            int awayX = dashX + digitWidth;
            if (awayGoals >= 10) {
                graphics.setClip(awayX, digitY, digitWidth, digits.getHeight());
                graphics.drawImage(digits, awayX - awayGoals / 10 * digitWidth, digitY, 20);
                awayX += digitWidth;
            }
            graphics.setClip(awayX, digitY, digitWidth, digits.getHeight());
            graphics.drawImage(digits, awayX - awayGoals % 10 * digitWidth, digitY, 20);
        }
    }

    /**
     * Frame painter. Menus: background every frame except during the ending animation, the page's
     * text layer only when needsRedraw is set and action 5 isn't pending, and scrolling titles and
     * the map every frame. Match: paintMatch. Loading: the backdrop once, then the progress bar.
     */
    public void paint(Graphics graphics, boolean full) {
        if (screenMode == 1) {
            if (menuState != 11 || menuState == 11 && (endingImage == null || skylineImage == null)) {
                graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                paintBackground(graphics);
            }
            if (needsRedraw && pendingAction != 5) {
                graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                // Single-line titles are drawn with the static layer; multi-line titles are drawn
                // below every frame because they scroll.
                if (titleLines.length == 1) {
                    paintTitle(graphics);
                }
                switch (menuState) {
                    case 0:
                        paintMenu(graphics, menuIndex);
                        break;
                    case 3:
                        if (tutorialShowing != 0) {
                            graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                            paintMap(graphics);
                            paintTextBox(graphics);
                        }
                        break;
                    case 4:
                    case 8:
                    case 9:
                    case 12:
                        paintTextBox(graphics);
                        break;
                    default:
                        break;
                }
                needsRedraw = false;
            }
            if (titleLines.length > 1 && menuState != 11) {
                paintTitle(graphics);
            }
            graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            switch (menuState) {
                case 3:
                    if (tutorialShowing == 0) {
                        paintMap(graphics);
                    }
                    break;
                case 11:
                    if (endingImage != null && skylineImage != null) {
                        if (!endingStarted) {
                            graphics.setClip(0, 0, StreetSoccerII.screenWidth, screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, StreetSoccerII.screenWidth, screenHeight);
                            paintTextBox(graphics);
                            break;
                        }
                        graphics.setClip(0, 0, StreetSoccerII.screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, StreetSoccerII.screenWidth, screenHeight);
                        // Ending animation: the skyline band scrolls at half the menu speed with
                        // fliers, the ending image stands on the band, pulsing stripes fill above
                        // and below it, and for 2000 ms black borders open from the centre.
                        int fade = Math.max(2000 - endingTime, 0);
                        int bandHeight = skylineImage.getHeight();
                        if (endingImage.getHeight() > bandHeight) {
                            bandHeight = endingImage.getHeight();
                        }
                        int bandTop = screenHeight / 2 - bandHeight / 2;
                        int skylineX = -backgroundTime / 60 % skylineImage.getWidth();
                        int tiles = 1 + (StreetSoccerII.screenWidth - skylineX) / skylineImage.getWidth();
                        for (int tile = 0; tile < tiles; tile++) {
                            graphics.drawImage(skylineImage, skylineX, bandTop, 20);
                            skylineX += skylineImage.getWidth();
                        }
                        paintBirds(graphics, bandTop);
                        graphics.setClip(0, 0, StreetSoccerII.screenWidth, screenHeight);
                        graphics.drawImage(endingImage, StreetSoccerII.screenWidth >> 1, bandTop + bandHeight, 33);
                        graphics.fillRect(0, 0, StreetSoccerII.screenWidth, bandTop);
                        graphics.fillRect(0, bandTop + bandHeight, StreetSoccerII.screenWidth, screenHeight - (bandTop + bandHeight));
                        int gradientHeight = screenHeight - skylineImage.getHeight() >> 1;
                        int gradientSpan = gradientHeight * 6 + MatchEngine.sine(endingTime * 9 / 7) * gradientHeight * 5 / 1000;
                        int brightness = 192 + MatchEngine.sine(endingTime * 17 / 7) * 63 / 1000;
                        int step = (gradientSpan << 18) / gradientHeight;
                        int color = brightness << 16;
                        int stripeX = 0;
                        int width = StreetSoccerII.screenWidth;
                        int lowerStart = screenHeight + bandHeight >> 1;
                        int upperStart = screenHeight - bandHeight >> 1;
                        for (int line = 0; line < gradientHeight; line += 2) {
                            // Stripe colour keeps blue at the current level and green at half of
                            // it, two pixels per stripe, dimming by step until the value would go
                            // negative.
                            graphics.setColor((color >> 16) + (color >> 17 << 8));
                            graphics.fillRect(stripeX, line + lowerStart, width, 2);
                            graphics.fillRect(stripeX, -line + upperStart, width, 2);
                            color -= step;
                            if (color < 0) {
                                break;
                            }
                        }
                        if (fade > 0) {
                            graphics.setColor(0);
                            graphics.setClip(0, 0, StreetSoccerII.screenWidth, screenHeight);
                            // Example: at endingTime 1000, fade 1000 leaves black bars a quarter
                            // of the width at each side and a quarter of the height at top and
                            // bottom.
                            int fadeX = (StreetSoccerII.screenWidth >> 1) * fade / 2000;
                            int fadeY = (screenHeight >> 1) * fade / 2000;
                            graphics.fillRect(0, 0, fadeX, screenHeight);
                            graphics.fillRect(0, 0, StreetSoccerII.screenWidth, fadeY);
                            graphics.fillRect(0, screenHeight - fadeY, StreetSoccerII.screenWidth, fadeY);
                            graphics.fillRect(StreetSoccerII.screenWidth - fadeX, 0, fadeX, screenHeight);
                        }
                        break;
                    }
                    paintTextBox(graphics);
                    break;
                default:
                    break;
            }
        } else if (screenMode == 2) {
            paintMatch(graphics);
        }
        // Loading screen: the backdrop is drawn once (the last match frame when loading from a
        // match), then the bar: white border, black track and a white fill of loadStep /
        // loadSteps, e.g. half at step 7 of 14.
        if (screenMode == 4) {
            if (!loadingDrawn) {
                loadingDrawn = true;
                if (previousMode != 2) {
                    paintBackground(graphics);
                } else {
                    paintMatch(graphics);
                }
            }
            graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            if (interrupted) {
                paintBackground(graphics);
            }
            int barHeight = GameMidlet.screenHeight >> 4;
            int barWidth = GameMidlet.screenWidth >> 1;
            graphics.setColor(16777215);
            graphics.fillRect((GameMidlet.screenWidth >> 1) - (barWidth >> 1) - 1, screenHeight / 2 - barHeight - 1, barWidth + 3, barHeight + 3);
            graphics.setColor(0);
            graphics.fillRect((GameMidlet.screenWidth >> 1) - (barWidth >> 1), screenHeight / 2 - barHeight, barWidth + 1, barHeight + 1);
            graphics.setColor(16777215);
            graphics.fillRect((GameMidlet.screenWidth >> 1) - (barWidth >> 1) + 1, screenHeight / 2 - barHeight + 1, barWidth * loadStep / loadSteps - 1, barHeight - 1);
        }
    }

    /**
     * Draws the career map sliding with the transition, paths between nodes, node markers by
     * status, the cursor with four arrows, and the level-name panel with up and down arrows.
     */
    private void paintMap(Graphics graphics) {
        int travel = GameMidlet.screenHeight - titleHeight;
        int slide = transitionOffset * travel >> 9;
        int mapX = GameMidlet.screenWidth - mapImage.getWidth() >> 1;
        int mapY = titleHeight + (screenHeight - titleHeight - softkeyHeight >> 1) - (mapImage.getHeight() >> 1);
        graphics.drawImage(mapImage, mapX, mapY + slide, 20);
        int nodeRadius = mapImage.getWidth() / 40;
        // Paths and markers are drawn only at rest; the new segment uses pathProgress shifted by
        // 512 and clamped to 0 to 1024, and the field is restored afterwards.
        if (transition == 0) {
            int savedProgress = this.pathProgress;
            this.pathProgress -= 512;
            if (this.pathProgress < 0) {
                this.pathProgress = 0;
            }
            if (this.pathProgress > 1024) {
                this.pathProgress = 1024;
            }
            animatePath = true;
            int reached = 0;
            // reached counts the consecutive levels after 0 that have a status, so node reached is
            // the furthest open one.
            for (int node = 1; node < 9 && levelStatus[node] != 0; node++) {
                reached++;
            }
            if (levelWon) {
                drawPath(graphics, mapX + nodeX[reached - 1], mapY + nodeY[reached - 1], mapX + nodeX[reached], mapY + nodeY[reached], 50431);
            }
            this.pathProgress = savedProgress;
            animatePath = false;
            int color = 0;
            if (reached > 0) {
                for (int node = 0; node < reached; node++) {
                    if (node < 8 && (!levelWon || node != reached - 1)) {
                        drawPath(graphics, mapX + nodeX[node], mapY + nodeY[node], mapX + nodeX[node + 1], mapY + nodeY[node + 1], 50431);
                    }
                }
            }
            if (reached < 8) {
                for (int node = reached; node < 8; node++) {
                    drawPath(graphics, mapX + nodeX[node], mapY + nodeY[node], mapX + nodeX[node + 1], mapY + nodeY[node + 1], 4473924);
                }
            }
            for (int node = 0; node < 9; node++) {
                // While the new path grows, the newly opened node stays hidden until levelWon
                // clears.
                if (!levelWon || node != currentLevel) {
                    int radius = nodeRadius;
                    if (levelStatus[node] == 1) {
                        color = 16777215;
                    } else if (levelStatus[node] == 2) {
                        color = 50431;
                    } else if (levelStatus[node] == 0) {
                        color = 4473924;
                    }
                    graphics.setColor(color);
                    graphics.fillRoundRect(mapX + nodeX[node] - radius, mapY + nodeY[node] - radius, radius << 1, radius << 1, 2, 2);
                    graphics.setColor(0);
                    graphics.drawRoundRect(mapX + nodeX[node] - radius, mapY + nodeY[node] - radius, radius << 1, radius << 1, 2, 2);
                }
            }
            if (!levelWon && tutorialShowing == 0) {
                if (levelStatus[currentLevel] == 1) {
                    graphics.setColor(16777215);
                } else if (levelStatus[currentLevel] == 2) {
                    graphics.setColor(50431);
                } else {
                    graphics.setColor(4473924);
                }
                // The cursor ring shrinks from nodeRadius + 7 to nodeRadius + 3 as cursorGrow
                // reaches 512; arrows sit on each side (cell 0 below, 1 left, 2 above, 3 right)
                // and move inwards as cursorPulse rises, up to 8 pixels on a 176-wide screen.
                int cursorRadius = nodeRadius + 3 + (512 - cursorGrow >> 7);
                int arrowWidth = cursorImage.getWidth() >> 2;
                int arrowHeight = cursorImage.getHeight();
                graphics.fillArc(mapX + nodeX[currentLevel] - cursorRadius, mapY + nodeY[currentLevel] - cursorRadius, cursorRadius << 1, cursorRadius << 1, 0, 360);
                for (int arrow = 0; arrow < 4; arrow++) {
                    int arrowX = mapX + nodeX[currentLevel] - (arrowWidth >> 1);
                    int arrowY = mapY + nodeY[currentLevel] - (arrowHeight >> 1) + (512 - cursorGrow >> 3);
                    int pulse = (512 - cursorPulse) * 3 / GameMidlet.screenWidth;
                    if (arrow == 0) {
                        arrowY += cursorRadius + pulse;
                    } else if (arrow == 1) {
                        arrowX -= cursorRadius + pulse;
                    } else if (arrow == 2) {
                        arrowY -= cursorRadius + pulse;
                    } else if (arrow == 3) {
                        arrowX += cursorRadius + pulse;
                    }
                    graphics.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
                    graphics.drawImage(cursorImage, arrowX - arrowWidth * arrow, arrowY, 20);
                }
            }
            if (tutorialShowing == 0) {
                int centerX = GameMidlet.screenWidth >> 1;
                // Name panel below node 8, centred, with an unreached level's name in red. The up
                // arrow hides on level 0 and the down arrow on level 8.
                int textY = mapY + nodeY[8] + (mapImage.getHeight() - nodeY[8] >> 1) - (smallHeight >> 1);
                int arrowCell = arrowImage.getHeight() / 3;
                int panelWidth = mapImage.getWidth() * 9 / 10;
                int panelX = mapX + mapImage.getWidth() / 20;
                int panelY = textY - arrowCell;
                int panelHeight = smallHeight + (arrowCell << 1);
                graphics.setClip(panelX, panelY, panelWidth, panelHeight);
                int tilesX = panelWidth / panelTile.getWidth() + 1;
                int tilesY = panelHeight / panelTile.getHeight() + 1;
                for (int tileRow = 0; tileRow < tilesY; tileRow++) {
                    for (int tileColumn = 0; tileColumn < tilesX; tileColumn++) {
                        graphics.drawImage(panelTile, panelX + tileColumn * panelTile.getWidth(), panelY + tileRow * panelTile.getHeight(), 20);
                    }
                }
                graphics.setColor(0);
                graphics.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
                graphics.setColor(8785);
                graphics.drawRect(panelX + 1, panelY + 1, panelWidth - 3, panelHeight - 3);
                graphics.drawRect(panelX + 2, panelY + 2, panelWidth - 5, panelHeight - 5);
                graphics.setFont(smallFont);
                int halfHeight = smallFont.getHeight() >> 1;
                graphics.setColor(0);
                graphics.drawString(levelNames[currentLevel], centerX - 1, textY, 17);
                graphics.drawString(levelNames[currentLevel], centerX + 1, textY, 17);
                graphics.drawString(levelNames[currentLevel], centerX, textY - 1, 17);
                graphics.drawString(levelNames[currentLevel], centerX, textY + 1, 17);
                if (levelStatus[currentLevel] == 0) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(16777215);
                }
                graphics.drawString(levelNames[currentLevel], centerX, textY, 17);
                int arrowImageWidth = arrowImage.getWidth();
                if (currentLevel != 0) {
                    graphics.setClip(centerX - (arrowImageWidth >> 1), textY - arrowCell, arrowImageWidth, arrowCell);
                    graphics.drawImage(arrowImage, centerX - (arrowImageWidth >> 1), textY - arrowCell, 20);
                }
                if (currentLevel != 8) {
                    graphics.setClip(centerX - (arrowImageWidth >> 1), textY + smallHeight, arrowImageWidth, arrowCell);
                    graphics.drawImage(arrowImage, centerX - (arrowImageWidth >> 1), textY + smallHeight - arrowCell, 20);
                }
            }
        }
    }

    /**
     * Draws a 4-pixel path with black edges between two map nodes as a straight horizontal or
     * vertical bar, chosen by the larger difference; the other coordinate comes from the first
     * point. With animatePath the bar covers pathProgress / 1024 of the length, always grown from
     * the first point even when the ends are swapped.
     */
    private void drawPath(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
        int horizontal = Math.abs(x2 - x1) - Math.abs(y2 - y1);
        int halfThickness = 2;
        int swapped = 0;
        if (horizontal > 0) {
            if (x1 > x2) {
                int temp = x1;
                x1 = x2;
                x2 = temp;
                swapped = 1;
            }
            int length = x2 - x1;
            if (animatePath) {
                length = length * pathProgress >> 10;
                if (length < 0) {
                    length = 0;
                }
            }
            graphics.setColor(color);
            if (swapped == 0) {
                graphics.fillRect(x1, y1 - halfThickness, length, halfThickness << 1);
                graphics.setColor(0);
                graphics.fillRect(x1, y1 - halfThickness - 1, length, 1);
                graphics.fillRect(x1, y1 + halfThickness, length, 1);
            } else {
                graphics.fillRect(x2 - length, y1 - halfThickness, length, halfThickness << 1);
                graphics.setColor(0);
                graphics.fillRect(x2 - length, y1 - halfThickness - 1, length, 1);
                graphics.fillRect(x2 - length, y1 + halfThickness, length, 1);
            }
        } else {
            if (y1 > y2) {
                int temp = y1;
                y1 = y2;
                y2 = temp;
                swapped = 1;
            }
            int length = y2 - y1;
            if (animatePath) {
                length = length * pathProgress >> 10;
                if (length < 0) {
                    length = 0;
                }
            }
            graphics.setColor(color);
            if (swapped == 0) {
                graphics.fillRect(x1 - halfThickness, y1, halfThickness << 1, length);
                graphics.setColor(0);
                graphics.fillRect(x1 - halfThickness - 1, y1, 1, length);
                graphics.fillRect(x1 + halfThickness, y1, 1, length);
            } else {
                graphics.fillRect(x1 - halfThickness, y2 - length, halfThickness << 1, length);
                graphics.setColor(0);
                graphics.fillRect(x1 - halfThickness - 1, y2 - length, 1, length);
                graphics.fillRect(x1 + halfThickness, y2 - length, 1, length);
            }
        }
    }

    private void paintTitle(Graphics graphics) {
        int top = (titleHeight >> 1) - (boldHeight >> 1);
        int startY = top;
        if (transition == 0) {
            int line = titleScroll / 1000;
            int shift = 0;
            int halfPeriod = 500;
            int lineHeight = boldHeight + 8;
            if (titleScroll - line * 1000 > halfPeriod) {
                shift = (titleScroll - line * 1000 - halfPeriod) * lineHeight / halfPeriod;
            }
            int textY = startY - shift - line * lineHeight;
            graphics.setFont(boldFont);
            graphics.setClip(0, top - 1, screenWidth, lineHeight);
            for (int index = 0; index < titleLines.length; index++) {
                drawOutlinedText(graphics, titleLines[index], GameMidlet.screenWidth >> 1, textY, 17);
                textY += lineHeight;
            }
        }
    }

    /**
     * Black copies one pixel off in four directions, then white text on top.
     */
    private void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws the mode list sliding with the transition, a highlight bar behind the selected row,
     * and scroll arrows when the rows don't fit. When scrolling, the selection stays in the middle
     * row except near either end.
     */
    private void paintMenu(Graphics graphics, int selected) {
        graphics.setFont(smallFont);
        int scrolling = 0;
        int arrowHeight = arrowImage.getHeight() / 3;
        int gap = 8;
        int inset = 8;
        int topOffset = gap + arrowImage.getHeight() / 3;
        int available = GameMidlet.screenHeight - titleHeight - softkeyHeight - 2 * arrowHeight;
        int itemHeight = menuMaxLines * smallHeight;
        int visible = available / itemHeight;
        if (visible == 0) {
            visible = 1;
        }
        if (menuCount * itemHeight > available) {
            scrolling = 1;
        }
        int visibleHeight = visible * itemHeight;
        int listTop = titleHeight + topOffset + (transitionOffset * screenHeight >> 9);
        int clipTop = listTop;
        int baseTop = listTop;
        int highlightY;
        if (scrolling == 0) {
            highlightY = baseTop + selected * itemHeight;
        } else {
            int half = visible >> 1;
            int upArrowY = listTop - arrowHeight - gap;
            int downArrowY = listTop + visibleHeight + gap;
            // Example: five items with three visible, half 1: selection 0 sits in row 0; selection
            // 2 in row 1 with the list moved up one item; selection 4 in row 2 with the list moved
            // up two.
            if (selected < half) {
                highlightY = baseTop + selected * itemHeight;
            } else if (selected >= menuCount - half) {
                highlightY = baseTop + (visible + selected - menuCount) * itemHeight;
                listTop -= itemHeight * (menuCount - visible);
            } else {
                highlightY = baseTop + half * itemHeight;
                listTop -= itemHeight * (selected - half);
            }
            if (listTop + (itemHeight >> 1) - (menuMaxLines * smallHeight >> 1) < clipTop) {
                int arrowX = (GameMidlet.screenWidth >> 1) - (arrowImage.getWidth() >> 1);
                graphics.setClip(arrowX, upArrowY, arrowImage.getWidth(), arrowHeight);
                graphics.drawImage(arrowImage, arrowX, upArrowY, 20);
            }
            if (listTop + (menuCount - 1) * itemHeight + (itemHeight >> 1) - (menuMaxLines * smallHeight >> 1) >= clipTop + visibleHeight) {
                graphics.setClip((GameMidlet.screenWidth >> 1) - (arrowImage.getWidth() >> 1), downArrowY, arrowImage.getWidth(), arrowHeight);
                graphics.drawImage(arrowImage, (GameMidlet.screenWidth >> 1) - (arrowImage.getWidth() >> 1), downArrowY - arrowHeight, 20);
            }
        }
        highlightY--;
        graphics.setClip(0, highlightY, GameMidlet.screenWidth, itemHeight + 2);
        graphics.setColor(3040954);
        graphics.fillRect(inset, highlightY, GameMidlet.screenWidth - inset * 2, itemHeight + 1);
        graphics.setColor(16777215);
        graphics.setClip(0, clipTop, GameMidlet.screenWidth, visibleHeight);
        for (int item = 0; item < menuCount; item++) {
            int lineY = listTop + item * itemHeight + (itemHeight >> 1) - (menuLines[item].length * smallHeight >> 1);
            if (menuState == 3) {
                if (levelStatus[item] == 0) {
                    graphics.setColor(4473924);
                } else if (levelStatus[item] == 1) {
                    graphics.setColor(16777215);
                } else if (levelStatus[item] == 2) {
                    graphics.setColor(50431);
                }
            }
            for (int line = 0; line < menuLines[item].length; line++) {
                graphics.drawString(menuLines[item][line], screenWidth >> 1, lineY, 17);
                lineY += smallHeight;
            }
        }
    }

    /**
     * Draws the panel, the speaker face and the text. In menus the panel shrinks towards its
     * centre as the slide advances and is left out at offset 512; in a match it grows from the
     * centre over the first 400 ms of textTimer and shows its text only once full size.
     */
    private void paintTextBox(Graphics graphics) {
        int showContent = 0;
        if (screenMode == 1) {
            if (transition == 0) {
                showContent = 1;
            }
        } else if (screenMode == 2) {
            showContent = !hideText ? 1 : 0;
        }
        int left = StreetSoccerII.boxX;
        int top = StreetSoccerII.boxY;
        int width = StreetSoccerII.boxWidth;
        int height = boxHeight;
        int halfWidth = StreetSoccerII.boxWidth >> 1;
        int halfHeight = boxHeight >> 1;
        int drawPanel = 1;
        int growth;
        int panelHeight;
        int panelY;
        int panelX;
        int panelWidth;
        if (screenMode == 1) {
            if (transitionOffset >> 9 == 1) {
                drawPanel = 0;
            }
            growth = transitionOffset;
            panelHeight = height - (transitionOffset * halfHeight << 1 >> 9);
            panelY = top + (transitionOffset * halfHeight >> 9);
            panelX = left + (transitionOffset * halfWidth >> 9);
            panelWidth = width - (transitionOffset * halfWidth << 1 >> 9);
        } else {
            int halfDelay = TEXT_DELAY >> 1;
            // Example: textTimer 200 leaves 200 of 400 remaining, a panel at half width and
            // height.
            int remaining = halfDelay - Math.min(textTimer, halfDelay);
            growth = remaining;
            panelHeight = height - remaining * (halfHeight << 1) / halfDelay;
            panelY = top + remaining * halfHeight / halfDelay;
            panelX = left + remaining * halfWidth / halfDelay;
            panelWidth = width - remaining * (halfWidth << 1) / halfDelay;
            showContent = remaining == 0 ? 1 : 0;
        }
        if (drawPanel != 0) {
            graphics.setClip(panelX, panelY, panelWidth, panelHeight);
            int tilesX = panelWidth / panelTile.getWidth() + 1;
            int tilesY = panelHeight / panelTile.getHeight() + 1;
            for (int row = 0; row < tilesY; row++) {
                for (int column = 0; column < tilesX; column++) {
                    graphics.drawImage(panelTile, panelX + column * panelTile.getWidth(), panelY + row * panelTile.getHeight(), 20);
                }
            }
            graphics.setColor(0);
            graphics.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
            graphics.setColor(8785);
            graphics.drawRect(panelX + 1, panelY + 1, panelWidth - 3, panelHeight - 3);
            graphics.drawRect(panelX + 2, panelY + 2, panelWidth - 5, panelHeight - 5);
            // The speaker face appears only on a fully open panel: a random cell of its 2-by-2
            // sheet every 200 ms, settling on cell 0 after 5 s of talking.
            if (growth == 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (speakerTimer > 200) {
                    speakerFrame = random() % 4;
                    speakerTimer = 0;
                }
                if (speakerTalkTime > 5000) {
                    speakerFrame = 0;
                }
                int faceWidth = speakerImage.getWidth() / 2;
                int faceHeight = speakerImage.getHeight() / 2;
                int faceY = StreetSoccerII.boxY - faceHeight;
                graphics.setClip(StreetSoccerII.boxX, faceY, faceWidth, faceHeight);
                graphics.drawImage(speakerImage, StreetSoccerII.boxX - speakerFrame % 2 * faceWidth, faceY - faceHeight * (speakerFrame / 2), 20);
            }
        }
        if (showContent != 0) {
            MessageBox.scroll(0);
            MessageBox.paint(graphics);
        }
    }

    // standard CRC-32 lookup table
    private static int[] buildCrcTable() {
        int[] table = new int[256];
        // Each entry is the CRC of one byte value after eight shift-and-xor rounds with the
        // reflected polynomial.
        for (int index = 0; index < 256; index++) {
            int crc = index;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) == 1) {
                    crc = 0xedb88320 ^ crc >>> 1;
                } else {
                    crc >>>= 1;
                }
            }
            table[index] = crc;
        }
        return table;
    }

    public void onKeyPressed(int keyCode, int gameAction) {
        // During the splash any key only sets splashSkipped.
        if (splashState == -1) {
            int direction = mapKey(keyCode, gameAction);
            // During open play and duels, keys go straight to the engine. Elsewhere they set
            // one-shot flags that onCommand(null) consumes and clears.
            if (screenMode == 2 && (matchPhase == 1 || matchPhase == 2)) {
                match.handleKeyDown(direction, matchPhase);
            } else {
                if (direction == 2) {
                    upPressed = true;
                } else if (direction == 6) {
                    downPressed = true;
                } else if (direction == 4) {
                    leftPressed = true;
                } else if (direction == 0) {
                    rightPressed = true;
                } else if (direction == 8) {
                    firePressed = true;
                }
                // Key flags are consumed by onCommand with no command attached.
                onCommand(null);
            }
        } else {
            splashSkipped = true;
        }
    }

    public void onKeyRepeated(int keyCode, int gameAction) {}

    /**
     * Releases reach the engine only during open play and duels; menus act on presses alone.
     */
    public void onKeyReleased(int keyCode, int gameAction) {
        int direction = mapKey(keyCode, gameAction);
        if (screenMode == 2 && (matchPhase == 1 || matchPhase == 2)) {
            match.handleKeyUp(direction, matchPhase);
        }
    }

    public int[][] getKeyConfig() {
        return KEY_CONFIG;
    }

    /**
     * Values are shown as plain decimal text whatever the type and index.
     */
    public String formatValue(int type, int index, int value) {
        return "" + value;
    }

    private void releaseSound() {}

    // maps number keys and game actions to the eight directions plus fire (8)
    private int mapKey(int keyCode, int gameAction) {
        // Direction codes: 0 right, 1 NUM3, 2 up, 3 NUM1, 4 left, 5 NUM7, 6 down, 7 NUM9, 8 fire,
        // and -1 for any other key.
        int direction = -1;
        // Only the number keys 1–9 are mapped. Number keys are checked before game actions and
        // take priority.
        if (keyCode == Canvas.KEY_NUM2) {
            direction = 2;
        } else if (keyCode == Canvas.KEY_NUM8) {
            direction = 6;
        } else if (keyCode == Canvas.KEY_NUM5) {
            direction = 8;
        } else if (keyCode == Canvas.KEY_NUM4) {
            direction = 4;
        } else if (keyCode == Canvas.KEY_NUM6) {
            direction = 0;
        } else if (keyCode == Canvas.KEY_NUM1) {
            direction = 3;
        } else if (keyCode == Canvas.KEY_NUM3) {
            direction = 1;
        } else if (keyCode == Canvas.KEY_NUM7) {
            direction = 5;
        } else if (keyCode == Canvas.KEY_NUM9) {
            direction = 7;
        } else if (gameAction == Canvas.UP) {
            direction = 2;
        } else if (gameAction == Canvas.DOWN) {
            direction = 6;
        } else if (gameAction == Canvas.FIRE) {
            direction = 8;
        } else if (gameAction == Canvas.LEFT) {
            direction = 4;
        } else if (gameAction == Canvas.RIGHT) {
            direction = 0;
        }
        return direction;
    }

    /**
     * Advances the menu background: the skyline clock and five fliers in 16.16 fixed point. Does
     * nothing without the skyline image.
     */
    public void updateBackground(int dt, int time) {
        if (skylineImage == null) {
            return;
        }
        backgroundTime += dt;
        for (int bird = 0; bird < 5; bird++) {
            birdX[bird] += birdSpeedX[bird] * dt;
            birdY[bird] += birdSpeedY[bird] * dt;
            // Flier 0, drawn as the plane, moves down at 12000 units per ms, about 0.18 pixels,
            // drifting sideways, and restarts above the screen once past one and a half screen
            // heights.
            if (bird == 0) {
                birdSpeedX[bird] = 4000 + MatchEngine.sine(backgroundTime * 2 + bird * 300) * 2000 / 1000;
                birdSpeedY[bird] = 12000;
                // Flap counters advance with speed, so faster fliers flap faster.
                birdFlap[bird] -= birdSpeedY[bird] * dt;
                if (birdY[bird] >> 16 > screenHeight * 3 >> 1) {
                    birdX[bird] = random() % screenWidth << 16;
                    birdY[bird] = -random() % screenHeight << 16;
                }
            } else {
                // The others fly left at 4000 to 12000 units per ms with a sine wobble, about 6
                // pixels per 50 ms at the base speed, and wrap to the right once a quarter screen
                // past the left edge, at a random height within the skyline.
                birdSpeedX[bird] = -8000 + MatchEngine.sine(backgroundTime * 2 + bird * 300) * 4000 / 1000;
                birdSpeedY[bird] = MatchEngine.sine(backgroundTime + bird * 200) * (bird + 1) * 3 / 5;
                birdFlap[bird] -= birdSpeedX[bird] * dt;
                if (birdX[bird] >> 16 < -(screenWidth >> 2)) {
                    birdX[bird] = screenWidth + random() % screenWidth << 16;
                    birdY[bird] = random() % skylineImage.getHeight() << 16;
                }
            }
        }
        GameState.repaint = true;
    }

    /**
     * Draws each flier's 4-cell frame, picked from its flap counter every 400000 units and clipped
     * to the screen; flier 0 uses the plane image with the flier cell width.
     */
    private void paintBirds(Graphics graphics, int offsetY) {
        int cellWidth = birdImage.getWidth() >> 2;
        int height = birdImage.getHeight();
        for (int bird = 0; bird < 5; bird++) {
            int left = birdX[bird] >> 16;
            int top = (birdY[bird] >> 16) + offsetY;
            int clipX = left;
            int clipY = top;
            int clipWidth = cellWidth;
            int clipHeight = height;
            if (left + clipWidth > 0 && left < screenWidth && top + clipHeight > 0 && top < screenHeight) {
                if (left < 0) {
                    clipWidth = cellWidth + left;
                    clipX = 0;
                }
                if (left + clipWidth > screenWidth) {
                    clipWidth = screenWidth - left;
                }
                if (top < 0) {
                    clipHeight = height + top;
                    clipY = 0;
                }
                if (top + clipHeight > screenHeight) {
                    clipHeight = screenHeight - top;
                }
                int frame = Math.abs(birdFlap[bird]) / 400000 % 4;
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                if (bird == 0) {
                    graphics.drawImage(planeImage, left - cellWidth * frame, top, 20);
                } else {
                    graphics.drawImage(birdImage, left - cellWidth * frame, top, 20);
                }
            }
        }
    }

    /**
     * Black screen with the skyline tiled across the top, scrolling left a pixel per 30 ms of
     * backgroundTime, and the fliers over it.
     */
    public void paintBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (skylineImage != null) {
            int skylineX = -backgroundTime / 30 % skylineImage.getWidth();
            int tiles = 1 + (screenWidth - skylineX) / skylineImage.getWidth();
            for (int tile = 0; tile < tiles; tile++) {
                graphics.drawImage(skylineImage, skylineX, 0, 20);
                skylineX += skylineImage.getWidth();
            }
            paintBirds(graphics, 0);
        }
    }

    /**
     * Loads the match images once, calling loadingStep eight times to match the count startMatch
     * expects. It also sets the sizes match painting depends on: sideWidth, wallHeight, hudHeight
     * (the HUD image height, or the large digits plus 2 without it) and the centred banner
     * position.
     */
    private void loadMatchImages() {
        if (matchImagesLoaded) {
            return;
        }
        stadium1Grass = ResourceManager.getImage(75);
        stadium2Grass = ResourceManager.getImage(77);
        stadium3Grass = ResourceManager.getImage(79);
        loadingStep();
        stadium1Line = ResourceManager.getImage(76);
        stadium2Line = ResourceManager.getImage(78);
        stadium3Line = ResourceManager.getImage(80);
        stadium2Side = ResourceManager.getImage(86);
        stadium3Side = ResourceManager.getImage(87);
        loadingStep();
        stadium2Wall = ResourceManager.getImage(82);
        stadium3Wall = ResourceManager.getImage(83);
        loadingStep();
        propImage20 = ResourceManager.getImage(92);
        propImage15 = ResourceManager.getImage(93);
        loadingStep();
        propImage14 = ResourceManager.getImage(94);
        propImage10 = ResourceManager.getImage(96);
        propImage11 = ResourceManager.getImage(95);
        loadingStep();
        propImage12 = ResourceManager.getImage(97);
        propImage16 = ResourceManager.getImage(98);
        propImage17 = ResourceManager.getImage(99);
        propImage18 = ResourceManager.getImage(100);
        loadingStep();
        powerBarImage = ResourceManager.getImage(61);
        pickupImage = ResourceManager.getImage(60);
        statusIcons = ResourceManager.getImage(26);
        stadium1Side = ResourceManager.getImage(84);
        sideWidth = stadium1Side.getWidth();
        stadium1Wall = ResourceManager.getImage(81);
        wallHeight = stadium1Wall.getHeight();
        smallDigits = ResourceManager.getImage(63);
        largeDigits = ResourceManager.getImage(64);
        loadingStep();
        refereeImage = ResourceManager.getImage(74);
        hudBackground = ResourceManager.getImage(62);
        if (hudBackground != null) {
            hudHeight = hudBackground.getHeight();
        } else {
            hudHeight = largeDigits.getHeight() + 2;
        }
        goalBanner = ResourceManager.getImage(65);
        bannerX = screenWidth / 2 - goalBanner.getWidth() / 2;
        bannerY = screenHeight / 2 - goalBanner.getHeight() / 2;
        stadium1Edge = ResourceManager.getImage(85);
        goalNet = ResourceManager.getImage(88);
        goalFrame = ResourceManager.getImage(89);
        goalPost = ResourceManager.getImage(90);
        centerCircle = ResourceManager.getImage(91);
        ballFrames = new Image[5];
        ballFrames[0] = ResourceManager.getImage(66);
        ballFrames[1] = ResourceManager.getImage(67);
        ballFrames[2] = ResourceManager.getImage(68);
        ballFrames[3] = ResourceManager.getImage(69);
        ballFrames[4] = ResourceManager.getImage(70);
        loadingStep();
        trailImage = ResourceManager.getImage(71);
        pointerImage = ResourceManager.getImage(14);
        matchImagesLoaded = true;
    }

    private void releaseInput() {}
}
