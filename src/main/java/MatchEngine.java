/*
 * Runs a four-a-side street football match. The two squads, the ball, field size, camera, bonus
 * pickups, a crossing obstacle and a two-sided duel mini-game all live in public fields that every
 * method shares. loadLevel reads a level record from a resource stream, builds the squads and ends
 * by calling resetPlay, which places players and ball for a kickoff. updateGame is the open-play
 * tick and runs its steps in a fixed order: pickup, bonus hits, dash collisions, the crossing
 * object, keeper deflections, AI steering and player ticks, depth sort, ball motion and the home
 * kick, then bonus spawning and the camera. A duel opened by startDuel is advanced by updateDuel
 * and closed by endDuel, while updateDuelAi drives the away side through startCharge, startWindUp
 * and slideTackle. handleKeyDown and handleKeyUp only set flags and states that the tick methods
 * read; angles use 3600 units per turn, with 0 pointing to larger x and 900 to smaller y.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class MatchEngine
{
    private static final int[] cornerOrder =
    { 5, 6, 0, 1, 2, 5, 5, 2 };

    private static final int[] kickOrder =
    { 2, 0, 0, 5, 6, 5, 4, 0, 6 };

    private int elapsedTicks = 0;

    private int totalTicks = 0;

    public boolean cheatMode = false;

    /**
     * Time since the last duel started. updateGame adds to it until it passes 12000,
     * updateCollisions only opens a duel when it is above 12000, and opening one sets it back to
     * 0.
     */
    private int timeSinceDuel = 0;

    /**
     * Tick time not yet turned into camera steps. The follow branch of updateCamera takes one step
     * per 50 units of it and then sets it to 0, so a remainder under 50 is dropped.
     */
    private int accumulatedTime = 0;

    /**
     * Type id per placed slot, −1 when empty. loadLevel fills up to eight slots, and sortProps
     * keeps the three prop arrays ordered together by y.
     */
    public int[] propTypes;

    /**
     * Slot x in columns, that is field units divided by 15, as loadLevel computes it.
     */
    public int[] propX;

    /**
     * Slot y in rows (field units / 15). Empty slots hold 30000 so that they sort last.
     */
    public int[] propY;

    /**
     * Draw order of the eight players: values 0..3 index homePlayers and 4..7 index awayPlayers at
     * value − 4. sortByDepth reorders it by posY with one swap pass per tick.
     */
    public int[] drawOrder = { 4, 5, 6, 7, 3, 2, 1, 0 };

    /**
     * Duel clock, advanced by updateDuel after the AI has acted. Twice its value is the angle fed
     * to the sway sine.
     */
    public int duelTime;

    /**
     * Pose index per duel side (0 home, 1 away). updateDuel rewrites it for each state, and
     * endDuel sets 5 for an exhausted side.
     */
    public int[] animFrames = new int[2];

    /**
     * Time since the side started charging or released a kick. In the released state it times the
     * 100-unit wait before the hit resolves and the 400 before the side returns to idle.
     */
    public int[] stateTimers = new int[2];

    /**
     * Duel state per side; the codes are listed on updateDuel.
     */
    public int[] states = new int[2];

    /**
     * Recoil per side. A landed hit sets it from StreetSoccerII.poseWidth, and each duel tick
     * lowers it by dt until it reaches 0.
     */
    public int[] knockbacks = new int[2];

    /**
     * Raw charge time per side, capped at 1500, at which point the kick releases by itself. It
     * sets the drain of the kick. A landed kick halves a charging opponent's value, and a landed
     * slide zeroes it.
     */
    public int[] chargeTimers = new int[2];

    /**
     * Slide progress per side, scaled by skill. The slide resolves at 400 and returns to idle at
     * 800.
     */
    public int[] slideTimers = new int[2];

    /**
     * Recovery progress of a downed side. The pose changes at 750 and the side returns to idle at
     * 1500.
     */
    public int[] downTimers = new int[2];

    /**
     * Set by updateDuel when a landed slide resolves, or when a strong kick charged longer than
     * 375 lands. Any other landed kick clears it.
     */
    public boolean[] shotFlags = new boolean[2];

    /**
     * True when the side's last resolved attack landed fully. False when its kick met a windup.
     */
    public boolean[] hitFlags = new boolean[2];

    /**
     * Slide strength per side. startDuel sets 10, each resolved slide costs 3 down to a floor of
     * 2, and each resolved kick gives back 2 up to 10.
     */
    private int[] kickPowers = { 10, 10 };

    /**
     * Column and row of the score popup. Both are set just above the player who took a bonus or
     * was hit by a home dash.
     */
    public int popupX;

    public int popupY;

    /**
     * Running total of points from home bonus pickups and home dash hits.
     */
    public int bonusPoints;

    /**
     * Lockout time per side. While it is above 0 the side cannot start a new action, and
     * updateDuel runs it down to 0.
     */
    public int[] actionLocks = { 0, 0 };

    /**
     * The duel pair: index 0 holds the home player's squad index and index 1 the away player's.
     * updateCollisions sets both when a dash opens a duel.
     */
    public int[] selectedPlayers = { 0, 0 };

    /**
     * Per-side guard so that a slide or a released kick is resolved only once. It is cleared
     * whenever that action starts.
     */
    public boolean[] handledFlags = new boolean[2];

    /**
     * Duel copies of the two players' energy. updateDuel lowers them and endDuel writes them back
     * to the squads.
     */
    public int[] energies = new int[2];

    /**
     * Duel copies of the players' skill. Most duel rates scale by skill / 90, so skill 90 gives
     * the plain rate.
     */
    public int[] skills = new int[2];

    /**
     * How many of the five particles per side are shown, clamped to 0..5.
     */
    public int[] particleCounts = new int[2];

    /**
     * Skill-weighted charge strength per side. Below 200 a kick is weak, from 200 it is strong,
     * and from 400 it also locks the opponent.
     */
    public int[] chargeAmounts = new int[2];

    /**
     * Remaining display time of the score popup; each award sets it to 1000.
     */
    public int popupTimer;

    /**
     * Points of the latest award, kept for the popup.
     */
    public int pointsAwarded;

    /**
     * Points earned by the home side in duels.
     */
    public int totalPoints;

    /**
     * Windup budget per side. It starts at 1500 and drains while the windup is held. After release
     * it counts up from 0 to 100 before the side idles, and a kick that lands on a winding-up side
     * uses it to scale damage.
     */
    public int[] windUpTimers = new int[2];

    /**
     * True once a side has let go of its windup.
     */
    public boolean[] finishedFlags = new boolean[2];

    /**
     * True when the side's last kick was blocked by a sliding opponent.
     */
    public boolean[] missedFlags = new boolean[2];

    /**
     * Particle state indexed by side, then by one of five particles; resetParticle rebuilds one
     * entry across all six arrays.
     */
    public int[][] particleX = new int[2][5];

    public int[][] particleY = new int[2][5];

    public int[][] particleVelX = new int[2][5];

    public int[][] particleVelY = new int[2][5];

    public int[][] particleLives = new int[2][5];

    public int[][] particleKinds = new int[2][5];

    /**
     * How long the AI holds its windup, as given by the caller of startWindUp.
     */
    public int windUpLimit;

    /**
     * How long the AI has held its current windup. updateDuelAi lets go once this exceeds
     * windUpLimit.
     */
    public int windUpTime;

    /**
     * Holds the AI's planned charge target set by startCharge.
     */
    public int chargeTarget;

    /**
     * Number of times the held-direction timeout has fired; only the first three raise event 12.
     */
    private int holdTipCount;

    /**
     * Held-direction timer. 0 means stopped, a direction press sets it to 1, and updateGame counts
     * up from there.
     */
    public int holdTipTimer;

    public int[] swayOffsets = new int[2];

    /**
     * Field size in field units, read by loadLevel. fieldColumns and fieldRows hold the same sizes
     * divided by 15.
     */
    public int fieldWidth = 0;

    public int fieldColumns = 0;

    public int fieldHeight = 0;

    public int fieldRows = 0;

    /**
     * Stadium number from the level record.
     */
    public int stadium = 1;

    /**
     * Camera centre in field units. updateCamera moves it and clamps it to the field plus a
     * margin.
     */
    public int cameraX = 0;

    public int cameraY = 0;

    /**
     * Top row and left column of the view, derived from the camera centre on each updateCamera
     * call.
     */
    public int viewTopY;

    public int viewLeftX;

    /**
     * View size in columns and rows, taken from the constructor.
     */
    private int viewWidth;

    private int viewHeight;

    /**
     * Home outfielder under user control. Every assignment in this class sets it to 1, 2 or 3, so
     * the keeper is not selected.
     */
    public int activePlayer = 3;

    /**
     * 0..3 means a home player and 4..7 away player index − 4. It only selects the carrier while
     * ball.loose is false.
     */
    public int carrierIndex = -1;

    /**
     * Home player that a short pass or a keeper clearance homes in on.
     */
    public int passTarget = 3;

    /**
     * Counts up while the ball is slow and either loose or held by an away outfielder. Above 400,
     * updateGame re-picks the active player on every tick, so setting 401 forces a re-pick on the
     * next tick.
     */
    public int switchTimer = 0;

    /**
     * Remaining homing time of a pass. While it is above 0 and the receiver is free, updateGame
     * turns the loose ball toward the receiver on each tick.
     */
    public int passTimer = 0;

    /**
     * Time left to turn a pickup into an instant shot. The action button sets 2000 near a loose
     * ball, and updateGame runs it down.
     */
    private int shotLock = 0;

    /**
     * Home squad. Index 0 is the keeper, placed near y = fieldHeight; indexes 1..3 are
     * outfielders.
     */
    public SoccerPlayer[] homePlayers = new SoccerPlayer[4];

    /**
     * Away squad. Index 0 is the keeper, placed near y = 0.
     */
    public SoccerPlayer[] awayPlayers = new SoccerPlayer[4];

    /**
     * Goal counts for home (0) and away (1). The array is static, so every instance and recordGoal
     * share it.
     */
    public static int[] teamScores =
    { 0, 0 };

    /**
     * Whether the next resetPlay gives the ball to the home side. updateGame sets it to true on
     * every tick.
     */
    public boolean homeKickoff = true;

    /**
     * The ball; loadLevel and each resetPlay replace it with a new one.
     */
    public Ball ball;

    /**
     * Home kick charge. It grows by twice the tick while the button is held, up to 2000. On
     * release, a value below 500 passes and anything else shoots.
     */
    public int kickCharge = 0;

    /**
     * Action button held while a home player carries the ball.
     */
    public boolean kickHeld = false;

    /**
     * Bonus pickups in four slots: position in field units, remaining life and type, with type −1
     * marking an empty slot.
     */
    public int[] bonusX = new int[4];

    public int[] bonusY = new int[4];

    public int[] bonusTimers = new int[4];

    public int[] bonusTypes = new int[4];

    public int[] bonusFlags = new int[4];

    /**
     * Time since the last spawn attempt; a new bonus is tried once it exceeds bonusSpawnInterval.
     */
    public int bonusSpawnTimer;

    public int bonusSpawnInterval;

    /**
     * Whether the crossing object is on the field. While true, updateReferee moves it; while
     * false, it counts down refereeCooldown.
     */
    public boolean refereeActive = false;

    /**
     * Countdown before the crossing object may appear. It is active only from currentLevel 4.
     */
    public int refereeCooldown = 40000;

    /**
     * Crossing object position in field units. While idle it waits 500 beyond the end that its
     * next crossing starts from.
     */
    public int refereeX = 0;

    public int refereeY = 0;

    /**
     * Time since the current crossing began.
     */
    public int refereeTimer = 0;

    /**
     * Travel direction of the crossing: 1 toward larger y, −1 toward smaller y. Each new crossing
     * flips it.
     */
    public int refereeDirection = -1;

    /**
     * Fills both squad arrays with default players so they hold objects from construction;
     * loadLevel later replaces each of them. width and height are the view size in columns and
     * rows.
     */
    public MatchEngine(int width, int height)
    {
        for (int i = 0; i < 4; i++)
        {
            homePlayers[i] = new SoccerPlayer();
            awayPlayers[i] = new SoccerPlayer();
        }

        viewWidth = width;
        viewHeight = height;
        // Eight prop slots, matching the loop bounds in loadLevel and sortProps.
        propX = new int[8];
        propY = new int[8];
        propTypes = new int[8];
    }

    /**
     * Builds both squads for levelNumber, reads this level's record, resets scores and the ball,
     * then hands over to resetPlay. Each away row of GameData.awayStatsByLevel holds twelve
     * values, three per player; the home stats do not depend on the level.
     */
    public void loadLevel(int levelNumber)
    {
        // Home goalkeeper and outfield players
        homePlayers[0] = new SoccerPlayer(true, GameData.homeKeeperStats[0],
                GameData.homeKeeperStats[1], GameData.homeKeeperStats[2], 0);
        // Each player gets three stats and its squad index as the last argument.
        homePlayers[1] = new SoccerPlayer(true, GameData.homeOutfieldStats[0][0],
                GameData.homeOutfieldStats[0][1], GameData.homeOutfieldStats[0][2], 1);
        homePlayers[2] = new SoccerPlayer(true, GameData.homeOutfieldStats[1][0],
                GameData.homeOutfieldStats[1][1], GameData.homeOutfieldStats[1][2], 2);
        homePlayers[3] = new SoccerPlayer(true, GameData.homeOutfieldStats[2][0],
                GameData.homeOutfieldStats[2][1], GameData.homeOutfieldStats[2][2], 3);

        // Initialize away team players with opponent stats for current level
        awayPlayers[0] = new SoccerPlayer(false, GameData.awayStatsByLevel[levelNumber][0],
                GameData.awayStatsByLevel[levelNumber][1], GameData.awayStatsByLevel[levelNumber][2], 0);
        awayPlayers[1] = new SoccerPlayer(false, GameData.awayStatsByLevel[levelNumber][3],
                GameData.awayStatsByLevel[levelNumber][4], GameData.awayStatsByLevel[levelNumber][5], 1);
        awayPlayers[2] = new SoccerPlayer(false, GameData.awayStatsByLevel[levelNumber][6],
                GameData.awayStatsByLevel[levelNumber][7], GameData.awayStatsByLevel[levelNumber][8], 2);
        awayPlayers[3] = new SoccerPlayer(false, GameData.awayStatsByLevel[levelNumber][9],
                GameData.awayStatsByLevel[levelNumber][10], GameData.awayStatsByLevel[levelNumber][11], 3);

        // Reset slot positions and IDs
        for (int i = 0; i < 8; i++)
        {
            propTypes[i] = -1;
            propX[i] = 0;
            // Empty slots keep id −1 and y 30000, so sortProps moves them behind every placed
            // slot.
            propY[i] = 30000;
        }

        // An IOException skips the rest of the reading. The grid sizes, scores, ball and resetPlay
        // below still run with whatever values fieldWidth and fieldHeight hold at that point.
        try
        {
            // Open level data file
            int recordsSkipped = 0;
            // read() returns one unsigned byte at a time. Two-byte values are built high byte
            // first, because Java evaluates the left operand of + before the right.
            DataInputStream input = ResourceManager.openStream(112);

            // Skip header information
            input.read();
            input.read();

            // Skip to the record of the requested level (records end with 199)
            while (recordsSkipped < levelNumber)
            {
                if (input.read() == 199)
                {
                    recordsSkipped++;
                }
            }

            // Read level configuration
            stadium = input.read();
            fieldWidth = (input.read() << 8) + input.read();
            fieldHeight = (input.read() << 8) + input.read();

            // Read up to 8 placed slots
            int propCount = Math.min(input.read(), 8);
            for (int i = 0; i < propCount; i++)
            {
                propTypes[i] = input.read();
                // The 16-bit x is a fraction of the width in 256ths, then converted to columns.
                // Example: raw 128 with fieldWidth 3000 gives 128 × 3000 >> 8 = 1500, and / 15
                // gives column 100.
                propX[i] = (((input.read() << 8) + input.read()) * fieldWidth >> 8) / 15;
                // The y high byte is stored one higher than its value. Precedence makes this (b −
                // 1) << 8, so bytes 1 and 128 give 128, just as for x.
                propY[i] = (((input.read() - 1 << 8) + input.read()) * fieldHeight >> 8) / 15;

                // Types 16, 17 and 18 are pinned to row 0, and type 20 to 66 rows past the field
                // end, whatever y the record held.
                if (propTypes[i] == 16 || propTypes[i] == 17 || propTypes[i] == 18)
                {
                    propY[i] = 0;
                }
                if (propTypes[i] == 20)
                {
                    propY[i] = fieldHeight / 15 + 66;
                }
            }
            // Orders the slots by y before the stream is closed. Slots the record did not fill
            // keep y 30000 and end up last.
            sortProps();
            input.close();
        }
        catch (IOException e)
        {
            // Failed to load level
        }

        // Calculate grid dimensions
        fieldColumns = fieldWidth / 15;
        fieldRows = fieldHeight / 15;
        SoccerPlayer.fieldWidth = fieldWidth;
        SoccerPlayer.fieldHeight = fieldHeight;

        // Reset scores and initialize ball
        teamScores[0] = 0;
        teamScores[1] = 0;
        // resetPlay below replaces this ball again. The camera starts at the field centre.
        ball = new Ball(fieldWidth, fieldHeight);
        cameraX = fieldWidth >> 1;
        cameraY = fieldHeight >> 1;
        homeKickoff = true;

        // Reset play state
        resetPlay();
        // Zeroing this after resetPlay means no dash can open a duel during the first 12000 units
        // of play.
        timeSinceDuel = 0;
    }

    /**
     * Restores kickoff positions. It parks the crossing object, places the keepers and the
     * outfielders that still have energy, resets animations and the camera, picks the active
     * player, puts the ball on the kicking side and clears bonuses. Two outfielder x spots per
     * side are random, so each kickoff differs.
     */
    public void resetPlay()
    {
        // Makes a new ball and sets a 20000 countdown before the next crossing, shorter than the
        // 40000 set after a finished crossing.
        shotLock = 0;
        ball = new Ball(fieldWidth, fieldHeight);
        refereeActive = false;
        refereeCooldown = 20000;

        // Park the set piece off the field on its current side
        if (refereeDirection == 1)
        {
            refereeY = fieldHeight + 500;
        }
        else
        {
            refereeY = -500;
        }

        // Position home team players
        homePlayers[0].posY = 19 * fieldHeight / 20;
        homePlayers[0].posX = fieldWidth / 2;
        // Only outfielders with energy above 1 are repositioned. Exhausted players stay where
        // endDuel parked them.
        if (homePlayers[1].energy > 1)
        {
            homePlayers[1].posY = 16 * fieldHeight / 20;
            homePlayers[1].posX = fieldWidth / 2;
        }
        if (homePlayers[2].energy > 1)
        {
            homePlayers[2].posY = 15 * fieldHeight / 20;
            // For a non-negative random() value this puts x at 4/20..15/20 of the width;
            // player 3 below gets 6/20..13/20.
            homePlayers[2].posX = (4 + StreetSoccerII.random() % 12) * fieldWidth / 20;
        }
        if (homePlayers[3].energy > 1)
        {
            homePlayers[3].posY = 13 * fieldHeight / 20;
            homePlayers[3].posX = (6 + StreetSoccerII.random() % 8) * fieldWidth / 20;
        }

        // Position away team players
        awayPlayers[0].posY = fieldHeight / 20;
        awayPlayers[0].posX = fieldWidth / 2;
        if (awayPlayers[1].energy > 1)
        {
            awayPlayers[1].posY = 4 * fieldHeight / 20;
            awayPlayers[1].posX = fieldWidth / 2;
            // With homeKickoff false the ball ends on the last positioned away outfielder, 3 before
            // 2 before 1.
            if (!homeKickoff)
            {
                ball.x = awayPlayers[1].posX;
                ball.y = awayPlayers[1].posY;
            }
        }
        if (awayPlayers[2].energy > 1)
        {
            awayPlayers[2].posY = 5 * fieldHeight / 20;
            awayPlayers[2].posX = (4 + StreetSoccerII.random() % 12) * fieldWidth / 20;
            if (!homeKickoff)
            {
                ball.x = awayPlayers[2].posX;
                ball.y = awayPlayers[2].posY;
            }
        }
        if (awayPlayers[3].energy > 1)
        {
            awayPlayers[3].posY = 7 * fieldHeight / 20;
            awayPlayers[3].posX = (6 + StreetSoccerII.random() % 8) * fieldWidth / 20;
            if (!homeKickoff)
            {
                ball.x = awayPlayers[3].posX;
                ball.y = awayPlayers[3].posY;
            }
        }

        // Reset all players' animations
        for (int i = 0; i < 4; i++)
        {
            homePlayers[i].reset();
            awayPlayers[i].reset();
        }

        // Update camera
        cameraX = fieldWidth >> 1;
        cameraY = fieldHeight >> 1;
        updateCamera(1);

        // Select active player for home team
        activePlayer = chooseActivePlayer();
        popupTimer = 0;

        // Position ball at active player's location
        if (homeKickoff)
        {
            ball.x = homePlayers[activePlayer].posX;
            ball.y = homePlayers[activePlayer].posY;
        }
        // Clears the kick charge, the pass homing and all four bonus slots. The first bonus spawn
        // comes 4000 units after kickoff.
        kickCharge = 0;

        passTimer = 0;
        for (int i = 0; i < 4; i++)
        {
            bonusTypes[i] = -1;
        }

        bonusSpawnInterval = 4000;
        bonusSpawnTimer = 0;
    }

    /**
     * Bubble sorts the eight slots by ascending y, swapping x, y and type together so each slot
     * stays intact. Only a strictly greater y causes a swap, so slots with equal y keep their
     * order, and eight passes are enough for eight entries.
     */
    public void sortProps()
    {
        // Bubble sort: arrange slots by Y position
        for (int i = 0; i < 8; i++)
        {
            for (int j = 1; j < 8 - i; j++)
            {
                if (propY[j - 1] > propY[j])
                {
                    int tempX = propX[j - 1];
                    int tempY = propY[j - 1];
                    int tempId = propTypes[j - 1];

                    propX[j - 1] = propX[j];
                    propY[j - 1] = propY[j];
                    propTypes[j - 1] = propTypes[j];

                    propX[j] = tempX;
                    propY[j] = tempY;
                    propTypes[j] = tempId;
                }
            }
        }
    }

    /**
     * One open-play tick of deltaTime units. Pickup and collisions run on the positions left by
     * the previous tick, steering and player ticks then move everyone, and the ball is moved or
     * carried and a released home kick resolved before the camera follows last.
     */
    public void updateGame(int deltaTime)
    {
        totalTicks += deltaTime;

        // Time since the last duel, capped
        if (timeSinceDuel < 12001)
        {
            timeSinceDuel += deltaTime;
        }
        // Set on every tick, so resetPlay only sees false if something clears it after this point.
        homeKickoff = true;

        // Count up a running timeout
        if (holdTipTimer != 0)
        {
            // holdTipTimer runs from a direction press that is not turning the ball. Any key
            // release clears it, so it only reaches 2000 under a held direction.
            holdTipTimer += deltaTime;

            // After 2000 units of a held direction the count rises, and the first three times
            // raise event 12. The timer then stops until the next direction press sets it to 1.
            if (holdTipTimer > 2000)
            {
                holdTipCount++;
                if (holdTipCount < 4)
                {
                    StreetSoccerII.nextEvent = 12;
                }
                holdTipTimer = 0;
            }
        }

        // Check if any player can pick up the ball
        if (ball.height < 100 && ball.cooldown <= 0)
        {
            checkBallPickup(deltaTime);
        }

        // Update various game systems
        if (shotLock > 0)
        {
            shotLock -= deltaTime;
        }
        // Bonus hits, dash collisions and the crossing object run before steering, so they see the
        // positions left by the previous tick.
        updateBonusHits(deltaTime);
        updateCollisions(deltaTime);
        updateReferee(deltaTime);

        // Re-pick the active player once the switch delay has passed
        if (ball.speed < 1333 && (!ball.loose && carrierIndex > 4 || ball.loose))
        {
            if (switchTimer > 400)
            {
                activePlayer = chooseActivePlayer();
            }
            else
            {
                switchTimer += deltaTime;
            }
        }

        // Goalkeepers deflect a nearby slow ball
        if (homePlayers[0].state >= 5
                && Math.abs(homePlayers[0].posX - ball.x) < homePlayers[0].saveReachX(deltaTime,
                        ball.shotDistance) && Math.abs(homePlayers[0].posY - ball.y) < homePlayers[0].saveReachY(deltaTime,
                                ball.shotDistance) && ball.heading >= 1800 && ball.speed < 1666)
        {

            ball.y = homePlayers[0].posY;
            ball.kick(450 + StreetSoccerII.random() % 900, 500);
            ball.x = Math.min(homePlayers[0].posX + 200, ball.x);
            ball.x = Math.max(homePlayers[0].posX - 200, ball.x);
        }

        // Mirror of the home save for the away keeper. Headings up to 1800 move toward smaller y,
        // and the ball is sent back toward larger y at 2250..3149.
        if (awayPlayers[0].state >= 5
                && Math.abs(awayPlayers[0].posX - ball.x) < awayPlayers[0].saveReachX(deltaTime,
                        ball.shotDistance) && Math.abs(awayPlayers[0].posY - ball.y) < awayPlayers[0].saveReachY(deltaTime,
                                ball.shotDistance) && ball.heading <= 1800 && ball.speed < 1666)
        {

            ball.y = awayPlayers[0].posY;
            ball.kick(2250 + StreetSoccerII.random() % 900, 500);
            ball.x = Math.min(awayPlayers[0].posX + 200, ball.x);
            ball.x = Math.max(awayPlayers[0].posX - 200, ball.x);
        }

        // Steer AI-controlled players (skipping controlled player)
        for (int i = 0; i < 4; i++)
        {
            if (i != activePlayer || i == 0)
            {
                homePlayers[i].steer(deltaTime, ball.x, ball.y, ball.speed, ball.heading,
                        ball.height, ball.loose, carrierIndex, homePlayers[1].energy,
                        homePlayers[3].energy);
            }

            if (!ball.loose && carrierIndex == i + 4)
            {
                aiKickDecision(deltaTime);
            }
            else
            {
                awayPlayers[i].steer(deltaTime, ball.x, ball.y, ball.speed, ball.heading,
                        ball.height, ball.loose, carrierIndex, awayPlayers[1].energy,
                        awayPlayers[3].energy);
            }
        }

        // Update all players (home and away)
        for (int i = 0; i < 4; i++)
        {
            homePlayers[i].tick(deltaTime);
            awayPlayers[i].tick(deltaTime);
        }
        sortByDepth(deltaTime);

        // Run down the strong-kick trail timer and move the trail
        if (ball.trailTime > 0)
        {
            ball.trailTime -= deltaTime;
            ball.updateTrails(deltaTime);
        }

        // Ball is free: steer a pass toward its receiver
        if (ball.loose)
        {
            // A pass homes on its receiver. On each tick the heading is reset toward the
            // receiver's current position, so the ball bends after a moving teammate until
            // passTimer runs out or the receiver stops being free.
            if (passTimer > 0 && homePlayers[passTarget].isFree())
            {
                passTimer -= deltaTime;

                ball.heading = angleTo(ball.x, ball.y, homePlayers[passTarget].posX,
                        homePlayers[passTarget].posY);

                // If receiver is nearby, clear pass timer
                if (Math.abs(ball.x - homePlayers[passTarget].posX) < 50
                        && Math.abs(ball.y - homePlayers[passTarget].posY) < 50)
                {
                    // Within 50 on both axes the homing stops, and the cooldown is dropped so
                    // checkBallPickup can hand the ball over on the next tick.
                    passTimer = 0;
                    ball.cooldown = 0;
                }
            }
            else
            {
                passTimer = 0;
            }
            ball.move(deltaTime);
        }
        else
        {
            passTimer = 0;
            if (carrierIndex < 4)
            {
                // A carried ball follows its carrier's facing, target angle and position;
                // carrierIndex 0..3 is a home player, 4..7 an away one.
                ball.update(deltaTime, homePlayers[carrierIndex].facing,
                        homePlayers[carrierIndex].targetAngle, homePlayers[carrierIndex].posX,
                        homePlayers[carrierIndex].posY);
            }
            else
            {
                ball.update(deltaTime, awayPlayers[carrierIndex - 4].facing,
                        awayPlayers[carrierIndex - 4].targetAngle,
                        awayPlayers[carrierIndex - 4].posX, awayPlayers[carrierIndex - 4].posY);
            }

            // Charge the kick while the button is held
            if (kickHeld && !ball.loose && carrierIndex < 4)
            {
                // Charge grows at twice the tick rate, so the 2000 cap is reached after 1000 units
                // of holding.
                kickCharge += deltaTime << 1;
            }
            else if (kickHeld)
            {
                // Holding action without a home carrier builds no charge.
                kickHeld = false;
                kickCharge = 0;
            }

            // At the cap the button counts as released, so the block below fires the shot in this
            // same tick.
            if (kickHeld && kickCharge > 2000)
            {
                kickHeld = false;
                kickCharge = 2000;
            }

            // A release fires only once: kickCharge is above 0 with the button up and a home
            // carrier, and kickCharge is zeroed at the end of the block.
            if (!kickHeld && kickCharge > 0 && !ball.loose && carrierIndex < 4)
            {
                // An active player facing 450..1350 (toward smaller y), within 1333 of the centre
                // in x and within 2000 of the y = 0 end gets a full 2000 charge.
                if (homePlayers[activePlayer].facing >= 450
                        && homePlayers[activePlayer].facing < 1351
                        && homePlayers[activePlayer].posX > fieldWidth / 2 - 1333
                        && homePlayers[activePlayer].posX < fieldWidth / 2 + 1333
                        && homePlayers[activePlayer].posY < 2000)
                {
                    kickCharge = Math.max(kickCharge, 2000);
                }

                // A pass needs both a short charge and no power timer on the holder. Otherwise every
                // release shoots.
                if (kickCharge < 500 && homePlayers[carrierIndex].powerTimer < 1)
                {
                    // Short press: pass to a teammate
                    passTarget = 3;

                    if (homePlayers[activePlayer].role == 1)
                    {
                        if (ball.y > fieldHeight >> 1 || homePlayers[3].energy < 1)
                        {
                            passTarget = 2;
                        }
                    }
                    else if (homePlayers[activePlayer].role == 3)
                    {
                        if (ball.y > fieldHeight >> 1 && homePlayers[2].energy < 1)
                        {
                            passTarget = 1;
                        }
                        else
                        {
                            passTarget = 2;
                        }
                    }
                    else if (homePlayers[activePlayer].role == 2)
                    {
                        if (ball.y > fieldHeight >> 1 && homePlayers[3].energy < 1)
                        {
                            passTarget = 1;
                        }
                    }

                    // Receivers without energy or with a running dive timer are skipped in the
                    // cycle 1, 2, 3, 1, which never lands on the keeper. Example: an exhausted 3
                    // gives (3 + 1) % 4 = 0, which becomes 1.
                    while (homePlayers[passTarget].energy < 1
                            || homePlayers[passTarget].diveTimer > 0)
                    {
                        passTarget = (passTarget + 1) % 4;
                        if (passTarget == 0)
                        {
                            passTarget = 1;
                        }
                    }

                    int passAngle = angleTo(ball.x, ball.y, homePlayers[passTarget].posX,
                            homePlayers[passTarget].posY);
                    // If the cycle lands on the passer itself, the ball goes along its facing and
                    // no homing starts. Otherwise the passer turns toward the receiver, rounded
                    // down to a multiple of 450, so 1000 becomes 900.
                    if (passTarget == activePlayer)
                    {
                        passAngle = homePlayers[activePlayer].facing;
                    }
                    else
                    {
                        homePlayers[activePlayer].facing = homePlayers[activePlayer].targetAngle =
                                passAngle / 450 * 450;
                    }

                    // The passer is stunned and the ball leaves at speed 1200. A pass to someone
                    // else gets 3000 units of homing and a 300 cooldown, so the passer cannot pick
                    // it straight back up.
                    homePlayers[carrierIndex].stun();
                    ball.kick(passAngle, 1200);
                    if (passTarget != activePlayer)
                    {
                        passTimer = 3000;
                        ball.cooldown = 300;
                    }
                }
                else
                {
                    // Long press: shoot, aiming at the goal when in range
                    kickCharge = Math.max(kickCharge, 800);
                    // Without aim help, the shot goes along the carrier's target angle.
                    int shotAngle = homePlayers[carrierIndex].targetAngle;

                    // Aim help applies within the upper two thirds of the field, unless the player
                    // is within 500 of y = 0 and not central. A positive power timer on the shooter
                    // always gets it.
                    if (homePlayers[carrierIndex].posY < 2 * fieldHeight / 3
                            && (homePlayers[carrierIndex].posY > 500
                                    || Math.abs(homePlayers[carrierIndex].posX - fieldWidth / 2) < 800)
                            || homePlayers[carrierIndex].powerTimer > 0)
                    {

                        // Aim help needs the shooter on the matching side: left of centre + 1000
                        // aiming 0..900, or right of centre − 1000 aiming 900..1800. The angle is
                        // then held in the upward half, the point where the shot line meets y = 0
                        // becomes xOnLine, and a spot 666 from centre is chosen on the side
                        // opposite the away keeper.
                        if ((homePlayers[carrierIndex].posX < (fieldWidth >> 1) + 1000
                                && shotAngle <= 900)
                                || (homePlayers[carrierIndex].posX > (fieldWidth >> 1) - 1000
                                        && shotAngle >= 900 && shotAngle <= 1800)
                                || homePlayers[carrierIndex].powerTimer > 0)
                        {

                            if (shotAngle >= 1800)
                            {
                                shotAngle = 1350;
                            }
                            else if (shotAngle < 1)
                            {
                                shotAngle = 450;
                            }

                            int yOnLine = sine(shotAngle);
                            // Nudges a zero sine to 1 so the division below cannot fail. Before
                            // this, angles of 1800 and up become 1350 and angles below 1 become
                            // 450.
                            if (yOnLine == 0)
                            {
                                yOnLine++;
                            }

                            // offset is the distance along the shot to y = 0, ball.y × 1000 /
                            // sine. Its x part adds offset × cosine / 1000 to ball.x.
                            int offset = ball.y * 1000 / yOnLine;
                            int xOnLine = ball.x + offset * cosine(shotAngle) / 1000;
                            int targetX = xOnLine;

                            if (awayPlayers[0].posX > fieldWidth >> 1)
                            {
                                targetX = (fieldWidth >> 1) - 666;
                                // Scatter grows with distance from the y = 0 end and with the miss
                                // between xOnLine and the spot, and shrinks with power. Example: a
                                // miss of 2000 caps the modulus at 1333; a remainder of 600 at
                                // ball.y 3000 (/ 50 = 60) with power 90 moves the spot by 600 × 60
                                // / 90 = 400.
                                targetX -= StreetSoccerII.random()
                                        % Math.min(1333, Math.abs(xOnLine - targetX) + 1)
                                        * (ball.y / 50) / homePlayers[carrierIndex].power;
                            }
                            else
                            {
                                targetX = (fieldWidth >> 1) + 666;
                                targetX += StreetSoccerII.random()
                                        % Math.min(1333, Math.abs(xOnLine - targetX) + 1)
                                        * (ball.y / 50) / homePlayers[carrierIndex].power;
                            }

                            // The angle to the spot uses the same linear ratio as angleTo.
                            // Example: a ball 1000 right of the spot at y 3000 gives 900 + 900000
                            // / 4000 = 1125, leaning toward smaller x.
                            int angleOffset = ball.x - targetX;
                            shotAngle = 900 + angleOffset * 900 / (ball.y + Math.abs(angleOffset));
                        }
                    }

                    // Facing snaps to the nearest multiple of 450: 1125 + 225 = 1350, / 450 = 3,
                    // giving 1350.
                    homePlayers[carrierIndex].facing = homePlayers[carrierIndex].targetAngle =
                            (shotAngle + 225) / 450 * 450;

                    if (homePlayers[carrierIndex].powerTimer > 0)
                    {
                        ball.kick(shotAngle, 2666);
                    }
                    else
                    {
                        // Power scales with the charge. For power 90, a full 2000 charge kicks at
                        // 2000 and the 800 floor at 800. A positive power timer instead gives a fixed
                        // 2666.
                        ball.kick(shotAngle, homePlayers[carrierIndex].power * kickCharge / 90);
                    }

                    homePlayers[carrierIndex].stun();
                }

                // Whatever was released, the charge and the instant-shot timer start fresh.
                kickCharge = 0;
                shotLock = 0;
            }
        }

        updateBonuses(deltaTime);

        updateCamera(deltaTime);
    }

    /*
     * Steering, passing and shooting for the away player holding the ball.
     */
    private void aiKickDecision(int deltaTime)
    {
        // --- Aim decision ---
        if (StreetSoccerII.random() % 1000 < deltaTime
                || awayPlayers[carrierIndex - 4].facing < 1800)
        {
            int targetX = fieldWidth >> 1;
            int targetY = fieldHeight >> 1;

            // The new x leans right (−200..+1799) near the left edge, or when the current target
            // angle has a positive cosine outside the right strip. It leans left (+200 down to
            // −1799) near the right strip or with a negative cosine. It only jitters ±500 in the
            // narrow cases that pass both tests, such as a cosine of exactly 0 in mid-field.
            if (awayPlayers[carrierIndex - 4].posX >= 1000
                    && (awayPlayers[carrierIndex - 4].posX >= fieldWidth - 1000
                            || cosine(awayPlayers[carrierIndex - 4].targetAngle) <= 0))
            {

                if (awayPlayers[carrierIndex - 4].posX <= fieldWidth - 1000
                        && (awayPlayers[carrierIndex - 4].posX <= 1000
                                || cosine(awayPlayers[carrierIndex - 4].targetAngle) >= 0))
                {
                    targetX = awayPlayers[carrierIndex - 4].posX - 500
                            + StreetSoccerII.random() % 1000;
                }
                else
                {
                    targetX = awayPlayers[carrierIndex - 4].posX + 200
                            - StreetSoccerII.random() % 2000;
                }
            }
            else
            {
                targetX = awayPlayers[carrierIndex - 4].posX - 200
                        + StreetSoccerII.random() % 2000;
            }
            // The new y lies −100..+1899 from the carrier, so the run heads toward larger y.
            targetY = awayPlayers[carrierIndex - 4].posY - 100
                    + StreetSoccerII.random() % 2000;

            // Dodge: if the active home player is within 500 in y and within 500 to one side in x,
            // the carrier cuts 1000 further away from that side and 1000 toward larger y. If the
            // home player is within 1000 in y and dashing, the target goes 800 right and 800
            // toward larger y in both sub-cases.
            if (Math.abs(awayPlayers[carrierIndex - 4].posY - homePlayers[activePlayer].posY) < 500)
            {
                if (awayPlayers[carrierIndex - 4].posX > homePlayers[activePlayer].posX
                        && awayPlayers[carrierIndex - 4].posX < homePlayers[activePlayer].posX
                                + 500)
                {
                    targetX = awayPlayers[carrierIndex - 4].posX + 1000;
                }
                else if (awayPlayers[carrierIndex - 4].posX < homePlayers[activePlayer].posX
                        && awayPlayers[carrierIndex - 4].posX > homePlayers[activePlayer].posX
                                - 500)
                {
                    targetX = awayPlayers[carrierIndex - 4].posX - 1000;
                }
                targetY = awayPlayers[carrierIndex - 4].posY + 1000;
            }
            else if (Math.abs(awayPlayers[carrierIndex - 4].posY - homePlayers[activePlayer].posY) < 1000
                    && homePlayers[activePlayer].dashTimer > 0)
            {
                if (awayPlayers[carrierIndex - 4].posX + 500 > homePlayers[activePlayer].posX
                        && homePlayers[activePlayer].facing > 900
                        && homePlayers[activePlayer].facing < 2700)
                {
                    targetX = awayPlayers[carrierIndex - 4].posX + 800;
                }
                else if (awayPlayers[carrierIndex - 4].posX - 500 < homePlayers[activePlayer].posX
                        && (homePlayers[activePlayer].facing < 900
                                || homePlayers[activePlayer].facing > 2700))
                {
                    targetX = awayPlayers[carrierIndex - 4].posX + 800;
                }
                targetY = awayPlayers[carrierIndex - 4].posY + 800;
            }

            // The aim is rounded to the nearest 450 and wrapped into 0..3599, so 3500 becomes 3600
            // and then 0.
            int aimAngle = angleTo(awayPlayers[carrierIndex - 4].posX,
                    awayPlayers[carrierIndex - 4].posY, targetX, targetY);
            aimAngle = (aimAngle + 225) / 450 * 450;
            aimAngle %= 3600;
            awayPlayers[carrierIndex - 4].setTargetAngle(aimAngle);
        }

        // --- Kick decision ---
        if (StreetSoccerII.random() % 4000 > 3500 - deltaTime
                * (6 * awayPlayers[carrierIndex - 4].posY) / fieldHeight)
        {

            // The kick check uses a bar of 3500 − dt × 6 × posY / fieldHeight. With dt 50 at three
            // quarters of the height it falls to 3275, so players deeper toward larger y kick more
            // often. peak is the kick level, where 1 means no kick.
            int kickTargetX = fieldWidth >> 1;
            int kickTargetY = fieldHeight >> 1;
            int peak = 1;

            // Role 1 passes to player 3 (peak 3) or player 2 (peak 2) when that player has energy
            // and is further toward y = fieldHeight. Otherwise it hits a long ball at the home end
            // within 1333 of centre (peak 4).
            if (awayPlayers[carrierIndex - 4].role == 1)
            {
                if (awayPlayers[3].energy > 0
                        && awayPlayers[3].posY > awayPlayers[carrierIndex - 4].posY)
                {
                    kickTargetX = awayPlayers[3].posX;
                    kickTargetY = awayPlayers[3].posY;
                    peak = 3;
                }
                else if (awayPlayers[2].energy > 0
                        && awayPlayers[2].posY > awayPlayers[carrierIndex - 4].posY)
                {
                    kickTargetX = awayPlayers[2].posX;
                    kickTargetY = awayPlayers[2].posY;
                    peak = 2;
                }
                else
                {
                    kickTargetX = fieldWidth / 2 - 1333 + StreetSoccerII.random() % 2666;
                    kickTargetY = fieldHeight;
                    peak = 4;
                }
            }
            else if (awayPlayers[carrierIndex - 4].role == 2)
            {
                if (awayPlayers[3].energy > 0
                        && awayPlayers[carrierIndex - 4].posY < 3 * fieldHeight / 4
                        && awayPlayers[3].posY > awayPlayers[carrierIndex - 4].posY)
                {
                    kickTargetX = awayPlayers[3].posX;
                    kickTargetY = awayPlayers[3].posY;
                    peak = 2;
                }
                else if (StreetSoccerII.random() % 1000 < 400
                        && awayPlayers[carrierIndex - 4].posY > fieldHeight >> 1)
                {

                    kickTargetX = fieldWidth / 2 - 1333 + StreetSoccerII.random() % 2666;
                    kickTargetY = fieldHeight;
                    peak = 5;
                }
            }
            else if (awayPlayers[carrierIndex - 4].role == 3)
            {
                if (awayPlayers[carrierIndex - 4].posY < fieldHeight >> 1)
                {
                    kickTargetX = fieldWidth / 2 - 2000 + StreetSoccerII.random() % 4000;
                    kickTargetY = fieldHeight;
                    if (StreetSoccerII.random() % 1000 < 10)
                    {
                        peak = 6;
                    }
                }
                else if (awayPlayers[carrierIndex - 4].posY < 3 * fieldHeight / 4
                        && StreetSoccerII.random() % 1000 < 250)
                {

                    kickTargetX = fieldWidth / 2 - 1333 + StreetSoccerII.random() % 2666;
                    kickTargetY = fieldHeight;
                    peak = 5;
                }
                else if (awayPlayers[carrierIndex - 4].posY > 3 * fieldHeight / 4
                        && StreetSoccerII.random() % 1000 < 500)
                {

                    // The side is chosen from the home keeper's x and from the home player at the
                    // carrier's own index. The spot lands right of centre when that test holds,
                    // else left.
                    if (homePlayers[0].posX < fieldWidth >> 1
                            && homePlayers[carrierIndex - 4].posX > fieldWidth / 3
                            || homePlayers[carrierIndex - 4].posX > 2 * fieldWidth / 3)
                    {

                        kickTargetX = (fieldWidth >> 1) + StreetSoccerII.random() % 1142;
                    }
                    else
                    {
                        kickTargetX = (fieldWidth >> 1) - StreetSoccerII.random() % 1142;
                    }
                    kickTargetY = fieldHeight;
                    peak = 6;
                }
            }

            // Any planned kick by a player with a positive power timer becomes a level-7 shot at the
            // home end beside the centre.
            if (awayPlayers[carrierIndex - 4].powerTimer > 0 && peak > 1)
            {
                peak = 7;
                if (homePlayers[0].posX < fieldWidth >> 1
                        && homePlayers[carrierIndex - 4].posX > fieldWidth / 3
                        || homePlayers[carrierIndex - 4].posX > 2 * fieldWidth / 3)
                {

                    kickTargetX = (fieldWidth >> 1) + StreetSoccerII.random() % 1200;
                }
                else
                {
                    kickTargetX = (fieldWidth >> 1) - StreetSoccerII.random() % 1200;
                }
                kickTargetY = fieldHeight;
            }

            int kickAngle = angleTo(ball.x, ball.y, kickTargetX, kickTargetY);
            if (peak > 1)
            {
                // Facing is rounded down to a multiple of 450 toward the kick.
                awayPlayers[carrierIndex - 4].facing = awayPlayers[carrierIndex - 4].targetAngle =
                        kickAngle / 450 * 450;
                // peak × 2000 / 4 is peak × 500. At peak 4 and power 90 the power is at most 1000
                // + 1333 = 2333; a positive power timer lifts it to at least 2400.
                int power = 1000
                        + Math.min(1333,
                                awayPlayers[carrierIndex - 4].power
                                        * (StreetSoccerII.random() % (peak * 2000 / 4)) / 90);
                if (awayPlayers[carrierIndex - 4].powerTimer > 0)
                {
                    power = Math.max(2400, power);
                }
                ball.kick(kickAngle, power);
                // The cooldown grows with peak, so peak 3 blocks any pickup for 300. switchTimer
                // 401 lets the home side re-pick its active player on the next tick, and the
                // kicker is stunned.
                ball.cooldown = peak * 100;
                switchTimer = 401;
                awayPlayers[carrierIndex - 4].stun();
            }
        }
    }

    /**
     * Moves the camera toward a target chosen by the current event, then clamps it and derives the
     * view offsets. Duel events and the exit pan close deltaTime / 1024 of the gap per tick, while
     * open play steps by twelfths of the gap per 50 units.
     */
    public void updateCamera(int deltaTime)
    {
        // Events 1..4 centre on the duel pair, measured in columns and rows and converted back to
        // field units with × 15.
        if (StreetSoccerII.currentEvent == 1 || StreetSoccerII.currentEvent == 3 || StreetSoccerII.currentEvent == 2
                || StreetSoccerII.currentEvent == 4)
        {
            // Center on the players taking part in the duel
            int targetX = homePlayers[selectedPlayers[0]].getColumn();
            int targetY = homePlayers[selectedPlayers[0]].getRow();

            // Keeps the duel view between 20 % and 80 % of the field rows. The currentEvent 2
            // override below is not clamped.
            if (targetY > fieldRows * 8 / 10)
            {
                targetY = fieldRows * 8 / 10;
            }
            if (targetY < fieldRows * 2 / 10)
            {
                targetY = fieldRows * 2 / 10;
            }

            if (StreetSoccerII.currentEvent == 2)
            {
                targetX = awayPlayers[selectedPlayers[1]].getColumn();
                targetY = awayPlayers[selectedPlayers[1]].getRow();
            }

            // The easing step is gap × deltaTime >> 10; a 1500 gap with a tick of 50 moves 73.
            if (cameraY != targetY * 15)
            {
                cameraY += (targetY * 15 - cameraY) * deltaTime >> 10;
            }
            if (cameraX != targetX * 15)
            {
                cameraX += (targetX * 15 - cameraX) * deltaTime >> 10;
            }
        }
        else if (StreetSoccerII.currentEvent == 6)
        {
            cameraX = StreetSoccerII.celebrationX + StreetSoccerII.celebrationOffset;
        }
        else if (StreetSoccerII.currentEvent == 13)
        {
            // Pan past the field end, to one side depending on whether home outfielders are left
            int targetCameraX;
            // The pan target is 1500 past the y = fieldHeight end. It sits 570 outside the left
            // edge when no home outfielder has energy, else 570 outside the right edge.
            int targetCameraY = fieldHeight + 1500;
            if (homePlayers[1].energy < 1 && homePlayers[2].energy < 1 && homePlayers[3].energy < 1)
            {
                targetCameraX = -570;
            }
            else
            {
                targetCameraX = fieldWidth + 570;
            }
            if (cameraY != targetCameraY)
            {
                cameraY += (targetCameraY - cameraY) * deltaTime >> 10;
            }
            if (cameraX != targetCameraX)
            {
                cameraX += (targetCameraX - cameraX) * deltaTime >> 10;
            }
        }
        else
        {
            int targetCameraX = ball.x;
            int targetCameraY = ball.y;

            // In match phase 4, once the ball is past the y = 0 end, the camera follows the home
            // carrier and looks a quarter view width, in field units, further toward smaller y.
            if (StreetSoccerII.matchPhase == 4 && ball.y < 0)
            {
                // Ball went off top - follow the controlling home player
                if (carrierIndex > 3)
                {
                    // This changes carrierIndex itself, not just the camera target: while the
                    // ball is off the top, control is handed to the active home player.
                    carrierIndex = activePlayer;
                }
                targetCameraX = homePlayers[carrierIndex].posX;
                targetCameraY = homePlayers[carrierIndex].posY - (viewWidth >> 2) * 15;
            }
            else if (StreetSoccerII.matchPhase == 4 && ball.y > fieldHeight)
            {
                // Ball went off bottom - follow an away player
                if (carrierIndex < 5)
                {
                    carrierIndex = 7;
                }
                targetCameraX = awayPlayers[carrierIndex - 4].posX;
                targetCameraY = awayPlayers[carrierIndex - 4].posY + (viewWidth >> 2) * 15;
            }
            else
            {
                // Normal camera follow
                if (ball.loose && ball.speed > 0)
                {
                    // Look ahead of ball in travel direction
                    targetCameraX = ball.x + (viewWidth >> 2) * cosine(ball.heading) * 15 / 1000;
                    targetCameraY = ball.y - (viewHeight >> 2) * sine(ball.heading) * 15 / 1000;
                }
                else if (carrierIndex < 4 && !ball.loose)
                {
                    // Look ahead of controlled player in facing direction
                    targetCameraX = homePlayers[carrierIndex].posX
                            + (viewWidth >> 2) * cosine(homePlayers[carrierIndex].facing) * 15 / 1000;
                    targetCameraY = homePlayers[carrierIndex].posY
                            - (viewHeight >> 2) * sine(homePlayers[carrierIndex].facing) * 15 / 1000;
                }
                else if (!ball.loose)
                {
                    // Look ahead of AI away player
                    targetCameraX = awayPlayers[carrierIndex - 4].posX
                            + (viewWidth >> 2) * cosine(awayPlayers[carrierIndex - 4].facing) * 15 / 1000;
                    targetCameraY = awayPlayers[carrierIndex - 4].posY
                            - (viewHeight >> 2) * sine(awayPlayers[carrierIndex - 4].facing) * 15 / 1000;
                }
            }

            // Smoothly move camera toward target
            int cameraXDist = cameraX - targetCameraX;
            accumulatedTime += deltaTime;
            if (ball.trailTime > 0)
            {
                cameraXDist <<= 2; // Faster horizontal tracking while the ball timer runs
            }
            for (int i = 0; i < accumulatedTime / 50; i++)
            {
                cameraX -= cameraXDist / 12;
            }

            int cameraYDist = cameraY - targetCameraY;
            for (int i = 0; i < accumulatedTime / 50; i++)
            {
                cameraY -= cameraYDist / 12;
            }
            accumulatedTime = 0;
        }

        // Clamp camera to field boundaries
        cameraX = Math.max((-38 + viewWidth / 2) * 15, cameraX);
        cameraX = Math.min((fieldColumns + 38 - viewWidth / 2) * 15, cameraX);
        cameraY = Math.max((-100 + viewHeight / 2) * 15, cameraY);
        cameraY = Math.min((fieldRows + 100 - viewHeight / 2) * 15, cameraY);

        // Update screen scroll offsets based on camera position
        viewTopY = cameraY / 15 - viewHeight / 2;
        viewLeftX = cameraX / 15 - viewWidth / 2;
    }

    /**
     * Scores each home outfielder by the x plus y distance from a point 200 ahead along its facing
     * to the ball, adjusts for visibility and availability, and returns the strictly lowest. A
     * tie, or an unavailable lowest player, keeps the current activePlayer. The caller assigns the
     * result; this method only resets switchTimer, shotLock and the newcomer's facing when the
     * choice changes.
     */
    public int chooseActivePlayer()
    {
        int bestPlayer = activePlayer;

        // Calculate closeness to ball for each player
        int distPlayer1 = Math.abs(homePlayers[1].posX + 200 * cosine(homePlayers[1].facing) / 1000 - ball.x) + Math.abs(homePlayers[1].posY
                        - 200 * sine(homePlayers[1].facing) / 1000 - ball.y);

        int distPlayer2 = Math.abs(homePlayers[2].posX + 200 * cosine(homePlayers[2].facing) / 1000 - ball.x) + Math.abs(homePlayers[2].posY
                        - 200 * sine(homePlayers[2].facing) / 1000 - ball.y);

        int distPlayer3 = Math.abs(homePlayers[3].posX + 200 * cosine(homePlayers[3].facing) / 1000 - ball.x) + Math.abs(homePlayers[3].posY
                        - 200 * sine(homePlayers[3].facing) / 1000 - ball.y);

        // Favour the current active player when on screen, penalize players off screen
        if (homePlayers[1].getColumn() >= viewLeftX
                && homePlayers[1].getColumn() <= viewWidth + viewLeftX
                && homePlayers[1].getRow() >= viewTopY
                && homePlayers[1].getRow() <= viewHeight + viewTopY)
        {
            // The active player's score is cut to two thirds while on screen so the choice does
            // not flicker: 600 scores 400. Off-screen players get 1.5 ×.
            if (activePlayer == 1)
            {
                distPlayer1 = 2 * distPlayer1 / 3;
            }
        }
        else
        {
            distPlayer1 = 3 * distPlayer1 / 2;
        }

        if (homePlayers[2].getColumn() >= viewLeftX
                && homePlayers[2].getColumn() <= viewWidth + viewLeftX
                && homePlayers[2].getRow() >= viewTopY
                && homePlayers[2].getRow() <= viewHeight + viewTopY)
        {
            if (activePlayer == 2)
            {
                distPlayer2 = 2 * distPlayer2 / 3;
            }
        }
        else
        {
            distPlayer2 = 3 * distPlayer2 / 2;
        }

        if (homePlayers[3].getColumn() >= viewLeftX
                && homePlayers[3].getColumn() <= viewWidth + viewLeftX
                && homePlayers[3].getRow() >= viewTopY
                && homePlayers[3].getRow() <= viewHeight + viewTopY)
        {
            if (activePlayer == 3)
            {
                distPlayer3 = 2 * distPlayer3 / 3;
            }
        }
        else
        {
            distPlayer3 = 3 * distPlayer3 / 2;
        }

        // Penalize players that are down or out of energy
        if (homePlayers[1].energy <= 0 || homePlayers[1].diveTimer > 0)
        {
            distPlayer1 = distPlayer2 + distPlayer3;
        }
        if (homePlayers[2].energy <= 0 || homePlayers[2].diveTimer > 0)
        {
            distPlayer2 = distPlayer1 + distPlayer3;
        }
        if (homePlayers[3].energy <= 0 || homePlayers[3].diveTimer > 0)
        {
            distPlayer3 = distPlayer2 + distPlayer1;
        }

        // Select player with lowest distance score
        if (distPlayer1 < distPlayer2 && distPlayer1 < distPlayer3 && homePlayers[1].energy > 0
                && homePlayers[1].diveTimer <= 0)
        {
            bestPlayer = 1;
        }
        else if (distPlayer2 < distPlayer1 && distPlayer2 < distPlayer3 && homePlayers[2].energy > 0
                && homePlayers[2].diveTimer <= 0)
        {
            bestPlayer = 2;
        }
        else if (distPlayer3 < distPlayer1 && distPlayer3 < distPlayer2 && homePlayers[3].energy > 0
                && homePlayers[3].diveTimer <= 0)
        {
            bestPlayer = 3;
        }

        // Initialize newly selected player
        if (bestPlayer != activePlayer)
        {
            // A new active player drops any pending instant shot, restarts the switch delay and
            // takes the facing that chooseAngle gives toward the ball.
            shotLock = 0;
            switchTimer = 0;
            homePlayers[bestPlayer].facing = homePlayers[bestPlayer].targetAngle = homePlayers[bestPlayer]
                    .chooseAngle(ball.x, ball.y, homePlayers[bestPlayer].posX,
                            homePlayers[bestPlayer].posY, homePlayers[bestPlayer].targetAngle);
        }

        return bestPlayer;
    }

    /**
     * Spawns at most one bonus per interval, into the first empty slot, and ages all four slots,
     * emptying those whose life has run out.
     */
    public void updateBonuses(int deltaTime)
    {
        bonusSpawnTimer += deltaTime;

        // Spawn new bonus at random interval and location
        if (bonusSpawnTimer > bonusSpawnInterval)
        {
            // The next spawn comes after 4000 plus random() % 4000.
            bonusSpawnInterval = StreetSoccerII.random() % 4000 + 4000;
            bonusSpawnTimer = 0;

            for (int i = 0; i < 4; i++)
            {
                // Find empty slot for new bonus
                if (bonusTypes[i] == -1)
                {
                    // For a non-negative random value, the bonus lands at least 1000 from every
                    // edge and lives for 15000..29999.
                    bonusX[i] = 1000 + StreetSoccerII.random() % (fieldWidth - 2000);
                    bonusY[i] = 1000 + StreetSoccerII.random() % (fieldHeight - 2000);
                    bonusTimers[i] = StreetSoccerII.random() % 15000 + 15000;

                    // Determine bonus type with weighted randomness
                    int typeRoll = StreetSoccerII.random() % 100;
                    int bonusType;
                    if (typeRoll < 40)
                    {
                        bonusType = 1; // Type 1 - most common
                    }
                    else if (typeRoll >= 40 && typeRoll <= 75)
                    {
                        bonusType = 2; // Type 2 - medium
                    }
                    else
                    {
                        bonusType = 0; // Type 0 - rare
                    }

                    // Only spawn if bonus is unlocked
                    if (StreetSoccerII.unlockedPlayers[bonusType] == 1)
                    {
                        bonusTypes[i] = bonusType;
                    }
                    break;
                }
            }
        }

        // Update bonus lifetime and despawn expired bonuses
        for (int i = 0; i < 4; i++)
        {
            // Empty slots are aged too; their timer just stays clamped at 0.
            bonusTimers[i] -= deltaTime;
            if (bonusTimers[i] <= 0)
            {
                bonusTimers[i] = 0;
                bonusTypes[i] = -1;
            }
        }
    }

    /**
     * Makes one bubble pass over drawOrder, swapping neighbours whose first player is further
     * toward larger y, so entries end up in ascending posY. A single pass moves an entry any
     * distance toward the end but only one place toward the front, so the order settles over a few
     * ticks.
     */
    public void sortByDepth(int deltaTime)
    {
        // One bubble pass over the draw order by Y position
        for (int i = 0; i < 7; i++)
        {
            int indexA = drawOrder[i];
            int indexB = drawOrder[i + 1];

            // Compare Y positions and reorder if needed
            if (indexA < 4 && indexB < 4
                    && homePlayers[indexA].posY > homePlayers[indexB].posY
                    || indexA < 4 && indexB >= 4
                            && homePlayers[indexA].posY > awayPlayers[indexB - 4].posY
                    || indexA >= 4 && indexB < 4
                            && awayPlayers[indexA - 4].posY > homePlayers[indexB].posY
                    || indexA >= 4 && indexB >= 4
                            && awayPlayers[indexA - 4].posY > awayPlayers[indexB - 4].posY)
            {

                int swap = drawOrder[i];
                drawOrder[i] = drawOrder[i + 1];
                drawOrder[i + 1] = swap;
            }
        }
    }

    /**
     * Drives the away duel side once per updateDuel tick. It first completes a charge or windup
     * the AI began earlier, then reacts to the home side's state with random rolls whose odds grow
     * with deltaTime × skills[1] / 90. Example: skill 90 and a tick of 50 give 50, a 10 % chance
     * against random() % 500.
     */
    public void updateDuelAi(int deltaTime)
    {
        // Finish the opponent's kick once its charge reaches the planned amount
        if (states[1] == 1 && chargeTimers[1] + chargeAmounts[1] >= chargeTarget)
        {
            // The AI releases its charge once charge time plus amount reaches the target picked in
            // startCharge.
            states[1] = 3;
            handledFlags[1] = false;
        }

        // Release the opponent's windup once its planned time has passed
        if (states[1] == 2 && !finishedFlags[1])
        {
            // The AI lets go of its windup after the limit picked in startWindUp.
            windUpTime += deltaTime;
            if (windUpTime > windUpLimit)
            {
                windUpTimers[1] = 0;
                finishedFlags[1] = true;
            }
        }

        // React to the home side's current action
        if (states[0] == 1)
        {
            // Against a home charge the AI most often winds up, holding for three quarters of the
            // charge time home has left: a home charge timer of 700 gives a limit of 600. The
            // first roll shrinks with skill, to 150 − 50 = 100 of 500 at skill 90 and dt 50.
            if (StreetSoccerII.random() % 500 < 150 - deltaTime * skills[1] / 90)
            {
                startWindUp(3 * (1500 - chargeTimers[0]) / 4);
            }
            else if (StreetSoccerII.random() % 500 < deltaTime * skills[1] / 90)
            {
                startCharge(StreetSoccerII.random() % 300);
            }
        }
        else if (states[0] == 3 && stateTimers[0] < 100)
        {
            if (StreetSoccerII.random() % 250
                    < deltaTime * skills[1] / 90 + chargeTimers[0] * 50 / 1500)
            {
                startWindUp(100 - stateTimers[0] + 5 * (100 - skills[1]));
            }
        }
        else if (states[0] == 4 && stateTimers[0] < 400)
        {
            if (StreetSoccerII.random() % 200 < deltaTime * skills[1] / 90)
            {
                startWindUp(400 - stateTimers[0] + 5 * (100 - skills[1]));
            }
        }
        else if (states[0] == 5 && downTimers[0] < 1100)
        {
            // Home side is down
            if (StreetSoccerII.random() % 250 < deltaTime * skills[1] / 90)
            {
                startCharge(StreetSoccerII.random() % 1500 * skills[1] / 90);
            }
            if (StreetSoccerII.random() % 450 < deltaTime * skills[1] / 90)
            {
                slideTackle();
            }
        }
        else if (states[0] == 3 && stateTimers[0] > 100 || states[0] == 4 && stateTimers[0] > 400)
        {
            if (StreetSoccerII.random() % 250 < deltaTime * skills[1] / 90)
            {
                startCharge(StreetSoccerII.random() % 750 * skills[1] / 90);
            }
            else if (StreetSoccerII.random() % 350 < deltaTime * skills[1] / 90)
            {
                slideTackle();
            }
        }

        // These checks run after the reactions above, so a charge started here can cancel a windup
        // begun earlier in the same call. Against a home windup with less than 375 budget left, or
        // one already let go, the AI charges toward that value plus 5 × skill.
        if (states[0] == 2 && windUpTimers[0] < 375)
        {
            if (StreetSoccerII.random() % 400 < deltaTime * skills[1] / 90)
            {
                startCharge(windUpTimers[0] + skills[1] * 5);
            }
        }
        else if (states[0] != 2 && states[0] != 4)
        {
            if (StreetSoccerII.random() % 500 < deltaTime * skills[1] / 90)
            {
                startCharge(StreetSoccerII.random() % 1500 * skills[1] / 90);
            }
            else if (StreetSoccerII.random() % 1000 < deltaTime * skills[1] / 90)
            {
                slideTackle();
            }
        }
    }

    /**
     * Starts the AI windup (state 2). holdTime becomes how long updateDuelAi holds it.
     */
    public void startWindUp(int holdTime)
    {
        // Cannot wind up if locked
        if (actionLocks[1] > 0)
        {
            return;
        }

        // Only wind up if idle or already winding up
        if (states[1] == 0 || states[1] == 2)
        {
            // Calling this during a windup restarts it with the new limit and a full 1500 budget.
            windUpLimit = holdTime;
            windUpTime = 0;
            finishedFlags[1] = false;
            windUpTimers[1] = 1500;
            states[1] = 2; // windup state
        }
    }

    /**
     * Starts the AI slide from idle. During a windup it cancels the windup instead, and while
     * locked or in any other state it does nothing.
     */
    public void slideTackle()
    {
        // Cannot slide if locked
        if (actionLocks[1] > 0)
        {
            return;
        }

        // Start slide if idle
        if (states[1] == 0)
        {
            handledFlags[1] = false;
            slideTimers[1] = 0;
            states[1] = 4; // slide state
        }
        else if (states[1] == 2)
        {
            // Cancel windup
            windUpTimers[1] = 0;
            states[1] = 0;
        }
    }

    /**
     * Starts a charge (state 1) toward target from idle. During a windup it only cancels
     * the windup.
     */
    public void startCharge(int target)
    {
        // Cannot charge if locked
        if (actionLocks[1] > 0)
        {
            return;
        }

        // Start charging if idle
        if (states[1] == 0)
        {
            chargeAmounts[1] = 0;
            states[1] = 1;
            stateTimers[1] = 0;
            chargeTimers[1] = 0;
            chargeTarget = target;
            for (int i = 0; i < 5; i++)
            {
                resetParticle(1, i);
            }
        }
        else if (states[1] == 2)
        {
            // Cancel windup
            windUpTimers[1] = 0;
            states[1] = 0;
        }
    }

    /**
     * Copies skill and energy of the two dueling players into the duel arrays. endDuel writes
     * energy back.
     */
    public void startDuel()
    {
        skills[0] = homePlayers[selectedPlayers[0]].skill;
        skills[1] = awayPlayers[selectedPlayers[1]].skill;

        energies[0] = homePlayers[selectedPlayers[0]].energy;
        energies[1] = awayPlayers[selectedPlayers[1]].energy;

        states[0] = 0;
        states[1] = 0;

        // Reset knockbacks for both teams
        knockbacks[0] = 0;
        knockbacks[1] = 0;

        duelTime = 0;

        chargeTimers[0] = 0;
        chargeTimers[1] = 0;

        popupTimer = 0;

        // Reset action locks for both teams
        actionLocks[0] = 0;
        actionLocks[1] = 0;

        // Reset recovery times
        downTimers[0] = 0;
        downTimers[1] = 0;

        stateTimers[0] = 0;
        stateTimers[1] = 0;

        // Reset kick powers
        kickPowers[0] = 10;
        kickPowers[1] = 10;

        // Reset windup states
        finishedFlags[0] = false;
        finishedFlags[1] = false;

        StreetSoccerII.duelOver = false;
        StreetSoccerII.timeoutTime = 0;

        // For a non-negative random value, showOverlay becomes 0 or 1.
        StreetSoccerII.showOverlay = StreetSoccerII.random() % 2;
    }

    /**
     * Closes a duel: clamps exhausted energies to 0, copies both energies back to the squads, and
     * once StreetSoccerII.duelEndTime exceeds 3000 sends the exhausted player off the field. Home
     * is checked first, so if both sides are at 0 the home side loses.
     */
    public void endDuel()
    {
        knockbacks[0] = 0;
        knockbacks[1] = 0;

        // Clamp exhausted sides to zero energy
        if (energies[1] <= 0)
        {
            energies[1] = 0;
            animFrames[1] = 5;
        }
        if (energies[0] <= 0)
        {
            energies[0] = 0;
            animFrames[0] = 5;
        }

        // Apply energy changes back to team roster
        homePlayers[selectedPlayers[0]].energy = energies[0];
        awayPlayers[selectedPlayers[1]].energy = energies[1];

        // Send an exhausted player off once the duel end timer has passed 3 seconds
        if (StreetSoccerII.duelEndTime > 3000)
        {
            if (homePlayers[selectedPlayers[0]].energy < 1)
            {
                StreetSoccerII.duelWon = false;
                // The player is put 500 past the y = fieldHeight end, with x spaced 500 apart by
                // squad index.
                homePlayers[selectedPlayers[0]].posY = fieldHeight + 500;
                homePlayers[selectedPlayers[0]].posX = selectedPlayers[0] * 500;
                homePlayers[selectedPlayers[0]].updateFrame();
                StreetSoccerII.nextEvent = 2;
            }
            else if (awayPlayers[selectedPlayers[1]].energy < 1)
            {
                StreetSoccerII.duelWon = true;
                awayPlayers[selectedPlayers[1]].posY = fieldHeight + 500;
                // Away players are placed from the far side instead, at fieldWidth − index × 500.
                awayPlayers[selectedPlayers[1]].posX = fieldWidth - selectedPlayers[1] * 500;
                awayPlayers[selectedPlayers[1]].updateFrame();
                StreetSoccerII.nextEvent = 3;
            }
        }
    }

    /**
     * Duel state machine per side: 0 idle, 1 charging, 2 winding up, 3 kick released, 4 sliding, 5
     * down. Side 0 is driven by input, side 1 by updateDuelAi, and team ^ 1 is always the other
     * side.
     */
    public void updateDuel(int dt)
    {
        // Decay action lock timers
        if (actionLocks[0] > 0)
        {
            // Locks count down first, so a lock set on the last tick has already shrunk before any
            // new action is checked.
            actionLocks[0] = Math.max(0, actionLocks[0] - dt);
        }
        if (actionLocks[1] > 0)
        {
            actionLocks[1] = Math.max(0, actionLocks[1] - dt);
        }

        // Oscillating offsets for both sides
        int amplitude = 3;
        // The second sway is 700 angle units out of phase with the first.
        swayOffsets[0] = sine(duelTime << 1) * amplitude / 1000 + amplitude;
        swayOffsets[1] = sine((duelTime << 1) + 700) * amplitude / 1000 + amplitude;

        // Process each team's state independently
        for (int team = 0; team < 2; team++)
        {
            // Decay the knockback
            if (knockbacks[team] > 0)
            {
                knockbacks[team] -= dt;
                if (knockbacks[team] < 0)
                {
                    knockbacks[team] = 0;
                }
            }

            // Idle state
            if (states[team] == 0)
            {
                animFrames[team] = 1;
            }
            else if (states[team] == 2)
            {
                // Windup state
                animFrames[team] = 0;
                if (!finishedFlags[team])
                {
                    // Still holding the windup
                    if (windUpTimers[team] > 0)
                    {
                        // The budget drains by 2dt − dt × skill / 90. At skill 90 that is dt, so
                        // 1500 lasts 1500 units; at skill 45 it drains 1.5 × as fast. Running out
                        // drops the side to idle with no release.
                        windUpTimers[team] -= (2 * dt) - dt * skills[team] / 90;
                        if (windUpTimers[team] <= 0)
                        {
                            windUpTimers[team] = 0;
                            states[team] = 0;
                        }
                    }
                }
                else
                {
                    // Windup released
                    windUpTimers[team] += dt;
                    animFrames[team] = 1;

                    // Return to idle after 100ms
                    if (windUpTimers[team] >= 100)
                    {
                        windUpTimers[team] = 0;
                        states[team] = 0;
                    }
                }
            }
            else if (states[team] == 4) // slide state
            {
                // Increase slide timer based on skill
                slideTimers[team] += dt * skills[team] / 90;
                animFrames[team] = 5;

                if (slideTimers[team] >= 400)
                {
                    animFrames[team] = 3;

                    // Resolve the slide once
                    if (!handledFlags[team])
                    {
                        handledFlags[team] = true;

                        // Opponent neither winding up nor sliding: the slide hits
                        if (states[team ^ 1] != 2 && states[team ^ 1] != 4)
                        {
                            particleCounts[team] = 5;
                            for (int i = 0; i < 5; i++)
                            {
                                resetParticle(team, i);
                            }

                            shotFlags[team] = true;
                            hitFlags[team] = true;

                            // Reduce opponent energy
                            energies[team ^ 1] -= (kickPowers[team] * skills[team] * 240) / 900;
                            knockbacks[team ^ 1] = StreetSoccerII.poseWidth >> 1 << 4;

                            // A charging victim loses its charge and returns to idle; any victim
                            // is locked for 300.
                            if (states[team ^ 1] == 1)
                            {
                                chargeTimers[team ^ 1] = 0;
                            }
                            actionLocks[team ^ 1] = 300;

                            if (states[team ^ 1] == 1)
                            {
                                states[team ^ 1] = 0;
                            }

                            // Award points for home team
                            if (team == 0)
                            {
                                pointsAwarded = 100;
                                totalPoints += pointsAwarded;
                                popupTimer = 1000;
                            }
                        }
                        else
                        {
                            // Slide met a windup or another slide: go down
                            states[team] = 5;
                            downTimers[team] = 0;
                            slideTimers[team] = 0;
                        }

                        // Power loss on slides (min 2 power)
                        kickPowers[team] = Math.max(2, kickPowers[team] - 3);
                    }
                }

                // Return to idle when animation completes
                if (handledFlags[team] && slideTimers[team] >= 800)
                {
                    slideTimers[team] = 0;
                    states[team] = 0;
                }
            }
            else if (states[team] == 5)
            {
                // Downed state - recovery based on skill
                downTimers[team] += skills[team] * dt / 90;
                animFrames[team] = 3;

                if (downTimers[team] >= 750)
                {
                    animFrames[team] = 5;
                }

                // Recover at 1500
                if (downTimers[team] >= 1500)
                {
                    states[team] = 0;
                }
            }
            else if (states[team] == 1)
            {
                // Charging a kick (button held)
                chargeAmounts[team] += dt + skills[team] * (dt / 2) / 90;

                // Weak or strong kick frame by charge amount
                if (chargeAmounts[team] < 200)
                {
                    animFrames[team] = 1;
                }
                else
                {
                    animFrames[team] = 2;
                }

                if (chargeAmounts[team] > 200)
                {
                    particleCounts[team] = 5;
                }

                // Increase charge until max threshold
                chargeTimers[team] += dt;
                // Holding past 1500 releases the kick by itself, as if the button had been let go.
                if (chargeTimers[team] > 1500)
                {
                    chargeTimers[team] = 1500;
                    for (int i = 0; i < 5; i++)
                    {
                        resetParticle(team, i);
                    }
                    states[team] = 3;
                    handledFlags[team] = false;
                    stateTimers[team] = 0;
                }
            }
            else if (states[team] == 3)
            {
                // Kick released
                stateTimers[team] += dt;

                // Charge frame for the first 100ms
                if (stateTimers[team] < 100)
                {
                    if (chargeAmounts[team] < 200)
                    {
                        animFrames[team] = 1;
                    }
                    else
                    {
                        animFrames[team] = 2;
                    }
                }
                else if (stateTimers[team] >= 100)
                {
                    // Resolve the kick once
                    if (!handledFlags[team])
                    {
                        handledFlags[team] = true;

                        int energyLoss;
                        // Opponent sliding: kick is blocked
                        if (states[team ^ 1] == 4)
                        {
                            // A blocked kick still zeroes the charge and recovers 2 power below.
                            missedFlags[team] = true;
                        }
                        else
                        {
                            missedFlags[team] = false;

                            // energyLoss is a fraction in 256ths that scales the drain; 256 means
                            // full damage.
                            energyLoss = 256;
                            if (states[team ^ 1] == 2)
                            {
                                // Opponent winding up - damage reduced by its remaining windup
                                hitFlags[team] = false;
                                // Precedence makes this (1500 − remaining) << 8 / 1500, so 1200
                                // left gives 300 × 256 / 1500 = 51. A windup already let go counts
                                // up from 0 and so blocks almost nothing.
                                energyLoss = (1500 - windUpTimers[team ^ 1] << 8) / 1500;
                                if (energyLoss < 0)
                                {
                                    energyLoss = 0;
                                }
                            }
                            else
                            {
                                hitFlags[team] = true;

                                // Award points for home team
                                if (team == 0)
                                {
                                    if (chargeAmounts[team] >= 200)
                                    {
                                        pointsAwarded = 50;
                                    }
                                    else
                                    {
                                        pointsAwarded = 10;
                                    }
                                    totalPoints += pointsAwarded;
                                    popupTimer = 1000;
                                }

                                // A strong kick locks the opponent's actions
                                if (chargeAmounts[team] >= 400)
                                {
                                    actionLocks[team ^ 1] = 300;
                                }
                            }

                            shotFlags[team] = false;

                            if (chargeAmounts[team] < 200)
                            {
                                // Weak kick halves the damage
                                energyLoss >>= 1;
                            }
                            else
                            {
                                // A strong kick charged longer than 375 sets shotFlags.
                                if (chargeTimers[team] > 375)
                                {
                                    shotFlags[team] = true;
                                }
                            }

                            // Energy loss based on charge duration
                            int baseDrain = 40 + chargeTimers[team] * 140 / 1500;

                            // Apply energy multiplier based on charge threshold
                            if (chargeTimers[team] > 1125) // 75% of 1500
                            {
                                baseDrain *= 2;
                            }
                            else if (chargeTimers[team] > 750) // 50% of 1500
                            {
                                baseDrain = 3 * baseDrain / 2;
                            }

                            // Add skill bonus
                            baseDrain += baseDrain * skills[team] * 40 / 10000;

                            // Apply energy loss to opponent
                            energies[team ^ 1] -= baseDrain * energyLoss >> 8;

                            // Halve the opponent's charge
                            if (states[team ^ 1] == 1)
                            {
                                // A charging victim keeps only half its charge time; unlike a
                                // slide hit, this leaves it in the charging state.
                                chargeTimers[team ^ 1] >>>= 1;
                            }

                            knockbacks[team ^ 1] = (StreetSoccerII.poseWidth >> 1) << 4;
                            // The particle count is energyLoss scaled to 0..5.
                            particleCounts[team] = 5 * energyLoss >> 8;

                            // Clamp the particle count to 0..5
                            if (particleCounts[team] > 5)
                            {
                                particleCounts[team] = 5;
                            }
                            if (particleCounts[team] < 0)
                            {
                                particleCounts[team] = 0;
                            }

                            // Respawn particles
                            for (int i = 0; i < 5; i++)
                            {
                                resetParticle(team, i);
                            }
                        }

                        // Every resolved kick, blocked or not, clears the charge and recovers 2
                        // power up to 10.
                        chargeTimers[team] = 0;
                        kickPowers[team] = Math.min(10, kickPowers[team] + 2);
                    }

                    // Follow-through frame
                    if (chargeAmounts[team] < 200)
                    {
                        animFrames[team] = 6;
                    }
                    else
                    {
                        animFrames[team] = 4;
                    }
                    // The charge stays at 0 on every later tick of the release.
                    chargeTimers[team] = 0;
                }

                // Return to idle after 400ms
                if (handledFlags[team] && stateTimers[team] >= 400)
                {
                    states[team] = 0;
                    chargeTimers[team] = 0;
                }
            }
        }

        // Let the AI act for the away side
        updateDuelAi(dt);
        // Advanced after the AI acts, so the AI sees this tick's states and the old duelTime.
        duelTime += dt;
    }

    /**
     * Restarts one particle at the origin with random velocity, life and kind. (random & 0xFFFF) −
     * 32767 spans −32767..32768, and >> 4 brings that to about −2048..2048. For a non-negative
     * random value, life is 0..999 and kind 0..2.
     */
    public void resetParticle(int team, int index)
    {
        particleX[team][index] = 0;
        particleY[team][index] = 0;
        particleVelX[team][index] = (StreetSoccerII.random() & 0xFFFF) - 32767;
        particleVelX[team][index] >>= 4;
        particleVelY[team][index] = ((StreetSoccerII.random() & 0xFFFF)
                - 32767) >>
                4;
        particleLives[team][index] = StreetSoccerII.random() % 1000;
        particleKinds[team][index] = StreetSoccerII.random() % 3;
    }

    /**
     * Maps 3600 angle units onto 256 table entries, and & 0xFF wraps the index so negative angles
     * and angles past a full turn fold back. Example: 900 gives index 64, and −900 gives −64 &
     * 0xFF = 192, the same entry as 2700.
     */
    public static int sine(int angle)
    {
        return StreetSoccerII.sineTable[(angle << 8) / 3600 & 0xFF];
    }

    /**
     * Cosine is sine shifted by a quarter turn of 900.
     */
    public static int cosine(int angle)
    {
        return sine(angle + 900);
    }

    /**
     * In phase 1, buttons 0..7 are directions at 450 apart and 8 is action. In phase 2 while
     * currentEvent is 1, buttons 4, 8 and 0 start windup, charge and slide.
     */
    public void handleKeyDown(int button, int phase)
    {
        // Match play input
        if (phase == 1)
        {
            // Direction pad (0-7)
            if (button < 8 && button > -1)
            {
                // A home-side ball that is loose and faster than 500 curls while direction 0 or 4
                // is held, and handleKeyUp clears the curl flag. Any other direction press starts
                // the held-direction timer.
                if (ball.loose && ball.speed > 500 && button == 0 && carrierIndex < 4)
                {
                    ball.turningCw = true;
                    ball.turningCcw = false;
                }
                else if (ball.loose && ball.speed > 500 && button == 4 && carrierIndex < 4)
                {
                    ball.turningCcw = true;
                    ball.turningCw = false;
                }
                else
                {
                    holdTipTimer = 1;
                }
                // Every direction press sets the active player's target angle at 450 units per
                // button, so button 2 gives 900, toward smaller y.
                homePlayers[activePlayer].setTargetAngle(button * 3600 / 8);
            }
            // Action button
            if (button == 8)
            {
                if (!ball.loose && carrierIndex < 4)
                {
                    // Holding action while a home player carries the ball charges the kick in
                    // updateGame.
                    kickHeld = true;
                }
                else if (shotLock <= 0)
                {
                    // nearestDx holds the smallest x gap and nearestDy the smallest y gap. The two
                    // may come from different opponents, and both are measured from 200 ahead of
                    // the active player.
                    int nearestDx = fieldWidth;
                    int nearestDy = fieldHeight;
                    for (int i = 1; i < 4; i++)
                    {
                        int opponentDx = Math
                                .abs(-awayPlayers[i].posX
                                        + 200 * cosine(homePlayers[activePlayer].facing) / 1000
                                        + homePlayers[activePlayer].posX);
                        if (opponentDx < nearestDx && awayPlayers[i].diveTimer <= 0)
                        {
                            nearestDx = opponentDx;
                        }
                        int opponentDy = Math
                                .abs(-awayPlayers[i].posY
                                        - 200 * sine(homePlayers[activePlayer].facing) / 1000
                                        + homePlayers[activePlayer].posY);
                        if (opponentDy < nearestDy && awayPlayers[i].diveTimer <= 0)
                        {
                            nearestDy = opponentDy;
                        }
                    }
                    int ballDx = Math
                            .abs(
                                    -ball.x + homePlayers[activePlayer].posX + 200
                                            * cosine(homePlayers[activePlayer].facing) / 1000);
                    int ballDy = Math.abs(-ball.y + homePlayers[activePlayer].posY - 200
                            * sine(homePlayers[activePlayer].facing)
                            / 1000);
                    // The ball test uses the same 1200 by 600 box as the dash test. It wins only
                    // when its x plus y gap is smaller than the combined nearest opponent gaps.
                    if (ball.loose && ballDx < 1200 && ballDy < 600
                            && homePlayers[activePlayer].isFree() && ballDx + ballDy < nearestDx + nearestDy)
                    {
                        shotLock = 2000;
                    }
                    else if (nearestDx < 1200 && nearestDy < 600)
                    {
                        homePlayers[activePlayer].dash();
                    }
                    else if (activePlayer != chooseActivePlayer())
                    {
                        activePlayer = chooseActivePlayer();
                        handleKeyDown(8, 1);
                    }
                }
            }
        }
        else if (phase == 2 && StreetSoccerII.currentEvent == 1)
        {
            // Duel input
            if (actionLocks[0] > 0)
            {
                return;
            }

            // No new action while sliding, down, or after the duel has ended
            if (states[0] != 5 && states[0] != 4 && StreetSoccerII.duelEndTime == 0)
            {
                // Unlike the AI's startWindUp, a windup here starts from any state but slide and
                // down, interrupting a charge or release.
                if (button == 4)
                {
                    windUpTimers[0] = 1500;
                    finishedFlags[0] = false;
                    chargeTimers[0] = 0;
                    states[0] = 2; // windup state
                }
                else if (button == 8)
                {
                    // Charging starts only from idle; pressing action mid-windup does nothing.
                    if (states[0] == 0) // idle state
                    {
                        chargeAmounts[0] = 0;
                        states[0] = 1; // charging state
                        stateTimers[0] = 0;
                        chargeTimers[0] = 0;
                    }
                }
                else if (button == 0)
                {
                    // Start a slide if idle
                    if (states[0] == 0)
                    {
                        slideTimers[0] = 0;
                        handledFlags[0] = false;
                        states[0] = 4; // slide state
                    }
                }
            }
        }
    }

    /**
     * In open play it releases the action button or the curl. In a duel it lets go of a windup or
     * fires a charged kick. Any release also stops the held-direction timer.
     */
    public void handleKeyUp(int button, int phase)
    {
        if (phase == 1)
        {
            if (button == 8)
            {
                // Release the action button
                if (kickHeld)
                {
                    kickHeld = false;
                }
            }
            else if (button == 0 && ball.turningCw)
            {
                ball.turningCw = false;
            }
            else if (button == 4 && ball.turningCcw)
            {
                ball.turningCcw = false;
            }
        }
        else if (phase == 2)
        {
            // Release button during a duel
            if (StreetSoccerII.currentEvent == 1 && states[0] != 4 && states[0] != 5
                    && StreetSoccerII.duelEndTime == 0)
            {
                // Release the windup
                if (button == 4 && states[0] == 2)
                {
                    // A released windup restarts its timer at 0, and updateDuel then counts it up
                    // to 100.
                    windUpTimers[0] = 0;
                    finishedFlags[0] = true;
                }
                // Release the charged kick
                if (button == 8 && states[0] == 1)
                {
                    handledFlags[0] = false;
                    stateTimers[0] = 0;
                    states[0] = 3; // kick released
                    // Particles only respawn for a strong charge above 200.
                    if (chargeAmounts[0] > 200)
                    {
                        for (int i = 0; i < 5; i++)
                        {
                            resetParticle(0, i);
                        }
                    }
                }
            }
        }
        holdTipTimer = 0;
    }

    /**
     * Approximates the heading from (x1, y1) to (x2, y2) without trigonometry, using dx / (|dx| +
     * |dy| + 1) linearly; the +1 keeps the divisor above 0 when the points match. Before the
     * mirror, r lies strictly between 0 and 1800, and a target toward larger y mirrors it to 3600
     * − r. Examples: (100, −100) gives 900 − 447 = 453, (100, 100) gives 3147, and equal points
     * give 900.
     */
    public int angleTo(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int r = 900 - dx * 900 / (Math.abs(dy) + Math.abs(dx) + 1);
        if (r < 0)
        {
            r += 3600;
        }
        r %= 3600;
        if (dy > 0)
        {
            r = 3600 - r;
        }
        return r;
    }

    /**
     * Adds one goal for the scoring side to the shared static score.
     */
    public static void recordGoal(boolean isHomeScoring)
    {
        if (isHomeScoring)
        {
            teamScores[0]++;
        }
        else
        {
            teamScores[1]++;
        }
    }

    /* An object crossing the field end to end that knocks players over and deflects the ball */
    public void updateReferee(int deltaTime)
    {
        // The object moves one unit of y per unit of tick length and drifts sideways at half that
        // rate.
        if (refereeActive)
        {
            refereeTimer += deltaTime;
            // The object drifts toward the ball's x, except in its last 1200 before the far end,
            // where it heads for the centre line instead.
            int driftTargetX = ball.x;

            if (refereeDirection == 1)
            {
                // Moving down the field
                refereeY += deltaTime;
                if (refereeY > fieldHeight - 1200)
                {
                    driftTargetX = fieldWidth >> 1;
                }
                // 500 past the end the crossing finishes, and the next one waits 40000.
                if (refereeY > fieldHeight + 500)
                {
                    refereeActive = false;
                    refereeCooldown = 40000;
                }
            }
            else
            {
                // Moving up the field
                refereeY -= deltaTime;
                if (refereeY < 1200)
                {
                    driftTargetX = fieldWidth >> 1;
                }
                if (refereeY < -500)
                {
                    refereeActive = false;
                    refereeCooldown = 40000;
                }
            }

            // Drift horizontally toward the target
            if (refereeX < driftTargetX - 50)
            {
                refereeX += Math.min(deltaTime >> 1, driftTargetX - refereeX);
            }
            else if (refereeX > driftTargetX + 50)
            {
                refereeX -= Math.min(deltaTime >> 1, refereeX - driftTargetX);
            }

            int i;
            // Check collisions with players for home team
            for (i = 1; i < 4; i++)
            {
                if (Math.abs(homePlayers[i].posX - refereeX) < 600
                        && (refereeY - homePlayers[i].posY < 300
                        && refereeY - homePlayers[i].posY > 0
                        && refereeDirection == -1
                        || refereeY - homePlayers[i].posY > -300
                        && refereeY - homePlayers[i].posY < 0
                        && refereeDirection == 1)
                        && homePlayers[i].diveTimer < 1)
                {
                    // Fallen players face sideways, away from the object and along its travel.
                    // Moving toward larger y, a player on its left faces 2250 and one on its right
                    // faces 3150.
                    if (homePlayers[i].posX < refereeX)
                    {
                        homePlayers[i].facing = 1800 + 450 * refereeDirection;
                    }
                    else
                    {
                        homePlayers[i].facing = 1800 + 1350 * refereeDirection;
                    }
                    homePlayers[i].dive();
                    homePlayers[i].diveTimer += 1500;
                    // A carrier loses the ball. It is put at the object and kicked at speed 1000
                    // along 2400..2999 when the object moves toward larger y, or along 1200 down
                    // to 601 the other way, for a non-negative random.
                    if (!ball.loose && carrierIndex == i)
                    {
                        ball.kick(1800 + 600 * refereeDirection
                                + refereeDirection * (StreetSoccerII.random() % 600), 1000);
                        ball.x = refereeX;
                        ball.y = refereeY;
                    }
                }
                // Check collisions with players for away team
                if (Math.abs(awayPlayers[i].posX - refereeX) < 600
                        && Math.abs(awayPlayers[i].posY - refereeY) < 300
                        && awayPlayers[i].diveTimer < 1)
                {
                    if (awayPlayers[i].posX < refereeX)
                    {
                        awayPlayers[i].facing = 1800 + 450 * refereeDirection;
                    }
                    else
                    {
                        awayPlayers[i].facing = 1800 + 1350 * refereeDirection;
                    }
                    awayPlayers[i].dive();
                    awayPlayers[i].diveTimer += 1500;
                    if (!ball.loose && carrierIndex == i + 4)
                    {
                        ball.kick(1800 + 600 * refereeDirection
                                + refereeDirection * (StreetSoccerII.random() % 600), 1000);
                        ball.x = refereeX;
                        ball.y = refereeY;
                    }
                }
            }

            // Check collision with ball
            if (Math.abs(ball.x - refereeX) < 300 && Math.abs(ball.y - refereeY) < 150
                    && ball.cooldown < 1)
            {
                ball.kick(1800 + 600 * refereeDirection
                        + refereeDirection * (StreetSoccerII.random() % 600), 1000);
                ball.x = refereeX;
                ball.y = refereeY;
            }
        }
        else if (refereeCooldown < 1 && StreetSoccerII.random() % 5000 < deltaTime
                && StreetSoccerII.currentLevel >= 4)
        {
            // Start a new crossing from the middle of one end, alternating ends
            refereeActive = true;
            refereeX = fieldWidth >> 1;
            refereeTimer = 0;
            // Each crossing starts from the end where the previous one finished, so the direction
            // alternates. It only starts from currentLevel 4 up, once the cooldown has run out.
            if (refereeDirection == -1)
            {
                refereeDirection = 1;
                refereeY = -500;
            }
            else
            {
                refereeDirection = -1;
                refereeY = fieldHeight + 500;
            }
        }
        else
        {
            // While idle the cooldown runs, and the object waits at centre x, 500 beyond the end
            // the next crossing will start from.
            refereeCooldown -= deltaTime;
            // Wait off the field
            refereeX = fieldWidth >> 1;
            if (refereeDirection == 1)
            {
                refereeY = fieldHeight + 500;
            }
            else
            {
                refereeY = -500;
            }
        }
    }

    /**
     * Gives the ball to a player within 300 in x and 150 in y once the ball cooldown is over and
     * the player is free. For each index, home is checked before away, so a later match in the
     * same call overrides an earlier one. Home can take a loose ball, its own carried ball or one
     * held by an away player; away players can take it from anyone.
     */
    public void checkBallPickup(int dt)
    {
        for (int index = 0; index < 4; ++index)
        {
            if (Math.abs(this.homePlayers[index].posX - this.ball.x) < 300
                    && Math.abs(this.homePlayers[index].posY - this.ball.y) < 150
                    && this.ball.cooldown < 1 && this.homePlayers[index].isFree()
                    && (this.ball.loose || this.carrierIndex == index || this.carrierIndex > 3))
            {
                // A home keeper in a state below 5 does not hold the ball. It clears at once,
                // preferring outfielder 2, then 3, then 1, at speed power × 2000 / 90 (2000 at
                // power 90).
                if (index == 0 && this.homePlayers[0].state < 5)
                {
                    // Goalkeeper clears the ball to a teammate or upfield
                    this.passTimer = 3000;
                    if (this.homePlayers[2].energy > 0 && this.homePlayers[2].diveTimer <= 0)
                    {
                        this.passTarget = 2;
                    }
                    else if (this.homePlayers[3].energy > 0 && this.homePlayers[3].diveTimer <= 0)
                    {
                        this.passTarget = 3;
                    }
                    else if (this.homePlayers[1].energy > 0 && this.homePlayers[1].diveTimer <= 0)
                    {
                        this.passTarget = 1;
                    }
                    else
                    {
                        this.passTimer = 0;
                        this.passTarget = 0;
                    }
                    // With no outfielder available, the keeper clears upfield at 450..1349 with no
                    // homing.
                    if (this.passTarget == 0)
                    {
                        this.ball.kick(
                                450 + StreetSoccerII.random() % 900,
                                this.homePlayers[0].power * 2000 / 90);
                    }
                    else
                    {
                        int angle = this.angleTo(
                                this.ball.x,
                                this.ball.y,
                                this.homePlayers[this.passTarget].posX,
                                this.homePlayers[this.passTarget].posY);
                        this.ball.kick(angle, this.homePlayers[0].power * 2000 / 90);
                        this.ball.cooldown = 300;
                    }
                }
                else if (index != 0)
                {
                    // An outfielder takes the ball and becomes the active player. Any charge held
                    // from before is dropped if the ball was loose or the taker was not already
                    // active.
                    this.carrierIndex = index;
                    if (this.ball.loose || index != this.activePlayer)
                    {
                        this.kickHeld = false;
                        this.kickCharge = 0;
                    }
                    this.ball.setHolder(index);
                    // A taker that was not active faces 900, toward smaller y, and an active pass
                    // receiver facing toward larger y is turned the same way.
                    if (index != this.activePlayer)
                    {
                        this.homePlayers[index].facing = 900;
                        this.homePlayers[index].targetAngle = 900;
                    }
                    else if (this.passTimer > 0 && index == this.passTarget
                            && this.homePlayers[index].facing > 1800)
                    {
                        this.homePlayers[index].facing = 900;
                        this.homePlayers[index].targetAngle = 900;
                    }
                    // An armed instant shot turns the pickup into a 1600 charge with the button
                    // up, so updateGame's release check shoots upfield at 900.
                    if (this.shotLock > 0)
                    {
                        this.kickHeld = false;
                        this.kickCharge = 1600;
                        this.homePlayers[index].targetAngle = 900;
                        this.homePlayers[index].facing = 900;
                    }
                    this.activePlayer = index;
                    this.passTimer = 0;
                }
                // Any home touch, including a keeper clearance, ends the instant-shot window.
                this.shotLock = 0;
            }
            if (Math.abs(this.awayPlayers[index].posX - this.ball.x) < 300
                    && Math.abs(this.awayPlayers[index].posY - this.ball.y) < 150
                    && this.ball.cooldown < 1 && this.awayPlayers[index].isFree())
            {
                // The away keeper clears straight back toward larger y at 2250..3149.
                if (index == 0 && this.awayPlayers[0].state < 5)
                {
                    this.ball.kick(
                            2250 + StreetSoccerII.random() % 900,
                            this.awayPlayers[0].power * 2000 / 90);
                }
                else if (index != 0)
                {
                    // A new away carrier faces 2700, toward larger y, and switchTimer 401 makes
                    // the home side re-pick its active player on the next tick.
                    if (this.carrierIndex != index + 4)
                    {
                        this.switchTimer = 401;
                        this.awayPlayers[index].facing = 2700;
                        this.awayPlayers[index].targetAngle = 2700;
                    }
                    this.carrierIndex = index + 4;
                    this.ball.setHolder(index + 4);
                }
                this.passTimer = 0;
                this.shotLock = 0;
            }
        }
    }

    /**
     * Hands each live bonus to the first outfielder found overlapping it, using a box of half the
     * pickup image height, in columns and rows, around the bonus. For each index the home player
     * is tested before the away one, and only home pickups score points and show a popup.
     */
    private void updateBonusHits(int dt)
    {
        int halfSize = StreetSoccerII.pickupImage.getHeight() >> 1;
        for (int slot = 0; slot < 4; ++slot)
        {
            if (this.bonusTypes[slot] != -1)
            {
                for (int player = 1; player < 4; ++player)
                {
                    if (Math.abs(this.homePlayers[player].posX - this.bonusX[slot]) / 15 < halfSize
                            && Math.abs(this.homePlayers[player].posY - this.bonusY[slot]) / 15 < halfSize)
                    {
                        if (this.bonusTypes[slot] == 1)
                        {
                            // Type 1 refills energy to 1000, type 2 sets boostTimer and type 0
                            // sets powerTimer, which unlocks the fixed-power aimed shot.
                            this.homePlayers[player].energy = 1000;
                            this.homePlayers[player].shieldTimer = 1000;
                            this.pointsAwarded = 40;
                        }
                        else if (this.bonusTypes[slot] == 2)
                        {
                            this.homePlayers[player].boostTimer = 10000;
                            this.pointsAwarded = 75;
                        }
                        else if (this.bonusTypes[slot] == 0)
                        {
                            this.homePlayers[player].powerTimer = 10000;
                            this.pointsAwarded = 40;
                        }
                        this.bonusPoints += this.pointsAwarded;
                        this.popupX = this.homePlayers[player].getColumn();
                        this.popupY = this.homePlayers[player].getRow() - StreetSoccerII.frameHeight;
                        this.popupTimer = 1000;
                        this.bonusTypes[slot] = -1;
                        break;
                    }
                    if (Math.abs(this.awayPlayers[player].posX - this.bonusX[slot]) / 15 < halfSize
                            && Math.abs(this.awayPlayers[player].posY - this.bonusY[slot]) / 15 < halfSize)
                    {
                        if (this.bonusTypes[slot] == 1)
                        {
                            this.awayPlayers[player].energy = 1000;
                            this.awayPlayers[player].shieldTimer = 1000;
                        }
                        else if (this.bonusTypes[slot] == 2)
                        {
                            this.awayPlayers[player].boostTimer = 10000;
                        }
                        else if (this.bonusTypes[slot] == 0)
                        {
                            this.awayPlayers[player].powerTimer = 10000;
                        }
                        this.bonusTypes[slot] = -1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Resolves dashes between outfielders, then lets away outfielders decide whether to dash at
     * the active home player. A dash only hits while dashTimer is 1..799, within 450 in x and 225
     * in y, and never hits a player whose dive timer is running.
     */
    public void updateCollisions(int deltaTime)
    {
        for (int attacker = 1; attacker < 4; ++attacker)
        {
            // Home dash hitting away players
            if (this.homePlayers[attacker].dashTimer > 0 && this.homePlayers[attacker].dashTimer < 800)
            {
                for (int victim = 1; victim < 4; ++victim)
                {
                    if (Math
                            .abs(this.homePlayers[attacker].posX - this.awayPlayers[victim].posX) < 450
                            && Math.abs(this.homePlayers[attacker].posY
                                    - this.awayPlayers[victim].posY) < 225
                            && this.awayPlayers[victim].diveTimer < 1)
                    {
                        // The victim falls in a direction within 900 either side of the attacker's
                        // facing, and a carried ball is knocked out along 1800 − knockAngle at
                        // speed 500.
                        int knockAngle = this.homePlayers[attacker].facing - 900
                                + StreetSoccerII.random() % 1800;
                        this.awayPlayers[victim].facing = knockAngle;
                        this.awayPlayers[victim].dive();
                        this.pointsAwarded = 50;
                        this.bonusPoints += this.pointsAwarded;
                        this.popupX = this.awayPlayers[victim].getColumn();
                        this.popupY = this.awayPlayers[victim].getRow() - StreetSoccerII.frameHeight;
                        this.popupTimer = 1000;
                        if (!this.ball.loose && victim + 4 == this.carrierIndex)
                        {
                            this.ball.kick(1800 - knockAngle, 500);
                        }
                        // A weakened victim opens a duel instead of losing energy. The threshold
                        // is (30 + 7 × skill / 10) × 10, which is 930 at skill 90, and more than
                        // 12000 must have passed since the last duel. Otherwise the hit drains
                        // skill × 200 / 90 (200 at skill 90) but leaves at least 50.
                        if (this.awayPlayers[victim].energy < (30
                                + 7 * this.awayPlayers[victim].skill / 10) * 1000 / 100
                                && this.timeSinceDuel > 12000)
                        {
                            StreetSoccerII.nextEvent = 1;
                            this.selectedPlayers[0] = attacker;
                            this.selectedPlayers[1] = victim;
                            this.timeSinceDuel = 0;
                        }
                        else
                        {
                            this.awayPlayers[victim].energy -= this.homePlayers[attacker].skill * 200 / 90;
                            this.awayPlayers[victim].energy = Math
                                    .max(this.awayPlayers[victim].energy, 50);
                        }
                    }
                }
            }

            // Away dash hitting home players
            if (this.awayPlayers[attacker].dashTimer > 0 && this.awayPlayers[attacker].dashTimer < 800)
            {
                for (int victim = 1; victim < 4; ++victim)
                {
                    if (Math
                            .abs(this.awayPlayers[attacker].posX - this.homePlayers[victim].posX) < 450
                            && Math.abs(this.awayPlayers[attacker].posY
                                    - this.homePlayers[victim].posY) < 225
                            && this.homePlayers[victim].diveTimer < 1)
                    {
                        // Away hits score no points, and stripping the ball also ends the
                        // attacker's dash.
                        int knockAngle = this.awayPlayers[attacker].facing - 900
                                + StreetSoccerII.random() % 1800;
                        this.homePlayers[victim].facing = knockAngle;
                        this.homePlayers[victim].dive();
                        if (!this.ball.loose && victim == this.carrierIndex)
                        {
                            this.ball.kick(1800 - knockAngle, 500);
                            this.awayPlayers[attacker].dashTimer = 0;
                        }
                        if (this.homePlayers[victim].energy < (30
                                + 7 * this.homePlayers[victim].skill / 10) * 1000 / 100
                                && this.timeSinceDuel > 12000)
                        {
                            StreetSoccerII.nextEvent = 1;
                            this.selectedPlayers[0] = victim;
                            this.selectedPlayers[1] = attacker;
                            this.timeSinceDuel = 0;
                        }
                        else
                        {
                            // Away dashes drain home players by skill × 166 / 90, which is 166 at
                            // skill 90, again leaving at least 50.
                            this.homePlayers[victim].energy -= this.awayPlayers[attacker].skill * 166 / 90;
                            this.homePlayers[victim].energy = Math
                                    .max(this.homePlayers[victim].energy, 50);
                        }
                    }
                }
            }
        }

        // Away players dash at the active home player when close in front
        for (int index = 1; index < 4; ++index)
        {
            // Each away outfielder looks 800 ahead along its facing. A dash is considered when
            // that reach overlaps the active home player on both axes, the home player is not
            // diving, and this away player is not the carrier.
            int aheadX = this.awayPlayers[index].posX + 800 * cosine(this.awayPlayers[index].facing) / 1000;
            int aheadY = this.awayPlayers[index].posY - 800 * sine(this.awayPlayers[index].facing) / 1000;
            int overlapX = aheadX > this.homePlayers[this.activePlayer].posX - 300
                    && this.awayPlayers[index].posX < this.homePlayers[this.activePlayer].posX + 300
                    || aheadX < this.homePlayers[this.activePlayer].posX + 150
                    && this.awayPlayers[index].posX > this.homePlayers[this.activePlayer].posX - 150 ? 1 : 0;
            int overlapY = aheadY > this.homePlayers[this.activePlayer].posY - 300
                    && this.awayPlayers[index].posY < this.homePlayers[this.activePlayer].posY + 300
                    || aheadY < this.homePlayers[this.activePlayer].posY + 150
                    && this.awayPlayers[index].posY > this.homePlayers[this.activePlayer].posY - 150 ? 1 : 0;
            if (overlapX != 0 && overlapY != 0 && this.homePlayers[this.activePlayer].diveTimer < 1
                    && (this.ball.loose || this.carrierIndex != index + 4))
            {
                // The odds are deltaTime × skill / 90 out of 250 when the home player with this
                // same index carries the ball, else out of 800. At skill 90 and dt 50 that is
                // about 20 % or 6 % per tick.
                if (!this.ball.loose && this.carrierIndex == index
                        && StreetSoccerII.random() % 250 < deltaTime
                                * this.awayPlayers[index].skill / 90)
                {
                    this.awayPlayers[index].dash();
                }
                else if (StreetSoccerII.random() % 800 < deltaTime * this.awayPlayers[index].skill
                        / 90)
                {
                    this.awayPlayers[index].dash();
                }
            }
        }
    }
}
