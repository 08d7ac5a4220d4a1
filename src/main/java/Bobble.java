import java.util.Random;

/**
 * The board and the shot. GameCanvas reads the grid, the launcher and the flying bubble from the
 * static fields and plays every turn through move, popGroup, dropLoose, clearCell and
 * lowerCeiling.
 */
class Bobble {

    /**
     * 10 rows of 6 cells at col + 6*row, row 0 at the top. 0 is empty; above 0 the low 4 bits hold
     * a 1-based colour and 0x10 marks a bubble being removed. -1 in a row's last cell shifts that
     * row right by half a bubble, leaving it five cells. Rows alternate shifted and not.
     */
    public static byte grid[] = new byte[60];
    /**
     * Bubbles on the board; 0 clears the round.
     */
    public static int bubbleCount;
    /**
     * Colour of the bubble on the launcher or in flight, and of the next one.
     */
    public static int shotColor;
    public static int nextColor;
    /**
     * The flying bubble in board-buffer pixels: shotX its centre, shotY its top.
     */
    public static int shotX;
    public static int shotY;
    /**
     * Direction index 0..42 into COS and SIN, 21 straight up.
     */
    public static int direction;
    public static int COS[] = new int[43];
    public static int SIN[] = new int[43];
    // flight position in thousandths of a pixel
    private static int flightX;
    private static int flightY;
    // the row the bubbles hang from; in round mode it comes down with the roof
    private static int ceilingRow;
    // colours in play
    private static int colorCount;
    // the cell the last shot stuck in
    private static int lastCell;
    private static byte isRoundMode;
    private static Random rnd = new Random();

    static {
        // cosine and sine times 1000, from 10 degrees above the left horizontal to 10 above the
        // right; negative SIN is up on the screen
        for (int i = 0; i < 43; i++) {
            // Directions run from 170 degrees at 0 through 90 at 21 to 10 at 42, 80/21 degrees a
            // step; direction 21 gives COS 0 and SIN -1000, one pixel up a step.
            double a = Math.toRadians(170 - i * 80.0 / 21);
            COS[i] = (int) (Math.cos(a) * 1000);
            SIN[i] = (int) (-Math.sin(a) * 1000);
        }
    }

    /**
     * A new board: in round mode layout group*10 + round of 50, later groups with more rows and
     * colours; in challenge mode four rows of random bubbles in the first level's colours.
     */
    static void init(byte roundMode, int group, int round) {
        // Challenge boards come from the shared generator; a round layout is seeded by its number,
        // so it is the same every time it is played.
        Random r = rnd;
        int rows = 4;
        isRoundMode = roundMode;
        ceilingRow = 0;
        bubbleCount = 0;
        if (roundMode != 0) {
            r = new Random(group * 10 + round);
            // Group 4, round 9 gives 3 + 2 + 1 = 6 rows, with colours 1 to 7.
            rows = 3 + group / 2 + round / 5;
            colorCount = 3 + group;
        } else {
            colorCount = 4;
        }
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 6; col++) {
                grid[col + 6 * row] = 0;
            }
            // The shift marker must be in place before fill, which reads it to fill only five
            // cells.
            if ((row & 1) == 1) {
                grid[5 + 6 * row] = -1;
            }
            if (row < rows) {
                fill(row, r);
            }
        }
        // Picked after the fill, so the next bubble has a colour on the board.
        nextColor = pick();
    }

    /**
     * Reloads the launcher with the next bubble and picks a new next one.
     */
    static void reload() {
        shotColor = nextColor;
        nextColor = pick();
        shotX = 24;
        shotY = 75;
        flightX = shotX * 1000;
        flightY = shotY * 1000;
    }

    /**
     * One step of the flight: 2 while flying, 1 on a bounce off a side wall, 0 once the bubble has
     * touched the ceiling or a bubble and is set into the nearest free cell.
     */
    int move() {
        int result = 2;
        flightX += COS[direction];
        flightY += SIN[direction];
        // The centre stays between 4 and 44 px and is mirrored about the wall it passed: 3500
        // becomes 4500, 44500 becomes 43500. 42 - direction flips the sign of COS and keeps SIN.
        if (flightX < 4000 || flightX > 44000) {
            flightX = flightX < 4000 ? 8000 - flightX : 88000 - flightX;
            direction = 42 - direction;
            result = 1;
        }
        shotX = flightX / 1000;
        shotY = flightY / 1000;
        // Keeps flying until it reaches the ceiling line or comes within one bubble of a bubble.
        if (shotY > ceilingRow * 8 && !touch()) {
            return result;
        }
        int best = -1;
        int bestD = 0;
        int nbr[] = new int[6];
        // Of the empty cells from the ceiling row down, those in that row or next to a bubble can
        // hold the shot; the nearest wins, and a tie goes to the lower index. Shift markers are
        // not 0, so they are skipped.
        for (int i = ceilingRow * 6; i < 60; i++) {
            if (grid[i] != 0) {
                continue;
            }
            boolean held = i / 6 == ceilingRow;
            int n = neighbours(i, nbr);
            for (int j = 0; j < n; j++) {
                if (grid[nbr[j]] > 0) {
                    held = true;
                }
            }
            int d = dist(i);
            if (held && (best < 0 || d < bestD)) {
                best = i;
                bestD = d;
            }
        }
        grid[best] = (byte) shotColor;
        bubbleCount++;
        lastCell = best;
        return 0;
    }

    /**
     * Marks 0x10 the group of the last shot's colour joined to it when it has 3 or more bubbles,
     * and returns their count, else 0.
     */
    static int popGroup() {
        boolean g[] = new boolean[60];
        // With the placed colour as c, only that colour joins the group.
        int n = markGroup(lastCell, grid[lastCell], g);
        if (n < 3) {
            return 0;
        }
        for (int i = 0; i < 60; i++) {
            if (g[i]) {
                // The colour stays in the low bits, so a marked bubble can still be drawn.
                grid[i] |= 0x10;
            }
        }
        return n;
    }

    /**
     * Marks 0x10 every bubble no longer joined to the ceiling row and returns their count.
     */
    static int dropLoose() {
        boolean g[] = new boolean[60];
        int n = 0;
        for (int i = ceilingRow * 6; i < ceilingRow * 6 + 6; i++) {
            // Bubbles already marked count as gone, so those hanging only from a popping group
            // drop as well.
            if (grid[i] > 0 && grid[i] < 0x10 && !g[i]) {
                markGroup(i, 0, g);
            }
        }
        for (int i = 0; i < 60; i++) {
            if (grid[i] > 0 && grid[i] < 0x10 && !g[i]) {
                grid[i] |= 0x10;
                n++;
            }
        }
        return n;
    }

    /**
     * A bubble marked 0x10 has been drawn for the last time.
     */
    static void clearCell(int index) {
        // Call once for each marked cell, or bubbleCount drifts.
        grid[index] = 0;
        bubbleCount--;
    }

    /**
     * The ceiling comes down one row. In round mode the top row stays empty under the roof; in
     * challenge mode a new row comes in, with more colours as the level digit grows.
     */
    void lowerCeiling(int levelDigit) {
        // Copies from the bottom up, so each row is read before it is overwritten; row 9 falls
        // off. Markers move with their rows, so the new top row gets one only when the row below
        // it has none, and rows go on alternating.
        for (int i = 59; i >= 6; i--) {
            grid[i] = grid[i - 6];
        }
        for (int i = 0; i < 6; i++) {
            grid[i] = 0;
        }
        if (grid[11] != -1) {
            grid[5] = -1;
        }
        if (isRoundMode != 0) {
            ceilingRow++;
        } else {
            // Level digit 0 to 2 gives 4 colours, 9 gives 7.
            colorCount = 4 + levelDigit / 3;
            fill(0, rnd);
        }
    }

    private static void fill(int row, Random r) {
        for (int col = 0; col < (grid[5 + 6 * row] == -1 ? 5 : 6); col++) {
            grid[col + 6 * row] = (byte) (1 + r.nextInt(colorCount));
            bubbleCount++;
        }
    }

    // a colour still on the board, or any colour in play when none is left
    private static int pick() {
        // Each bubble left is one entry, so common colours come up more often; marked bubbles are
        // left out.
        int colours[] = new int[60];
        int n = 0;
        for (int i = 0; i < 60; i++) {
            if (grid[i] > 0 && grid[i] < 0x10) {
                colours[n++] = grid[i];
            }
        }
        return n > 0 ? colours[rnd.nextInt(n)] : 1 + rnd.nextInt(colorCount);
    }

    private static boolean touch() {
        for (int i = 0; i < 60; i++) {
            // 64 is 8 squared, one bubble's width.
            if (grid[i] > 0 && grid[i] < 0x10 && dist(i) < 64) {
                return true;
            }
        }
        return false;
    }

    // squared distance from the flying bubble to cell i
    private static int dist(int i) {
        // Cell centres are col*8 + 4, 4 more in a shifted row, against the shot's centre; y is
        // row*8 against the shot's top. Cell 8 is at (24, 8).
        int dx = (i % 6) * 8 + 4 + (grid[5 + 6 * (i / 6)] == -1 ? 4 : 0) - shotX;
        int dy = (i / 6) * 8 - shotY;
        return dx * dx + dy * dy;
    }

    // the cells next to cell i: in a shifted row those above and below are col and col + 1,
    // else col - 1 and col
    private static int neighbours(int i, int out[]) {
        int row = i / 6;
        int col = i % 6;
        int s = grid[5 + 6 * row] == -1 ? 1 : 0;
        int n = 0;
        n = add(out, n, row, col - 1);
        n = add(out, n, row, col + 1);
        n = add(out, n, row - 1, col - 1 + s);
        n = add(out, n, row - 1, col + s);
        n = add(out, n, row + 1, col - 1 + s);
        n = add(out, n, row + 1, col + s);
        return n;
    }

    private static int add(int out[], int n, int row, int col) {
        // In a shifted row, column 5 holds the marker and is never a neighbour.
        if (row >= 0 && row < 10 && col >= 0 && col < (grid[5 + 6 * row] == -1 ? 5 : 6)) {
            out[n++] = col + 6 * row;
        }
        return n;
    }

    // marks in g the bubbles joined to cell i, only of colour c when c is above 0; returns the count
    private static int markGroup(int i, int c, boolean g[]) {
        // Cells are marked before they are pushed, so each is pushed at most once and 60 slots
        // always suffice.
        int stack[] = new int[60];
        int nbr[] = new int[6];
        int sp = 0;
        int n = 0;
        stack[sp++] = i;
        g[i] = true;
        while (sp > 0) {
            int k = stack[--sp];
            n++;
            int m = neighbours(k, nbr);
            for (int j = 0; j < m; j++) {
                int v = grid[nbr[j]];
                if (!g[nbr[j]] && v > 0 && v < 0x10 && (c == 0 || v == c)) {
                    g[nbr[j]] = true;
                    stack[sp++] = nbr[j];
                }
            }
        }
        return n;
    }
}
