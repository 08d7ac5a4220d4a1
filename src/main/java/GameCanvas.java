/*
 * Runs a bubble-shooting game on a Nokia full-screen canvas. One background thread loads images,
 * tone sounds and saved progress, then drives the timing of every screen and the in-game turn
 * cycle, while paint draws whichever screen screenState selects and keyPressed moves between
 * screens. In play, a shot passes through play states 1 to 6: aim, fly, pop, drop loose bubbles,
 * lower the ceiling or clear, and reload. gState sequences the Ready and Go intro, the running
 * clock and the pause after a clear. drawBoard composes the board into an off-screen buffer that
 * paint copies beside the aim lines and HUD, reading the grid and shot from Bobble's static
 * fields. Scores, the current and furthest round and the sound setting live in one record-store
 * record, written by saveData.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameCanvas extends FullCanvas implements Runnable {

    public static final int OFSET = -4;
    /**
     * Marks the loading screen.
     */
    public static byte ONLOAD = 0;
    /**
     * Screen codes for screenState, 0 to 9, which paint, run and keyPressed each test in turn.
     * ONEND doubles as a play-state value: run sets playState to ONEND (9) when the clear pause
     * ends, and paint then lays drawClear over the board.
     */
    public static final byte ONGAME = 1;
    public static final byte ONTITLE = 2;
    public static final byte ONMENU = 3;
    public static final byte ONINST = 4;
    public static final byte ONABOUT = 5;
    public static final byte ONROUND = 6;
    public static final byte ONSELECT = 7;
    public static final byte ONSCORE = 8;
    public static final byte ONEND = 9;
    /**
     * Instance used for move and lowerCeiling; the other Bobble members used here (init, reload,
     * popGroup, dropLoose, clearCell, grid, bubbleCount and the shot fields) are reached
     * statically.
     */
    private Bobble bobble;
    private PuzzleBobbleS40 midlet;
    public int sW;
    public int sH;
    /**
     * Where paint places the board buffer.
     */
    public static final int STGOFX = 12;
    public static final int STGOFY = 16;
    /**
     * Nine tone sounds indexed 0 to 8, built by pbInit from sound.dat. If reading fails partway,
     * the remaining entries stay null; playSound's catch absorbs the exception a null entry
     * raises, and stopSound skips null entries.
     */
    private static Sound[] sounds = new Sound[9];
    /**
     * 0 means sound on and 1 means off: the menu shows Sound: On for 0, playSound plays only for
     * 0, and the value is stored as the last byte of the saved record.
     */
    private byte soundSetting;
    private static DataInputStream soundStream = null;
    private RecordStore recordStore;
    private boolean running;
    private Thread gameThread;
    /**
     * roundStartTime is set when the Go phase ends, and pauseStartTime when play leaves for the
     * menu or the canvas is hidden. Continue adds the pause length to roundStartTime, so
     * elapsedTime, measured from it, leaves the pause out. finalTime copies elapsedTime when the
     * round stops.
     */
    private long roundStartTime;
    private long pauseStartTime;
    private long pausedTime;
    private long elapsedTime;
    private long lastTime;
    private long finalTime;
    /**
     * Clock digits, each kept in 0..9 by a modulo so it can index digitImages. timeTotalSeconds
     * holds whole ten-second blocks (elapsed milliseconds divided by 10000), which is what
     * computeBonus compares against.
     */
    private int timeMinTens;
    private int timeMinOnes;
    private int timeTotalSeconds;
    private int timeSecTens;
    private int timeSecOnes;
    /**
     * Controls the menu layout: true inserts Continue at the top and shifts the six other items
     * down. startRound sets it; game over, leaving the ending and being hidden during game over
     * clear it.
     */
    private boolean hasSavedGame;
    private boolean redrawNeeded;
    private boolean justStarted;
    /**
     * Phase within the game screen: 0 shows Ready for 2 s, 1 shows Go for 2 s and then starts the
     * clock, 2 is live play where aim and fire keys work, 3 is the 1 s pause after a clear, and 4
     * is the 1.5 s wait before the next board or the ending.
     */
    public int gState;
    /**
     * Turn step: 0 fresh board (paint moves it to 1), 1 waiting to fire, 2 shot moving, 3 pop
     * check, 4 loose-bubble drop, 5 ceiling, level and clear checks, 6 bottom-row check and
     * reload, 8 cleared, 9 (ONEND) clear screen, -1 game over.
     */
    private byte playState;
    private byte screenState;
    /**
     * Launcher direction, an index into Bobble.COS, Bobble.SIN and both trajectory tables, held in
     * 0..42. 21 is the straight setting that the 2 and up keys restore, and the value is copied
     * into Bobble.direction when a shot is fired.
     */
    private int aimIndex;
    /**
     * Shots fired since the ceiling last came down. keyPressed increments it on each fire, and run
     * resets it to 0 when the ceiling drops.
     */
    private int dropCounter;
    /**
     * Packed per-level ceiling delays, read as (dropPattern >> 2 * levelDigit) & 3; set in
     * startRound.
     */
    private int dropPattern;
    /**
     * level counts challenge levels from 0 and is shown plus one. levelDigit stays in 0..9; it
     * selects the two-bit field of dropPattern and is the argument passed to lowerCeiling.
     */
    private int level;
    private int levelDigit;
    /**
     * Bubbles popped or dropped since the last level-up; every 47 raise the level, and the surplus
     * carries over.
     */
    private int clearedCount;
    /**
     * Counter for the shake effect in drawBoard. It advances only while the ceiling is close to
     * dropping and wraps to 0 after 240.
     */
    private int frameTick;
    /**
     * Key code of the direction being held (52, 54, -3 or -4); run reads it only while keyHeld is
     * true.
     */
    private int lastKey;
    private int bobFrame;
    private int frameCounter;
    private int roundPopped;
    private int roundDropped;
    /**
     * Set by a direction key press during live play and cleared by its release or by firing. While
     * it is set, run moves aimIndex on every pass, so holding a key turns the launcher
     * continuously.
     */
    private boolean keyHeld;
    private boolean roundActive;
    private boolean skipFade;
    /**
     * Set by the 2 or up key. drawMoveBob consumes it on its next call by resetting aimIndex to
     * 21.
     */
    private boolean fireRequested;
    /**
     * Set by drawBoard when any bubble sits below row 5, and cleared only in startRound. While it
     * is set, the character animation in run holds frame 3.
     */
    private boolean bubblesTooLow;
    /**
     * One point per aim step, 43 entries for aimIndex 0..42. drawMoveBob draws a line from the
     * launcher start point to the entry for the current aim, with 4 taken off both coordinates.
     */
    private static final byte trajectoryA[][] = {
        {
            28, 97
        }, {
            28, 96
        }, {
            28, 95
        }, {
            28, 94
        }, {
            29, 94
        }, {
            29, 92
        }, {
            30, 92
        }, {
            30, 91
        }, {
            31, 90
        }, {
            32, 90
        }, {
            32, 89
        }, {
            33, 88
        }, {
            34, 88
        }, {
            35, 87
        }, {
            36, 87
        }, {
            37, 87
        }, {
            37, 86
        }, {
            38, 86
        }, {
            39, 87
        }, {
            40, 87
        }, {
            41, 87
        }, {
            41, 86
        }, {
            42, 87
        }, {
            43, 87
        }, {
            44, 87
        }, {
            45, 87
        }, {
            45, 87
        }, {
            46, 88
        }, {
            47, 88
        }, {
            48, 89
        }, {
            49, 90
        }, {
            50, 90
        }, {
            50, 91
        }, {
            50, 92
        }, {
            51, 93
        }, {
            52, 94
        }, {
            51, 95
        }, {
            52, 95
        }, {
            52, 97
        }, {
            53, 97
        }, {
            52, 98
        }, {
            52, 99
        }, {
            52, 100
        }
    };
    /**
     * A second set of 43 points, indexed the same way and drawn as another line from the same
     * start point.
     */
    private static final byte trajectoryB[][] = {
        {
            28, 100
        }, {
            28, 99
        }, {
            28, 98
        }, {
            27, 97
        }, {
            28, 97
        }, {
            28, 95
        }, {
            29, 95
        }, {
            28, 94
        }, {
            29, 93
        }, {
            30, 92
        }, {
            30, 91
        }, {
            30, 90
        }, {
            31, 90
        }, {
            32, 89
        }, {
            33, 88
        }, {
            34, 88
        }, {
            35, 87
        }, {
            35, 87
        }, {
            36, 87
        }, {
            37, 87
        }, {
            38, 87
        }, {
            39, 86
        }, {
            39, 87
        }, {
            40, 87
        }, {
            41, 87
        }, {
            42, 86
        }, {
            43, 86
        }, {
            43, 87
        }, {
            44, 87
        }, {
            45, 87
        }, {
            46, 88
        }, {
            47, 88
        }, {
            48, 89
        }, {
            48, 89
        }, {
            49, 90
        }, {
            50, 91
        }, {
            50, 92
        }, {
            51, 92
        }, {
            51, 94
        }, {
            52, 94
        }, {
            52, 95
        }, {
            52, 96
        }, {
            52, 97
        }
    };
    /**
     * Y position of the roof image in the board buffer. It starts at -8 and grows by 8 with each
     * ceiling drop, so after two drops it is 8 and drawBoard adds one post above it.
     */
    public byte roofY;
    private Image titleImage;
    private Image bubbleIcon;
    private Image bgImages[];
    private Image stageImages[];
    /**
     * Off-screen 48-by-92 board image. drawBoard writes into bufferGraphics, and paint copies the
     * result to the screen at STGOFX, STGOFY.
     */
    private Image bufferImage;
    private Graphics bufferGraphics;
    private Image logoImage;
    private Image postImage;
    private Image roofImage;
    private Image arrowUpImage;
    private Image arrowDownImage;
    private Image bombImage;
    private Image bubbleImages[];
    private Image popImages[];
    private Image digitImages[];
    private int bubbleSize;
    /**
     * Width in pixels of the loading bar. It starts at 10 and grows by 5 per pBar call; paint caps
     * the drawn bar at 100.
     */
    private int loadProgress;
    private byte menuCursor;
    private byte selectCursor;
    public byte instPage;
    /**
     * Best round-mode score and best challenge score. drawHud raises and saves each one as soon as
     * the current score for that mode passes it.
     */
    private int highScore;
    private int roundScore;
    private int timeBonus;
    private int bestChallengeScore;
    /**
     * Only one of roundScore and challengeScore grows in a round, chosen by isRoundMode.
     * startRound resets both unless the previous play state was the clear screen.
     */
    private int challengeScore;
    public int stageGroup;
    private int selectedRound;
    private int roundIndex;
    private int maxRoundReached;
    /**
     * 1 for round mode, 0 for challenge mode. pendingMode holds the choice made on the mode screen
     * until startGame copies it here.
     */
    private byte isRoundMode;
    private byte pendingMode;
    /**
     * creditsY is the Y position for the Congratulations part of the ending, and creditsPos holds
     * one falling baseline for each of the sixteen credit lines. run sets both when the last round
     * is cleared.
     */
    private short creditsY;
    private short creditsPos[];
    /**
     * Set to 1 by drawEnd once the last credit line has scrolled off; until then keyPressed
     * ignores keys on the ending screen.
     */
    private byte endReady;
    /**
     * Set to 1 when the final round is cleared; Continue from the menu then reopens the ending
     * screen instead of the game.
     */
    private byte roundCleared;
    private Font smallFont;
    private Font largeFont;

    public GameCanvas(PuzzleBobbleS40 midlet1) {
        stageImages = new Image[5];
        bgImages = new Image[5];
        bubbleImages = new Image[8];
        popImages = new Image[5];
        digitImages = new Image[10];
        loadProgress = 10;
        isRoundMode = 0;
        pendingMode = 0;
        creditsY = 160;
        creditsPos = new short[16];
        endReady = 0;
        roundCleared = 0;
        // MIDP font constants: 64 is FACE_PROPORTIONAL, 1 is STYLE_BOLD, 8 is SIZE_SMALL and 0 is
        // SIZE_MEDIUM.
        smallFont = Font.getFont(64, 1, 8);
        largeFont = Font.getFont(64, 1, 0);
        this.midlet = midlet1;
        sH = getHeight();
        sW = getWidth();
        if (bobble == null) {
            bobble = new Bobble();
        }
        recordStore = null;
        roundStartTime = 0L;
        pauseStartTime = 0L;
        pausedTime = 0L;
        elapsedTime = 0L;
        lastTime = 0L;
        finalTime = 0L;
        timeMinTens = 0;
        timeMinOnes = 0;
        timeTotalSeconds = 0;
        timeSecTens = 0;
        timeSecOnes = 0;
        redrawNeeded = false;
        running = true;
        // The thread starts at once. screenState is still 0 (ONLOAD), so its first pass runs
        // pbInit, and the loading screen is painted while that happens.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Loads resources on the game thread, calling pBar between steps so the loading bar advances.
     * The record store must be open before loadRecords runs, because loadRecords supplies
     * roundIndex and the sound setting that showTitle and the last assignment use.
     */
    public void pbInit() {
        soundSetting = 0;

        pBar();

        try {

            // sound.dat begins with an int that is read and skipped, followed by nine blocks, each
            // an int length and that many tone bytes. Any failure ends the loop and leaves the
            // later sounds null.
            soundStream = new DataInputStream(Class.forName("PuzzleBobbleS40").getResourceAsStream("sound.dat"));
            soundStream.readInt();
            for (int i = 0; i < 9; i++) {
                sounds[i] = new Sound(readSoundBytes(soundStream), Sound.FORMAT_TONE);
            }
        } catch (Exception E) {
        }
        // Closed in its own try, so a null stream from a missing resource only raises an exception
        // that is caught here.
        try {
            soundStream.close();
        } catch (Exception E) {
        }

        System.gc();
        pBar();

        try {
            // Creates the store on first run. If opening fails, recordStore stays null and both
            // loadRecords and saveData do nothing.
            recordStore = RecordStore.openRecordStore("pbRS", true);
        } catch (Exception E) {
        }
        pBar();

        loadRecords();
        pBar();

        setBG();
        pBar();
        loadBubbleImages();
        pBar();

        // Switches screenState to ONTITLE, which ends the loading branch of run, and starts the
        // title tune if the loaded setting allows it.
        showTitle();

        // Opens the round list on the saved round.
        selectedRound = roundIndex;
    }

    /**
     * Turns sound on (setting 0) and stores it; the menu caller starts the tune itself.
     */
    public void setSound() {
        soundSetting = 0;
        saveData();
        repaint();

    }

    /**
     * Turns sound off (setting 1) and stores it; the menu caller stops any playing sound.
     */
    public void resetSound() {
        soundSetting = 1;
        saveData();
        repaint();
    }

    // reads one length-prefixed sound block
    private byte[] readSoundBytes(DataInputStream stream) {
        // Returns null if the length cannot be read. If readFully fails, the array is returned
        // partly filled.
        byte data[] = null;

        try {
            int size = stream.readInt();
            data = new byte[size];
            stream.readFully(data, 0, data.length);
        } catch (Exception E) {
        }

        return data;
    }

    /**
     * Loads the title image, the five menu backgrounds (bg1_1 to bg1_5), the five stage images
     * (bg2_1 to bg2_5), the logo, post and roof images, and creates the board buffer. Any failure
     * prints the trace and returns false, leaving the later images null.
     */
    public boolean setBG() {
        try {
            titleImage = Image.createImage("/spb_title.png");
            pBar();

            for (int count = 0; count < 5; count++) {
                bgImages[count] = Image.createImage("/bg1_" + (count + 1) + ".png");
                stageImages[count] = Image.createImage("/bg2_" + (count + 1) + ".png");
                pBar();
            }
            logoImage = Image.createImage("/spb_sg.png");
            pBar();

            postImage = Image.createImage("/post.png");
            pBar();
            roofImage = Image.createImage("/roof.png");
            pBar();

            // The board buffer: drawBoard draws the stage image, the bubble grid and the roof here
            // before paint places it.
            bufferImage = Image.createImage(48, 92);
            bufferGraphics = bufferImage.getGraphics();
            pBar();
            return true;
        } catch (Exception E) {
            E.printStackTrace();
            return false;
        }
    }

    /**
     * Loads eight bubble images (awa0 to awa7), five images bub0 to bub4 that paint uses for
     * character frames and drawEnd for its picture, ten digit images and the two arrows. drawBoard
     * indexes bubble images by colour minus one and uses bubbleImages[7] for rows covered by the
     * game-over fade.
     */
    private boolean loadBubbleImages() {
        try {
            bubbleIcon = Image.createImage("/bub0.png");
            pBar();
            for (int loadI = 0; loadI < bubbleImages.length; loadI++) {
                bubbleImages[loadI] = Image.createImage("/awa" + loadI + ".png");
            }
            pBar();
            bombImage = Image.createImage("/bom.png");
            pBar();
            for (int i = 0; i < popImages.length; i++) {
                popImages[i] = Image.createImage("/bub" + i + ".png");
            }
            pBar();
            for (int i = 0; i < digitImages.length; i++) {
                digitImages[i] = Image.createImage("/num" + i + ".png");
            }
            pBar();
            arrowUpImage = Image.createImage("/arrow_up.png");
            arrowDownImage = Image.createImage("/arrow_down.png");
            pBar();
            return true;
        } catch (Exception E) {
            return false;
        }
    }

    /**
     * Advances the bar by 5 and forces an immediate paint, so progress shows while loading runs on
     * the game thread. Once the value has reached 105, the next call sets it back to 100.
     */
    public void pBar() {
        if (loadProgress < 105) {
            loadProgress += 5;
            repaint();
            serviceRepaints();
        } else {
            loadProgress = 100;
            serviceRepaints();
        }
    }

    /**
     * Reloads the title image only if it is missing, then switches to the title screen. The tune
     * plays when the setting is 0, and any sound is stopped otherwise.
     */
    public void showTitle() {

        try {
            if (titleImage == null) {
                titleImage = Image.createImage("/spb_title.png");
            }
        } catch (Exception E) {
        }

        screenState = ONTITLE;
        if (soundSetting == 0) {
            playSound(4, 0);
        } else {
            stopSound();
        }
    }

    /**
     * Resets per-round state and composes the first board image. The score carries over only when
     * coming from a cleared round (play state ONEND), so both modes accumulate across boards.
     */
    private void startRound(int highScore1, byte soundSetting1) {
        int bubbleType = 0;
        if (playState != ONEND) {
            roundScore = 0;
            challengeScore = 0;
        }
        roundCleared = 0;
        endReady = 0;
        timeBonus = 0;
        // Reset only after the score check above, because that check needs the previous play
        // state.
        playState = 0;
        level = 0;
        levelDigit = 0;
        clearedCount = 0;
        dropCounter = 0;
        frameTick = 0;
        // 21 is the middle of the 0..42 aim range.
        aimIndex = 21;
        keyHeld = false;
        skipFade = false;
        // two bits per level: extra shots before the ceiling comes down
        dropPattern = 0x0bbb61;
        hasSavedGame = true;
        roundPopped = 0;
        roundDropped = 0;
        bobFrame = 0;
        frameCounter = 0;
        fireRequested = false;
        bubblesTooLow = false;
        highScore = highScore1;
        soundSetting = soundSetting1;
        roofY = -8;
        // Grid cells are spaced by the width of a bubble image, so board positions follow the art
        // size.
        bubbleSize = bubbleImages[0].getWidth();
        // Ten rounds per stage group: round index 23 gives group 2, and 23 % 10 = 3 is passed to
        // Bobble.init.
        stageGroup = roundIndex / 10;
        bubbleType = roundIndex % 10;
        Bobble.init(isRoundMode, stageGroup, bubbleType);
        Bobble.reload();
        // Drawn once here so the buffer holds the new board during the Ready phase.
        drawBoard(bufferGraphics, 0);
        roundActive = true;

        // Restarts the game thread if run has returned, which happens only after running becomes
        // false.
        if (!gameThread.isAlive()) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * The single game loop. The first part sleeps and advances the screen and gState phases; the
     * second part, on the game screen only, advances the turn by one play state per pass and
     * redraws. Exceptions thrown in the first part are caught, so the loop carries on.
     */
    public void run() {
        int moveResult = 0;
        int removedCount = 0;
        int bobAnimStep = 0;

        while (running) {

            try {
                // The first pass loads everything on this thread, and the showTitle call at the
                // end of pbInit switches to the title.
                if (screenState == ONLOAD) {

                    Thread.sleep(100);
                    pbInit();
                    repaint();
                }
                // The title repaints every 200 ms and the menu every 100 ms, so these sleeps set
                // their redraw rates.
                if (screenState == ONTITLE) {

                    Thread.sleep(200);
                    System.gc();
                    repaint();
                }
                if (screenState == ONMENU) {

                    Thread.sleep(100);
                    System.gc();
                    repaint();
                }
                // The pop and ceiling steps wait 100 and 200 ms, which paces those effects; other
                // game passes wait 5 ms.
                if (screenState == ONGAME) {
                    if (playState == 4) {
                        Thread.sleep(100);
                    } else if (playState == 5) {
                        Thread.sleep(200);
                    } else {
                        Thread.sleep(5);
                    }
                    // Intro phases: Ready, then Go, each held by a 2 s sleep on this thread. The
                    // clock starts only when Go ends, so the intro is not counted.
                    if (gState == 0) {
                        if (soundSetting == 0) {
                            playSound(0, 1);
                        } else {
                            stopSound();
                        }
                        Thread.sleep(2000);
                        System.gc();
                        gState = 1;
                    } else if (gState == 1) {
                        if (soundSetting == 0) {
                            playSound(1, 1);
                        } else {
                            stopSound();
                        }
                        Thread.sleep(2000);
                        gState = 2;
                        roundStartTime = System.currentTimeMillis();
                    } else if (gState == 3) {
                        Thread.sleep(1000);
                        gState = 4;
                        playState = ONEND;
                        System.gc();
                    } else if (gState == 4) {
                        Thread.sleep(1500);
                        System.gc();
                        if (isRoundMode != 0) {
                            if (roundIndex < 49) {
                                roundIndex++;
                                selectedRound = roundIndex;

                                if (maxRoundReached < roundIndex) {
                                    maxRoundReached = roundIndex;
                                }
                                nextRound();
                            } else {
                                roundCleared = 1;
                                if (soundSetting == 0) {
                                    playSound(7, 1);
                                } else {
                                    stopSound();
                                }
                                screenState = ONEND;
                                // Baselines for the sixteen credit lines, with wider gaps between
                                // groups. drawEnd lowers each by one per paint and draws it once
                                // it is 128 or less.
                                creditsPos = new short[]{
                                    128, 158, 172, 208, 223, 253, 268, 283, 313, 328, 343, 358, 388, 403, 418, 433
                                };
                                creditsY = 160;
                            }
                        } else {
                            // A challenge goes on with a new board and keeps its score.
                            nextRound();
                        }
                        System.gc();
                        saveData();
                    }
                } else {
                    // Every other screen repaints about every 10 ms, so the ending's scroll speed
                    // depends on this rate.
                    Thread.sleep(10);
                    repaint();
                }
            } catch (Exception e) {
            }

            // The turn logic comes after the phase checks above, so it sees the gState set earlier
            // in the same pass.
            if (screenState == ONGAME) {
                if (roundActive) {
                    updateTimer();
                    // A moving shot takes up to eight steps per pass. A result of 2 or more allows
                    // another step; 1 ends the pass but keeps play state 2; 0 means the shot has
                    // settled, and the pop check follows.
                    if (playState == 2) {
                        for (int checkCount = 0; checkCount < 8; checkCount++) {
                            moveResult = bobble.move();
                            if (moveResult < 2) {
                                if (moveResult == 0) {
                                    playState = 3;
                                }
                                break;
                            }
                        }
                    } else if (playState == 3) {
                        // Each popped bubble scores 10 in the current mode, and a pop leads to the
                        // loose-bubble step. No pop skips straight to the ceiling step.
                        removedCount = Bobble.popGroup();
                        if (removedCount > 0) {
                            roundPopped += removedCount;
                            clearedCount += removedCount;
                            if (isRoundMode != 0) {
                                roundScore += 10 * removedCount;
                            } else {
                                challengeScore += 10 * removedCount;
                            }
                            playState = 4;
                            if (soundSetting == 0) {
                                playSound(3, 1);
                            } else {
                                stopSound();
                            }
                        } else {
                            playState = 5;
                        }
                    } else if (playState == 4) {
                        if (moveResult != 2) {
                            removedCount = Bobble.dropLoose();
                        }
                        // Dropped bubbles score 20 doubled for each extra bubble, with the count
                        // capped at 12: one bubble gives 20, three give 80, and twelve or more
                        // give 20 << 11 = 40960.
                        if (removedCount > 0) {
                            roundDropped += removedCount;
                            clearedCount += removedCount;
                            removedCount = removedCount > 12 ? 12 : removedCount;
                            if (isRoundMode != 0) {
                                roundScore += 20 << removedCount - 1;
                            } else {
                                challengeScore += 20 << removedCount - 1;
                            }
                        }
                        playState = 5;
                    } else if (playState == 5) {
                        // The ceiling drops once dropCounter reaches the two-bit value for
                        // levelDigit plus 3. With 0x0bbb61, levelDigit 0 reads 1 and waits for 4
                        // shots, levelDigit 1 reads 0 and waits for 3, and levelDigit 2 reads 2
                        // and waits for 5.
                        if (dropCounter >= (dropPattern >> (levelDigit << 1) & 3) + 3) {
                            if (moveResult != 2) {
                                dropCounter = 0;
                                bobble.lowerCeiling(levelDigit);
                                roofY += 8;
                            }
                        }
                        // A level-up waits for a turn where dropCounter is 0, which happens right
                        // after a ceiling drop. Past level 9, levelDigit restarts from level % 10:
                        // going from level 9 to 10 makes levelDigit 10, which then becomes 0.
                        if (clearedCount >= 47 && dropCounter == 0) {
                            level++;
                            levelDigit++;
                            if (levelDigit > 9) {
                                levelDigit = level - (level / 10) * 10;
                            }
                            clearedCount -= 47;
                        }
                        playState = 6;
                        // When Bobble.bubbleCount is 0 the round counts as cleared. gState 3
                        // starts the 1 s pause that leads to the clear screen.
                        if (Bobble.bubbleCount == 0) {
                            playState = 8;
                            gState = 3;
                            computeBonus();
                            roundActive = false;

                            stopSound();
                            if (soundSetting == 0) {
                                playSound(5, 1);
                            } else {
                                stopSound();
                            }
                        }
                    } else if (playState == 6) {
                        // bubbles in the bottom row end the round
                        for (int checkI = 59; checkI >= 54; checkI--) {
                            // Indexes 54..59 are row 9 under the col + 6*row layout that drawBoard
                            // uses.
                            if (Bobble.grid[checkI] > 0) {
                                roundActive = false;
                                playState = -1;
                            }
                        }
                        // Reload runs even after a bottom-row hit, and playState becomes 1 either
                        // way. With roundActive false, the next pass takes the else branch below
                        // and turns that 1 into game over.
                        Bobble.reload();
                        playState = 1;
                    }
                    // While a direction key is held, aimIndex changes on every pass, clamped to
                    // 0..42.
                    if (keyHeld) {
                        if (lastKey == 52 && aimIndex > 0) {
                            aimIndex--;
                        } else if (lastKey == 54 && aimIndex < 42) {
                            aimIndex++;
                        }

                        if ((lastKey == 52 || lastKey == -3) && aimIndex > 0) {
                            aimIndex--;
                        } else if ((lastKey == 54 || lastKey == -4) && aimIndex < 42) {
                            aimIndex++;
                        }
                    }
                    // Only play states above 0 redraw the buffer here; game over redraws through
                    // the fade branch below.
                    if (playState > 0) {
                        drawBoard(bufferGraphics, 0);
                        repaint();
                        serviceRepaints();
                    }
                    // player character animation
                    if (frameCounter >= 10) {
                        // Every 10 passes the frame changes: normally frame 1 for one step, then
                        // frame 2 held for 20 passes, then round again, while bubblesTooLow holds
                        // frame 3. paint resets bobFrame to 0 after drawing it.
                        redrawNeeded = true;
                        if (bubblesTooLow) {
                            bobFrame = 3;
                            if (frameCounter == 20) {
                                frameCounter = 0;
                            } else {
                                frameCounter++;
                            }
                        } else if (bobAnimStep == 1) {
                            bobAnimStep = 2;
                            bobFrame = 2;
                            frameCounter = 0;
                        } else if (bobAnimStep == 2) {
                            if (frameCounter == 20) {
                                bobAnimStep = 0;
                                frameCounter = 0;
                            } else {
                                bobFrame = 2;
                                frameCounter++;
                            }
                        } else {
                            bobAnimStep = 1;
                            bobFrame = 1;
                            frameCounter = 0;
                        }
                    } else {
                        frameCounter++;
                        if (bobAnimStep == 2) {
                            bobFrame = 2;
                        }
                    }
                } else {
                    // The round has stopped. A clear leaves play state 8 or 9, which this branch
                    // leaves alone. Any state from 1 to 7 here means the bottom-row check or the
                    // time limit ended the round, so the clock is frozen and game over begins.
                    System.gc();
                    if (playState > 0 && playState < 8) {
                        computeBonus();
                        hasSavedGame = false;
                        playState = -1;
                    }

                    if (playState == -1) {
                        System.gc();
                        hasSavedGame = false;
                        if (soundSetting == 0) {
                            playSound(6, 0);
                        } else {
                            stopSound();
                        }
                        // Fade: drawBoard is called with startRow from 8 down to 0, switching rows
                        // at or below startRow to bubbleImages[7], so the change spreads upward
                        // from the bottom over about 90 ms. It repeats on every pass while game
                        // over lasts.
                        if (!skipFade) {
                            for (int index = 8; index >= 0; index--) {
                                try {
                                    Thread.sleep(10);
                                } catch (Exception e) {
                                }
                                drawBoard(bufferGraphics, index);
                            }
                        }
                    }
                    repaint();
                    serviceRepaints();
                }
            }
        }
    }

    /**
     * Composes the playfield into graphics: the stage image, a 6-by-10 grid read from Bobble.grid
     * at col + 6*row, and in round mode the roof. startRow only matters at game over (play
     * state -1).
     */
    private void drawBoard(Graphics graphics, int startRow) {
        DirectUtils.getDirectGraphics(graphics);
        int flickerX[] = {
            0, 0, 48, 48
        };
        int flickerY[] = {
            0, 92, 0, 92
        };
        boolean tileFlicker = false;

        // shake the bubbles shortly before the ceiling drops
        if (dropCounter >= ((dropPattern >> (levelDigit << 1)) & 3) + 3 - 2) {
            // Two shots before the drop, the board shakes on one tick in four; one shot before, or
            // later, it shakes on every other tick. levelDigit 0 needs 4 shots, so the shake
            // starts after 2 shots and speeds up after 3.
            if (dropCounter == ((dropPattern >> (levelDigit << 1)) & 3) + 3 - 2) {
                if ((frameTick & 3) == 3) {
                    tileFlicker = true;
                }
            } else if ((frameTick & 1) == 1) {
                tileFlicker = true;
            }
            if (frameTick >= 240) {
                frameTick = 0;
            } else {
                frameTick++;
            }
        }

        // Round mode uses the stage image for the current group of ten rounds; challenge mode uses
        // the fifth image.
        if (isRoundMode != 0) {
            switch (stageGroup) {
                case 0:
                    graphics.drawImage(stageImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    graphics.drawImage(stageImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    graphics.drawImage(stageImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    graphics.drawImage(stageImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    graphics.drawImage(stageImages[4], 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        } else {
            graphics.drawImage(stageImages[4], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Rows are drawn from the bottom (9) up to the top (0).
        for (int row = 9; row >= 0; row--) {
            int rowOffset = 0;

            // A row whose last cell holds -1 is drawn shifted right by half a bubble width.
            if (Bobble.grid[5 + 6 * row] == -1) {
                rowOffset = bubbleSize / 2;
            }
            for (int col = 0; col < 6; col++) {
                int index = col + 6 * row;
                int cellValue;
                if ((cellValue = Bobble.grid[index]) > 0) {
                    // Cells with the 0x10 bit are drawn with the bomb image in play state 4 and
                    // half a bubble lower otherwise. Bobble.clearCell is called for each such cell
                    // on every draw.
                    if ((cellValue & 0x10) == 16) {
                        if (playState == 4) {
                            graphics.drawImage(bombImage, col * bubbleSize + rowOffset, row * bubbleSize, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(bubbleImages[(cellValue & 0xf) - 1], col * bubbleSize + rowOffset, row * bubbleSize + bubbleSize / 2, Graphics.TOP | Graphics.LEFT);
                        }
                        Bobble.clearCell(index);
                        continue;
                    }
                    int bubbleColor = cellValue & 15;
                    // During game over, rows at or below startRow use bubbleImages[7] and rows
                    // above keep their colour; the shake offset is not applied.
                    if (playState == -1) {
                        if (row >= startRow) {
                            graphics.drawImage(bubbleImages[7], col * bubbleSize + rowOffset, row * bubbleSize, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(bubbleImages[bubbleColor - 1], col * bubbleSize + rowOffset, row * bubbleSize, Graphics.TOP | Graphics.LEFT);
                        }
                        continue;
                    }
                    // On flicker ticks a shaking board is drawn 1 pixel lower.
                    graphics.drawImage(bubbleImages[bubbleColor - 1], col * bubbleSize + rowOffset, row * bubbleSize + (tileFlicker ? 1 : 0), Graphics.TOP | Graphics.LEFT);
                    // Any bubble drawn below row 5 sets bubblesTooLow for the character animation.
                    if (row > 5) {
                        bubblesTooLow = true;
                    }
                }
            }

        }

        // In round mode the roof is drawn at roofY, and one post image is stacked from the top for
        // each full 8 pixels of roofY: with roofY at 16, posts are drawn at 0 and 8.
        if (isRoundMode != 0) {
            graphics.drawImage(roofImage, 0, roofY, Graphics.TOP | Graphics.LEFT);
            if (roofY >= 8) {
                for (int barIndex = 0; barIndex < roofY / 8; barIndex++) {
                    graphics.drawImage(postImage, 0, 8 * barIndex, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the next bubble beside the launcher, the three aim lines and the shot. It runs inside
     * paint, so the aim reset requested by the 2 or up key takes effect on the next paint.
     */
    public void drawMoveBob(Graphics g) {

        int nextBobType = Bobble.nextColor - 1;
        g.drawImage(bubbleImages[nextBobType], 54, 108 - bubbleImages[nextBobType].getHeight(), Graphics.TOP | Graphics.LEFT);
        if (fireRequested) {

            aimIndex = 21;
            fireRequested = false;
        }
        // The start point is the table values for aimIndex times 16, divided by 1000, added to
        // (40, 99), less 4. The first line runs to the mirrored index 42 - aimIndex at 8 times the
        // values with the sine negated; the other two run to the trajectory points.
        int aimStartX = 40 + (Bobble.COS[aimIndex] << 4) / 1000 - 4;
        int aimStartY = 99 + (Bobble.SIN[aimIndex] << 4) / 1000 - 4;
        int aimEndX = 40 + (Bobble.COS[((21 - aimIndex) + 21)] << 3) / 1000 - 4;
        int aimEndY = 99 + (Bobble.SIN[((21 - aimIndex) + 21)] << 3) * -1 / 1000 - 4;
        g.setColor(255, 255, 0);
        g.drawLine(aimStartX, aimStartY, aimEndX, aimEndY);
        g.drawLine(aimStartX, aimStartY, trajectoryA[aimIndex][0] - 4, trajectoryA[aimIndex][1] - 4);
        g.drawLine(aimStartX, aimStartY, trajectoryB[aimIndex][0] - 4, trajectoryB[aimIndex][1] - 4);
        // While the round runs, the shot is drawn only before it settles (play states below 3); on
        // a stopped round it is drawn only in play state 0. Shot coordinates are offset by 12
        // across and 20 down.
        if (roundActive) {
            if (playState < 3) {
                int bobType = Bobble.shotColor - 1;
                g.drawImage(bubbleImages[bobType], Bobble.shotX - bubbleSize / 2 + 12, Bobble.shotY - bubbleSize / 2 + 20, Graphics.TOP | Graphics.LEFT);
            }
        } else if (playState == 0) {
            g.drawImage(bubbleImages[Bobble.shotColor - 1], Bobble.shotX - bubbleSize / 2 + 12, Bobble.shotY - bubbleSize / 2 + 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the score, round or level, and clock panel to the right of the board. It also clamps
     * the current score to 9999999, and when the score passes the stored best for its mode it
     * raises the best and saves at once, so a record is kept even if the game is not finished.
     */
    private void drawHud(Graphics hudG) {
        hudG.setFont(largeFont);
        // In round mode the bar colour matches the background colour paint fills for the same
        // stage group.
        if (isRoundMode != 0) {
            switch (stageGroup) {
                case 0:
                    hudG.setColor(255, 51, 153);
                    break;
                case 1:
                    hudG.setColor(51, 102, 204);
                    break;
                case 2:
                    hudG.setColor(0, 102, 0);
                    break;
                case 3:
                    hudG.setColor(0x99, 0x66, 0x33);
                    break;
                case 4:
                    hudG.setColor(0, 0x99, 0x99);
                    break;
            }
        } else {
            hudG.setColor(0, 0x99, 0x99);
        }
        hudG.fillRect(76, 20, 52, 8);
        hudG.fillRect(76, 52, 52, 8);
        hudG.fillRect(76, 84, 52, 8);
        hudG.setColor(255, 255, 255);
        hudG.drawString("Score", 76, 28, Graphics.BOTTOM | Graphics.LEFT);
        int shownScore = 0;
        if (isRoundMode != 0) {
            if (roundScore > 9999999) {
                roundScore = 9999999;
            }
            if (roundScore > highScore) {
                highScore = roundScore;
                saveData();
            }
            shownScore = roundScore;
        } else {
            if (challengeScore > 9999999) {
                challengeScore = 9999999;
            }
            if (challengeScore > bestChallengeScore) {
                bestChallengeScore = challengeScore;
                saveData();
            }
            shownScore = challengeScore;
        }
        // Digits are right-aligned in five 6-pixel slots: for 1234, digitIdx runs from 4 to 1 and
        // x goes 92, 98, 104, 110. Numbers longer than five digits start left of x 86.
        char scoreChars[] = Integer.toString(shownScore).toCharArray();
        int scoreStringOffset = 0;
        int scoreIndex = 0;
        for (int digitIdx = scoreChars.length; digitIdx > 0; digitIdx--) {
            scoreIndex = Character.digit(scoreChars[scoreStringOffset++], 10);
            hudG.drawImage(digitImages[scoreIndex], 86 + (5 - digitIdx) * 6, 43, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (isRoundMode != 0) {
            hudG.drawString("Round", 76, 60, Graphics.BOTTOM | Graphics.LEFT);
            char levelChars[] = Integer.toString(roundIndex + 1).toCharArray();
            scoreStringOffset = 0;
            scoreIndex = 0;
            for (int levelIdx = levelChars.length; levelIdx > 0; levelIdx--) {
                scoreIndex = Character.digit(levelChars[scoreStringOffset++], 10);
                hudG.drawImage(digitImages[scoreIndex], 86 + (5 - levelIdx) * 6, 75, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            hudG.drawString("Level", 76, 60, Graphics.BOTTOM | Graphics.LEFT);
            char levelChars[] = Integer.toString(level + 1).toCharArray();
            scoreStringOffset = 0;
            scoreIndex = 0;
            for (int levelChIdx = levelChars.length; levelChIdx > 0; levelChIdx--) {
                scoreIndex = Character.digit(levelChars[scoreStringOffset++], 10);
                hudG.drawImage(digitImages[scoreIndex], 86 + (5 - levelChIdx) * 6, 75, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        hudG.drawString("Time", 76, 92, Graphics.BOTTOM | Graphics.LEFT);
        hudG.setFont(smallFont);
        hudG.setColor(242, 101, 34);
        hudG.fillRect(86, 101, 30, 7);
        hudG.setColor(255, 255, 128);
        // Before live play the clock shows 00:00.
        if (gState < 2) {
            timeMinTens = 0;
            timeMinOnes = 0;
            timeSecTens = 0;
            timeSecOnes = 0;
        }
        hudG.drawImage(digitImages[timeMinTens], 86, 107, Graphics.BOTTOM | Graphics.LEFT);
        hudG.drawImage(digitImages[timeMinOnes], 92, 107, Graphics.BOTTOM | Graphics.LEFT);
        hudG.drawString(":", 93 + 8 - smallFont.stringWidth(":") / 2, 107, Graphics.BOTTOM | Graphics.LEFT);
        hudG.drawImage(digitImages[timeSecTens], 104, 107, Graphics.BOTTOM | Graphics.LEFT);
        hudG.drawImage(digitImages[timeSecOnes], 110, 107, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Recomputes the clock digits from the time since Go, but only in gState 2; in earlier phases
     * they read zero. It also stops play when the limit checked below is reached.
     */
    private void updateTimer() {
        try {
            if (gState == 2) {
                elapsedTime = System.currentTimeMillis() - roundStartTime;
                if (elapsedTime > 0L) {
                    // 0x927c0 is 600000 ms (ten minutes) and 0xea60 is 60000 ms (one minute): at
                    // 754000 ms the tens digit is 1 and the ones digit is 12 % 10 = 2.
                    timeMinTens = (int) ((elapsedTime / 0x927c0L) % 10L);
                    timeMinOnes = (int) ((elapsedTime / 0xea60L) % 10L);
                    // Ten-second digit: the count of whole ten-second blocks, and % 6 keeps it
                    // within one minute. At 754000 ms (12:34) that is 75 blocks, and 75 % 6 = 3.
                    timeSecTens = (int) ((elapsedTime / 10000L) % 6L);
                    timeSecOnes = (int) ((elapsedTime / 1000L) % 10L);
                    // the round ends after 60 minutes
                    if ((elapsedTime / 0x927c0L) % 10L >= 6L) {
                        playState = -1;
                        roundActive = false;
                    }
                }
            } else if (gState < 2) {
                timeMinTens = 0;
                timeMinOnes = 0;
                timeSecTens = 0;
                timeSecOnes = 0;
            }
        } catch (Exception E) {
            E.printStackTrace();
        }
    }

    /**
     * Freezes the clock digits at the current elapsedTime, then awards a speed bonus for a cleared
     * round in round mode. It is also called on game over, where only the digits change.
     */
    private void computeBonus() {
        try {
            finalTime = elapsedTime;
            timeMinTens = (int) ((finalTime / 0x927c0L) % 10L);
            timeMinOnes = (int) ((finalTime / 0xea60L) % 10L);
            timeTotalSeconds = (int) (finalTime / 10000L);
            timeSecTens = timeTotalSeconds % 6;
            timeSecOnes = (int) ((finalTime / 1000L) % 10L);
        } catch (Exception E) {
            E.printStackTrace();
        }
        if (isRoundMode != 0 && playState == 8) {
            // Under 10 s the bonus is 30000. Under 110 s it falls by 300 for each second beyond
            // 10, so a 45 s clear gets 30000 - 300 * 35 = 19500 and a 109 s clear gets 300;
            // anything slower gets 0. Since timeTotalSeconds counts ten-second blocks, below 1
            // means under 10 s and below 11 means under 110 s.
            if (timeMinTens == 0 && timeMinOnes == 0 && timeTotalSeconds < 1) {
                timeBonus = 30000;
                roundScore += timeBonus;
            } else if (timeMinTens == 0 && timeMinOnes < 2 && timeTotalSeconds < 11) {
                timeBonus = 30000 - 300 * ((int) (finalTime / 1000L) - 10);
                roundScore += timeBonus;
            } else {
                timeBonus = 0;
            }
        }
    }

    /**
     * Centres the two words over a 70-pixel width above the board, using colour index 4 of
     * drawBigText.
     */
    private void drawGameOver(Graphics graphics) {
        graphics.setFont(largeFont);
        drawBigText("Game", graphics, (70 - largeFont.stringWidth("Game")) / 2, 25, 4);
        drawBigText("over", graphics, (70 - largeFont.stringWidth("over")) / 2, 45, 4);
    }

    /**
     * Shows Clear!, the frozen time as mm:ss, and then either the time bonus in round mode or the
     * level reached in challenge mode, each centred over 70 pixels.
     */
    private void drawClear(Graphics graphics) {
        graphics.setFont(largeFont);
        drawBigText("Clear!", graphics, (70 - largeFont.stringWidth("Clear!")) / 2, 16, 3);
        graphics.setFont(smallFont);
        String timeLabel = "Time";
        drawSmallText(timeLabel, graphics, (70 - smallFont.stringWidth(timeLabel)) / 2, 38, 1);
        String timeText = (new StringBuffer()).append(Integer.toString(timeMinTens)).append(Integer.toString(timeMinOnes)).append(":").append(Integer.toString(timeSecTens)).append(Integer.toString(timeSecOnes)).toString();
        drawSmallText(timeText, graphics, (70 - smallFont.stringWidth(timeText)) / 2, 50, 2);
        if (isRoundMode != 0) {
            String bonusText = Integer.toString(timeBonus);
            String bonusLabel = "Bonus";
            drawSmallText(bonusLabel, graphics, (70 - smallFont.stringWidth(bonusLabel)) / 2, 64, 1);
            drawSmallText(bonusText, graphics, (70 - smallFont.stringWidth(bonusText)) / 2, 76, 2);
        } else {
            String levelText = Integer.toString(level + 1);
            String levelLabel = "Level";
            drawSmallText(levelLabel, graphics, (70 - smallFont.stringWidth(levelLabel)) / 2, 64, 1);
            drawSmallText(levelText, graphics, (70 - smallFont.stringWidth(levelText)) / 2, 76, 2);
        }
    }

    // MENU
    public void drawMenu(Graphics menuGraphics) {
        menuGraphics.setColor(0x99, 0x65, 0x33);
        menuGraphics.fillRect(0, 0, sW, sH);
        drawBackground(menuGraphics, 3);
        menuGraphics.drawImage(bubbleIcon, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
        menuGraphics.setColor(0, 0, 255);
        // The highlight bar moves 12 pixels per cursor step from y 20, matching the 12-pixel
        // spacing of the items below, which start at y 24.
        menuGraphics.fillRect(0, 12 * menuCursor + 20, 176, 15);
        menuGraphics.setFont(smallFont);
        menuGraphics.setColor(255, 255, 255);
        menuGraphics.drawString("Super Puzzle Bobble", (getWidth() - smallFont.stringWidth("Super Puzzle Bobble")) / 2 + 10, 8, Graphics.TOP | Graphics.LEFT);
        menuGraphics.drawLine(0, 18, 176, 18);
        // Without a saved game six items are listed and the cursor runs 0..5. With one, Continue
        // is inserted first, giving seven items and a cursor range of 0..6, as keyPressed expects.
        if (!hasSavedGame) {
            menuGraphics.drawString("New game", 3, 24, Graphics.TOP | Graphics.LEFT);
            if (soundSetting == 0) {
                menuGraphics.drawString("Sound: On", 3, 36, Graphics.TOP | Graphics.LEFT);
            } else {
                menuGraphics.drawString("Sound: Off", 3, 36, Graphics.TOP | Graphics.LEFT);
            }
            menuGraphics.drawString("High scores", 3, 48, Graphics.TOP | Graphics.LEFT);
            menuGraphics.drawString("Instructions", 3, 60, Graphics.TOP | Graphics.LEFT);
            menuGraphics.drawString("About", 3, 72, Graphics.TOP | Graphics.LEFT);
            menuGraphics.drawString("Exit", 3, 84, Graphics.TOP | Graphics.LEFT);
        } else {
            menuGraphics.drawString("Continue", 3, 24, Graphics.TOP | Graphics.LEFT);
            menuGraphics.drawString("New game", 3, 36, Graphics.TOP | Graphics.LEFT);
            if (soundSetting == 0) {
                menuGraphics.drawString("Sound: On", 3, 48, Graphics.TOP | Graphics.LEFT);
            } else {
                menuGraphics.drawString("Sound: Off", 3, 48, Graphics.TOP | Graphics.LEFT);
            }
            menuGraphics.drawString("High scores", 3, 60, Graphics.TOP | Graphics.LEFT);
            menuGraphics.drawString("Instructions", 3, 72, Graphics.TOP | Graphics.LEFT);
            menuGraphics.drawString("About", 3, 84, Graphics.TOP | Graphics.LEFT);
            menuGraphics.drawString("Exit", 3, 96, Graphics.TOP | Graphics.LEFT);
        }
        drawLeftSoftKey(menuGraphics, "Select");
        drawRightSoftKey(menuGraphics, "Back");
    }

    public void drawSelectMode(Graphics selectMGraphics) {
        selectMGraphics.setColor(0x99, 0x65, 0x33);
        selectMGraphics.fillRect(0, 0, sW, sH);
        drawBackground(selectMGraphics, 3);
        selectMGraphics.drawImage(bubbleIcon, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
        selectMGraphics.setColor(0, 0, 255);
        // Two entries: selectCursor 0 is round mode and 1 is challenge mode.
        selectMGraphics.fillRect(0, 12 * selectCursor + 20, 176, 15);
        selectMGraphics.setFont(smallFont);
        selectMGraphics.setColor(255, 255, 255);
        selectMGraphics.drawString("Game mode", (getWidth() - smallFont.stringWidth("Game mode")) / 2, 8, Graphics.TOP | Graphics.LEFT);
        selectMGraphics.drawLine(0, 18, 176, 18);
        selectMGraphics.drawString("Round mode", 3, 24, Graphics.TOP | Graphics.LEFT);
        selectMGraphics.drawString("Challenge mode", 3, 36, Graphics.TOP | Graphics.LEFT);
        drawLeftSoftKey(selectMGraphics, "Select");
        drawRightSoftKey(selectMGraphics, "Back");
    }

    public void drawSelectRound(Graphics selectRGraphics) {
        selectRGraphics.setColor(0x99, 0x65, 0x33);
        selectRGraphics.fillRect(0, 0, sW, sH);
        drawBackground(selectRGraphics, 3);
        selectRGraphics.drawImage(bubbleIcon, 10, 10, Graphics.VCENTER | Graphics.HCENTER);

        selectRGraphics.setColor(0, 0, 255);
        // Eight rounds per page: the bar sits at selectedRound % 8, and the page starts at
        // (selectedRound / 8) * 8. With selectedRound 13, the page lists Round 9 to Round 16 and
        // highlights the sixth line; rounds beyond maxRoundReached are left blank.
        selectRGraphics.fillRect(0, 11 * (selectedRound % 8) + 20, 176, 13);
        selectRGraphics.setFont(smallFont);
        selectRGraphics.setColor(255, 255, 255);
        selectRGraphics.drawString("Select round", (getWidth() - smallFont.stringWidth("Select round")) / 2, 8, Graphics.TOP | Graphics.LEFT);
        selectRGraphics.drawLine(0, 18, 176, 18);
        int start = 0;
        if (selectedRound >= 8) {
            start = selectedRound / 8;
        }
        for (int menuIndex = 0; menuIndex < 8; menuIndex++) {
            if ((start << 3) + menuIndex <= maxRoundReached) {
                selectRGraphics.drawString("Round " + Integer.toString((start << 3) + (menuIndex + 1)), 3, 22 + menuIndex * 11, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawLeftSoftKey(selectRGraphics, "Select");
        drawRightSoftKey(selectRGraphics, "Back");
    }

    public void drawAbout(Graphics aboutG) {
        aboutG.setColor(51, 101, 204);
        aboutG.fillRect(0, 0, sW, sH);
        drawBackground(aboutG, 1);
        aboutG.drawImage(bubbleIcon, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
        aboutG.setFont(smallFont);
        aboutG.setColor(255, 255, 255);
        aboutG.drawString("About", (getWidth() - smallFont.stringWidth("About")) / 2, 8, Graphics.TOP | Graphics.LEFT);
        aboutG.drawLine(0, 18, 176, 18);
        int currentY = 25;
        aboutG.drawString("Super Puzzle Bobble", (getWidth() - smallFont.stringWidth("Super Puzzle Bobble")) / 2, currentY, Graphics.TOP | Graphics.LEFT);
        currentY = nextLineY(currentY);
        aboutG.drawString("Ver. 1.0.0", (getWidth() - smallFont.stringWidth("Ver. 1.0.0")) / 2, currentY, Graphics.TOP | Graphics.LEFT);
        currentY = nextLineY(nextLineY(currentY));
        aboutG.drawString("(c)KESTREL 2004", (getWidth() - smallFont.stringWidth("(c)KESTREL 2004")) / 2, currentY, Graphics.TOP | Graphics.LEFT);
        drawRightSoftKey(aboutG, "Back");
    }

    /**
     * Shows both stored best scores. The score values are centred over 128 pixels, while the
     * headings are centred over the canvas width.
     */
    public void drawResult(Graphics resultG) {
        String roundScoreString = String.valueOf(highScore);
        String challengeScoreString = String.valueOf(bestChallengeScore);
        resultG.setColor(0, 102, 0);
        resultG.fillRect(0, 0, sW, sH);
        drawBackground(resultG, 2);
        resultG.drawImage(bubbleIcon, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
        resultG.setFont(smallFont);
        resultG.setColor(255, 255, 255);
        resultG.drawString("High scores", (getWidth() - smallFont.stringWidth("High scores")) / 2, 8, Graphics.TOP | Graphics.LEFT);
        resultG.drawLine(0, 18, 176, 18);
        int currentY = 25;
        resultG.setColor(255, 255, 128);
        resultG.drawString("Round mode", (getWidth() - smallFont.stringWidth("Round mode")) / 2, currentY, Graphics.TOP | Graphics.LEFT);
        currentY = nextLineY(currentY);
        resultG.setColor(255, 255, 255);
        resultG.drawString(roundScoreString, (128 - smallFont.stringWidth(roundScoreString)) / 2, currentY, Graphics.TOP | Graphics.LEFT);
        currentY += 30;
        resultG.setColor(255, 255, 128);
        resultG.drawString("Challenge mode", (getWidth() - smallFont.stringWidth("Challenge mode")) / 2, currentY, Graphics.TOP | Graphics.LEFT);
        currentY = nextLineY(currentY);
        resultG.setColor(255, 255, 255);
        resultG.drawString(challengeScoreString, (128 - smallFont.stringWidth(challengeScoreString)) / 2, currentY, Graphics.TOP | Graphics.LEFT);
        currentY = nextLineY(currentY);
        drawRightSoftKey(resultG, "Back");
    }

    /**
     * instPage selects one of nine text pages, 0..8. The down arrow appears unless this is the
     * last page, and the up arrow unless it is the first.
     */
    public void drawInst(Graphics instG) {
        int textX = 5;
        int currentY = 23;
        instG.setColor(0x99, 0x65, 0x33);
        instG.fillRect(0, 0, sW, sH);
        drawBackground(instG, 3);
        instG.drawImage(bubbleIcon, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
        instG.setFont(smallFont);
        instG.setColor(255, 255, 255);
        instG.drawString("Instructions", (getWidth() - smallFont.stringWidth("Instructions")) / 2, 8, Graphics.TOP | Graphics.LEFT);
        instG.drawLine(0, 18, 176, 18);
        switch (instPage) {
            case 0:
                instG.setColor(255, 255, 128);
                // MIDP treats anchor 0 as TOP | LEFT.
                instG.drawString("Key controles", (getWidth() - smallFont.stringWidth("Key controles")) / 2, currentY, 0);
                instG.setColor(255, 255, 255);
                currentY = nextLineY(currentY);
                instG.drawString("4 & left: Move the", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("launcher left", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("6 & right: Move the", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("launcher right", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("2 & up: Set the ", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("launcher straight", textX, currentY, 0);
                break;
            case 1:
                instG.setColor(255, 255, 128);
                instG.drawString("Key controles", (getWidth() - smallFont.stringWidth("Key controles")) / 2, currentY, 0);
                instG.setColor(255, 255, 255);
                currentY = nextLineY(currentY);
                instG.drawString("5: Launch the bubble", textX, currentY, 0);
                break;
            case 2:
                instG.setColor(255, 255, 128);
                instG.drawString("Game rules", (getWidth() - smallFont.stringWidth("Game rules")) / 2, currentY, 0);
                instG.setColor(255, 255, 255);
                currentY = nextLineY(currentY);
                instG.drawString("Control the launcher", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("left and right and", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("launch the bubbles", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("into the playfield. ", textX, currentY, 0);
                break;
            case 3:
                instG.setColor(255, 255, 128);
                instG.drawString("Game rules", (getWidth() - smallFont.stringWidth("Game rules")) / 2, currentY, 0);
                instG.setColor(255, 255, 255);
                currentY = nextLineY(currentY);
                instG.drawString("And chain together at", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("least three bubbles of", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("the same color to ", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("burst them.", textX, currentY, 0);
                break;
            case 4:
                instG.setColor(255, 255, 128);
                instG.drawString("Game rules", (getWidth() - smallFont.stringWidth("Game rules")) / 2, currentY, 0);
                instG.setColor(255, 255, 255);
                currentY = nextLineY(currentY);
                instG.drawString("After launching a", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("certain number of", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("bubbles, all bubbles in", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("the game field goes", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("down stepwise.", textX, currentY, 0);
                break;
            case 5:
                instG.setColor(255, 255, 128);
                instG.drawString("Game rules", (getWidth() - smallFont.stringWidth("Game rules")) / 2, currentY, 0);
                instG.setColor(255, 255, 255);
                currentY = nextLineY(currentY);
                instG.drawString("The game is over", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("when the bubbles ", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("reach the line above", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("the launcher.", textX, currentY, 0);
                break;
            case 6:
                instG.setColor(255, 255, 128);
                instG.drawString("Game rules", (getWidth() - smallFont.stringWidth("Game rules")) / 2, currentY, 0);
                instG.setColor(255, 255, 255);
                currentY = nextLineY(currentY);
                instG.drawString("In \"Round mode\",", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("when you erase all", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("bubbles in the game", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("field, the round clears.", textX, currentY, 0);
                break;
            case 7:
                instG.setColor(255, 255, 128);
                instG.drawString("Game rules", (getWidth() - smallFont.stringWidth("Game rules")) / 2, currentY, 0);
                instG.setColor(255, 255, 255);
                currentY = nextLineY(currentY);
                instG.drawString("There are total 50", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("rounds, and  you can", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("select a round which", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("you have already", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("reached.", textX, currentY, 0);
                break;
            case 8:
                instG.setColor(255, 255, 128);
                instG.drawString("Game rules", (getWidth() - smallFont.stringWidth("Game rules")) / 2, currentY, 0);
                instG.setColor(255, 255, 255);
                currentY = nextLineY(currentY);
                instG.drawString("In \"Challenge mode\",", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("The number of the", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("colors of bubbles", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("increase depending on", textX, currentY, 0);
                currentY = nextLineY(currentY);
                instG.drawString("the game level.", textX, currentY, 0);
                break;
        }
        if (instPage != 8) {
            instG.drawImage(arrowDownImage, sW / 2, sH - 6, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (instPage != 0) {
            instG.drawImage(arrowUpImage, sW / 2, sH - 14, Graphics.VCENTER | Graphics.HCENTER);
        }
        drawRightSoftKey(instG, "Back");
    }

    /**
     * Line step for the small font: its height plus 2 pixels.
     */
    private int nextLineY(int currentY) {
        return currentY + smallFont.getHeight() + 2;
    }

    /**
     * Advances and draws one frame of the ending on each paint. The message slides up 8 pixels per
     * frame from y 160 to 80, holds for 80 frames and slides off over 80 more; then the ending
     * tune starts and the sixteen credit lines scroll one pixel per frame.
     */
    public void drawEnd(Graphics endGraphics) {
        endGraphics.setColor(51, 101, 204);
        endGraphics.fillRect(0, 0, sW, sH);
        drawBackground(endGraphics, 1);
        endGraphics.setColor(255, 255, 128);
        if (creditsY > 80) {
            endGraphics.drawString("Congratulations!", (sW - smallFont.stringWidth("Congratulations!")) / 2, creditsY, Graphics.BOTTOM | Graphics.LEFT);
            endGraphics.drawImage(popImages[0], (sW - popImages[0].getWidth()) / 2, creditsY + 40, Graphics.BOTTOM | Graphics.LEFT);
            creditsY -= 8;
        } else if (creditsY <= 88 && creditsY > 0) {
            endGraphics.drawString("Congratulations!", (sW - smallFont.stringWidth("Congratulations!")) / 2, 40, Graphics.BOTTOM | Graphics.LEFT);
            endGraphics.drawImage(popImages[0], (sW - popImages[0].getWidth()) / 2, 80, Graphics.BOTTOM | Graphics.LEFT);
            creditsY--;
        } else if (creditsY <= 0 && creditsY > -80) {
            // The text sits 40 pixels above the picture and is dropped once it would go above y 0.
            if (creditsY >= -40) {
                endGraphics.drawString("Congratulations!", (sW - smallFont.stringWidth("Congratulations!")) / 2, creditsY + 40, Graphics.BOTTOM | Graphics.LEFT);
            }
            endGraphics.drawImage(popImages[0], (sW - popImages[0].getWidth()) / 2, creditsY + 80, Graphics.BOTTOM | Graphics.LEFT);
            creditsY--;
        } else if (creditsY == -80) {
            if (soundSetting == 0) {
                playSound(8, 0);
            } else {
                stopSound();
            }
            creditsY--;
        } else {
            // Each credit line moves up one pixel per frame while its baseline is 0 or more, and
            // is drawn once the baseline is 128 or less. When the last line's baseline goes below
            // 0, the closing line and Quit are shown and endReady is set; creditsPos[15] starts at
            // 433, so that takes about 434 frames.
            endGraphics.setColor(255, 255, 255);
            if (creditsPos[0] >= 0) {
                creditsPos[0]--;
                if (creditsPos[0] <= 128) {
                    endGraphics.drawString("Super Puzzle Bobble", (sW - smallFont.stringWidth("Super Puzzle Bobble")) / 2, creditsPos[0], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[1] >= 0) {
                creditsPos[1]--;
                if (creditsPos[1] <= 128) {
                    endGraphics.drawString("Production", (sW - smallFont.stringWidth("Production")) / 2, creditsPos[1], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[2] >= 0) {
                creditsPos[2]--;
                if (creditsPos[2] <= 128) {
                    endGraphics.drawString("Kai Sample", (sW - smallFont.stringWidth("Kai Sample")) / 2, creditsPos[2], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[3] >= 0) {
                creditsPos[3]--;
                if (creditsPos[3] <= 128) {
                    endGraphics.drawString("Program", (sW - smallFont.stringWidth("Program")) / 2, creditsPos[3], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[4] >= 0) {
                creditsPos[4]--;
                if (creditsPos[4] <= 128) {
                    endGraphics.drawString("Lee Sample", (sW - smallFont.stringWidth("Lee Sample")) / 2, creditsPos[4], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[5] >= 0) {
                creditsPos[5]--;
                if (creditsPos[5] <= 128) {
                    endGraphics.drawString("Translation", (sW - smallFont.stringWidth("Translation")) / 2, creditsPos[5], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[6] >= 0) {
                creditsPos[6]--;
                if (creditsPos[6] <= 128) {
                    endGraphics.drawString("Rin Sample", (sW - smallFont.stringWidth("Rin Sample")) / 2, creditsPos[6], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[7] >= 0) {
                creditsPos[7]--;
                if (creditsPos[7] <= 128) {
                    endGraphics.drawString("Mio Sample", (sW - smallFont.stringWidth("Mio Sample")) / 2, creditsPos[7], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[8] >= 0) {
                creditsPos[8]--;
                if (creditsPos[8] <= 128) {
                    endGraphics.drawString("Round design", (sW - smallFont.stringWidth("Round design")) / 2, creditsPos[8], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[9] >= 0) {
                creditsPos[9]--;
                if (creditsPos[9] <= 128) {
                    endGraphics.drawString("Rin Sample", (sW - smallFont.stringWidth("Rin Sample")) / 2, creditsPos[9], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[10] >= 0) {
                creditsPos[10]--;
                if (creditsPos[10] <= 128) {
                    endGraphics.drawString("Mio Sample", (sW - smallFont.stringWidth("Mio Sample")) / 2, creditsPos[10], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[11] >= 0) {
                creditsPos[11]--;
                if (creditsPos[11] <= 128) {
                    endGraphics.drawString("Kai Sample", (sW - smallFont.stringWidth("Kai Sample")) / 2, creditsPos[11], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[12] >= 0) {
                creditsPos[12]--;
                if (creditsPos[12] <= 128) {
                    endGraphics.drawString("Thank you", (sW - smallFont.stringWidth("Thank you")) / 2, creditsPos[12], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[13] >= 0) {
                creditsPos[13]--;
                if (creditsPos[13] <= 128) {
                    endGraphics.drawString("for playing!", (sW - smallFont.stringWidth("for playing!")) / 2, creditsPos[13], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[14] >= 0) {
                creditsPos[14]--;
                if (creditsPos[14] <= 128) {
                    endGraphics.drawString("See you", (sW - smallFont.stringWidth("See you")) / 2, creditsPos[14], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (creditsPos[15] >= 0) {
                creditsPos[15]--;
                if (creditsPos[15] <= 128) {
                    endGraphics.drawString("next game\u2026", (sW - smallFont.stringWidth("next game\u2026")) / 2, creditsPos[15], Graphics.BOTTOM | Graphics.LEFT);
                }
            } else {
                endGraphics.drawString("(c)KESTREL 2004", (sW - smallFont.stringWidth("(c)KESTREL 2004")) / 2, sH / 2, Graphics.BOTTOM | Graphics.LEFT);
                drawRightSoftKey(endGraphics, "Quit");
                if (endReady == 0) {
                    endReady = 1;
                }
            }
        }
    }

    /**
     * Draws s with a one-pixel shadow: first at (x+1, y+1) in the dark shade for colorIndex 1 to
     * 4, then at (x, y) in the light shade. Any other index keeps the current colour for both
     * passes.
     */
    private void drawBigText(String s, Graphics g, int x, int y, int colorIndex) {
        g.setFont(largeFont);
        if (colorIndex == 1) {
            g.setColor(0x22, 0x8b, 0x22);
        } else if (colorIndex == 2) {
            g.setColor(255, 0xa5, 0);
        } else if (colorIndex == 3) {
            g.setColor(0, 0, 255);
        } else if (colorIndex == 4) {
            g.setColor(255, 20, 147);
        }
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        if (colorIndex == 1) {
            g.setColor(0, 255, 0);
        } else if (colorIndex == 2) {
            g.setColor(255, 255, 128);
        } else if (colorIndex == 3) {
            g.setColor(0, 255, 255);
        } else if (colorIndex == 4) {
            g.setColor(255, 192, 203);
        }
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The same shadowed drawing with the small font; colorIndex 3 draws white text over a grey
     * shadow.
     */
    private void drawSmallText(String s, Graphics g, int x, int y, int colorIndex) {
        g.setFont(smallFont);
        if (colorIndex == 1) {
            g.setColor(0x22, 0x8b, 0x22);
        } else if (colorIndex == 2) {
            g.setColor(255, 0xa5, 0);
        } else if (colorIndex == 3) {
            g.setColor(128, 128, 128);
        }
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        if (colorIndex == 1) {
            g.setColor(0, 255, 0);
        } else if (colorIndex == 2) {
            g.setColor(255, 255, 128);
        } else if (colorIndex == 3) {
            g.setColor(255, 255, 255);
        }
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Labels the left soft key in the bottom-left corner, 5 pixels in and one font height plus 2
     * above the bottom edge, with a dark red shadow.
     */
    private void drawLeftSoftKey(Graphics g, String s) {
        g.setFont(smallFont);
        int textHeight = smallFont.getHeight();
        int textY = sH - (textHeight + 2);
        g.setColor(128, 0, 0);
        g.drawString(s, 5 + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 0);
        g.drawString(s, 5, textY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Right-hand counterpart: the label ends 5 pixels from the right edge.
     */
    private void drawRightSoftKey(Graphics g, String s) {
        g.setFont(smallFont);
        int textHeight = smallFont.getHeight();
        int textWidth = smallFont.stringWidth(s);
        int textX = sW - (textWidth + 5);
        int textY = sH - (textHeight + 2);
        g.setColor(128, 0, 0);
        g.drawString(s, textX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 0);
        g.drawString(s, textX, textY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one background image four times, at offsets 0 and 64 in each direction; bgType 0..4
     * picks the image.
     */
    private void drawBackground(Graphics bgG, int bgType) {
        bgG.drawImage(bgImages[bgType], 0, 0, Graphics.TOP | Graphics.LEFT);
        bgG.drawImage(bgImages[bgType], 0, 64, Graphics.TOP | Graphics.LEFT);
        bgG.drawImage(bgImages[bgType], 64, 0, Graphics.TOP | Graphics.LEFT);
        bgG.drawImage(bgImages[bgType], 64, 64, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the screen chosen by screenState, and every branch returns. The game screen is built
     * in order from the background, the board buffer, the logo, the character, the intro text, the
     * aim lines, the HUD and the game-over or clear overlay.
     */
    public void paint(Graphics paintG) {
        paintG.setFont(smallFont);
        if (screenState == ONLOAD) {

            paintG.setColor(0);
            paintG.fillRect(0, 0, sW, sH);
            paintG.setColor(0, 255, 127);
            paintG.drawString("Super", (sW - smallFont.stringWidth("Super")) / 2, 40, Graphics.TOP | Graphics.LEFT);
            paintG.drawString("Puzzle Bobble", (sW - smallFont.stringWidth("Puzzle Bobble")) / 2, 50, Graphics.TOP | Graphics.LEFT);
            paintG.setColor(255, 255, 255);
            paintG.drawString("Now loading...", (sW - smallFont.stringWidth("Now loading...")) / 2, 80, Graphics.TOP | Graphics.LEFT);
            // The first fill is the bar's track; the second shows progress, at most 100 pixels
            // wide.
            paintG.fillRect(14, 114, 100, 5);
            paintG.setColor(255, 20, 147);
            if (loadProgress <= 100) {
                paintG.fillRect(14, 114, loadProgress, 5);
            } else if (loadProgress > 100) {
                paintG.fillRect(14, 114, 100, 5);
            }
            return;
        }
        if (screenState == ONTITLE) {
            paintG.setColor(255, 105, 180);
            paintG.fillRect(0, 0, sW, sH);
            drawBackground(paintG, 0);
            paintG.drawImage(titleImage, (getWidth() - titleImage.getWidth()) / 2, 5, Graphics.TOP | Graphics.LEFT);
            paintG.setColor(255, 255, 128);
            drawSmallText("(c)KESTREL 2004", paintG, (sW - smallFont.stringWidth("(c)KESTREL 2004")) / 2, 100, 3);
            drawLeftSoftKey(paintG, "Menu");
            drawRightSoftKey(paintG, "Exit");
            return;
        }
        if (screenState == ONMENU) {
            drawMenu(paintG);
            return;
        }
        if (screenState == ONROUND) {
            drawSelectRound(paintG);
            return;
        }
        if (screenState == ONSELECT) {
            drawSelectMode(paintG);
            return;
        }
        if (screenState == ONINST) {
            drawInst(paintG);
            return;
        }
        if (screenState == ONABOUT) {
            drawAbout(paintG);
            return;
        }
        if (screenState == ONEND) {
            drawEnd(paintG);
            return;
        }
        if (screenState == ONSCORE) {
            drawResult(paintG);
            return;
        }
        if (screenState == ONGAME) {
            // paint itself moves a fresh board from play state 0 to 1, so firing, which needs
            // state 1, is possible only after the board has been shown once.
            if (playState == 0 || redrawNeeded) {
                if (playState == 0) {
                    playState = 1;
                }
                redrawNeeded = false;
            }
            if (isRoundMode != 0) {
                switch (stageGroup) {
                    case 0:
                        paintG.setColor(255, 51, 153);
                        paintG.fillRect(0, 0, sW, sH);
                        drawBackground(paintG, 0);
                        break;
                    case 1:
                        paintG.setColor(51, 102, 204);
                        paintG.fillRect(0, 0, sW, sH);
                        drawBackground(paintG, 1);
                        break;
                    case 2:
                        paintG.setColor(0, 102, 0);
                        paintG.fillRect(0, 0, sW, sH);
                        drawBackground(paintG, 2);
                        break;
                    case 3:
                        paintG.setColor(0x99, 0x66, 0x33);
                        paintG.fillRect(0, 0, sW, sH);
                        drawBackground(paintG, 3);
                        break;
                    case 4:
                        paintG.setColor(0, 0x99, 0x99);
                        paintG.fillRect(0, 0, sW, sH);
                        drawBackground(paintG, 4);
                        break;
                }
            } else {
                paintG.setColor(255, 0, 0);
                paintG.fillRect(0, 0, sW, sH);
                drawBackground(paintG, 4);
            }
            paintG.drawImage(bufferImage, STGOFX, STGOFY, Graphics.TOP | Graphics.LEFT);
            paintG.drawImage(logoImage, 0 + 6, 6 + 4, Graphics.TOP | Graphics.LEFT);
            // A non-negative play state draws the current character frame and then resets bobFrame
            // to 0, so a frame set by run shows for one paint. Game over shows image 4.
            if (playState >= 0) {
                paintG.drawImage(popImages[bobFrame], 2 + 8, 108 - popImages[bobFrame].getHeight(), Graphics.TOP | Graphics.LEFT);
                if (bobFrame > 0) {
                    bobFrame = 0;
                }
            } else {
                paintG.drawImage(popImages[4], 0 + 8, 108 - popImages[bobFrame].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            // Ready and Go ! are drawn over the board during gState 0 and 1, centred on x 36.
            if (gState == 0) {
                drawBigText("Ready", paintG, 0 + 36 - largeFont.stringWidth("Ready") / 2, 0 + 40, 1);
            } else if (gState == 1) {
                Font readyFont = Font.getFont(64, 1, 16);
                paintG.setFont(readyFont);
                paintG.setColor(0, 0, 255);
                paintG.drawString("Go !", (0 + 36) - readyFont.stringWidth("Go !") / 2 + 1, 0 + 41, Graphics.TOP | Graphics.LEFT);
                paintG.setColor(0, 255, 255);
                paintG.drawString("Go !", 0 + 36 - readyFont.stringWidth("Go !") / 2, 0 + 40, Graphics.TOP | Graphics.LEFT);
            }
            drawMoveBob(paintG);
            drawHud(paintG);
            // Game over offers Retry on the left soft key and Quit on the right, matching
            // keyPressed.
            if (playState == -1) {
                drawGameOver(paintG);
                drawLeftSoftKey(paintG, "Retry");
                drawRightSoftKey(paintG, "Quit");
                return;
            }
            if (playState == ONEND) {
                drawClear(paintG);
                return;
            }
        }
    }

    /**
     * Handles each key according to the current screen. -6 and -7 are the left and right soft
     * keys, matching the labels drawn; -1 to -4 are up, down, left and right; -5 is the centre
     * key; 49 to 54 are the digit keys 1 to 6; game action 8 is Canvas.FIRE.
     */
    protected synchronized void keyPressed(int keyCode) {
        int key = keyCode;
        int gameAction = 0;
        try {
            // getGameAction can throw for a key code the device does not map; the action then
            // stays 0.
            gameAction = getGameAction(key);
        } catch (Exception e) {
        }
        if (screenState == ONTITLE) {
            if (key == -6) {
                menuCursor = 0;
                screenState = ONMENU;
                repaint();
                return;
            }
            if (key == -7) {
                saveData();
                midlet.exitApp();
                return;
            }
            if (key == 49 || gameAction == 8) {
                menuCursor = 0;
                screenState = ONMENU;
                repaint();
                return;
            }
        } else if (screenState == ONGAME) {
            // Soft keys are ignored during gState 4, the wait before the next board. Outside game
            // over, the left key pauses, and pauseStartTime is recorded so Continue can shift the
            // clock.
            if (key == -6 && gState != 4) {
                if (playState == -1) {
                    roundActive = true;
                    restartRound();
                } else {
                    pauseStartTime = System.currentTimeMillis();
                    menuCursor = 0;
                    screenState = ONMENU;
                    stopSound();
                    if (soundSetting == 0) {
                        playSound(4, 0);
                    } else {
                        stopSound();
                    }
                    repaint();
                }
            } else if (key == -7 && gState != 4) {
                if (playState == -1) {
                    showTitle();
                    screenState = ONTITLE;
                    stopSound();
                    if (soundSetting == 0) {
                        playSound(4, 0);
                    } else {
                        stopSound();
                    }
                    repaint();
                } else {
                    pauseStartTime = System.currentTimeMillis();
                    menuCursor = 0;
                    screenState = ONMENU;
                    stopSound();
                    if (soundSetting == 0) {
                        playSound(4, 0);
                    } else {
                        stopSound();
                    }
                }
                repaint();
            } else if (playState == -1 && gameAction == 8) {
                roundActive = true;
                restartRound();
            }
            // Aim and fire keys work only in live play (gState 2). The soft-key branches above do
            // not return, so a key they handle also reaches this check.
            if (gState == 2) {
                if (key == 50 || key == -1) {
                    if (roundActive) {
                        synchronized (this) {
                            fireRequested = true;
                        }
                    }
                } else {
                    // Direction keys only record the key and set keyHeld; run does the turning
                    // until keyReleased clears keyHeld. A second direction key is ignored while
                    // one is held.
                    if (key == -3 || key == -4) {
                        if (roundActive && !keyHeld) {
                            lastKey = key;
                            keyHeld = true;
                        }
                        return;
                    }
                    if (key == 52 || key == 54) {
                        if (roundActive && !keyHeld) {
                            lastKey = key;
                            keyHeld = true;
                        }
                        return;
                    }
                    // A shot starts only from play state 1. The aim is handed to Bobble,
                    // dropCounter counts the shot toward the next ceiling drop, and keyHeld is
                    // cleared so the aim stops turning.
                    if (key == 53 || gameAction == 8) {
                        if (roundActive) {
                            if (playState == 1) {
                                System.gc();
                                keyHeld = false;
                                synchronized (this) {
                                    playState = 2;
                                }
                                Bobble.direction = aimIndex;
                                dropCounter++;
                                if (soundSetting == 0) {
                                    playSound(2, 1);
                                } else {
                                    stopSound();
                                }
                            }
                            return;
                        }
                    }
                }
            }
        } else {
            // Up and down wrap within 0..maxRoundReached: with maxRoundReached 4, pressing up at
            // round index 0 selects 4. Select starts the game in round mode, since the mode screen
            // set pendingMode to 1 before opening this list.
            if (screenState == ONROUND) {
                if (key == -7) {
                    screenState = ONSELECT;
                    repaint();
                }
                if (key == -1) {
                    selectedRound--;
                    if (selectedRound < 0) {
                        selectedRound = maxRoundReached;
                    }
                    repaint();
                    return;
                } else if (key == -2) {
                    selectedRound++;
                    if (selectedRound > maxRoundReached) {
                        selectedRound = 0;
                    }
                    repaint();
                    return;
                } else if (key == -6 || key == -5 || gameAction == 8) {
                    startGame();
                    repaint();
                    return;
                }
                return;
            }
            if (screenState == ONINST) {
                if (key == -1) {
                    instPage--;
                    // instPage stays in 0..8, the nine instruction pages. The left soft key also
                    // pages forward.
                    if (instPage < 0) {
                        instPage = 0;
                    }
                    repaint();
                    return;
                } else if (key == -2) {
                    instPage++;
                    if (instPage > 8) {
                        instPage = 8;
                    }
                    repaint();
                    return;
                } else if (key == -6) {
                    instPage++;
                    if (instPage > 8) {
                        instPage = 8;
                    }
                    repaint();
                    return;
                } else if (key == -7) {
                    screenState = ONMENU;
                    repaint();
                }
                return;
            }
            // The ending accepts only the right soft key, and only once endReady shows the credits
            // have finished. It then returns to the title with no saved game.
            if (screenState == ONEND) {
                if (endReady != 1) {
                    return;
                }
                if (key != -7) {
                    return;
                }
                screenState = ONTITLE;
                gState = 0;
                playState = 0;
                hasSavedGame = false;
                System.gc();
                stopSound();
                if (soundSetting == 0) {
                    playSound(4, 0);
                } else {
                    stopSound();
                }
                repaint();
                return;
            }
            if (screenState == ONSCORE) {
                if (key == -7) {
                    screenState = ONMENU;
                    repaint();
                }
                return;
            }
            if (screenState == ONABOUT) {
                if (key == -7) {
                    screenState = ONMENU;
                    repaint();
                }
                return;
            }
            // Round mode opens the round list first; challenge mode starts at once, with
            // roundIndex taken from selectedRound.
            if (screenState == ONSELECT) {
                if (key == -7) {
                    screenState = ONMENU;
                    repaint();
                }
                if (key == -1) {
                    selectCursor = 0;
                    repaint();
                    return;
                } else if (key == -2) {
                    selectCursor = 1;
                    repaint();
                    return;
                } else if (key == -6 || key == -5 || gameAction == 8) {
                    switch (selectCursor) {
                        case 0:
                            screenState = ONROUND;
                            pendingMode = 1;
                            repaint();
                            return;

                        case 1:
                            pendingMode = 0;
                            startGame();
                            return;
                    }
                }
                return;
            }
            // The right soft key goes back to the title. The cursor stops at 0 and at the last
            // item, which is 5 or 6 depending on hasSavedGame.
            if (screenState == ONMENU) {
                if (key == -7) {
                    screenState = ONTITLE;
                    repaint();
                }
                if (key == -1) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 0;
                    }
                    repaint();
                    return;
                } else if (key == -2) {
                    menuCursor++;
                    if (!hasSavedGame) {
                        if (menuCursor > 5) {
                            menuCursor = 5;
                        }
                    } else if (menuCursor > 6) {
                        menuCursor = 6;
                    }
                    repaint();
                    return;
                } else if (key == -6 || key == -5 || gameAction == 8) {
                    // The two switches hold the same actions; with a saved game each case number
                    // is one higher because Continue takes 0.
                    if (!hasSavedGame) {
                        switch (menuCursor) {
                            case 0:
                                screenState = ONSELECT;
                                repaint();
                                return;

                            case 1:
                                // Toggles sound: switching off stops any tune, and switching on
                                // starts the menu tune.
                                if (soundSetting == 0) {
                                    resetSound();
                                    stopSound();
                                } else {
                                    setSound();
                                    playSound(4, 0);
                                }
                                repaint();
                                return;

                            case 2:
                                screenState = ONSCORE;
                                repaint();
                                return;

                            case 3:
                                screenState = ONINST;
                                instPage = 0;
                                repaint();
                                return;

                            case 4:
                                screenState = ONABOUT;
                                repaint();
                                return;

                            case 5:
                                saveData();
                                midlet.exitApp();
                                return;
                        }
                    } else {
                        switch (menuCursor) {
                            case 0:
                                // Continue returns to the game and adds the time spent in the menu
                                // to roundStartTime: a 5000 ms pause moves the start 5000 ms
                                // later, so the clock resumes where it stopped. After the final
                                // clear it reopens the ending instead.
                                if (roundCleared != 1) {
                                    screenState = ONGAME;
                                    pausedTime = System.currentTimeMillis() - pauseStartTime;
                                    roundStartTime += pausedTime;
                                    resumeGame();
                                } else {
                                    stopSound();
                                    if (soundSetting == 0) {
                                        playSound(8, 0);
                                    } else {
                                        stopSound();
                                    }
                                    screenState = ONEND;
                                }
                                repaint();
                                return;

                            case 1:
                                screenState = ONSELECT;
                                repaint();
                                return;

                            case 2:
                                if (soundSetting == 0) {
                                    resetSound();
                                    stopSound();
                                } else {
                                    setSound();
                                    playSound(4, 0);
                                }
                                repaint();
                                return;

                            case 3:
                                screenState = ONSCORE;
                                repaint();
                                return;

                            case 4:
                                screenState = ONINST;
                                instPage = 0;
                                repaint();
                                return;

                            case 5:
                                screenState = ONABOUT;
                                repaint();
                                return;

                            case 6:
                                saveData();
                                midlet.exitApp();
                                return;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Releasing any direction key clears keyHeld, which stops run from turning the launcher.
     */
    protected synchronized void keyReleased(int keyCode) {
        int key = keyCode;
        try {
            getGameAction(key);
        } catch (Exception E) {
        }
        if (key == 52 || key == -4 || key == 54 || key == -3) {
            keyHeld = false;
        }
    }

    /**
     * Repeat events are not acted on; held keys work through keyHeld instead.
     */
    protected synchronized void keyRepeated(int keyCode) {
        int key = keyCode;
        try {
            getGameAction(key);
        } catch (Exception E) {
        }
    }

    /**
     * When the canvas is hidden during play, during the ending or during the gState 4 wait, the
     * game drops to the menu. In play, the pause start is recorded, and Continue is offered unless
     * the round was lost. Sound stops and progress is saved on every call.
     */
    protected void hideNotify() {
        if (screenState == ONGAME || screenState == ONEND || gState == 4) {
            if (screenState == ONGAME) {
                pauseStartTime = System.currentTimeMillis();
                if (playState != -1) {
                    hasSavedGame = true;
                } else {
                    hasSavedGame = false;
                }
            }
            screenState = ONMENU;
            menuCursor = 0;
        }
        stopSound();
        saveData();
    }

    /**
     * Restores sound for the current screen, then repaints through resumeGame. In play only the
     * game-over tune restarts.
     */
    protected void showNotify() {
        if (screenState == ONGAME && !justStarted) {
            justStarted = false;
        }
        if (soundSetting == 0) {
            if (screenState == ONGAME) {
                if (playState == -1) {
                    playSound(6, 0);
                } else {
                    stopSound();
                }
            } else if (screenState < ONTITLE || screenState > ONSCORE) {
                if (screenState == ONEND) {
                    playSound(8, 0);
                }
            } else {
                playSound(4, 0);
            }
        } else {
            stopSound();
        }
        resumeGame();
    }

    /**
     * Commits the chosen mode and round, then starts a new board on the game screen at the Ready
     * phase.
     */
    private void startGame() {
        stopSound();
        isRoundMode = pendingMode;
        roundIndex = selectedRound;
        stageGroup = roundIndex / 10;
        startRound(highScore, soundSetting);
        justStarted = true;
        screenState = ONGAME;
        gState = 0;
        repaint();
    }

    /**
     * Starts the next board without changing mode or screen. run calls it while playState is still
     * ONEND, so startRound keeps the score.
     */
    private void nextRound() {
        stopSound();
        stageGroup = roundIndex / 10;
        startRound(highScore, soundSetting);
        justStarted = true;
        gState = 0;
        repaint();
    }

    /**
     * Setting playState to 0 before startRound makes a retry start from a zero score, unlike
     * nextRound.
     */
    private void restartRound() {
        stopSound();
        playState = 0;
        gState = 0;
        startRound(highScore, soundSetting);
        justStarted = true;
        screenState = ONGAME;
        stageGroup = roundIndex / 10;
        repaint();
    }

    /**
     * On the game screen, marks the board live again and forces a redraw; on any other screen it
     * only repaints.
     */
    public void resumeGame() {
        if (screenState == ONGAME) {
            stopSound();
            redrawNeeded = true;
            roundActive = true;
            stageGroup = roundIndex / 10;
        }
        repaint();
        try {
            serviceRepaints();
        } catch (Exception E) {
        }
    }

    // saved progress: high scores, current and highest round, sound setting
    private void loadRecords() {
        if (recordStore != null) {
            try {
                // An empty store gets one record of zeros, four ints and one byte (17 bytes),
                // which becomes record 1, and the fields keep their zero values. Otherwise record
                // 1 is read back in the order saveData writes it.
                if (recordStore.getNumRecords() == 0) {
                    ByteArrayOutputStream byteArrayOStream = new ByteArrayOutputStream();
                    DataOutputStream outputStream = new DataOutputStream(byteArrayOStream);
                    try {
                        outputStream.writeInt(0);
                        outputStream.writeInt(0);
                        outputStream.writeInt(0);
                        outputStream.writeInt(0);
                        outputStream.writeByte(0);
                    } catch (IOException iE) {
                    }
                    byte[] data = byteArrayOStream.toByteArray();
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    byte[] data = recordStore.getRecord(1);
                    if (data != null) {
                        ByteArrayInputStream byteArrayIStream = new ByteArrayInputStream(data);
                        DataInputStream inputStream = new DataInputStream(byteArrayIStream);
                        highScore = inputStream.readInt();
                        bestChallengeScore = inputStream.readInt();
                        roundIndex = inputStream.readInt();
                        maxRoundReached = inputStream.readInt();
                        soundSetting = inputStream.readByte();
                    } else {
                        highScore = 0;
                        bestChallengeScore = 0;
                        roundIndex = 0;
                        maxRoundReached = 0;
                        soundSetting = 0;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public void saveData() {
        if (recordStore != null) {
            // Both round indexes are clamped to 49, the last of fifty rounds, before writing.
            if (roundIndex > 49) {
                roundIndex = 49;
            }
            if (maxRoundReached > 49) {
                maxRoundReached = 49;
            }
            ByteArrayOutputStream byteArrayOStream = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(byteArrayOStream);
            try {
                outputStream.writeInt(highScore);
                outputStream.writeInt(bestChallengeScore);
                outputStream.writeInt(roundIndex);
                outputStream.writeInt(maxRoundReached);
                outputStream.writeByte(soundSetting);
            } catch (IOException iE) {
            }
            byte[] data = byteArrayOStream.toByteArray();
            try {
                // Overwrites record 1 in place. The layout must match loadRecords: highScore,
                // bestChallengeScore, roundIndex and maxRoundReached as ints, then the sound byte.
                recordStore.setRecord(1, data, 0, data.length);
            } catch (RecordStoreException rsE) {
            }
        }

    }

    // sounds
    private void playSound(int index, int loop) {
        if (sounds != null) {
            try {
                if (soundSetting == 0) {
                    // A sound that is already playing is not restarted, so calling this on each
                    // screen change leaves a running tune alone. With sound off, the call stops
                    // every sound instead.
                    if (sounds[index].getState() != Sound.SOUND_PLAYING) {
                        sounds[index].play(loop);
                    }
                } else {
                    stopSound();
                }
            } catch (Exception sE) {
            }
        }
    }

    /**
     * Stops each sound that reports itself as playing; null entries left by a failed load are
     * skipped.
     */
    public void stopSound() {
        for (int i = 0; i < 9; i++) {
            if (sounds[i] != null && sounds[i].getState() == Sound.SOUND_PLAYING) {
                sounds[i].stop();
            }
        }

    }

}
