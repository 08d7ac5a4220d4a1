import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rounds and challenges played through the hosted MIDlet, from Go to their ends. */
public class PlayTest {

    /** Leaves two bubbles of the launcher's colour that a straight shot joins into three. */
    private static void leaveAPair() {
        // A straight shot settles in cell 8, joining them into three.
        Host.board(Bobble.shotColor, new int[] {2, 3});
    }

    @Test
    public void aClearedRoundLeadsToTheNextAndTheProgressIsKept() throws Exception {
        Host.start();
        // Turns sound off on the way, which the restart later finds saved.
        Host.press(-6);
        Host.press(-2);
        Host.press(-5);
        Host.press(-7);
        Host.newGame(1);
        leaveAPair();
        // hangs from cell 3 only, so it drops once the pair pops
        Bobble.grid[9] = (byte) (Bobble.shotColor % 7 + 1);
        Bobble.bubbleCount = 3;
        // 53 is the 5 key, which fires.
        Host.press(53);
        Host.waitFor("roundIndex", 1, 10000);
        // 3 popped at 10, 1 dropped at 20, and the full time bonus
        assertEquals(30 + 20 + 30000, Host.get("roundScore"));
        assertEquals(1, Host.get("maxRoundReached"));
        Host.waitFor("gState", 2, 10000);
        Host.press(-6);
        for (int i = 0; i < 6; i++) {
            Host.press(-2);
        }
        Host.press(-5);
        assertTrue(Host.exited());
        Host.restart();
        // 30 + 20 + 30000 = 30050, kept as the high score.
        assertEquals(30050, Host.get("highScore"));
        assertEquals(1, Host.get("roundIndex"));
        assertEquals(1, Host.get("maxRoundReached"));
        assertEquals(1, Host.get("soundSetting"));
    }

    @Test
    public void theBottomRowOrTheClockEndsTheRound() throws Exception {
        Host.start();
        Host.newGame(1);
        // a column down to row 8 in another colour: the shot sticks below it, in row 9
        Host.board(Bobble.shotColor % 7 + 1, new int[] {2, 8, 14, 20, 26, 32, 38, 44, 50});
        Host.press(53);
        Host.waitFor("playState", -1, 5000);
        assertTrue(Host.screen().contains("over\nRetry"));
        Host.press(-6);
        Host.waitFor("gState", 2, 10000);
        assertEquals(1, Host.get("roundActive"));
        // Retry builds the board again, so the column is gone.
        assertEquals(0, Bobble.grid[50]);
        // A start time an hour back runs the clock out at once.
        Host.set("roundStartTime", System.currentTimeMillis() - 3600000L);
        Host.waitFor("playState", -1, 5000);
        Host.press(-7);
        assertEquals(GameCanvas.ONTITLE, Host.get("screenState"));
    }

    @Test
    public void challengeModeBringsNewRowsAndLevels() throws Exception {
        Host.start();
        Host.newGame(0);
        assertEquals(0, Host.get("isRoundMode"));
        leaveAPair();
        // With these counts one shot is enough to reach level 1 and bring in a new row.
        Host.set("clearedCount", 45);
        Host.set("dropCounter", 3);
        Host.press(53);
        Host.waitFor("level", 1, 5000);
        Host.waitFor("playState", 1, 5000);
        assertEquals(1, Host.get("clearedCount"));
        // the new top row is a shifted one of five
        assertEquals(5, Bobble.bubbleCount);
        assertEquals(30, Host.get("challengeScore"));
        Host.waitFor("bestChallengeScore", 30, 2000);
        leaveAPair();
        Host.press(53);
        Host.waitFor("gState", 4, 5000);
        // an empty board goes on to a new one, with the score kept
        Host.waitFor("gState", 2, 10000);
        assertEquals(60, Host.get("challengeScore"));
        assertTrue(Bobble.bubbleCount > 0);
    }

    @Test
    public void pauseAndContinueLeaveThePausedTimeOffTheClock() throws Exception {
        Host.start();
        Host.newGame(1);
        long started = Host.get("roundStartTime");
        Host.press(-6);
        assertEquals(GameCanvas.ONMENU, Host.get("screenState"));
        assertTrue(Host.screen().contains("Continue\nNew game"));
        Thread.sleep(1000);
        Host.press(-5);
        assertEquals(GameCanvas.ONGAME, Host.get("screenState"));
        // The second spent in the menu moves the start time on by as much.
        assertTrue(Host.get("roundStartTime") - started >= 1000);
        Host.call("hideNotify");
        assertEquals(GameCanvas.ONMENU, Host.get("screenState"));
        assertEquals(1, Host.get("hasSavedGame"));
    }

    @Test
    public void clearingRound50ShowsTheEnding() throws Exception {
        Host.startSaved("roundIndex", 49, "maxRoundReached", 49);
        Host.newGame(1);
        assertEquals(49, Host.get("roundIndex"));
        leaveAPair();
        Host.press(53);
        Host.waitFor("screenState", GameCanvas.ONEND, 10000);
        // Leaving and coming back to the ending keeps it on screen.
        Host.call("hideNotify");
        Host.press(-5);
        assertEquals(GameCanvas.ONEND, Host.get("screenState"));
        Host.waitFor("endReady", 1, 60000);
        assertTrue(Host.screen().contains("Quit"));
        Host.press(-7);
        assertEquals(GameCanvas.ONTITLE, Host.get("screenState"));
    }
}
