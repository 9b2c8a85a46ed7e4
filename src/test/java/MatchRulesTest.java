/*
 * Each test builds its own MatchEngine for a 176 by 208 screen without going through the menus.
 * Tests that change static state, such as nextEvent, currentLevel or duelEndTime, set it back at
 * the end because all tests in the class share one JVM.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** MatchEngine's level loading, goals, the referee and the outcome of a duel; Ball and SoccerPlayer's moves. */
public class MatchRulesTest extends MidletHarness {
    @Test
    public void levelsAreReadFromTheirOwnRecord() {
        MatchEngine match = new MatchEngine(176, 208);
        // Stadiums come in runs of three levels: 1 for levels 0 to 2, 2 for 3 to 5, and 3 for 6 to
        // 8.
        int[] stadiums = {1, 1, 1, 2, 2, 2, 3, 3, 3};
        for (int level = 0; level < 9; ++level) {
            match.loadLevel(level);
            assertEquals(stadiums[level], match.stadium);
            assertEquals(match.fieldWidth / 15, match.fieldColumns);
        }
        match.loadLevel(3);
        // On level 3, prop type 16 sits at y 0, and type 20 sits at 5400 / 15 + 66 = 360 + 66 =
        // 426.
        assertEquals(3000, match.fieldWidth);
        assertEquals(5400, match.fieldHeight);
        for (int slot = 0; slot < 8; ++slot) {
            if (match.propTypes[slot] == 16) {
                assertEquals(0, match.propY[slot]);
            } else if (match.propTypes[slot] == 20) {
                assertEquals(5400 / 15 + 66, match.propY[slot]);
            }
        }
    }

    @Test
    public void aBallOverALineBetweenThePostsScoresForTheOtherEnd() {
        MatchEngine match = new MatchEngine(176, 208);
        match.loadLevel(0);
        Ball ball = match.ball;
        // At x 400 the ball is beside the posts, so crossing the top line there scores nothing.
        ball.x = 400;
        ball.y = -5;
        ball.clampToField();
        assertEquals(0, MatchEngine.teamScores[0]);
        // At mid-width it is between the posts, so team 0 scores and event 8 is raised.
        ball.x = match.fieldWidth / 2;
        ball.y = -5;
        ball.clampToField();
        assertEquals(1, MatchEngine.teamScores[0]);
        assertEquals(8, StreetSoccerII.nextEvent);
        // A moving ball past the bottom line scores for team 1.
        ball.y = match.fieldHeight + 5;
        ball.speed = 300;
        ball.clampToField();
        assertEquals(1, MatchEngine.teamScores[1]);
        // Clearing the raised event keeps it out of the next test.
        StreetSoccerII.nextEvent = 0;
    }

    @Test
    public void theRefereeCrossesOnlyFromLevelFour() {
        MatchEngine match = new MatchEngine(176, 208);
        match.loadLevel(3);
        // With the cooldown at 0, only the level limits the referee. A thousand 100 ms updates,
        // 100 s, at level 3 never start a crossing.
        match.refereeCooldown = 0;
        StreetSoccerII.currentLevel = 3;
        for (int tick = 0; tick < 1000; ++tick) {
            match.updateReferee(100);
        }
        assertFalse(match.refereeActive);
        StreetSoccerII.currentLevel = 4;
        // At level 4 the loop stops at the first update that makes the referee active.
        for (int tick = 0; tick < 1000 && !match.refereeActive; ++tick) {
            match.updateReferee(100);
        }
        assertTrue(match.refereeActive);
        StreetSoccerII.currentLevel = 0;
    }

    @Test
    public void theSideThatRunsOutOfEnergyLosesTheDuel() {
        MatchEngine match = new MatchEngine(176, 208);
        match.loadLevel(0);
        // The duel pits home player 2 against away player 1.
        match.selectedPlayers[0] = 2;
        match.selectedPlayers[1] = 1;
        match.startDuel();
        // With the away energy at 0, the home side wins and event 3 is raised. The beaten away
        // player's energy is set to 0 and it is moved below the field.
        match.energies[1] = 0;
        StreetSoccerII.duelEndTime = 3001;
        match.endDuel();
        assertTrue(StreetSoccerII.duelWon);
        assertEquals(3, StreetSoccerII.nextEvent);
        assertEquals(0, match.awayPlayers[1].energy);
        assertTrue(match.awayPlayers[1].posY > match.fieldHeight);

        match.startDuel();
        // A negative energy also counts as running out: the home side loses, event 2 is raised,
        // and home player 2's energy drops to 0.
        match.energies[0] = -40;
        match.endDuel();
        assertFalse(StreetSoccerII.duelWon);
        assertEquals(2, StreetSoccerII.nextEvent);
        assertEquals(0, match.homePlayers[2].energy);
        StreetSoccerII.nextEvent = 0;
        StreetSoccerII.duelEndTime = 0;
    }

    @Test
    public void theBallIsHeldAheadOfAPlayerFacingDown() {
        MatchEngine match = new MatchEngine(176, 208);
        match.loadLevel(0);
        // After one 40 ms update the held ball lies more than 190 units past 1000, on the downward
        // side.
        match.ball.update(40, 2700, 0, 1000, 1000);
        assertTrue(match.ball.y > 1190);
    }

    @Test
    public void aKeeperWaitsTwoSecondsAfterASave() {
        MatchEngine match = new MatchEngine(176, 208);
        match.loadLevel(0);
        SoccerPlayer keeper = new SoccerPlayer(false, 5, 20, 5, 0);
        // The keeper starts in state 5 with 1000 on its timer, and one tick starts its count.
        keeper.state = 5;
        keeper.timer = 1000;
        keeper.tick(40);
        // 1.6 s of play with the ball far off, steered then moved each frame as MatchEngine does.
        for (int frame = 0; frame < 40; ++frame) {
            keeper.steer(40, match.fieldWidth / 2, match.fieldHeight, 0, 0, 0, true, 0, 0, 0);
            keeper.tick(40);
        }
        // The timer has run below 0 within the 41 ticks of 40 ms, 1640 ms in all.
        assertTrue(keeper.timer < 0);
    }

    @Test
    public void aMirroredPlayerMovesAsItsTwinDoesAtTheOtherEnd() {
        MatchEngine match = new MatchEngine(176, 208);
        match.loadLevel(0);
        int middle = match.fieldWidth / 2;
        // A keeper before a fast ball whose path misses every save, then beside a slow one.
        assertTwins(0, middle, 200, 0, middle + 2500, 300, 300, 900, false);
        assertTwins(0, middle, 200, 0, middle - 500, 300, 0, 0, false);
        // An outfielder with a loose ball at its feet, then level with a held ball in its lane.
        assertTwins(1, 1000, 1000, 900, 1000, 1000, 0, 0, true);
        assertTwins(1, 1000, 1000, 0, 1300, 1000, 0, 0, false);
    }

    /** Steers a player, and its mirrored twin with everything mirrored, and compares where they head. */
    static void assertTwins(int role, int x, int y, int target, int ballX, int ballY, int speed, int angle, boolean loose) {
        // The twin mirrors only y, as height - y, and every angle, as (3600 - a) % 3600. For
        // example, 900 mirrors to 2700, and 0 stays 0 because of the modulo.
        int height = SoccerPlayer.fieldHeight;
        SoccerPlayer plain = new SoccerPlayer(false, 5, 20, 5, role);
        SoccerPlayer mirrored = new SoccerPlayer(true, 5, 20, 5, role);
        plain.posX = x;
        mirrored.posX = x;
        plain.posY = y;
        mirrored.posY = height - y;
        plain.targetAngle = target;
        mirrored.targetAngle = (3600 - target) % 3600;
        // An outfielder takes a new heading after 300 ms of steering.
        for (int frame = 0; frame < 10; ++frame) {
            plain.steer(40, ballX, ballY, speed, angle, 0, loose, 0, 0, 0);
            mirrored.steer(40, ballX, height - ballY, speed, (3600 - angle) % 3600, 0, loose, 4, 0, 0);
            // On every frame the twin must be in the same state, with its facing and target angle
            // mirrored.
            assertEquals(plain.state, mirrored.state);
            assertEquals((3600 - plain.facing) % 3600, mirrored.facing);
            assertEquals((3600 - plain.targetAngle) % 3600, mirrored.targetAngle);
        }
    }
}
