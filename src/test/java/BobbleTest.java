import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The board and shot rules that every round rests on. */
public class BobbleTest {

    private Bobble bobble = new Bobble();

    /** Puts a bubble of the colour on the launcher and shoots it in the direction. */
    private int shoot(int colour, int direction) {
        Bobble.aN = colour;
        Bobble.sAID();
        Bobble.mD = direction;
        int result;
        while ((result = bobble.move()) == 2) {
        }
        return result;
    }

    @Test
    public void aShotSticksUnderTheBubblesItTouches() {
        Bobble.init((byte) 1, 0, 0);
        Host.board(1, new int[] {2, 3});
        assertEquals(0, shoot(2, 21));
        // row 1 is shifted: its cell 2 sits between cells 2 and 3 of row 0
        assertEquals(2, Bobble.aA[6 + 2]);
        assertEquals(3, Bobble.nA);
        assertEquals(24, Bobble.aX);
    }

    @Test
    public void aShotBouncesOffTheSideWalls() {
        Bobble.init((byte) 1, 0, 0);
        Host.board(1, new int[0]);
        Bobble.aN = 1;
        Bobble.sAID();
        Bobble.mD = 0;
        int bounces = 0;
        int result;
        while ((result = bobble.move()) != 0) {
            if (result == 1) {
                bounces++;
                assertEquals(bounces % 2 == 1 ? 42 : 0, Bobble.mD);
            }
            assertTrue(Bobble.aX >= 4 && Bobble.aX <= 44);
        }
        assertTrue(bounces > 2);
        assertEquals(1, Bobble.nA);
    }

    @Test
    public void threeOfAColourPopAndTwoDoNot() {
        Bobble.init((byte) 1, 0, 0);
        Host.board(3, new int[] {2, 3});
        shoot(3, 21);
        assertEquals(3, Bobble.bom());
        assertEquals(0x13, Bobble.aA[2]);
        assertEquals(0x13, Bobble.aA[3]);
        assertEquals(0x13, Bobble.aA[8]);
        Bobble.cBA(2);
        Bobble.cBA(3);
        Bobble.cBA(8);
        assertEquals(0, Bobble.nA);

        Host.board(3, new int[] {2});
        Bobble.aA[3] = 4;
        shoot(3, 21);
        assertEquals(0, Bobble.bom());
        assertEquals(3, Bobble.aA[8]);
    }

    @Test
    public void bubblesThatNoLongerHangDrop() {
        Bobble.init((byte) 1, 0, 0);
        // cells 6 and 12 hang from nothing once cell 0 is gone; cell 3 is in the ceiling row
        Host.board(2, new int[] {6, 12, 3});
        assertEquals(2, Bobble.drp());
        assertEquals(0x12, Bobble.aA[6]);
        assertEquals(0x12, Bobble.aA[12]);
        assertEquals(2, Bobble.aA[3]);
    }

    @Test
    public void theCeilingComesDownUnderTheRoofInRoundMode() {
        Bobble.init((byte) 1, 0, 0);
        int count = Bobble.nA;
        byte top[] = new byte[6];
        System.arraycopy(Bobble.aA, 0, top, 0, 6);
        bobble.dtR(0);
        for (int col = 0; col < 6; col++) {
            assertEquals(top[col], Bobble.aA[6 + col]);
        }
        assertEquals(-1, Bobble.aA[5]);
        assertEquals(0, Bobble.aA[0]);
        assertEquals(count, Bobble.nA);
        // the bubbles hang from the new ceiling row, and a shot stops there
        assertEquals(0, Bobble.drp());
        Host.board(1, new int[0]);
        shoot(1, 21);
        assertEquals(1, Bobble.aA[6 + 2]);
    }

    @Test
    public void challengeModeBringsANewRowWithMoreColoursAsTheLevelGrows() {
        Bobble.init((byte) 0, 0, 0);
        int count = Bobble.nA;
        for (int i = 0; i < 60; i++) {
            assertTrue(Bobble.aA[i] <= 4);
        }
        bobble.dtR(0);
        assertEquals(count + 5, Bobble.nA);
        for (int col = 0; col < 5; col++) {
            assertTrue(Bobble.aA[col] >= 1 && Bobble.aA[col] <= 4);
        }
        int most = 0;
        for (int row = 0; row < 10; row++) {
            bobble.dtR(9);
            for (int col = 0; col < 5; col++) {
                most = Math.max(most, Bobble.aA[col]);
            }
        }
        assertTrue(most > 4 && most <= 7);
    }

    @Test
    public void fiftyDifferentLayoutsLeaveTheBottomRowsFree() {
        StringBuffer seen = new StringBuffer();
        for (int layout = 0; layout < 50; layout++) {
            Bobble.init((byte) 1, layout / 10, layout % 10);
            String board = java.util.Arrays.toString(Bobble.aA);
            assertFalse(seen.toString().contains(board));
            seen.append(board).append('|');
            int count = 0;
            for (int i = 0; i < 60; i++) {
                if (Bobble.aA[i] > 0) {
                    count++;
                    assertTrue(i < 42 && Bobble.aA[i] <= 3 + layout / 10);
                }
            }
            assertEquals(count, Bobble.nA);
        }
    }
}
