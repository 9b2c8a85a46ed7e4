/*
 * Plays level 3 of a career, from a save that opens it. It passes with a fire tap, runs a player
 * up-left with key 1, waits for the away side to move, kicks the ball over the top line for a home
 * goal, and waits for a pickup to appear. It then holds the clock near the end of the first period
 * until event 7 and checks overtime. toPlay pages through match messages until the match phase
 * leaves 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MatchJobTest extends MidletHarness {
    @Test
    public void kickOffMovesPassesGoalsPickupsAndTheClock() throws Exception {
        storeProgress(new byte[] {2, 2, 2, 1, 0, 0, 0, 0, 0, 0, 0});
        toMainMenu(RIGHT_SOFT);
        careerMatch(0, 3);
        // Event 5 is the kick-off message shown before play starts.
        assertEquals(5, StreetSoccerII.currentEvent);
        toPlay();
        final MatchEngine match = midlet.match;
        waitFor("play with the ball at our feet", 5000, () -> StreetSoccerII.matchPhase == 1
                && match.carrierIndex == match.activePlayer);
        // A short tap of fire passes, leaving the ball loose and moving.
        canvas.keyPressed(FIRE);
        pause(100);
        canvas.keyReleased(FIRE);
        waitFor("the pass", 3000, () -> match.ball.loose && match.ball.speed > 0);

        final SoccerPlayer player = match.homePlayers[match.activePlayer];
        // 49 is the key code of the 1 key. Angles run in tenths of a degree over 3600, so 1350 is
        // 135 degrees, up-left.
        canvas.keyPressed(49);
        waitFor("the player to face up-left", 3000, () -> player.facing == 1350);
        int y = player.posY;
        waitFor("the player to run up", 3000, () -> player.posY < y - 100);
        canvas.keyReleased(49);
        final int awayX = match.awayPlayers[2].posX;
        final int awayY = match.awayPlayers[2].posY;
        waitFor("the other team to move", 3000, () -> match.awayPlayers[2].posX != awayX || match.awayPlayers[2].posY != awayY);

        // Placed at mid-width 150 units from the top, the kicked ball crosses the top line between
        // the posts, which scores for the home team, team 0.
        match.ball.x = match.fieldWidth / 2;
        match.ball.y = 150;
        match.ball.kick(900, 800);
        waitFor("the goal scene", 3000, () -> StreetSoccerII.matchPhase == 4);
        assertEquals(1, MatchEngine.teamScores[0]);
        waitFor("the next kick-off", 10000, () -> StreetSoccerII.currentEvent == 5 && StreetSoccerII.matchPhase == 0);
        long end = System.currentTimeMillis() + 40000;
        // The loop runs while the four pickup slots still sum to -4, as they do before any pickup
        // appears. Each pass pages through any message so play can go on.
        while (match.bonusTypes[0] + match.bonusTypes[1] + match.bonusTypes[2] + match.bonusTypes[3] == -4) {
            assertTrue("a pickup in time", System.currentTimeMillis() < end);
            toPlay();
            pause(100);
        }

        // matchTime is private in StreetSoccerII, so it is set through reflection.
        java.lang.reflect.Field clock = StreetSoccerII.class.getDeclaredField("matchTime");
        clock.setAccessible(true);
        // Play goes on meanwhile: a goal or a duel may come first, so the clock is set again after it.
        end = System.currentTimeMillis() + 60000;
        while (StreetSoccerII.currentEvent != 7 || StreetSoccerII.matchPhase != 0) {
            assertTrue("the end of the first period in time", System.currentTimeMillis() < end);
            if (StreetSoccerII.matchPhase == 0 && StreetSoccerII.currentEvent != 7) {
                fireWhenReady();
            } else if (StreetSoccerII.matchPhase == 1 && clock.getInt(midlet) < 89990) {
                clock.setInt(midlet, 89990);
            }
            pause(20);
        }
        toPlay();
        // The end of the first period, event 7, leaves the match in overtime.
        assertTrue((Boolean) field(midlet, "overtime"));
    }

    /** Pages through the shown match message until play goes on. */
    static void toPlay() {
        while (StreetSoccerII.matchPhase == 0) {
            fireWhenReady();
        }
    }
}
