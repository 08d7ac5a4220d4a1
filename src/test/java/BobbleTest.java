/*
 * Checks the board rules by calling Bobble directly, without the emulator. Each test builds a
 * board with init, mostly empties it with Host.board to place chosen bubbles, fires shots through
 * shoot, and checks grid cells and bubbleCount. The board lives in static fields, so every test
 * begins with init; only move and lowerCeiling need the instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The board and shot rules that every round rests on. */
public class BobbleTest {

    private Bobble bobble = new Bobble();

    /** Puts a bubble of the colour on the launcher and shoots it in the direction. */
    private int shoot(int colour, int direction) {
        Bobble.nextColor = colour;
        Bobble.reload();
        Bobble.direction = direction;
        int result;
        // The loop ends on 1 at a wall bounce as well as on 0 once the bubble is set, so every
        // caller aims with direction 21, whose COS is 0, straight up from x 24.
        while ((result = bobble.move()) == 2) {
        }
        return result;
    }

    @Test
    public void aShotSticksUnderTheBubblesItTouches() {
        Bobble.init((byte) 1, 0, 0);
        Host.board(1, new int[] {2, 3});
        // At y 6, cells 2 and 3 are dx 4 and dy 6 away, 52 under 64, so the shot touches; cell 8
        // is then 4 away and is held by both.
        assertEquals(0, shoot(2, 21));
        // row 1 is shifted: its cell 2 sits between cells 2 and 3 of row 0
        assertEquals(2, Bobble.grid[6 + 2]);
        assertEquals(3, Bobble.bubbleCount);
        assertEquals(24, Bobble.shotX);
    }

    @Test
    public void aShotBouncesOffTheSideWalls() {
        Bobble.init((byte) 1, 0, 0);
        Host.board(1, new int[0]);
        Bobble.nextColor = 1;
        Bobble.reload();
        Bobble.direction = 0;
        int bounces = 0;
        int result;
        while ((result = bobble.move()) != 0) {
            if (result == 1) {
                bounces++;
                // Reflection turns d into 42 - d, so 0 and 42 alternate.
                assertEquals(bounces % 2 == 1 ? 42 : 0, Bobble.direction);
            }
            assertTrue(Bobble.shotX >= 4 && Bobble.shotX <= 44);
        }
        assertTrue(bounces > 2);
        assertEquals(1, Bobble.bubbleCount);
    }

    @Test
    public void threeOfAColourPopAndTwoDoNot() {
        Bobble.init((byte) 1, 0, 0);
        Host.board(3, new int[] {2, 3});
        shoot(3, 21);
        assertEquals(3, Bobble.popGroup());
        assertEquals(0x13, Bobble.grid[2]);
        assertEquals(0x13, Bobble.grid[3]);
        assertEquals(0x13, Bobble.grid[8]);
        Bobble.clearCell(2);
        Bobble.clearCell(3);
        Bobble.clearCell(8);
        assertEquals(0, Bobble.bubbleCount);

        Host.board(3, new int[] {2});
        Bobble.grid[3] = 4;
        shoot(3, 21);
        // Cell 8 joins only cell 2 in colour 3, two bubbles, so nothing is marked.
        assertEquals(0, Bobble.popGroup());
        assertEquals(3, Bobble.grid[8]);
    }

    @Test
    public void bubblesThatNoLongerHangDrop() {
        Bobble.init((byte) 1, 0, 0);
        // cells 6 and 12 hang from nothing once cell 0 is gone; cell 3 is in the ceiling row
        Host.board(2, new int[] {6, 12, 3});
        // Cell 3 is the only ceiling bubble, and its neighbours 2, 4, 8 and 9 are empty, so only
        // cells 6 and 12 are counted.
        assertEquals(2, Bobble.dropLoose());
        assertEquals(0x12, Bobble.grid[6]);
        assertEquals(0x12, Bobble.grid[12]);
        assertEquals(2, Bobble.grid[3]);
    }

    @Test
    public void theCeilingComesDownUnderTheRoofInRoundMode() {
        Bobble.init((byte) 1, 0, 0);
        int count = Bobble.bubbleCount;
        byte top[] = new byte[6];
        System.arraycopy(Bobble.grid, 0, top, 0, 6);
        bobble.lowerCeiling(0);
        for (int col = 0; col < 6; col++) {
            assertEquals(top[col], Bobble.grid[6 + col]);
        }
        // Row 1's last cell now holds a bubble from the old six-cell top row, so row 0 becomes the
        // shifted one.
        assertEquals(-1, Bobble.grid[5]);
        assertEquals(0, Bobble.grid[0]);
        assertEquals(count, Bobble.bubbleCount);
        // the bubbles hang from the new ceiling row, and a shot stops there
        assertEquals(0, Bobble.dropLoose());
        Host.board(1, new int[0]);
        // With no bubbles the shot rises to y 8, row 1's height, where cells 8 and 9 tie at 16;
        // only a smaller distance replaces the best, so cell 8 wins.
        shoot(1, 21);
        assertEquals(1, Bobble.grid[6 + 2]);
    }

    @Test
    public void challengeModeBringsANewRowWithMoreColoursAsTheLevelGrows() {
        Bobble.init((byte) 0, 0, 0);
        int count = Bobble.bubbleCount;
        for (int i = 0; i < 60; i++) {
            assertTrue(Bobble.grid[i] <= 4);
        }
        bobble.lowerCeiling(0);
        assertEquals(count + 5, Bobble.bubbleCount);
        for (int col = 0; col < 5; col++) {
            assertTrue(Bobble.grid[col] >= 1 && Bobble.grid[col] <= 4);
        }
        int most = 0;
        for (int row = 0; row < 10; row++) {
            // Digit 9 gives 4 + 9/3 = 7 colours over 50 checked draws; the chance that all of them
            // stay at 4 or under is (4/7)^50.
            bobble.lowerCeiling(9);
            for (int col = 0; col < 5; col++) {
                most = Math.max(most, Bobble.grid[col]);
            }
        }
        assertTrue(most > 4 && most <= 7);
    }

    @Test
    public void fiftyDifferentLayoutsLeaveTheBottomRowsFree() {
        StringBuffer seen = new StringBuffer();
        for (int layout = 0; layout < 50; layout++) {
            Bobble.init((byte) 1, layout / 10, layout % 10);
            String board = java.util.Arrays.toString(Bobble.grid);
            assertFalse(seen.toString().contains(board));
            seen.append(board).append('|');
            int count = 0;
            for (int i = 0; i < 60; i++) {
                if (Bobble.grid[i] > 0) {
                    count++;
                    // The most rows any layout gets is 3 + 4/2 + 9/5 = 6, inside the first seven;
                    // colours reach 3 + group.
                    assertTrue(i < 42 && Bobble.grid[i] <= 3 + layout / 10);
                }
            }
            assertEquals(count, Bobble.bubbleCount);
        }
    }
}
