/*
 * Tests the title and menu screens of the MIDlet running headless through Host. Each test starts
 * it afresh or on saved data and presses key codes. It then reads GameCanvas's private fields by
 * reflection and the drawn text through Host.screen. From the title, -6 opens the menu; -1 and -2
 * move up and down, -5 selects and -7 goes back. The menu cursor runs from New game at 0 to Exit
 * at 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

/** The title, the menu and its screens, as the hosted MIDlet shows them. */
public class MenuTest {

    /**
     * The stub Sound reports playing only after play(0) and before stop().
     */
    private static boolean playing(int index) throws Exception {
        return ((Sound[]) Host.value("sounds"))[index].getState() == Sound.SOUND_PLAYING;
    }

    @Test
    public void startLoadsEverythingAndShowsTheTitle() throws Exception {
        Host.start();
        assertTrue(Host.get("loadProgress") >= 100);
        assertNotNull(Host.value("titleImage"));
        assertNotNull(((Object[]) Host.value("digitImages"))[9]);
        assertNotNull(((Object[]) Host.value("sounds"))[8]);
        assertTrue(playing(4));
        // screen joins each drawn string with a newline, so this checks that Menu and Exit are
        // drawn one after the other.
        assertTrue(Host.screen().contains("Menu\nExit"));
        // a sound block that failed to load leaves its entry unset
        ((Object[]) Host.value("sounds"))[8] = null;
        // newGame waits for gState 2, so this fails if a challenge can't start with that sound
        // entry null.
        Host.newGame(0);
    }

    @Test
    public void theMenuOpensFromTheTitleAndItsCursorIsClamped() throws Exception {
        Host.start();
        Host.press(-6);
        assertEquals(GameCanvas.ONMENU, Host.get("screenState"));
        String menu = Host.screen();
        assertTrue(menu.contains("\nNew game\nSound: On\nHigh scores\nInstructions\nAbout\nExit\n"));
        Host.press(-1);
        assertEquals(0, Host.get("menuCursor"));
        // Seven downs from 0 would pass 5 without the clamp.
        for (int i = 0; i < 7; i++) {
            Host.press(-2);
        }
        assertEquals(5, Host.get("menuCursor"));
        Host.press(-7);
        assertEquals(GameCanvas.ONTITLE, Host.get("screenState"));
        // 49 is the character code of the 1 key, which also opens the menu.
        Host.press(49);
        assertEquals(GameCanvas.ONMENU, Host.get("screenState"));
    }

    @Test
    public void theSoundSettingFlipsAndIsSaved() throws Exception {
        Host.start();
        Host.press(-6);
        Host.press(-2);
        Host.press(-5);
        assertEquals(1, Host.get("soundSetting"));
        assertTrue(Host.screen().contains("Sound: Off"));
        assertFalse(playing(4));
        // Only the field changes; loadRecords bringing back 1 shows the flip was already written
        // to the record store.
        Host.set("soundSetting", 0);
        Host.call("loadRecords");
        assertEquals(1, Host.get("soundSetting"));
        Host.press(-5);
        assertTrue(Host.screen().contains("Sound: On"));
        assertTrue(playing(4));
    }

    @Test
    public void highScoresShowTheSavedScores() throws Exception {
        // startSaved writes both fields with saveData and restarts, so the scores shown come from
        // the store.
        Host.startSaved("highScore", 1234, "bestChallengeScore", 567);
        Host.press(-6);
        Host.press(-2);
        Host.press(-2);
        Host.press(-5);
        assertEquals(GameCanvas.ONSCORE, Host.get("screenState"));
        String scores = Host.screen();
        assertTrue(scores.contains("Round mode\n1234\n"));
        assertTrue(scores.contains("Challenge mode\n567\n"));
        Host.press(-7);
        assertEquals(GameCanvas.ONMENU, Host.get("screenState"));
    }

    @Test
    public void instructionsPageWithinTheNinePages() throws Exception {
        Host.start();
        Host.press(-6);
        for (int i = 0; i < 3; i++) {
            Host.press(-2);
        }
        Host.press(-5);
        assertEquals(GameCanvas.ONINST, Host.get("screenState"));
        assertTrue(Host.screen().contains("Key controles"));
        Host.press(-1);
        assertEquals(0, Host.get("instPage"));
        // Eight downs reach page 8, the last of nine, and the -6 press leaves it there.
        for (int i = 0; i < 8; i++) {
            Host.press(-2);
        }
        Host.press(-6);
        assertEquals(8, Host.get("instPage"));
        assertTrue(Host.screen().contains("the game level."));
        Host.press(-1);
        assertEquals(7, Host.get("instPage"));
        Host.press(-7);
        assertEquals(GameCanvas.ONMENU, Host.get("screenState"));
    }

    @Test
    public void aboutShowsTheVersionAndGoesBack() throws Exception {
        Host.start();
        Host.press(-6);
        for (int i = 0; i < 4; i++) {
            Host.press(-2);
        }
        Host.press(-5);
        assertEquals(GameCanvas.ONABOUT, Host.get("screenState"));
        assertTrue(Host.screen().contains("Ver. 1.0.0"));
        Host.press(-7);
        assertEquals(GameCanvas.ONMENU, Host.get("screenState"));
    }

    @Test
    public void roundSelectListsTheRoundsReachedAndWraps() throws Exception {
        Host.startSaved("roundIndex", 9, "maxRoundReached", 9);
        Host.press(-6);
        Host.press(-5);
        Host.press(-5);
        assertEquals(GameCanvas.ONROUND, Host.get("screenState"));
        String page = Host.screen();
        // Round indexes are 0-based and shown 1-based: index 9 is Round 10, and nothing past the
        // reached round is listed.
        assertTrue(page.contains("Round 9\nRound 10\n"));
        assertFalse(page.contains("Round 11"));
        // Down from the last reached round wraps to 0, and up from 0 wraps back to 9.
        Host.press(-2);
        assertEquals(0, Host.get("selectedRound"));
        assertTrue(Host.screen().contains("Round 1\nRound 2\n"));
        Host.press(-1);
        assertEquals(9, Host.get("selectedRound"));
        Host.press(-5);
        assertEquals(GameCanvas.ONGAME, Host.get("screenState"));
        assertEquals(1, Host.get("isRoundMode"));
        assertEquals(9, Host.get("roundIndex"));
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        Host.start();
        // This sets the field only in memory, so the restart reading 99 proves that exit saved it.
        Host.set("highScore", 99);
        Host.press(-6);
        for (int i = 0; i < 5; i++) {
            Host.press(-2);
        }
        Host.press(-5);
        // exited checks that MicroEmulator's context is its launcher again, so the MIDlet has
        // ended.
        assertTrue(Host.exited());
        assertFalse(playing(4));
        Host.restart();
        assertEquals(99, Host.get("highScore"));
        // -7 on the title exits as well.
        Host.press(-7);
        assertTrue(Host.exited());
    }
}
