import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** MatchEngine's level loading, goals, the referee and the outcome of a duel. */
public class MatchRulesTest extends MidletHarness {
    @Test
    public void levelsAreReadFromTheirOwnRecord() {
        MatchEngine match = new MatchEngine(176, 208);
        int[] stadiums = {1, 1, 1, 2, 2, 2, 3, 3, 3};
        for (int level = 0; level < 9; ++level) {
            match.loadLevel(level);
            assertEquals(stadiums[level], match.difficulty);
            assertEquals(match.fieldWidth / 15, match.fieldColumns);
        }
        match.loadLevel(3);
        assertEquals(3000, match.fieldWidth);
        assertEquals(5400, match.fieldHeight);
        for (int slot = 0; slot < 8; ++slot) {
            if (match.playerIds[slot] == 16) {
                assertEquals(0, match.slotY[slot]);
            } else if (match.playerIds[slot] == 20) {
                assertEquals(5400 / 15 + 66, match.slotY[slot]);
            }
        }
    }

    @Test
    public void aBallOverALineBetweenThePostsScoresForTheOtherEnd() {
        MatchEngine match = new MatchEngine(176, 208);
        match.loadLevel(0);
        Ball ball = match.ball;
        ball.x = 400;
        ball.y = -5;
        ball.clampToField();
        assertEquals(0, MatchEngine.teamScores[0]);
        ball.x = match.fieldWidth / 2;
        ball.y = -5;
        ball.clampToField();
        assertEquals(1, MatchEngine.teamScores[0]);
        assertEquals(8, StreetSoccerII.nextEvent);
        ball.y = match.fieldHeight + 5;
        ball.speed = 300;
        ball.clampToField();
        assertEquals(1, MatchEngine.teamScores[1]);
        StreetSoccerII.nextEvent = 0;
    }

    @Test
    public void theRefereeCrossesOnlyFromLevelFour() {
        MatchEngine match = new MatchEngine(176, 208);
        match.loadLevel(3);
        match.setPieceCooldown = 0;
        StreetSoccerII.currentLevel = 3;
        for (int tick = 0; tick < 1000; ++tick) {
            match.updateSetPiece(100);
        }
        assertFalse(match.setPieceActive);
        StreetSoccerII.currentLevel = 4;
        for (int tick = 0; tick < 1000 && !match.setPieceActive; ++tick) {
            match.updateSetPiece(100);
        }
        assertTrue(match.setPieceActive);
        StreetSoccerII.currentLevel = 0;
    }

    @Test
    public void theSideThatRunsOutOfEnergyLosesTheDuel() {
        MatchEngine match = new MatchEngine(176, 208);
        match.loadLevel(0);
        match.selectedPlayers[0] = 2;
        match.selectedPlayers[1] = 1;
        match.resetTeams();
        match.energies[1] = 0;
        StreetSoccerII.duelEndTime = 3001;
        match.substitutePlayers();
        assertTrue(StreetSoccerII.duelWon);
        assertEquals(3, StreetSoccerII.nextEvent);
        assertEquals(0, match.awayPlayers[1].energy);
        assertTrue(match.awayPlayers[1].posY > match.fieldHeight);

        match.resetTeams();
        match.energies[0] = -40;
        match.substitutePlayers();
        assertFalse(StreetSoccerII.duelWon);
        assertEquals(2, StreetSoccerII.nextEvent);
        assertEquals(0, match.homePlayers[2].energy);
        StreetSoccerII.nextEvent = 0;
        StreetSoccerII.duelEndTime = 0;
    }
}
