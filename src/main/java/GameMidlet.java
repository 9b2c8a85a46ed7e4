/*
 * Runs the MIDlet lifecycle and a single game-loop thread that dispatches frames, keys, commands
 * and paints to the active GameScreen. The constructor builds the canvas, sound player,
 * script-driven menu and high-score screen through ScreenFactory and sets GameState flags; the
 * first startApp starts the thread. While running is true there is no screen, and
 * processScreenInput steps through states -1, 2 and 3: the sound question, then the subclass
 * splash. When the splash ends, screen kind 0 selects the menu; screen kind 4 stops the loop,
 * which then saves progress and releases resources in a fixed order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Implements GameScreen itself, so screen kind 1 makes the midlet the active screen; subclasses
 * supply the abstract hooks used by the loop and the splash.
 */
public abstract class GameMidlet extends MIDlet implements Runnable, GameScreen {
    private static int PAUSE_TIMEOUT_ACTIVE = 59500;
    private static int PAUSE_TIMEOUT_PAUSED = 61000;
    /**
     * Milliseconds since the last resetFrameTimer, using uncapped frame deltas; passed to updates
     * as the time argument.
     */
    private int accumulatedTime;
    private long lastTime;
    private int frameIndex;
    /**
     * Ring of the last 8 capped frame deltas; averageFrame holds their sum, not their mean.
     */
    private int[] frameTimes;
    private int averageFrame;
    private GameScreen currentScreen;

    public GameCanvas canvas;
    public SoundPlayer soundPlayer;
    public ScriptEngine menuScreen;
    public ScriptView highScores;
    /**
     * Written by destroyApp on a platform thread and read by the game thread, hence volatile; ends
     * the run loop.
     */
    private volatile boolean stopping;
    private boolean started;
    private boolean destroying;
    private boolean paused;
    private boolean firstRun;
    /**
     * True only inside forceRepaint and passed to the screen's paint call.
     */
    private boolean rendering;
    private boolean cleanedUp;
    /**
     * paintFrame draws only while this is set, so platform paints outside repaintNow leave the
     * screen untouched.
     */
    public boolean drawing;
    /**
     * True from the first startApp until the splash in state 3 finishes; while it is set
     * selectScreen returns no screen.
     */
    private boolean running;
    /**
     * Cleared by pauseApp outside states 1 and 2; state 3 then keeps sound off until the splash
     * ends and restores it only if the player chose sound.
     */
    private boolean soundEnabled;
    /**
     * -1 before the sound question, 2 while it is shown or awaiting an answer, 3 during the
     * subclass splash.
     */
    public int state;
    /**
     * Last command received while no screen is active; state 2 compares it with okCommand and
     * cancelCommand.
     */
    private Command pendingCommand;
    private boolean initialized;
    private Command okCommand;
    private Command cancelCommand;
    private Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    private boolean active = true;
    public static int modeMain = 1;
    public static int modeGame = 2;
    private static GameMidlet instance;
    public static boolean introShown;
    public static int startTime;

    public static GameMidlet getInstance() {
        return instance;
    }

    public GameMidlet() {
        this.accumulatedTime = -1;
        this.lastTime = -1L;
        this.frameIndex = -1;
        this.averageFrame = -1;
        this.firstRun = true;
        this.soundEnabled = true;
        this.state = -1;
        instance = this;

        try {
            this.frameTimes = new int[8];
            // frameTimes must exist before resetFrameTimer fills it.
            this.resetFrameTimer();
            this.canvas = ScreenFactory.createCanvas();
            screenWidth = this.canvas.getWidth();
            screenHeight = this.canvas.getHeight();
            this.soundPlayer = ScreenFactory.createSoundPlayer();
            // Sound stays off until the player answers the sound question in state 2.
            this.soundPlayer.setEnabled(false);
            this.menuScreen = new ScriptEngine(this.canvas);
            ResourceManager.load();
            MessageBox.setPalette(this.menuScreen.getHeader());
            GameState.setFlag(4, 1);
            this.highScores = ScreenFactory.createHighScores();
            this.highScores.attach(this, this.menuScreen, this.canvas);
            GameState.setFlag(7, 1);
            GameState.setFlag(6, 1);
            // Flag 6 is cleared and the offer marked available only when this descriptor property
            // exists.
            if (this.getAppProperty("DChoc-MoreGames-URL") != null) {
                GameState.setFlag(6, 0);
                GameState.offerAvailable = true;
            }

            introShown = true;
            startTime = (int) System.currentTimeMillis();
        } catch (Throwable t) {
        }

    }

    /**
     * cleanedUp makes this run once; it calls the loadResources hook and then releases the
     * resource streams.
     */
    private void releaseResources() {
        if (!this.cleanedUp) {
            this.loadResources();
            ResourceManager.releaseStreams();
            this.cleanedUp = true;
        }
    }

    /**
     * The first call builds screens, loads progress, attaches the canvas and starts the loop
     * thread; later calls after a pause go to resumeGame.
     */
    public void startApp() {
        try {
            if (this.started) {
                this.resumeGame();
            } else {
                this.running = true;
                this.initScreens();
                this.loadProgress();
                this.canvas.attach(this);
                this.canvas.setFullScreen(true);
                this.gameThread = new Thread(this);
                this.gameThread.start();
                this.started = true;
            }
        } catch (Throwable t) {
        }

    }

    /**
     * Sound is stopped, and outside states 1 and 2 during the startup sequence it is also
     * disabled; paused halts frame processing in run.
     */
    public void pauseApp() {
        try {
            this.soundPlayer.reset();
            if (this.running && this.state != 2 && this.state != 1) {
                this.soundEnabled = false;
                this.soundPlayer.setEnabled(false);
            }

            this.paused = true;
            this.onPause();
        } catch (Throwable t) {
        }

    }

    /**
     * Resetting lastTime keeps the paused interval out of the next frame delta.
     */
    public void resumeGame() {
        try {
            if (this.state == -1) {
                this.resetGame();
            }

            GameState.repaint = true;
            this.lastTime = System.currentTimeMillis();
            this.paused = false;
            if (this.state != -1) {
                MessageBox.scroll(0);
            }
        } catch (Throwable t) {
        }

    }

    /**
     * Setting destroying stops run from calling notifyDestroyed, and join waits until the loop's
     * cleanup has finished.
     */
    public void destroyApp(boolean unconditional) {
        try {
            this.destroying = true;
            this.stopping = true;
            if (this.gameThread != null) {
                this.gameThread.join();
                this.gameThread = null;
            }
        } catch (Throwable t) {
        }

    }

    /**
     * Each pass measures the frame, asks GameState which screen is active and either runs that
     * screen or, with no screen, the startup sequence; repaints happen only when not stopping or
     * paused.
     */
    public void run() {
        try {
            while (!this.stopping) {
                int dt;
                if (!this.paused) {
                    dt = this.measureFrame();
                    // selectScreen sets stopping for screen kind 4, which ends the loop after this
                    // pass.
                    this.currentScreen = this.selectScreen();
                    if (this.currentScreen != null) {
                        this.currentScreen.processAction();
                        GameScreen next = this.selectScreen();
                        // processAction() may switch screens. The new screen is activated and the frame
                        // timer reset, so switch time is not counted.
                        if (this.currentScreen != next) {
                            if (next != null) {
                                next.activate();
                                this.resetFrameTimer();
                            }

                            this.currentScreen = next;
                        } else if (this.currentScreen == this.menuScreen) {
                            // The menu gets the updateScreen hook only on frames where it stays
                            // active.
                            this.updateScreen();
                        }

                        if (!this.stopping && !this.paused) {
                            // The midlet's own screen skips updateBackground.
                            if (this.currentScreen != this) {
                                this.updateBackground(dt, this.accumulatedTime);
                            }

                            this.currentScreen.update(dt, this.accumulatedTime);
                            this.repaintNow();
                        }
                    } else if (this.running) {
                        boolean render = this.processScreenInput(dt, this.accumulatedTime);
                        if (!this.stopping && !this.paused && render) {
                            this.repaintNow();
                        }
                    }
                }

                // The loop never sleeps; it only yields to other threads between passes.
                this.yieldThread(this.gameThread);
            }

            // Cleanup order: sound, progress, exit hook, high scores, streams. notifyDestroyed is
            // called only when the platform is not already destroying.
            if (this.stopping) {
                this.soundPlayer.reset();
                if (this.state != 1) {
                    this.shutdown();
                }

                this.saveProgress();
                this.onExit();
                this.highScores.reset();
                this.releaseResources();
                if (!this.destroying) {
                    this.notifyDestroyed();
                }
            }
        } catch (Throwable t) {
        }

    }

    public void yieldThread(Thread thread) {
        try {
            Thread.yield();
        } catch (Exception e) {
        }

    }

    /**
     * serviceRepaints blocks until the pending paint has run, so paintFrame sees drawing set for
     * exactly this repaint.
     */
    public void repaintNow() {
        this.drawing = true;
        Canvas canvas = (Canvas)this.canvas;
        canvas.repaint();
        canvas.serviceRepaints();
        this.drawing = false;
    }

    public void forceRepaint() {
        this.rendering = true;
        this.repaintNow();
        this.rendering = false;
    }

    /**
     * Called from the canvas paint; the active screen draws, or with none the startup sequence
     * draws through drawScreen.
     */
    public void paintFrame(Graphics graphics) {
        if (this.drawing) {
            if (this.currentScreen != null) {
                // The background is drawn first, under the screen, once resumeGame has set repaint.
                if (this.currentScreen != this && GameState.repaint) {
                    this.paintBackground(graphics);
                }

                this.currentScreen.paint(graphics, this.rendering);
            } else if (this.running) {
                this.drawScreen(graphics);
            }

        }
    }

    /**
     * If getGameAction throws, the key is still delivered with action 0.
     */
    public void onKeyPressed(int code) {
        int action = 0;

        try {
            action = this.canvas.getGameAction(code);
        } catch (Exception e) {
        }

        if (this.currentScreen != null) {
            this.currentScreen.onKeyPressed(code, action);
        } else if (this.running) {
            this.handleScreenKey(code, action);
        }

    }

    public void onKeyRepeated(int code) {
        if (this.currentScreen != null) {
            this.currentScreen.onKeyRepeated(code, this.canvas.getGameAction(code));
        }

    }

    public void onKeyReleased(int code) {
        if (this.currentScreen != null) {
            this.currentScreen.onKeyReleased(code, this.canvas.getGameAction(code));
        }

    }

    /**
     * Commands go to the active screen; otherwise they are stored for the startup sequence.
     */
    public void handleCommand(Command cmd) {
        if (this.currentScreen != null) {
            this.currentScreen.onCommand(cmd);
        } else if (this.running) {
            this.pendingCommand = cmd;
            // In state 3 a command also acts as a '5' key press with game action FIRE.
            if (this.state == 3) {
                this.onCommand(cmd);
                this.handleScreenKey(Canvas.KEY_NUM5, Canvas.FIRE);
            }
        }

    }

    public abstract void loadResources();

    public abstract void initScreens();

    public abstract void resetGame();

    public abstract void onPause();

    public abstract void onExit();

    public abstract void loadProgress();

    public abstract void saveProgress();

    public abstract void markMenuReturn();

    public abstract void onSplashDone();

    public abstract boolean updateSplash(int dt, int time);

    public abstract void paintSplash(Graphics graphics);

    public abstract void paintBackground(Graphics graphics);

    public abstract void updateBackground(int dt, int time);

    public abstract void updateScreen();

    public abstract int[][] getKeyConfig();

    public abstract String formatValue(int index, int value, int extra);

    public abstract void onKeyPressed(int keyCode, int gameAction);

    public abstract void onCommand(Command command);

    private void updateState() {
        this.markMenuReturn();
    }

    private void tickOnce() {
        this.onSplashDone();
    }

    /**
     * In state 2 a '5' key or FIRE counts as choosing OK; in state 3 keys go to the subclass
     * handler.
     */
    private void handleScreenKey(int keyCode, int gameAction) {
        switch(this.state) {
        case 2:
            if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                this.pendingCommand = this.okCommand;
            }
            break;
        case 3:
            this.onKeyPressed(keyCode, gameAction);
        }

    }

    /**
     * Returns whether the frame should be repainted; returning false from state 3 also marks the
     * end of the startup sequence.
     */
    private boolean processScreenInput(int dt, int time) {
        boolean keepRunning = true;
        MessageBox.scroll(0);
        switch(this.state) {
        // Calls markMenuReturn once, then handles state 2 in the same frame.
        case -1:
            this.updateState();
            this.state = 2;
            keepRunning = this.processScreenInput(dt, time);
            break;
        case 2:
            // After 4000 ms from construction the intro logos are dropped, and drawScreen switches
            // from the splash to the message box.
            if ((int)System.currentTimeMillis() - startTime > 4000) {
                introShown = false;
                MenuCanvas.logo = null;
                MenuCanvas.logoAlt = null;
            }

            // first pass shows the sound on/off question, later passes wait for the answer
            if (!this.initialized) {
                this.okCommand = new Command(ResourceManager.getString(9), Command.OK, 1);
                this.cancelCommand = new Command(ResourceManager.getString(10), Command.CANCEL, 1);
                this.canvas.setSoftKey(this.okCommand, null);
                this.canvas.setSoftKey(this.cancelCommand, null);
                MessageBox.showMessage(ResourceManager.getImage(0), "", 1, 0, 0, screenWidth, screenHeight, null);
                MessageBox.showText(ResourceManager.getString(11));
                this.initialized = true;
            } else if (this.pendingCommand != null) {
                if (this.pendingCommand == this.okCommand) {
                    // Variable 3 records the choice, 0 for sound on and 1 for off, and state 3
                    // reads it when restoring sound.
                    GameState.setVariable(3, 0);
                    if (this.soundPlayer != null) {
                        this.soundPlayer.setEnabled(true);
                    }
                } else if (this.pendingCommand == this.cancelCommand) {
                    GameState.setVariable(3, 1);
                    if (this.soundPlayer != null) {
                        this.soundPlayer.setEnabled(false);
                    }
                }

                MessageBox.hide();
                this.canvas.removeSoftKey(this.okCommand);
                this.canvas.removeSoftKey(this.cancelCommand);
                this.okCommand = null;
                this.cancelCommand = null;
                this.state = 3;
            }
            break;
        case 3:
            if (!this.soundEnabled) {
                this.soundPlayer.setEnabled(false);
            }

            // While updateSplash returns true the game stays in state 3.
            keepRunning = this.updateSplash(dt, time);
            if (keepRunning) {
                break;
            }

            if (!this.soundEnabled) {
                if (GameState.getVariable(3) == 0) {
                    this.soundPlayer.setEnabled(true);
                }

                this.soundEnabled = true;
            }

            // The sequence ends here: with running false and screen kind 0, the next frame's
            // selectScreen returns the menu.
            this.tickOnce();
            this.state = -1;
            this.running = false;
            keepRunning = false;
            GameState.setScreenKind(0);
        }

        return keepRunning;
    }

    /**
     * Draws the startup sequence: the intro splash or the sound question in state 2, the subclass
     * splash in state 3.
     */
    private void drawScreen(Graphics graphics) {
        switch(this.state) {
        case 2:
            if (!introShown) {
                MessageBox.paint(graphics);
            } else {
                MenuCanvas.drawSplash(graphics);
            }
            break;
        case 3:
            this.paintSplash(graphics);
        }

    }

    /**
     * Seeds all 8 slots with 40 ms so the sum is 320 and the first average is 40.
     */
    public void resetFrameTimer() {
        this.accumulatedTime = 0;
        this.lastTime = System.currentTimeMillis();
        this.frameIndex = 0;

        for(int i = 0; i < 8; ++i) {
            this.frameTimes[i] = 40;
        }

        this.averageFrame = 320;
    }

    // frame time averaged over the last 8 frames, each capped at 500 ms
    private int measureFrame() {
        // For example a 600 ms delta adds 600 to accumulatedTime but is capped to 500 in the
        // average; replacing a 40 slot gives a sum of 780 and a result of 97; the index wraps with
        // & 7.
        long now = System.currentTimeMillis();
        int delta = (int)(now - this.lastTime);
        this.accumulatedTime += delta;
        this.lastTime = now;
        if (delta > 500) {
            delta = 500;
        }

        this.averageFrame -= this.frameTimes[this.frameIndex];
        this.averageFrame += delta;
        this.frameTimes[this.frameIndex] = delta;
        this.frameIndex = this.frameIndex + 1 & 7;
        return this.averageFrame >> 3;
    }

    /**
     * Kinds 3, 5, 6 and unknown values keep the current screen; kind 4 requests a stop and returns
     * no screen.
     */
    private GameScreen selectScreen() {
        if (this.running) {
            return null;
        } else {
            switch(GameState.getScreenKind()) {
            case 0:
                return this.menuScreen;
            case 1:
                return this;
            case 2:
                return this.highScores;
            case 3:
                return this.currentScreen;
            case 4:
                this.stopping = true;
                return null;
            case 5:
            default:
                return this.currentScreen;
            case 6:
                return this.currentScreen;
            }
        }
    }

    private void shutdown() throws Exception {
    }
}
