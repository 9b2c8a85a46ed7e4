/*
 * Fights two duels in level 0's career match. The first charges and releases fire until either
 * side's energy falls, then empties the away energy to get the won message. The second pushes the
 * duel clock past its limit to get the time-up message. duel forces a duel by selecting the same
 * player index on both sides and raising event 1, then pages through the intro.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DuelJobTest extends MidletHarness {
    @Test
    public void aDuelIsFoughtAndEndsWonOrTimedOut() throws Exception {
        toMainMenu(RIGHT_SOFT);
        careerMatch(0, 0);
        MatchJobTest.toPlay();
        final MatchEngine match = midlet.match;
        duel(match, 2);
        // The energies are copied here, before the blast, so the later wait can compare against
        // them.
        int[] start = {match.energies[0], match.energies[1]};
        canvas.keyPressed(FIRE);
        // Holding fire puts the home side in state 1, the charge, and releasing it gives state 3,
        // the blast.
        waitFor("the charge", 3000, () -> match.states[0] == 1);
        pause(400);
        canvas.keyReleased(FIRE);
        waitFor("the blast", 3000, () -> match.states[0] == 3);
        waitFor("health to fall", 15000, () -> match.energies[0] < start[0] || match.energies[1] < start[1]);
        // Emptying the away side's energy ends the duel in the home side's favour, and message 8
        // follows.
        match.energies[1] = 0;
        waitFor("the duel won message", 8000, () -> StreetSoccerII.currentEvent == 3 && StreetSoccerII.matchPhase == 0);
        assertTrue(StreetSoccerII.duelWon);
        assertEquals(8, field(midlet, "messageId"));

        MatchJobTest.toPlay();
        waitFor("the kick-off after the celebration", 15000, () -> StreetSoccerII.currentEvent == 5
                && StreetSoccerII.matchPhase == 0);
        MatchJobTest.toPlay();
        duel(match, 3);
        // A duel time pushed past its limit ends the duel as time-up, and message 10 follows.
        match.duelTime = 20001;
        waitFor("the time-up message", 5000, () -> StreetSoccerII.currentEvent == 4 && StreetSoccerII.matchPhase == 0);
        assertEquals(10, field(midlet, "messageId"));
    }

    /** Starts a duel between two players the way a tackle does, and reads its intro. */
    static void duel(MatchEngine match, int player) {
        // The wait for open play with no pending event keeps the forced event 1 from being
        // overwritten.
        waitFor("open play", 5000, () -> StreetSoccerII.matchPhase == 1 && StreetSoccerII.nextEvent == 0);
        match.selectedPlayers[0] = player;
        match.selectedPlayers[1] = player;
        StreetSoccerII.nextEvent = 1;
        waitFor("the duel intro", 5000, () -> StreetSoccerII.currentEvent == 1 && StreetSoccerII.matchPhase == 0);
        MatchJobTest.toPlay();
        // Phase 2 is the duel being fought once its intro is paged away.
        assertEquals(2, StreetSoccerII.matchPhase);
    }
}
