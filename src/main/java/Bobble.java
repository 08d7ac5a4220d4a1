import java.util.Random;

/**
 * The board and the shot. GameCanvas reads the grid, the launcher and the flying bubble from the
 * static fields and plays every turn through move, bom, drp, cBA and dtR.
 */
class Bobble {

    /**
     * 10 rows of 6 cells at col + 6*row, row 0 at the top. 0 is empty; above 0 the low 4 bits hold
     * a 1-based colour and 0x10 marks a bubble being removed. -1 in a row's last cell shifts that
     * row right by half a bubble, leaving it five cells. Rows alternate shifted and not.
     */
    public static byte aA[] = new byte[60];
    /**
     * Bubbles on the board; 0 clears the round.
     */
    public static int nA;
    /**
     * Colour of the bubble on the launcher or in flight, and of the next one.
     */
    public static int aM;
    public static int aN;
    /**
     * The flying bubble in board-buffer pixels: aX its centre, aY its top.
     */
    public static int aX;
    public static int aY;
    /**
     * Direction index 0..42 into CO and SI, 21 straight up.
     */
    public static int mD;
    public static int CO[] = new int[43];
    public static int SI[] = new int[43];
    // flight position in thousandths of a pixel
    private static int fX;
    private static int fY;
    // the row the bubbles hang from; in round mode it comes down with the roof
    private static int cR;
    // colours in play
    private static int cN;
    // the cell the last shot stuck in
    private static int lC;
    private static byte rM;
    private static Random rnd = new Random();

    static {
        // cosine and sine times 1000, from 10 degrees above the left horizontal to 10 above the
        // right; negative SI is up on the screen
        for (int i = 0; i < 43; i++) {
            double a = Math.toRadians(170 - i * 80.0 / 21);
            CO[i] = (int) (Math.cos(a) * 1000);
            SI[i] = (int) (-Math.sin(a) * 1000);
        }
    }

    /**
     * A new board: in round mode layout group*10 + round of 50, later groups with more rows and
     * colours; in challenge mode four rows of random bubbles in the first level's colours.
     */
    static void init(byte roundMode, int group, int round) {
        Random r = rnd;
        int rows = 4;
        rM = roundMode;
        cR = 0;
        nA = 0;
        if (roundMode != 0) {
            r = new Random(group * 10 + round);
            rows = 3 + group / 2 + round / 5;
            cN = 3 + group;
        } else {
            cN = 4;
        }
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 6; col++) {
                aA[col + 6 * row] = 0;
            }
            if ((row & 1) == 1) {
                aA[5 + 6 * row] = -1;
            }
            if (row < rows) {
                fill(row, r);
            }
        }
        aN = pick();
    }

    /**
     * Reloads the launcher with the next bubble and picks a new next one.
     */
    static void sAID() {
        aM = aN;
        aN = pick();
        aX = 24;
        aY = 75;
        fX = aX * 1000;
        fY = aY * 1000;
    }

    /**
     * One step of the flight: 2 while flying, 1 on a bounce off a side wall, 0 once the bubble has
     * touched the ceiling or a bubble and is set into the nearest free cell.
     */
    int move() {
        int result = 2;
        fX += CO[mD];
        fY += SI[mD];
        if (fX < 4000 || fX > 44000) {
            fX = fX < 4000 ? 8000 - fX : 88000 - fX;
            mD = 42 - mD;
            result = 1;
        }
        aX = fX / 1000;
        aY = fY / 1000;
        if (aY > cR * 8 && !touch()) {
            return result;
        }
        int best = -1;
        int bestD = 0;
        int nbr[] = new int[6];
        for (int i = cR * 6; i < 60; i++) {
            if (aA[i] != 0) {
                continue;
            }
            boolean held = i / 6 == cR;
            int n = nb(i, nbr);
            for (int j = 0; j < n; j++) {
                if (aA[nbr[j]] > 0) {
                    held = true;
                }
            }
            int d = dist(i);
            if (held && (best < 0 || d < bestD)) {
                best = i;
                bestD = d;
            }
        }
        aA[best] = (byte) aM;
        nA++;
        lC = best;
        return 0;
    }

    /**
     * Marks 0x10 the group of the last shot's colour joined to it when it has 3 or more bubbles,
     * and returns their count, else 0.
     */
    static int bom() {
        boolean g[] = new boolean[60];
        int n = grp(lC, aA[lC], g);
        if (n < 3) {
            return 0;
        }
        for (int i = 0; i < 60; i++) {
            if (g[i]) {
                aA[i] |= 0x10;
            }
        }
        return n;
    }

    /**
     * Marks 0x10 every bubble no longer joined to the ceiling row and returns their count.
     */
    static int drp() {
        boolean g[] = new boolean[60];
        int n = 0;
        for (int i = cR * 6; i < cR * 6 + 6; i++) {
            if (aA[i] > 0 && aA[i] < 0x10 && !g[i]) {
                grp(i, 0, g);
            }
        }
        for (int i = 0; i < 60; i++) {
            if (aA[i] > 0 && aA[i] < 0x10 && !g[i]) {
                aA[i] |= 0x10;
                n++;
            }
        }
        return n;
    }

    /**
     * A bubble marked 0x10 has been drawn for the last time.
     */
    static void cBA(int index) {
        aA[index] = 0;
        nA--;
    }

    /**
     * The ceiling comes down one row. In round mode the top row stays empty under the roof; in
     * challenge mode a new row comes in, with more colours as the level digit grows.
     */
    void dtR(int levelDigit) {
        for (int i = 59; i >= 6; i--) {
            aA[i] = aA[i - 6];
        }
        for (int i = 0; i < 6; i++) {
            aA[i] = 0;
        }
        if (aA[11] != -1) {
            aA[5] = -1;
        }
        if (rM != 0) {
            cR++;
        } else {
            cN = 4 + levelDigit / 3;
            fill(0, rnd);
        }
    }

    private static void fill(int row, Random r) {
        for (int col = 0; col < (aA[5 + 6 * row] == -1 ? 5 : 6); col++) {
            aA[col + 6 * row] = (byte) (1 + r.nextInt(cN));
            nA++;
        }
    }

    // a colour still on the board, or any colour in play when none is left
    private static int pick() {
        int colours[] = new int[60];
        int n = 0;
        for (int i = 0; i < 60; i++) {
            if (aA[i] > 0 && aA[i] < 0x10) {
                colours[n++] = aA[i];
            }
        }
        return n > 0 ? colours[rnd.nextInt(n)] : 1 + rnd.nextInt(cN);
    }

    private static boolean touch() {
        for (int i = 0; i < 60; i++) {
            if (aA[i] > 0 && aA[i] < 0x10 && dist(i) < 64) {
                return true;
            }
        }
        return false;
    }

    // squared distance from the flying bubble to cell i
    private static int dist(int i) {
        int dx = (i % 6) * 8 + 4 + (aA[5 + 6 * (i / 6)] == -1 ? 4 : 0) - aX;
        int dy = (i / 6) * 8 - aY;
        return dx * dx + dy * dy;
    }

    // the cells next to cell i: in a shifted row those above and below are col and col + 1,
    // else col - 1 and col
    private static int nb(int i, int out[]) {
        int row = i / 6;
        int col = i % 6;
        int s = aA[5 + 6 * row] == -1 ? 1 : 0;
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
        if (row >= 0 && row < 10 && col >= 0 && col < (aA[5 + 6 * row] == -1 ? 5 : 6)) {
            out[n++] = col + 6 * row;
        }
        return n;
    }

    // marks in g the bubbles joined to cell i, only of colour c when c is above 0; returns the count
    private static int grp(int i, int c, boolean g[]) {
        int stack[] = new int[60];
        int nbr[] = new int[6];
        int sp = 0;
        int n = 0;
        stack[sp++] = i;
        g[i] = true;
        while (sp > 0) {
            int k = stack[--sp];
            n++;
            int m = nb(k, nbr);
            for (int j = 0; j < m; j++) {
                int v = aA[nbr[j]];
                if (!g[nbr[j]] && v > 0 && v < 0x10 && (c == 0 || v == c)) {
                    g[nbr[j]] = true;
                    stack[sp++] = nbr[j];
                }
            }
        }
        return n;
    }
}
