/*
 * Runs a tile-puzzle game on a full-screen canvas: a 16×10 grid held in the static terrain, cells
 * and overlay arrays, a player walked along a wave-propagated distance map, and a cursor that
 * applies inventory items to grid cells. One thread started by startThread drives run() about
 * every 75 ms and branches on gameState between the title, menu, menu-wait, play and end states.
 * paint() reads the same fields to draw each frame, while keyPressed and keyReleased only set
 * lastKey, keyHeld and the hold flags for run() to consume. In play, run() advances fuses and
 * explosion effects, moves the cursor and camera, applies item use and then calls stepPlayer; any
 * change to mirrors, gorgulias or bombs is followed by rebuildOverlay, which recomputes the beam
 * map the player must avoid. Heavy resources load on the first title tick, and level progress plus
 * three flags persist in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BombCanvas extends FullCanvas implements Runnable {
    /**
     * Ticks left before the title leaves on its own; run() decrements it once per title tick and
     * moves on when it reaches 0, so about 100 frames of roughly 75 ms.
     */
    int titleCountdown = 100;
    /**
     * Set to 20 when the dying animation takes its first step; while above 0 it counts down once
     * per play tick and on reaching 0 switches to MODE_END, so the death shows for about 20
     * frames.
     */
    int pauseTimer = 0;
    /**
     * Frame counter of MODE_END: values 0..3 draw spaced black lines shifted by this value, later
     * values a black screen with texts[20]; at 30, or on any key, run() returns to the main menu
     * and resets it.
     */
    int fadeFrame = 0;
    /**
     * Three flags persisted as record 2 by persistSave; index 2 gates the one-time item hint
     * screens in stepPlayer.
     */
    static boolean[] soundFlags = { true, true, true };
    /**
     * Set on the title by #, * and 0 respectively; if all three were seen before another key or
     * the countdown leaves the title, codeEntered is set, and initProgress then marks every level
     * completed.
     */
    boolean sawCodeA = false;
    boolean sawCodeB = false;
    boolean sawCodeC = false;
    boolean codeEntered = false;
    /**
     * Localized strings indexed by key id, grown by loadStrings to the largest id of the chosen
     * language block; paint reads texts[20] on the end screen.
     */
    static String[] texts = new String[0];
    /**
     * Track the four direction codes -3, -4, -1 and -2 handled in keyPressed; keyReleased clears
     * keyHeld only when all four are up.
     */
    boolean holdLeft = false;
    boolean holdRight = false;
    boolean holdUp = false;
    boolean holdDown = false;
    Fleep midlet = null;
    /**
     * Loop condition of run(); set by startThread and cleared when the menu returns 999.
     */
    boolean running;
    /**
     * True from any key press until a release leaves no direction key held; run() treats it as a
     * key being down and reads lastKey to know which.
     */
    boolean keyHeld;
    int lastKey;
    TileBackground stageView = null;
    static MenuScreen menu = null;
    public static SoundManager sound = new SoundManager();
    /**
     * gameState values: run() and paint() both branch on them, and MODE_MENU_WAIT is a one-shot
     * 400 ms delay that then falls into MODE_MENU.
     */
    static final int MODE_TITLE = 0, MODE_PLAY = 1, MODE_MENU = 2, MODE_MENU_WAIT = 3, MODE_END = 4;
    /**
     * Size of levelStates and of the record persistSave writes; when levelNo reaches it after a
     * completed level, the final screen is shown instead of loading another level.
     */
    static final int MAX_LEVELS = 50;
    static int gameState;
    static boolean soundPending;
    boolean pushing = false;
    Image plate = null;
    FrameSprite wall = null;
    FrameSprite mirror = null;
    FrameSprite hotPlace = null;
    /**
     * Frame of the hot-place and diamond sprites, cycling 0..3 once every fourth tick.
     */
    int hotFrame;
    FrameSprite bomb = null;
    FrameSprite fuse = null;
    FrameSprite gorgulia = null;
    // Смещения спрайта горгульи для каждого из 4 направлений (x, y).
    byte[] gorguliaOffsets = new byte[] { -6, -6, -4, -6, -4, -6, 0, -6 };
    // Порядок поворота горгульи.
    byte[] gorguliaTurnOrder = new byte[] { 1, 0, 2, 3 };
    FrameSprite air = null;
    /**
     * Shared animation phase 0..3, advanced every eighth tick; air sprites draw frame
     * tmp*3+animFrame and reuse frame 1 when it is 3, so the three-frame strip plays 0,1,2,1.
     */
    int animFrame;
    // Смещения спрайта воздуха для каждого из 4 направлений (x, y).
    byte[] airOffsets = new byte[] { -5, -4, -5, -5, -5, -4, -5, -5 };
    // Порядок поворота воздуха.
    byte[] airTurnOrder = new byte[] { 2, 1, 0, 3 };
    FrameSprite diamond = null;
    FrameSprite items = null;
    FrameSprite[] lasers = new FrameSprite[5];
    /**
     * Pixel (x, y) offsets for the five laser sprites, one pair per overlay value 1..5 at index
     * 2*(value-1).
     */
    byte[] laserOffsets = new byte[] { 7, 0, 0, 2, 0, 0, 0, 2, 7, 2 };
    int laserFrame;
    FrameSprite dust = null;
    /**
     * Play tick counter wrapping 0..127; its low bits pace effect updates (every 8th tick) and
     * sprite blinking (every 4th).
     */
    int tick;
    // Позиция игрока в пикселях.
    int pixelX;
    /**
     * Start positions are stored as col*16-1 and row*16-15, so a cell-aligned player has pixelX+1
     * and pixelY-17 divisible by 16, the tests stepPlayer uses to end a step.
     */
    int pixelY;
    /**
     * Vertical sprite offset in the flying and landing poses; negative values lift the sprite
     * above its shadow, and landing resets it to 0.
     */
    int jumpY;
    /**
     * Cell under the sprite, recomputed as (pixelX+9)>>4 and (pixelY+27)>>4 while moving; pixelX
     * 31 and pixelY 17 give column 2, row 2.
     */
    int headRow;
    int headCol;
    /**
     * Logical cell of the player, set to the destination as soon as a step starts, so hazard
     * checks and item use target the cell being entered rather than the one the sprite still
     * shows.
     */
    int playerCol;
    int playerRow;
    // Текущая анимация игрока (0..7 — направления, 8..11 — особые).
    int stance = 0;
    /**
     * Frame index within the current stance's horizontal strip; paint shifts the strip left by
     * animStep*width so the clip shows this frame.
     */
    int animStep;
    boolean moving; // движение между клетками
    /**
     * In the idle pose, set after landing so arriving on a hot place does not relaunch the flight;
     * in the flying pose, true while drifting one cell in dir.
     */
    boolean sliding;
    /**
     * Set to 1 in flight when air pushes at the current cell, keeping sliding on for the next
     * drift; at zero the player hovers.
     */
    int turnDelay;
    /**
     * Set when the player settles on a cell; the next idle check consumes it to react once to that
     * cell's item, tile or beam.
     */
    boolean needStep;
    /**
     * Direction index 0..7 into dirDelta for the current walking step or flight drift.
     */
    int dir;
    static byte[] distance = new byte[160]; // карта поиска пути (125 = игрок, 126 = свободно, 127 = препятствие)
    byte[] neighborOffsets = new byte[] { -16, -15, 1, 17, 16, 15, -1, -17 }; // N,NE,E,SE,S,SW,W,NW
    // 8 направлений (N, NE, E, SE, S, SW, W, NW), dx,dy пар по 2.
    byte[] dirDelta = new byte[] { 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1 };
    static byte[] rawData = new byte[10970]; // содержимое Fleep.dat: PNG-кадры игрока для createImage.
    Image[][] frames = new Image[2][13]; // первый индекс — обычный/перекрашенный набор, второй — анимация.
    // Смещение каждого PNG в Fleep.dat.
    short[] frameOffsets = new short[] { 0, 730, 1501, 2304, 3106, 3958, 4770, 5578, 6342, 7041, 8473, 9796 };
    // Длина каждого PNG в байтах.
    short[] frameLengths = new short[] { 730, 771, 803, 802, 852, 812, 808, 764, 699, 1432, 1323, 1174 };
    byte[] stanceWidth = new byte[] { 19, 19, 19, 19, 19, 19, 19, 19, 20, 28, 19, 21 }; // ширина кадра каждой анимации в пикселях.
    boolean[] ready = new boolean[12];
    // === Быстрые константы состояния игрока ===
    int playState;
    /**
     * playState values: poseIdle also covers walking; poseDying leads to MODE_END through
     * pauseTimer; poseTrapped (tile 45) is left only through poseFreeing when an item or a beam
     * acts on it; poseFlying and poseLanding make up the hot-place jump.
     */
    final int poseIdle = 0, poseDying = 1, poseTrapped = 2, poseFreeing = 3, poseFlying = 4, poseLanding = 5;
    /**
     * carrying works as a one-hit guard: when the checkTile test finds a beam under the player, a
     * set carrying is cleared instead of starting poseDying. onHazard records that the current
     * cell's beam was already handled, so the test does not repeat until a beam-free cell clears
     * it.
     */
    boolean carrying, checkTile, onHazard;
    /**
     * Selects frames[carryState]: 0 the original palette, 1 the recolored one; always changed
     * together with carrying.
     */
    int carryState;
    FrameSprite shadow = null;
    /**
     * Ticks spent standing still; at 50 the player turns to stance 4, and past 100 an idle fidget
     * in stance 11 plays until 130.
     */
    short idleTimer;
    /**
     * 100 means no fidget chosen yet; otherwise 0..2 selects which frames of stance 11 the fidget
     * shows.
     */
    byte idleChoice;
    /**
     * Up to 30 running effects, kept packed at indices 0..fxCount-1: pixel position, age (also the
     * explosion frame), grid cell, and whether it is a bomb blast that damages neighbours.
     */
    short[] fxX, fxY, fxAge, fxCell;
    boolean[] fxBlasting;
    int fxCount;
    FrameSprite explosion = null;
    /**
     * Cells, read as unsigned bytes, of lit bombs whose cells[] value serves as a fuse timer
     * counting up past 86; the first pendingCount entries are live and removal swaps in the last
     * one.
     */
    byte[] pendingBlasts;
    int pendingCount;
    /**
     * Per hint group (itemKind value 0..7), whether its hint screen was already shown; cleared
     * only in loadResources.
     */
    boolean[] pickedUp;
    /**
     * Maps an item kind (picked-up cell value minus 14) to its hint group; the first pickup in a
     * group shows menu screen 6 plus the group.
     */
    byte[] itemKind;
    /**
     * Level terrain, 160 bytes read from the level file; 45 traps the player, 46 completes the
     * level, and values above 46 are walls drawn with wall frame value-47.
     */
    static byte[] terrain = new byte[160];
    static byte[] cells = new byte[160]; // активное содержимое поля (объекты)
    /**
     * Beam map written by rebuildOverlay: 0 none, 1 vertical, 2 horizontal, 3 both, 4 and 5 on
     * mirror cells a beam turns on; any nonzero value harms the player and draws lasers[value-1].
     */
    static byte[] overlay = new byte[160];
    int camX, camY, levelIndex, loadPhase;
    FrameSprite digits = null;
    /**
     * Requests one full repaint of the item plate; paint clears it after drawing, and hudStart and
     * hudEnd are set alongside it.
     */
    boolean redrawHud;
    int hudStart, hudEnd;
    // Индексы элементов для панели предметов:
    byte[] slotKind; // тип предмета в слоте
    byte[] slotCount; // сколько осталось каждого.
    /**
     * Edge trigger for action keys: set only in play ticks with no key held and cleared when an
     * action runs, so holding a key performs it once.
     */
    static boolean canAct;
    FrameSprite cursor = null;
    /**
     * Cursor top-left in screen pixels, clamped to 0..162 and 0..194 while keys move it; y above
     * 154 with x below 164 lies over the item plate.
     */
    static int cursorX, cursorY;
    /**
     * Cursor pixels per tick; grows by one, up to 8, each time holdTicks exceeds it, and drops
     * back to 1 when keys are released.
     */
    int cursorFrame, moveSpeed;
    int holdTicks, selectedSlot;
    /**
     * Seven color pairs for recolorSprite: palOrig[j] becomes palTarget[j] in the PNG palettes, or
     * the reverse.
     */
    int[] palOrig;
    int[] palTarget;
    /**
     * Standard CRC-32 lookup table for the reflected polynomial 0xEDB88320, filled by
     * initCrcTable; recolorSprite needs it filled before loadFrames runs.
     */
    long[] crcTable;
    int[] colRange;
    int levelNo;
    byte[] levelStates; // 0 = locked, 1 = playable, 2 = completed.
    long frameTime;
    boolean titleLoaded;
    int flashTimer;
    /**
     * Scratch fields shared across routines: canStep, markNeighbor, computeDistances and
     * stepPlayer exchange cell, neighbor, minDist, wave and found through these instead of
     * parameters, so the order of calls matters.
     */
    int cell, neighbor, subTick, minDist, wave;
    boolean found;
    int cursorTileCol, cursorTileRow, colIdx, rowIdx;
    int drawX, drawY, screenCol, screenRow, subX, subY;
    int originCol, originRow, cellVal, cellAt;
    int tmp, spriteX, spriteY, cellIdx, rowBase;
    /**
     * painting drops reentrant paint calls; headDrawn marks that the player's row was drawn.
     */
    boolean headDrawn, painting;
    int tmpKind, cellX, cellY;
    /**
     * Set by hideNotify; while true, run() loops without updating, drawing or sleeping.
     */
    static volatile boolean paused = false;

    /**
     * Allocates buffers and tables, sets default progress and loads the stored one, creates the
     * stage view and loads the title image; sprites, frames and strings wait for the first title
     * tick in run().
     */
    public BombCanvas(Fleep m) {
        carryState = 0;
        shadow = null;
        idleChoice = 100;
        fxX = new short[30];
        fxY = new short[30];
        fxAge = new short[30];
        fxCell = new short[30];
        fxBlasting = new boolean[30];
        explosion = null;
        pendingBlasts = new byte[50];
        pickedUp = new boolean[8];
        itemKind = new byte[] { 0, 0, 0, 1, 1, 2, 3, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7 };
        levelIndex = 1;
        loadPhase = 0;
        digits = null;
        slotKind = new byte[8];
        slotCount = new byte[8];
        cursor = null;
        moveSpeed = 1;
        holdTicks = 0;
        palOrig = new int[] {
            0, 0xB20101, 0xFF8919, 0xFFD200, 0x7E0000, 0xFF0000, 0xFFFF00
        };
        palTarget = new int[] {
            100, 0x137B2, 0x19ABFF, 0xB4FF, 0xF7E, 0x66FF, 0xFFFC
        };
        crcTable = new long[256];
        colRange = new int[2];
        levelNo = 0;
        levelStates = new byte[MAX_LEVELS];
        titleLoaded = false;
        flashTimer = 0;
        subTick = 0;
        found = false;
        painting = false;
        setFullScreenMode(true);
        midlet = m;
        initProgress();
        // Runs after initProgress, so stored records, when present, replace the default unlocks.
        persistSave(true);
        stageView = new TileBackground();

        try {
            stageView.waveImage = Image.createImage("/Title.png");
        } catch (IOException e) {
        }
        gameState = MODE_TITLE;
    }

    /**
     * The new thread owns all game updates from here on; running must be true before it starts or
     * run() exits at once.
     */
    public void startThread() {
        Thread t = new Thread(this);
        running = true;
        keyHeld = false;
        t.start();
    }

    /**
     * Runs once, from the first title tick guarded by titleLoaded. Resets hint flags, creates the
     * menu and fills crcTable before loadFrames needs it; an exception anywhere in the resource
     * block skips the rest of that block silently, but strings still load.
     */
    public void loadResources() {
        repaint();
        sound.request(0);
        for (int i = 0; i < 8; i++) {
            pickedUp[i] = false;
        }
        for (int i = 0; i < 12; i++) {
            ready[i] = true;
        }
        try {
            menu = new MenuScreen(this);
            menu.canvas = this;
            initCrcTable();
            plate = Image.createImage("/plate.png");
            // Все спрайты читаются по очереди из одного потока bin.dat.
            InputStream in = getClass().getResourceAsStream("/bin.dat");
            // Each FrameSprite reads its data from where the previous one stopped in the shared
            // stream, so this order has to match the layout of bin.dat.
            digits = new FrameSprite("/Digits", in);
            cursor = new FrameSprite("/Cursor", in);
            wall = new FrameSprite("/Wall", in);
            mirror = new FrameSprite("/Mirror", in);
            hotPlace = new FrameSprite("/hot_place", in);
            bomb = new FrameSprite("/Bomb", in);
            gorgulia = new FrameSprite("/Gorgulia", in);
            air = new FrameSprite("/Air", in);
            diamond = new FrameSprite("/Diamond", in);
            items = new FrameSprite("/Items", in);
            lasers[0] = new FrameSprite("/Laser1", in);
            lasers[1] = new FrameSprite("/Laser2", in);
            lasers[2] = new FrameSprite("/Laser3", in);
            lasers[3] = new FrameSprite("/Laser4", in);
            lasers[4] = new FrameSprite("/Laser5", in);
            dust = new FrameSprite("/Dust", in);
            explosion = new FrameSprite("/Expl", in);
            fuse = new FrameSprite("/Fitil", in);
            shadow = new FrameSprite("/Shadow", in);
            in.close();
            in = null;

            System.gc();

            // Читаем весь Fleep.dat одним вызовом; кадры игрока потом создаются прямо из rawData.
            InputStream in2 = getClass().getResourceAsStream("/Fleep.dat");
            // rawData is exactly 10970 bytes, the last frameOffsets entry plus its length (9796 +
            // 1174); the frame table is contiguous, each offset being the previous offset plus its
            // length.
            new DataInputStream(in2).readFully(rawData);
            in2.close();
            in2 = null;

            // Must follow initCrcTable, because the second pass rewrites palette CRCs.
            loadFrames();
            System.gc();
            stageView.loadTiles("/Floor", true);
            System.gc();
        } catch (Exception e) {
        }
        loadStrings();
        System.gc();
        try {
            // Blocks the game thread for one second after loading.
            Thread.sleep(1000);
        } catch (Exception ex) {
        }
    }

    // Reset для новой игры или новой попытки: обнуляет состояние игрока, грузит уровень levelNo, центрирует камеру.
    public void resetLevel() {
        // Runs at each level start or retry (menu result 10) and after a completed level. Clears
        // inventory, player pose and effect queues first, because the level reader below only
        // writes object cells and the player start.
        holdLeft = false;
        holdRight = false;
        holdUp = false;
        holdDown = false;
        for (int i = 0; i < 8; i++) {
            slotKind[i] = 0;
            slotCount[i] = 0;
        }
        idleTimer = 0;
        pauseTimer = 0;
        idleChoice = 100;
        pushing = false;
        canAct = false;
        stance = 1;
        animStep = 0;
        moving = false;
        needStep = false;
        sliding = false;
        turnDelay = 0;
        found = false;
        onHazard = false;
        carrying = false;
        carryState = 0;
        playState = poseIdle;
        System.gc();
        setStance(4);
        redrawHud = true;
        hudStart = 0;
        hudEnd = 8;
        selectedSlot = 0;
        fxCount = 0;
        pendingCount = 0;
        // distance goes back to 127 (blocked) so no path from the previous level or attempt
        // survives.
        for (int i = 0; i < 160; i++) {
            cells[i] = overlay[i] = 0;
            distance[i] = 127;
        }
        try {
            // Ten levels per file: levelNo 23 opens /L2.bin, skips 6 bytes to its 2-byte
            // little-endian entry, then skips the number of bytes that entry holds.
            int hi = levelNo / 10, lo = levelNo % 10;
            InputStream in = getClass().getResourceAsStream("/L" + hi + ".bin");
            in.skip(lo * 2);
            in.skip(in.read() + (in.read() << 8));
            // 160 terrain bytes follow, then object groups: a type byte (0 ends the list), a
            // count, and that many cell positions.
            new DataInputStream(in).readFully(terrain);
            stageView.buildTileMap();
            byte[] hdr = new byte[1];
            in.read(hdr);
            while (hdr[0] != 0) {
                byte type = hdr[0];
                in.read(hdr);
                byte count = hdr[0];
                for (int i = 0; i < count; i++) {
                    in.read(hdr);
                    int pos = hdr[0];
                    // Positions above 127 arrive as negative bytes; byte -100 (0x9C) becomes 28 +
                    // 128 = 156.
                    if (hdr[0] < 0) pos = (hdr[0] & 0x7f) + 128;
                    // Type 14 is not stored in cells: it gives the player's start cell, converted
                    // to pixels as col*16-1 and row*16-15.
                    if (type != 14) cells[pos] = type;
                    else {
                        pixelX = pos & 0xf;
                        pixelY = pos >> 4;
                        headCol = pixelX;
                        headRow = pixelY;
                        playerCol = pixelX;
                        playerRow = pixelY;
                        pixelX *= 16;
                        pixelX--;
                        pixelY *= 16;
                        pixelY -= 15;
                    }
                }
                in.read(hdr);
            }
            in.close();
            in = null;
            System.gc();
            canAct = false;
        } catch (Exception ignored) {
        }
        tick = 0;
        // The cursor centre (89, 105) lies inside the scroll dead zones 78..98 and 94..114, so the
        // camera does not move on the first play tick.
        cursorX = 82;
        cursorY = 98;
        levelIndex = 1;
        loadPhase = 0;
        moveSpeed = 1;
        holdTicks = 0;
        // Horizontal view start from the player's x: pixelX 143 gives (143>>3)-11 = 6, clamped to
        // 0..8.
        int sx = (pixelX >> 3) - 11;
        if (sx < 0) sx = 0;
        if (sx > 8) sx = 8;
        stageView.setView(sx, 1);
        if (pixelX < 16) for (int i = 0; i < 16; i++) stageView.scrollLeft();
        for (int i = 0; i < 16; i++) stageView.scrollUp();
        // Beams, and bombs they light, must match the freshly loaded cells before the first play
        // tick.
        rebuildOverlay();
    }

    /**
     * Each pass updates the current gameState, then plays requested sounds, repaints synchronously
     * and sleeps to fill about 75 ms, or 10 ms if the frame ran long; every continue skips that
     * tail after a state change.
     */
    public void run() {
        while (running) {
            // Пауза из hideNotify()
            if (paused) continue;
            long t0 = System.currentTimeMillis(), t1;
            if (gameState == MODE_PLAY) {
                // Death countdown started at 20 by the dying animation.
                if (pauseTimer > 0) if (--pauseTimer == 0) {
                    keyHeld = false;
                    gameState = MODE_END;
                    continue;
                }
                // Fuse timers: each lit bomb's cell value rises by one per tick; past 86 the entry
                // is removed by swapping in the last one (i-- re-checks that slot), the cell
                // becomes 0 and a blasting effect starts. Lit at 32 that takes 55 ticks, from a
                // chain (80) 7, from kind 16 (82) 5.
                for (int i = 0; i < pendingCount; i++) {
                    int idx = pendingBlasts[i] & 0xff;
                    int timer = cells[idx];
                    if (++timer > 86) {
                        pendingCount--;
                        if (pendingCount > 0) if (i < pendingCount) {
                            pendingBlasts[i] = pendingBlasts[pendingCount];
                            i--;
                        }
                        timer = 0;
                        addFx(idx, 0, true);
                    }
                    cells[idx] = (byte) timer;
                }
                if (tick < 127) tick++;
                else tick = 0;
                if (flashTimer > 0) flashTimer--;
                // Каждый 8-й тик обновляем эффекты взрывов.
                if ((tick & 7) == 0) {
                    boolean anyDone = false;
                    // Effects age by one per update and are removed once past age 4, shifting
                    // later entries down; a non-blasting effect (a destroyed object) leaves dust
                    // (31) in its cell, while a blast leaves the cell at 0.
                    for (int i = 0; i < fxCount; i++) {
                        int age = fxAge[i];
                        boolean blasting = fxBlasting[i];
                        short idx = fxCell[i];
                        if (++age > 4) {
                            if (!blasting) cells[idx] = 0x1F;
                            for (int j = i; j < fxCount; j++) {
                                fxAge[j] = fxAge[j + 1];
                                fxX[j] = fxX[j + 1];
                                fxY[j] = fxY[j + 1];
                                fxCell[j] = fxCell[j + 1];
                                fxBlasting[j] = fxBlasting[j + 1];
                            }
                            fxCount--;
                            i--;
                            anyDone = true;
                        } else {
                            // A blast damages on its first update only (age 1): the eight
                            // neighbours go through blastCell with column and row guards so edge
                            // cells do not wrap, and a player in the 3×3 area dies, even with
                            // carrying set, unless flying, landing or already dying.
                            if (age == 1 && blasting) {
                                sound.request(2);
                                sound.vibrate(50, 500);
                                int col = idx & 0xf, row = idx >> 4;
                                if (row > 0) {
                                    if (col > 0) blastCell(idx - 17);
                                    blastCell(idx - 16);
                                    if (col < 15) blastCell(idx - 15);
                                }
                                if (row < 9) {
                                    if (col < 15) blastCell(idx + 17);
                                    blastCell(idx + 16);
                                    if (col > 0) blastCell(idx + 15);
                                }
                                if (col < 15) blastCell(idx + 1);
                                if (col > 0) blastCell(idx - 1);
                                if (playState == poseIdle || playState == poseTrapped || playState == poseFreeing) {
                                    if (headCol >= col - 1) if (headCol <= col + 1) if (headRow >= row - 1) if (headRow <= row + 1) {
                                        playState = poseDying;
                                        carrying = false;
                                        carryState = 0;
                                        setStance(10);
                                        found = false;
                                    }
                                }
                            }
                            fxAge[i] = (short) age;
                        }
                    }
                    if (anyDone) rebuildOverlay();
                }
                // Every fourth tick: hot-place frame 0..3, laser frame 0..2 and the cursor and
                // fuse blink toggle.
                if ((tick & 3) == 0) {
                    if (hotFrame >= 3) hotFrame = 0;
                    else hotFrame++;
                    if (laserFrame >= 2) laserFrame = 0;
                    else laserFrame++;
                    cursorFrame = 1 - cursorFrame;
                }
                if ((tick & 7) == 0) {
                    if (animFrame < 3) animFrame++;
                    else animFrame = 0;
                }
                // While the cursor overlaps the plate, the plate is repainted; hudStart..hudEnd
                // cover the boxes around it, e.g. cursorX 100 gives (76>>4)-1 = 3 to 6.
                if (cursorY > 144) {
                    if (!redrawHud) {
                        hudStart = ((cursorX - 24) >> 4) - 1;
                        hudEnd = hudStart + 3;
                        if (hudEnd > 8) hudEnd = 8;
                        if (hudStart < 0) hudStart = 0;
                        redrawHud = true;
                    }
                }
                if (keyHeld) {
                    // These two codes open the level menu during play; canAct limits it to once
                    // per press.
                    if (lastKey == -7 || lastKey == -6) {
                        if (canAct) {
                            menu.screenId = 10;
                            menu.showScreen(menu.levelScreenId);
                            soundPending = false;
                            gameState = MODE_MENU_WAIT;
                            canAct = false;
                            continue;
                        }
                    }
                    // Each direction accepts a digit key or the code handled in keyPressed; every
                    // held tick moves the cursor by moveSpeed and counts toward acceleration.
                    if (lastKey == KEY_NUM4 || lastKey == -3) {
                        cursorX -= moveSpeed;
                        holdTicks++;
                    }
                    if (lastKey == KEY_NUM6 || lastKey == -4) {
                        cursorX += moveSpeed;
                        holdTicks++;
                    }
                    if (lastKey == KEY_NUM2 || lastKey == -1) {
                        cursorY -= moveSpeed;
                        holdTicks++;
                    }
                    if (lastKey == KEY_NUM8 || lastKey == -2) {
                        cursorY += moveSpeed;
                        holdTicks++;
                    }
                    // Следующий предмет (# или 9)
                    if ((lastKey == KEY_POUND || lastKey == KEY_NUM9) && flashTimer == 0) {
                        redrawHud = true;
                        hudStart = 1;
                        hudEnd = 8;
                        flashTimer = 5;
                        // Steps right until the next slot is empty, then wraps to slot 0, the
                        // plain cursor; flashTimer blocks repeats for 5 ticks.
                        int slot = selectedSlot;
                        if (++slot > 0) if (slotCount[slot - 1] <= 0) slot = 0;
                        selectedSlot = slot;
                    }
                    // Предыдущий предмет (* или 7)
                    if ((lastKey == KEY_STAR || lastKey == KEY_NUM7) && flashTimer == 0) {
                        redrawHud = true;
                        hudStart = 1;
                        hudEnd = 8;
                        flashTimer = 5;
                        // Below slot 0 it wraps to the first empty slot index, which is the box of
                        // the last filled slot: with three filled slots the scan stops at 3, which
                        // shows slotCount[2].
                        int slot = selectedSlot;
                        if (--slot < 0) {
                            slot = 0;
                            while (slot < 8) {
                                if (slotCount[slot] <= 0) break;
                                slot++;
                            }
                        }
                        selectedSlot = slot;
                    }
                    // Action key: acts once per press, either on a plate box or on the grid cell
                    // under the cursor.
                    if (lastKey == KEY_NUM5 || lastKey == 8 || lastKey == -5) {
                        if (canAct) {
                            canAct = false;
                            if (cursorY > 154 && cursorX < 164) {
                                // Plate boxes are 21 px apart from x 6: cursorX 40 gives 47/21 =
                                // 2, i.e. slotCount[1]; an empty slot falls back to the cursor.
                                int slot = (cursorX + 7) / 21;
                                if (slot > 0) if (slotCount[slot - 1] <= 0) slot = 0;
                                selectedSlot = slot;
                            } else {
                                boolean changed = false;
                                // Grid cell under the cursor hotspot, offset by the stage scroll;
                                // the row is capped at 9 because the grid has 10 rows.
                                cursorTileCol = ((cursorX + 15) + stageView.pixelX) >> 4;
                                cursorTileRow = ((cursorY + 8) + stageView.pixelY) >> 4;
                                if (cursorTileRow > 9) cursorTileRow = 9;
                                cellAt = cursorTileCol + (cursorTileRow << 4);
                                // With no item selected the cursor sets a walking target; the
                                // search sets found and stepPlayer then walks.
                                if (selectedSlot == 0) computeDistances(cursorTileCol, cursorTileRow);
                                else {
                                    byte kind = slotKind[selectedSlot - 1];
                                    int cell = cells[cellAt];
                                    byte tile = terrain[cellAt];
                                    byte ovl = overlay[cellAt];
                                    // Kind is the picked-up cell value minus 14. Kinds 1 and 2
                                    // turn a gorgulia or air cell one step forward or back through
                                    // its turn order, flip a mirror between 1 and 2, or turn the
                                    // idle, standing player when the cursor is on the player's
                                    // cell.
                                    if (kind == 1) {
                                        // Поворот объекта вперёд
                                        if (cell != 1 && cell != 2) {
                                            if (cell > 4 && cell < 9) {
                                                changed = true;
                                                int x = cell - 5;
                                                for (int y = 0; y < 4; y++) {
                                                    // Finds the current facing in the turn order and
                                                    // takes the next entry, wrapping 3 to 0: a gorgulia
                                                    // facing 0 sits at position 1, so it becomes
                                                    // gorguliaTurnOrder[2] = 2, stored as 2 + 5 = 7.
                                                    if (x != gorguliaTurnOrder[y]) continue;
                                                    y++;
                                                    if (y > 3) y = 0;
                                                    cells[cellAt] = (byte) (gorguliaTurnOrder[y] + 5);
                                                    break;
                                                }
                                            } else if (cell > 8 && cell < 13) {
                                                changed = true;
                                                int x = cell - 9;
                                                for (int y = 0; y < 4; y++) {
                                                    // Same walk over airTurnOrder, with air cells based
                                                    // at 9.
                                                    if (x != airTurnOrder[y]) continue;
                                                    y++;
                                                    if (y > 3) y = 0;
                                                    cells[cellAt] = (byte) (airTurnOrder[y] + 9);
                                                    break;
                                                }
                                            } else if (playState == poseIdle) if (!moving) if (headCol == cursorTileCol) if (headRow == cursorTileRow) {
                                                int sp = stance + 1;
                                                if (sp > 7) sp = 0;
                                                setStance(sp);
                                                changed = true;
                                            }
                                        } else {
                                            // Mirrors 1 and 2 simply swap, whichever rotation item
                                            // is used.
                                            if (++cell > 2) cell = 1;
                                            cells[cellAt] = (byte) cell;
                                            changed = true;
                                        }
                                        // Turning a mirror or gorgulia moves beams, so the overlay
                                        // is rebuilt at once.
                                        if (changed) rebuildOverlay();
                                    } else if (kind == 2) {
                                        // Поворот объекта назад
                                        if (cell != 1 && cell != 2) {
                                            if (cell > 4 && cell < 9) {
                                                changed = true;
                                                int x = cell - 5;
                                                for (int y = 0; y < 4; y++) {
                                                    if (x != gorguliaTurnOrder[y]) continue;
                                                    y--;
                                                    if (y < 0) y = 3;
                                                    cells[cellAt] = (byte) (gorguliaTurnOrder[y] + 5);
                                                    break;
                                                }
                                            } else if (cell > 8 && cell < 13) {
                                                changed = true;
                                                int x = cell - 9;
                                                for (int y = 0; y < 4; y++) {
                                                    if (x != airTurnOrder[y]) continue;
                                                    y--;
                                                    if (y < 0) y = 3;
                                                    cells[cellAt] = (byte) (airTurnOrder[y] + 9);
                                                    break;
                                                }
                                            } else if (playState == poseIdle) if (!moving) if (headCol == cursorTileCol) if (headRow == cursorTileRow) {
                                                int sp = stance - 1;
                                                if (sp < 0) sp = 7;
                                                setStance(sp);
                                                changed = true;
                                            }
                                        } else {
                                            if (++cell > 2) cell = 1;
                                            cells[cellAt] = (byte) cell;
                                            changed = true;
                                        }
                                        if (changed) rebuildOverlay();
                                    } else if (kind == 3 || kind == 4) {
                                        // Установка зеркала
                                        if ((playerCol != cursorTileCol || playerRow != cursorTileRow)) if ((cell == 0 || cell == 31)) if (tile < 47) {
                                            cells[cellAt] = (byte) (kind - 2);
                                            changed = true;
                                            rebuildOverlay();
                                        }
                                    } else if (kind == 5) {
                                        // Установка бомбы
                                        if ((playerCol != cursorTileCol || playerRow != cursorTileRow)) if (cell == 0 || cell == 31) if (tile < 47) {
                                            cells[cellAt] = 4;
                                            changed = true;
                                            rebuildOverlay();
                                        }
                                    } else if (kind == 6) {
                                        // Поджиг бомбы
                                        if (playerCol == cursorTileCol && playerRow == cursorTileRow) {
                                            sound.request(3);
                                            if (playState == poseIdle) {
                                                if (!carrying) {
                                                    setStance(10);
                                                    playState = poseDying;
                                                    found = false;
                                                    changed = true;
                                                } else {
                                                    carrying = false;
                                                    carryState = 0;
                                                    setStance(stance);
                                                    changed = true;
                                                }
                                            } else if (playState == poseTrapped) {
                                                if (animStep > 2) {
                                                    playState = poseFreeing;
                                                    changed = true;
                                                }
                                            }
                                        } else if (cell == 4) {
                                            sound.request(3);
                                            cells[cellAt] = 32;
                                            pendingBlasts[pendingCount] = (byte) cellAt;
                                            pendingCount++;
                                            changed = true;
                                        }
                                    } else if (kind == 7) {
                                        // Kind 7 on the idle player sets carrying and the
                                        // recolored frames. In flight it accepts a cursor two rows
                                        // above the player (cellAt then moves down to the player's
                                        // cell) or the player's cell when landable, and sets
                                        // pushing so the flight lands; setStance resets animStep,
                                        // so the flight frame is saved and restored.
                                        if (playerCol == cursorTileCol && (playerRow == cursorTileRow || (playerRow == cursorTileRow + 2 && playState == poseFlying))) {
                                            if (playState == poseIdle) {
                                                if (!carrying) {
                                                    carrying = true;
                                                    carryState = 1;
                                                    setStance(stance);
                                                    changed = true;
                                                }
                                            } else if (playState == poseFlying) {
                                                if (playerRow == cursorTileRow + 2) {
                                                    cellAt += 32;
                                                    changed = true;
                                                    pushing = true;
                                                    carrying = true;
                                                    carryState = 1;
                                                    int saved = animStep;
                                                    setStance(stance);
                                                    animStep = saved;
                                                } else if ((cell == 0 || cell == 3 || (cell > 12 && cell < 32)) && tile < 47 && ovl == 0) {
                                                    changed = true;
                                                    pushing = true;
                                                    carrying = true;
                                                    carryState = 1;
                                                    int saved = animStep;
                                                    setStance(stance);
                                                    animStep = saved;
                                                }
                                            }
                                        } else if (cell > 31) {
                                            // On a lit bomb, kind 7 puts it back to unlit 4, off the countdown.
                                            cells[cellAt] = 4;
                                            // Takes the cell off the fuse queue by swapping in the
                                            // last entry.
                                            for (int i = 0; i < pendingCount; i++) if ((pendingBlasts[i] & 0xff) == cellAt) pendingBlasts[i] = pendingBlasts[--pendingCount];
                                            changed = true;
                                            rebuildOverlay();
                                        }
                                    } else if (kind > 7 && kind < 16) {
                                        // Установка горгульи или воздуха
                                        if ((playerCol != cursorTileCol || playerRow != cursorTileRow)) if (cell == 0 || cell == 31) if (tile < 47) {
                                            cells[cellAt] = (byte) (kind - 3);
                                            changed = true;
                                            rebuildOverlay();
                                        }
                                    } else if (kind == 16) {
                                        // Kind 16 on the player's cell kills an idle player even
                                        // with carrying, frees a trapped one past frame 2, and in
                                        // flight lands the player or destroys a mirror or air
                                        // there. Elsewhere it sets an unlit bomb to 82, so it goes
                                        // off 5 ticks later, or destroys mirrors, gorgulias and
                                        // air, leaving dust.
                                        if (playerCol == cursorTileCol && (playerRow == cursorTileRow || (playerRow == cursorTileRow + 2 && playState == poseFlying))) {
                                            sound.request(2);
                                            if (playState == poseIdle) {
                                                carrying = false;
                                                carryState = 0;
                                                playState = poseDying;
                                                setStance(10);
                                                found = false;
                                                changed = true;
                                            } else if (playState == poseTrapped && animStep > 2) {
                                                playState = poseFreeing;
                                                changed = true;
                                            } else if (playState == poseFlying) {
                                                if (playerRow == cursorTileRow + 2) {
                                                    cellAt += 32;
                                                    changed = true;
                                                    pushing = true;
                                                } else if ((cell == 0 || cell == 3 || (cell > 12 && cell < 32)) && tile < 47 && ovl == 0) {
                                                    changed = true;
                                                    pushing = true;
                                                } else if ((cell > 0 && cell < 3) || (cell > 8 && cell < 13)) {
                                                    sound.request(2);
                                                    sound.vibrate(50, 500);
                                                    addFx(cellAt, 3, false);
                                                    changed = true;
                                                    rebuildOverlay();
                                                }
                                            }
                                        } else if (cell == 4) {
                                            cells[cellAt] = 82;
                                            pendingBlasts[pendingCount] = (byte) cellAt;
                                            changed = true;
                                            pendingCount++;
                                        } else if ((cell > 0 && cell < 3) || (cell > 4 && cell < 13)) {
                                            sound.request(2);
                                            sound.vibrate(50, 500);
                                            addFx(cellAt, 3, false);
                                            changed = true;
                                            rebuildOverlay();
                                        }
                                    }
                                    if (changed) {
                                        // An item is used up only when something changed; an
                                        // emptied slot is closed by shifting later slots left, and
                                        // the cursor returns to plain pointing.
                                        if (--slotCount[selectedSlot - 1] <= 0) for (int s = selectedSlot - 1; s < 7; s++) {
                                            slotCount[s] = slotCount[s + 1];
                                            slotKind[s] = slotKind[s + 1];
                                        }
                                        hudStart = selectedSlot;
                                        hudEnd = 8;
                                        redrawHud = true;
                                        selectedSlot = 0;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No key held: reset acceleration and re-arm canAct.
                    moveSpeed = 1;
                    holdTicks = 0;
                    canAct = true;
                }
                if (holdTicks > 0 || moveSpeed > 1) {
                    if (cursorX < 0) cursorX = 0;
                    if (cursorY < 0) cursorY = 0;
                    if (cursorX > 162) cursorX = 162;
                    if (cursorY > 194) cursorY = 194;
                }
                // Скроллинг камеры
                int px = cursorX + 7, py = cursorY + 7;
                // Scrolls in steps proportional to how far the cursor centre lies outside the dead
                // zone, at most 8 per tick: py 130 gives ((130-114)>>3)+1 = 3 calls to scrollDown.
                if (py > 114) {
                    int n = ((py - 114) >> 3) + 1;
                    if (n > 8) n = 8;
                    for (int i = 0; i < n; i++) stageView.scrollDown();
                } else if (py < 94) {
                    int n = ((94 - py) >> 3) + 1;
                    if (n > 8) n = 8;
                    for (int i = 0; i < n; i++) stageView.scrollUp();
                }
                if (px > 98) {
                    int n = ((px - 98) >> 3) + 1;
                    if (n > 8) n = 8;
                    for (int i = 0; i < n; i++) stageView.scrollRight();
                } else if (px < 78) {
                    int n = ((78 - px) >> 3) + 1;
                    if (n > 8) n = 8;
                    for (int i = 0; i < n; i++) stageView.scrollLeft();
                }
                // Acceleration: speed 1 rises to 2 after 2 held ticks, to 3 after 3 more, and so
                // on up to 8.
                if (holdTicks > moveSpeed) if (moveSpeed < 8) {
                    moveSpeed++;
                    holdTicks = 0;
                }
                // The player advances after input, so an item used this tick takes effect in the
                // same step.
                stepPlayer();
            } else {
                if (gameState == MODE_END) {
                    // fadeFrame++ == 30 compares before incrementing, so the end screen lasts 31
                    // ticks unless a key is down.
                    if (fadeFrame++ == 30 || keyHeld) {
                        menu.showScreen(menu.mainScreenId);
                        fadeFrame = 0;
                        gameState = MODE_MENU;
                        canAct = false;
                    }
                }
                // The first title tick loads every resource, blocking for over a second, and
                // prepares the main menu screen while the title image stays up.
                if (gameState == MODE_TITLE) {
                    if (!titleLoaded) {
                        loadResources();
                        menu.showScreen(menu.mainScreenId);
                        titleLoaded = true;
                    }
                    if (keyHeld || titleCountdown == 0) {
                        // Once a key is down or the countdown hits 0, #, * and 0 only record
                        // themselves; any other key leaves for the menu, sets codeEntered if all
                        // three were seen, and swaps waveImage to TitleBW.png.
                        if (lastKey == KEY_POUND) {
                            sawCodeA = true;
                        } else if (lastKey == KEY_STAR) sawCodeB = true;
                        else if (lastKey == KEY_NUM0) sawCodeC = true;
                        else {
                            if (sawCodeA && sawCodeB && sawCodeC) codeEntered = true;
                            gameState = MODE_MENU;
                            canAct = false;
                            try {
                                stageView.waveImage = Image.createImage("/TitleBW.png");
                                continue;
                            } catch (Exception ex) {
                                continue;
                            }
                        }
                    }
                    titleCountdown--;
                }
                // MODE_MENU_WAIT waits 400 ms before returning to the menu.
                if (gameState == MODE_MENU_WAIT) {
                    try {
                        Thread.sleep(400);
                    } catch (Exception ex2) {
                    }
                    gameState = MODE_MENU;
                    continue;
                }
                // Menu results: 1 saves progress and flags, 10 loads the current level with
                // resetLevel, 100 resumes play without reloading and repaints the whole plate, 999
                // stops the loop and exits.
                if (gameState == MODE_MENU) {
                    int result = menu.update();
                    switch (result) {
                        case 0:
                            break;
                        case 1:
                            persistSave(false);
                            break;
                        case 10:
                            resetLevel();
                            gameState = MODE_PLAY;
                            canAct = false;
                            continue;
                        case 100:
                            gameState = MODE_PLAY;
                            redrawHud = true;
                            hudStart = 0;
                            hudEnd = 8;
                            canAct = false;
                            continue;
                        case 999:
                            running = false;
                            Fleep.exit();
                            return;
                    }
                }
            }
            // Sounds requested during the tick play once here; serviceRepaints makes paint finish
            // before the frame time is measured.
            sound.playRequested();
            repaint();
            serviceRepaints();
            frameTime = t1 = System.currentTimeMillis() - t0;
            try {
                if (t1 < 75) Thread.sleep(75 - t1);
                else Thread.sleep(10);
            } catch (Exception ex3) {
            }
        }
    }

    // Один шаг логики игрока.
    public void stepPlayer() {
        // Runs once per play tick for the pose in playState. The idle branch moves one pixel per
        // tick toward the next cell, reacts once to the cell just entered and takes the next path
        // step; the other branch animates landing, flight, dying, trapping and freeing on subTick,
        // mostly one frame per 4 ticks.
        int j;
        if (playState == poseIdle) {
            if (moving) {
                idleTimer = 0;
                idleChoice = 100;
                sliding = false;
                // Walking stances 0..7 equal dir, with frames 1..6 looping; each tick moves one
                // pixel along dirDelta.
                if (dir != stance) setStance(dir);
                if (animStep >= 6) animStep = 1;
                else animStep++;
                pixelX += dirDelta[dir << 1];
                pixelY += dirDelta[dir * 2 + 1];
                // The first else binds to the inner test: dir 4 and dir 0 (vertical) stop when y
                // is cell-aligned, every other direction when x is; diagonal steps change x and y
                // together, so x alignment covers them.
                if (dir != 0) if (dir != 4) {
                    if (((pixelX + 1) & 0xf) == 0) moving = false;
                } else {
                    if (((pixelY - 17) & 0xf) == 0) moving = false;
                } else {
                    if (((pixelY - 17) & 0xf) == 0) moving = false;
                }
                if (!moving) {
                    needStep = true;
                    onHazard = false;
                    checkTile = true;
                }
                headCol = (pixelX + 9) >> 4;
                headRow = (pixelY + 27) >> 4;
            } else {
                // An idle player standing on a beam cell dies even with carrying set; the guard
                // only helps when the beam is met through the checkTile test.
                cell = playerCol + (playerRow << 4);
                if (overlay[cell] != 0) {
                    onHazard = true;
                    setStance(10);
                    playState = poseDying;
                    found = false;
                    return;
                }
                // Idle fidget: at tick 101 one of three variants is chosen at random, then stance
                // 11 shows frames 0..2, frame 3, or frames 4..6, until tick 130 resets everything.
                idleTimer++;
                if (idleTimer == 50) setStance(4);
                if (idleTimer > 100) {
                    if (idleChoice == 100) {
                        idleChoice = (byte) Math.abs(stageView.random.nextInt() % 3);
                    } else {
                        setStance(11);
                        if (idleTimer < 130) {
                            if (idleChoice == 0) animStep = (idleTimer - 100) / 10;
                            else if (idleChoice == 1) animStep = 3;
                            else if (idleChoice == 2) animStep = 4 + (idleTimer - 100) / 10;
                        } else {
                            idleTimer = 0;
                            idleChoice = 100;
                            setStance(4);
                        }
                    }
                }
            }
            if (!moving) {
                cell = playerCol + (playerRow << 4);
                byte ovl = overlay[cell];
                // Arrival beam test: the first beam met while onHazard is false clears carrying or
                // starts dying; further beam cells do not repeat it until a beam-free cell clears
                // onHazard.
                if (checkTile) {
                    checkTile = false;
                    if (onHazard) {
                        if (ovl == 0) onHazard = false;
                    } else {
                        if (ovl != 0) {
                            onHazard = true;
                            if (carrying) {
                                carrying = false;
                                carryState = 0;
                                setStance(stance);
                            } else {
                                setStance(10);
                                playState = poseDying;
                                found = false;
                            }
                        }
                    }
                }
                if (needStep) {
                    needStep = false;
                    byte item = cells[cell], tile = terrain[cell];
                    // Items (cells 14..30) go into the first of slots 0..6 that is empty or holds
                    // the same kind, at most 9 each; the cell is cleared in every case, so an item
                    // that finds no room is lost.
                    if (item > 13 && item < 31) {
                        j = 0;
                        while (j < 7) {
                            int count = slotCount[j];
                            if (count > 0 && slotKind[j] != item - 14) {
                                j++;
                                continue;
                            }
                            if (count < 9) {
                                if (count < 0) count = 0;
                                slotKind[j] = (byte) (item - 14);
                                count++;
                                sound.request(5);
                                redrawHud = true;
                                hudStart = j + 1;
                                hudEnd = hudStart + 1;
                                // The first pickup of each hint group pauses play for its hint
                                // screen when soundFlags[2] is set.
                                if (soundFlags[2]) if (!pickedUp[itemKind[slotKind[j]]]) {
                                    pickedUp[itemKind[slotKind[j]]] = true;
                                    menu.screenId = 20;
                                    menu.showScreen(6 + itemKind[slotKind[j]]);
                                    soundPending = false;
                                    gameState = MODE_MENU_WAIT;
                                    canAct = false;
                                }
                                slotCount[j] = (byte) count;
                            }
                            break;
                        }
                        cells[cell] = 0;
                    } else if (tile == 45) {
                        // Tile 45 traps the player, using stance 8.
                        playState = poseTrapped;
                        sound.request(4);
                        found = false;
                        setStance(8);
                    } else if (ovl != 0) {
                        if (onHazard) {
                            if (ovl == 0) onHazard = false;
                        } else if (ovl != 0) {
                            onHazard = true;
                            if (carrying) {
                                carrying = false;
                                carryState = 0;
                                setStance(stance);
                            } else {
                                found = false;
                                setStance(10);
                                playState = poseDying;
                            }
                        }
                    } else if (item == 3) {
                        // A hot place (3) launches a flight unless the player just landed
                        // (sliding); with carrying set it only removes carrying and no flight
                        // starts.
                        if (!sliding) {
                            if (carrying) {
                                carrying = false;
                                carryState = 0;
                                setStance(stance);
                                if (ovl != 0) {
                                    onHazard = true;
                                    found = false;
                                    setStance(10);
                                    playState = poseDying;
                                }
                            } else {
                                playState = poseFlying;
                                sliding = false;
                                needStep = true;
                                found = false;
                                setStance(9);
                                jumpY = -6;
                            }
                        } else sliding = false;
                    } else if (tile == 46 || item == 13) {
                        // An exit tile or diamond completes the level: mark it 2, advance and
                        // save, pause 700 ms, then load the next level or show the final screen
                        // after the last one.
                        sound.request(1);
                        levelStates[levelNo] = 2;
                        levelNo++;
                        persistSave(false);
                        try {
                            Thread.sleep(700);
                        } catch (Exception ex4) {
                        }
                        if (levelNo < MAX_LEVELS) {
                            resetLevel();
                        } else {
                            menu.screenId = menu.mainScreenId;
                            menu.showScreen(14);
                            soundPending = false;
                            gameState = MODE_MENU_WAIT;
                            canAct = false;
                        }
                        return;
                    }
                }
                // Path step: orthogonal neighbours are tried first, then diagonals, and a later
                // one wins only with a strictly smaller distance, so a diagonal is taken only when
                // closer than every orthogonal choice. step stays 8 when no neighbour is closer,
                // which ends the walk.
                int step = 8;
                if (found) {
                    minDist = distance[cell];
                    for (int i = 0; i < 8; i += 2) if (canStep(neighborOffsets[i])) step = i;
                    for (int i = 1; i < 8; i += 2) if (canStep(neighborOffsets[i])) step = i;
                    if (step == 8) {
                        found = false;
                        if (idleChoice == 100) animStep = 0;
                    } else {
                        moving = true;
                        dir = step;
                        // The next cell comes from headCol/headRow, so playerCol/Row point at the
                        // destination for the whole step.
                        playerCol = headCol + dirDelta[step << 1];
                        playerRow = headRow + dirDelta[(step << 1) + 1];
                        setStance(dir);
                    }
                } else {
                    if (idleChoice == 100) animStep = 0;
                }
            }
        } else {
            cell = playerCol + (playerRow << 4);
            // Beam test in the trapped, freeing and dying poses: a beam reaching a trapped player
            // starts freeing and grants carrying while keeping the current trap frame.
            if (playState != poseLanding) if (playState != poseFlying) if (checkTile) {
                checkTile = false;
                if (onHazard) {
                    if (overlay[cell] == 0) onHazard = false;
                } else {
                    if (overlay[cell] != 0) {
                        onHazard = true;
                        if (playState == poseTrapped) {
                            playState = poseFreeing;
                            carrying = true;
                            carryState = 1;
                            int saved = animStep;
                            setStance(8);
                            animStep = saved;
                        }
                    }
                }
            }
            // Приземление после прыжка.
            if (playState == poseLanding) {
                // Landing plays the jump frames backwards, one per 4 ticks, and from frame 3 down
                // sets jumpY to -(6 + 4*frame); at frame 0 the player becomes idle with needStep
                // and sliding set, so the landing cell is checked but a hot place there does not
                // relaunch.
                if (animStep > 0) {
                    subTick++;
                    if (subTick > 3) {
                        subTick = 0;
                        animStep--;
                        jumpY += 4;
                        if (animStep < 4) jumpY = -(6 + animStep * 4);
                        turnDelay = 0;
                    }
                } else {
                    playState = poseIdle;
                    jumpY = 0;
                    needStep = true;
                    onHazard = false;
                    sliding = true;
                    setStance(4);
                }
            }
            // Прыжок и полёт по воздушным потокам.
            if (playState == poseFlying) {
                // Take-off raises the sprite 4 px per frame through frames 0..4 at 4 ticks each;
                // after that frames 5 and 6 alternate every 9 ticks with a 2 px bob while the
                // player drifts.
                if (animStep < 5) {
                    subTick++;
                    if (subTick > 3) {
                        subTick = 0;
                        animStep++;
                        jumpY -= 4;
                        turnDelay = 0;
                    }
                } else {
                    subTick++;
                    if (subTick > 8) {
                        jumpY += 2;
                        subTick = 0;
                        if (animStep >= 6) {
                            jumpY -= 4;
                            animStep = 5;
                        } else animStep++;
                    }
                    // Drift moves one pixel per tick in dir and stops at cell alignment, using the
                    // same tests as walking.
                    if (sliding) {
                        pixelX += dirDelta[dir << 1];
                        pixelY += dirDelta[1 + (dir << 1)];
                        if (dir != 0) if (dir != 4) {
                            if (((pixelX + 1) & 0xf) == 0) {
                                sliding = false;
                                needStep = true;
                            }
                        } else {
                            if (((pixelY - 17) & 0xf) == 0) {
                                sliding = false;
                                needStep = true;
                            }
                        } else {
                            if (((pixelY - 17) & 0xf) == 0) {
                                sliding = false;
                                needStep = true;
                            }
                        }
                        headCol = (pixelX + 9) >> 4;
                        headRow = (pixelY + 27) >> 4;
                    }
                    // With pushing set, the flight ends on the first reached cell that is empty, a
                    // hot place, a diamond, an item or dust, below wall terrain and free of beams.
                    if (!sliding) if (pushing) {
                        cellAt = headCol + (headRow << 4);
                        if (cells[cellAt] == 0 || cells[cellAt] == 3 || (cells[cellAt] > 12 && cells[cellAt] < 32))
                            if (terrain[cellAt] < 47) if (overlay[cellAt] == 0) {
                                pushing = false;
                                playerCol = headCol;
                                playerRow = headRow;
                                playState = poseLanding;
                                return;
                            }
                    }
                    // At each cell, air within one or two cells pushes the player: 9 above pushes
                    // down, 11 below pushes up, 10 on the left pushes right and 12 on the right
                    // pushes left. Pushes are summed, clamped to -1..1 and matched against
                    // dirDelta to pick dir; with no push the player hovers.
                    if (!sliding || needStep) {
                        j = 0;
                        if (needStep || !sliding) {
                            needStep = false;
                            checkTile = false;
                            playerCol = headCol;
                            playerRow = headRow;
                            cell = playerCol + (playerRow << 4);
                            int dx = 0, dy = 0;
                            turnDelay = 0;
                            if (cell > 31) if (cells[cell - 32] == 9) if (playerRow < 9) dy++;
                            if (cell < 128) if (cells[cell + 32] == 11) if (playerRow > 0) dy--;
                            if (cell > 1) if (cells[cell - 2] == 10) if (playerCol < 15) dx++;
                            if (cell < 158) if (cells[cell + 2] == 12) if (playerCol > 0) dx--;
                            if (cell > 15) if (cells[cell - 16] == 9) if (playerRow < 9) dy++;
                            if (cell < 144) if (cells[cell + 16] == 11) if (playerRow > 0) dy--;
                            if (cell > 0) if (cells[cell - 1] == 10) if (playerCol < 15) dx++;
                            if (cell < 159) if (cells[cell + 1] == 12) if (playerCol > 0) dx--;
                            if (dx != 0 || dy != 0) turnDelay = 1;
                            if (dy > 1) dy = 1;
                            if (dy < -1) dy = -1;
                            if (dx > 1) dx = 1;
                            if (dx < -1) dx = -1;
                            int dd = 8;
                            for (int i = 0; i < 16; i += 2) {
                                if (dirDelta[i] == dx) if (dirDelta[i + 1] == dy) {
                                    dd = i >> 1;
                                    break;
                                }
                            }
                            if (dd != 8) {
                                dir = dd;
                                j = 1;
                            }
                        }
                        if (turnDelay > 0) if (j == 0) turnDelay--;
                        if (turnDelay > 0) sliding = true;
                    }
                }
            }
            // Dying: frames 0..7 one per 4 ticks, starting the death countdown and sound on the
            // first step; then frames 7 and 8 alternate.
            if (playState == poseDying) {
                if (animStep < 7) {
                    subTick++;
                    if (subTick > 3) {
                        if (animStep == 0) {
                            pauseTimer = 20;
                            sound.request(6);
                        }
                        subTick = 0;
                        animStep++;
                    }
                } else {
                    subTick++;
                    if (subTick > 20) {
                        subTick = 0;
                        if (animStep >= 8) {
                            animStep = 7;
                            subTick = 10;
                        } else animStep++;
                    }
                }
            } else {
                if (playState == poseTrapped) {
                    // Trapped: frames 0..3 every 4 ticks, each re-arming the beam test; at frame 3
                    // carrying is granted and stance 8 restarts at frame 3, then frames 3 and 4
                    // alternate.
                    if (animStep < 3) {
                        subTick++;
                        if (subTick > 3) {
                            subTick = 0;
                            checkTile = true;
                            onHazard = false;
                            animStep++;
                            if (animStep == 3) {
                                carrying = true;
                                carryState = 1;
                                setStance(8);
                                animStep = 3;
                            }
                        }
                    } else {
                        subTick++;
                        if (subTick > 20) {
                            subTick = 0;
                            if (animStep >= 4) animStep = 3;
                            else {
                                animStep++;
                                subTick = 10;
                            }
                        }
                    }
                } else {
                    // Freeing plays the trap frames backwards, then returns to idle facing stance
                    // 4.
                    if (playState == poseFreeing) {
                        if (animStep > 0) {
                            subTick++;
                            if (subTick > 3) {
                                subTick = 0;
                                animStep--;
                            }
                        } else {
                            playState = poseIdle;
                            setStance(4);
                        }
                    }
                }
            }
        }
    }

    // Проверяет соседнюю клетку: true, если она ближе к цели, чем лучшая найденная.
    public boolean canStep(int n) {
        // Rejects offsets that would wrap across the left or right edge or leave the grid; from
        // column 0, offset -1 would reach column 15 of the row above.
        neighbor = cell + n;
        if ((cell & 0xf) == 0 && (n == -1 || n == -17 || n == 15)) return false;
        if ((cell & 0xf) == 15 && (n == 1 || n == -15 || n == 17)) return false;
        if (neighbor > 159 || neighbor < 0) return false;
        if (distance[neighbor] < minDist) {
            minDist = distance[neighbor];
            return true;
        }
        return false;
    }

    // Волновой поиск пути от цели к игроку; первый проход обходит опасные клетки, второй их допускает.
    public void computeDistances(int tcol, int trow) {
        // Clearing found stops any current walk even when the search is refused because the player
        // is not idle.
        found = false;
        if (playState != poseIdle) return;
        for (int pass = 0; pass < 2; pass++) {
            for (cell = 0; cell < 160; cell++) {
                // Walkable cells have terrain up to 46 and cells 0, 3 or 13..31; the first pass
                // also excludes beams, traps (45) and hot places. Walkable cells start at 126,
                // others at 127.
                if (terrain[cell] <= 46
                        && (pass != 0 || overlay[cell] == 0 && terrain[cell] != 45 && cells[cell] != 3)
                        && (cells[cell] <= 0 || cells[cell] >= 3) && (cells[cell] <= 3 || cells[cell] >= 13)
                        && cells[cell] <= 31)
                    distance[cell] = 126;
                else distance[cell] = 127;
            }
            // The target gets 0 and the player's cell 125; if the target is the player's own cell,
            // 125 overwrites the 0, no wave starts and found stays false.
            if (distance[tcol + (trow << 4)] != 127) {
                distance[tcol + (trow << 4)] = 0;
                distance[playerCol + (playerRow << 4)] = 125;
                wave = 0;
                // Each wave numbers the unvisited neighbours of cells at distance wave with wave+1
                // until the player's cell is touched, for at most 100 waves; found then makes
                // stepPlayer walk down the distances.
                do {
                    for (cell = 0; cell < 160; cell++) {
                        if (distance[cell] == wave) {
                            for (int i = 0; i < 8; i++) markNeighbor(cell + neighborOffsets[i]);
                            if (found) break;
                        }
                    }
                    if (found) return;
                    wave++;
                } while (wave < 100);
            }
        }
    }

    /**
     * Called for each of the eight neighbour offsets of cell. Rejects indices outside the grid and
     * neighbours that wrapped to the far column, sets found on reaching the player's marker 125,
     * and numbers still-unvisited walkable cells (126) with wave + 1.
     */
    public void markNeighbor(int n) {
        if (n > 159 || n < 0) return;
        if ((cell & 0xf) == 0) if ((n & 0xf) > 1) return;
        if ((cell & 0xf) == 15) if ((n & 0xf) < 14) return;
        if (distance[n] == 125) found = true;
        else if (distance[n] == 126) distance[n] = (byte) (wave + 1);
    }

    // Создаёт кадры игрока из rawData: [0] с исходной палитрой, [1] с перекрашенной.
    public void loadFrames() {
        // Pass 0 decodes the original PNGs; pass 1 recolors each palette inside rawData before
        // decoding, so rawData keeps the recolored palettes afterwards.
        animStep = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 12; i++) {
                int off = frameOffsets[i];
                if (pass == 1) recolorSprite(off, true);
                try {
                    frames[pass][i] = Image.createImage(rawData, off, frameLengths[i]);
                } catch (Exception ex) {
                }
            }
        }
    }

    // Сменить анимацию и начать её с первого кадра.
    public void setStance(int newStance) {
        // Callers that must keep the current frame, as in flight, save and restore animStep around
        // this call.
        animStep = 0;
        stance = newStance;
    }

    /**
     * Draws the frame for gameState. In play it draws the stage layers, then the grid row by row
     * so lower rows cover higher ones, drawing the player within its head row and redrawing that
     * row's tall objects and beams over it; the lifted flying sprite, effects, plate and cursor
     * come last.
     */
    protected void paint(Graphics g) {
        byte width;
        if (painting) return;
        painting = true;
        if (gameState == MODE_PLAY) {
            headDrawn = false;
            // ====== Камера ======
            width = stanceWidth[stance];
            g.setClip(0, 0, 128, 112);
            stageView.drawLayers(g);
            camX = stageView.pixelX + 8;
            camY = stageView.pixelY;
            // Camera as a cell plus a pixel remainder: camX 40 gives column 2 and shifts every
            // drawn tile 8 px left.
            subX = camX & 0xf;
            subY = camY & 0xf;
            originCol = camX >> 4;
            originRow = camY >> 4;
            rowIdx = 0;
            // Up to 10 rows and 12 columns are visited; cells past column 15 or row 9 lie outside
            // the grid and are skipped.
            while (rowIdx < 10) {
                drawY = (rowIdx << 4) - subY;
                if ((screenRow = rowIdx + originRow) > 9) break;
                rowBase = screenRow << 4;
                colIdx = 0;
                while (colIdx < 12) {
                    drawX = (colIdx << 4) - subX;
                    if ((screenCol = colIdx + originCol) > 15) {
                        colIdx++;
                        continue;
                    }
                    cellIdx = rowBase + screenCol;
                    cellVal = terrain[cellIdx];
                    // A wall is drawn only where the cell above is not a wall, raised 6 px, so in
                    // a vertical run of wall cells only the top one is drawn.
                    if (rowIdx > 0 && cellVal > 46) if (terrain[cellIdx - 16] < 47) {
                        wall.frame = cellVal - 47;
                        wall.setPosition(drawX, drawY - 6);
                        wall.paintClipped(g);
                    }
                    cellVal = cells[cellIdx];
                    if (cellVal != 0) {
                        if (cellVal < 3) {
                            mirror.frame = cellVal - 1;
                            mirror.setPosition(drawX + 3, drawY - 13);
                            mirror.paintClipped(g);
                        } else if (cellVal == 3) {
                            if (!headDrawn || screenCol != headCol || screenRow != headRow) {
                                hotPlace.frame = hotFrame;
                                hotPlace.setPosition(drawX, drawY);
                                hotPlace.paintClipped(g);
                            }
                        } else if (cellVal == 4) {
                            bomb.setPosition(drawX + 2, drawY - 4);
                            bomb.paintClipped(g);
                        } else if (cellVal < 9) {
                            // The gorgulia frame is its direction 0..3, and its pixel offset pair
                            // sits at gorguliaOffsets[2*dir].
                            tmp = cellVal - 5;
                            gorgulia.frame = tmp;
                            tmp <<= 1;
                            gorgulia.setPosition(drawX + gorguliaOffsets[tmp], drawY + gorguliaOffsets[tmp + 1]);
                            gorgulia.paintClipped(g);
                        } else if (cellVal < 13) {
                            tmp = cellVal - 9;
                            if (animFrame != 3) air.frame = (tmp * 3 + animFrame);
                            else air.frame = (tmp * 3 + 1);
                            tmp <<= 1;
                            air.setPosition(drawX + airOffsets[tmp], drawY + airOffsets[tmp + 1]);
                            air.paintClipped(g);
                        } else if (cellVal == 13) {
                            diamond.frame = hotFrame;
                            diamond.setPosition(drawX, drawY - 4);
                            diamond.paintClipped(g);
                        } else if (cellVal < 31) {
                            if (!headDrawn || screenCol != headCol || screenRow != headRow) {
                                items.setPosition(drawX, drawY);
                                items.frame = 0;
                                items.paintClipped(g);
                                items.frame = cellVal - 14;
                                items.paintClipped(g);
                            }
                        } else if (cellVal == 31) {
                            if (!headDrawn || screenCol != headCol || screenRow != headRow) {
                                dust.setPosition(drawX, drawY);
                                dust.paintClipped(g);
                            }
                        } else {
                            // Values above 31 are lit bombs: the fuse blinks while the timer is
                            // below 80, shows steadily from 80 to 85, and is not drawn at 86.
                            bomb.setPosition(drawX + 2, drawY - 4);
                            bomb.paintClipped(g);
                            if (cellVal < 80) {
                                fuse.frame = cursorFrame;
                                fuse.setPosition(drawX + 6, drawY - 7);
                                fuse.paintClipped(g);
                            } else if (cellVal < 86) {
                                fuse.frame = 1;
                                fuse.setPosition(drawX + 6, drawY - 6);
                                fuse.paintClipped(g);
                            }
                        }
                    }
                    // Beam sprite: overlay value v draws lasers[v-1] with the offset pair at
                    // laserOffsets[2*(v-1)].
                    cellVal = overlay[cellIdx];
                    if (cellVal != 0) {
                        cellVal--;
                        lasers[cellVal].frame = laserFrame;
                        lasers[cellVal].setPosition(drawX + laserOffsets[cellVal << 1], drawY + laserOffsets[(cellVal << 1) + 1]);
                        lasers[cellVal].paintClipped(g);
                    }
                    colIdx++;
                }
                // The player is drawn after its head row when that column is on screen, then the
                // row's walls, mirrors, bombs, gorgulias, air and beams are drawn again over it;
                // floor objects are not redrawn.
                if (headRow == screenRow) {
                    if (headCol >= originCol) if (headCol < originCol + 12) {
                        cellIdx = rowBase + headCol;
                        cellVal = cells[cellIdx];
                        if ((cellVal > 13 && cellVal < 32) || cellVal == 3) {
                            headDrawn = true;
                            drawX = ((headCol - originCol) << 4) - subX;
                        }
                        spriteX = pixelX - camX;
                        spriteY = pixelY - camY;
                        tmp = spriteY + 30;
                        // Flying or landing: only the shadow is drawn here, at the ground
                        // position; the lifted sprite is drawn after all rows.
                        if (playState == poseFlying || playState == poseLanding) {
                            spriteX += 2;
                            spriteY += 24;
                            shadow.setPosition(spriteX, spriteY);
                            shadow.paintClipped(g);
                        } else {
                            if (idleChoice != 100 && idleTimer > 101) {
                                spriteX -= 2;
                                spriteY -= 2;
                            }
                            // If the feet row holds a wall under either edge of the sprite, the
                            // sprite is drawn in two clips: the part above that row, then below it
                            // only the columns clear of the wall. pixelY 17 gives feet row 2 and
                            // an upper part 2*16-17 = 15 px high; clips are also cut at y 160,
                            // where the plate starts.
                            int row = (pixelY + 30) / 16;
                            colRange[0] = pixelX / 16;
                            colRange[1] = (pixelX + width) / 16;
                            int blocked = 0, rightSide = 0;
                            if (colRange[0] > -1) if (terrain[colRange[0] + row * 16] > 46) blocked = 1;
                            if (colRange[1] < 16) if (terrain[colRange[1] + row * 16] > 46) {
                                blocked = 1;
                                rightSide = 1;
                            }
                            // Часть спрайта за стеной нижнего ряда рисуется отдельно с обрезкой.
                            if (blocked != 0) {
                                int visible = row * 16 - pixelY;
                                if (spriteY + visible > 159) {
                                    blocked = 0;
                                    visible -= spriteY + visible - 160;
                                }
                                g.setClip(spriteX, spriteY, width, visible);
                                // Frames lie side by side, so offsetting x by animStep*width shows
                                // frame animStep through the clip.
                                g.drawImage(frames[carryState][stance], spriteX - animStep * width, spriteY, 0);
                                if (blocked != 0) {
                                    int clipH = 34;
                                    if (spriteY + 34 > 159) clipH = 34 - (spriteY + 34 - 160);
                                    if (rightSide == 0) {
                                        int c2 = colRange[0] * 16 + 16 - pixelX;
                                        g.setClip(spriteX + c2, spriteY + visible, width - c2, clipH - visible);
                                    } else {
                                        int c2 = width - (colRange[1] * 16 - pixelX);
                                        g.setClip(spriteX, spriteY + visible, width - c2, clipH - visible);
                                    }
                                }
                            } else if (tmp > 159) g.setClip(spriteX, spriteY, width, 30 - (tmp - 160));
                            else {
                                g.setClip(spriteX, spriteY, width, 34);
                            }
                            g.drawImage(frames[carryState][stance], spriteX - animStep * width, spriteY, 0);
                        }
                    }
                    colIdx = 0;
                    for (; colIdx < 12; colIdx++) {
                        drawX = (colIdx << 4) - subX;
                        if ((screenCol = colIdx + originCol) > 15) continue;
                        cellIdx = rowBase + screenCol;
                        cellVal = terrain[cellIdx];
                        if (rowIdx > 0 && cellVal > 46 && terrain[cellIdx - 16] < 47) {
                            wall.frame = cellVal - 47;
                            wall.setPosition(drawX, drawY - 6);
                            wall.paintClipped(g);
                        }
                        cellVal = cells[cellIdx];
                        if (cellVal != 0) {
                            if (cellVal < 3) {
                                mirror.frame = cellVal - 1;
                                mirror.setPosition(drawX + 3, drawY - 13);
                                mirror.paintClipped(g);
                            } else if (cellVal == 4) {
                                bomb.setPosition(drawX + 2, drawY - 4);
                                bomb.paintClipped(g);
                            } else if (cellVal > 4 && cellVal < 9) {
                                tmp = cellVal - 5;
                                gorgulia.frame = tmp;
                                tmp <<= 1;
                                gorgulia.setPosition(drawX + gorguliaOffsets[tmp], drawY + gorguliaOffsets[tmp + 1]);
                                gorgulia.paintClipped(g);
                            } else if (cellVal > 8 && cellVal < 13) {
                                tmp = cellVal - 9;
                                if (animFrame != 3) air.frame = (tmp * 3 + animFrame);
                                else air.frame = (tmp * 3 + 1);
                                tmp <<= 1;
                                air.setPosition(drawX + airOffsets[tmp], drawY + airOffsets[tmp + 1]);
                                air.paintClipped(g);
                            }
                        }
                        cellVal = overlay[cellIdx];
                        if (cellVal != 0) {
                            cellVal--;
                            lasers[cellVal].frame = laserFrame;
                            lasers[cellVal].setPosition(drawX + laserOffsets[cellVal << 1], drawY + laserOffsets[(cellVal << 1) + 1]);
                            lasers[cellVal].paintClipped(g);
                        }
                    }
                }
                rowIdx++;
            }
            // Each effect uses its age as the explosion frame.
            for (int i = 0; i < fxCount; i++) {
                explosion.frame = fxAge[i];
                explosion.setPosition(fxX[i] - camX, fxY[i] - camY);
                explosion.paintClipped(g);
            }
            // The lifted sprite: 4 px left of the ground position and jumpY higher, clipped at the
            // plate.
            if (playState == poseFlying || playState == poseLanding) {
                spriteX = pixelX - camX - 4;
                spriteY = pixelY - camY + jumpY;
                tmp = spriteY + 34;
                if (tmp > 159) g.setClip(spriteX, spriteY, width, 34 - (tmp - 160));
                else g.setClip(spriteX, spriteY, width, 34);
                g.drawImage(frames[carryState][stance], spriteX - animStep * width, spriteY, 0);
            }
            // Plate: box 0 shows the cursor icon, boxes 1..7 show slot i-1 with its count, and the
            // selected box gets a yellow frame.
            if (redrawHud) {
                g.setClip(0, 0, 176, 208);
                g.drawImage(plate, 0, 160, 0);
                for (int i = 0; i < 8; i++) {
                    drawX = i * 21 + 6;
                    items.setPosition(drawX, 160 + 7);
                    if (i == 0) {
                        cursor.frame = 0;
                        cursor.setPosition(drawX + 1, 160 + 8);
                        cursor.paint(g);
                    } else {
                        if (i == selectedSlot) {
                            g.setClip(0, 0, 176, 208);
                            g.setColor(255, 255, 0);
                            g.drawRect(drawX + 1, 160 + 7, 13 + 1, 14 + 1);
                        }
                        byte count = slotCount[i - 1];
                        if (count > 0) {
                            items.frame = slotKind[i - 1];
                            items.paint(g);
                            digits.frame = count;
                            digits.setPosition(drawX + 1, 160 + 8);
                            digits.paint(g);
                        }
                    }
                }
                redrawHud = false;
            }
            // The cursor shows the blinking pointer, or the selected item's icon.
            if (selectedSlot == 0) {
                cursor.frame = cursorFrame;
                cursor.setPosition(cursorX, cursorY);
                cursor.paint(g);
            } else {
                items.frame = slotKind[selectedSlot - 1];
                items.setPosition(cursorX - 1, cursorY - 1);
                items.paint(g);
            }
        } else {
            // Menu: black side bars 16 px wide, the wave background, and the menu on top.
            if (gameState == MODE_MENU) {
                g.setColor(0);
                g.fillRect(0, 0, 16, 208);
                g.fillRect(160, 0, 16, 208);
                stageView.drawWaves(g);
                menu.paint(g);
            }
            if (gameState == MODE_TITLE) g.drawImage(stageView.waveImage, 0, 0, 0);
            if (gameState == MODE_END) {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                if (fadeFrame < 4) for (int i = 0; i < 208; i += 4)
                    g.drawLine(0, i + fadeFrame, 176, i + fadeFrame);
                else {
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(0xff0000);
                    g.drawString(texts[20], 88, 96, 17);
                }
            }
        }
        painting = false;
    }

    /**
     * Queues an effect at the cell's pixel position (col*16-14, row*16-15). The starting age sets
     * its length, since effects advance every 8 ticks and end past age 4: a bomb blast (age 0)
     * lasts 5 updates, a beam hit (1) 4, a destroyed object (3) 2.
     */
    public void addFx(int idx, int age, boolean blasting) {
        fxAge[fxCount] = (short) age;
        fxCell[fxCount] = (short) idx;
        fxBlasting[fxCount] = blasting;
        fxX[fxCount] = (short) (((idx & 0xf) << 4) - 14);
        fxY[fxCount] = (short) (((idx >> 4) << 4) - 15);
        fxCount++;
    }

    // Прокладывает лучи от горгулий (клетки 5..8) с отражением от зеркал и записывает их в overlay.
    public void rebuildOverlay() {
        // checkTile is re-armed so the player's next step tests its cell against the new beams.
        checkTile = true;
        for (int i = 0; i < 160; i++) overlay[i] = 0;
        // Each gorgulia (5..8) casts a beam in its direction (0 right, 1 up, 2 down, 3 left) cell
        // by cell until it leaves the grid, meets a wall, or hits a gorgulia or air, which gets a
        // hit effect and stops the beam; an unlit bomb on the path is lit and queued, and the beam
        // goes on.
        for (int start = 0; start < 160; start++) {
            tmpKind = cells[start];
            if (tmpKind > 4) if (tmpKind < 9) {
                int x = start & 0xf, y = start >> 4;
                tmpKind -= 5; // dir index 0..3
                boolean alive = true;
                while (alive) {
                    if (tmpKind == 0) x++;
                    else if (tmpKind == 1) y--;
                    else if (tmpKind == 2) y++;
                    else if (tmpKind == 3) x--;
                    int idx2 = x + (y << 4);
                    if ((x > 15) || (x < 0) || (y > 9) || (y < 0)) break;
                    if (terrain[idx2] > 46) break;
                    // A mirror adds 4 to the direction so the branch below turns it: mirror 1 maps
                    // right→down, up→left, down→right, left→up and marks overlay 4 only for beams
                    // arriving rightward or upward; mirror 2 swaps right↔up and down↔left and
                    // marks 5 for beams arriving upward or leftward.
                    if (cells[idx2] > 0 && cells[idx2] < 3) tmpKind += 4;
                    else if (cells[idx2] == 4) {
                        cells[idx2] = 32;
                        pendingBlasts[pendingCount] = (byte) idx2;
                        pendingCount++;
                    } else if (cells[idx2] > 4 && cells[idx2] < 13) {
                        addFx(idx2, 1, false);
                        break;
                    }
                    if (tmpKind == 0 || tmpKind == 3) {
                        if (overlay[idx2] == 1 || overlay[idx2] == 3) overlay[idx2] = 3;
                        else overlay[idx2] = 2;
                    } else if (tmpKind > 3) {
                        tmpKind -= 4;
                        if (cells[idx2] == 1) {
                            if (tmpKind < 2) overlay[idx2] = 4;
                            tmpKind += 2;
                            if (tmpKind > 3) tmpKind -= 4;
                        } else if (cells[idx2] == 2) {
                            if (tmpKind == 1 || tmpKind == 3) overlay[idx2] = 5;
                            if (tmpKind == 0) tmpKind = 1;
                            else if (tmpKind == 1) tmpKind = 0;
                            else if (tmpKind == 2) tmpKind = 3;
                            else tmpKind = 2;
                        }
                    } else {
                        if (overlay[idx2] == 2 || overlay[idx2] == 3) overlay[idx2] = 3;
                        else overlay[idx2] = 1;
                    }
                }
            }
        }
    }

    /**
     * Damages one neighbour of a blast: an unlit bomb is lit at 80 so it goes off 7 ticks later;
     * mirrors, gorgulias and air get a destroy effect that turns them to dust; empty cells, hot
     * places, items and lit bombs are untouched. The row test rejects indices outside 0..159.
     */
    public void blastCell(int idx) {
        cellX = idx & 0xf;
        cellY = idx >> 4;
        if (cellX > 15 || cellX < 0 || cellY < 0 || cellY > 9) return;
        if (cells[idx] > 0 && cells[idx] < 13 && cells[idx] != 3) {
            if (cells[idx] == 4) {
                cells[idx] = 80;
                pendingBlasts[pendingCount] = (byte) idx;
                pendingCount++;
            } else {
                addFx(idx, 3, false);
            }
        }
    }

    // FULL CANVAS, полноэкранный ввод.
    protected void keyPressed(int k) {
        // Every press marks a key as held and becomes lastKey; the four direction codes also set
        // their hold flag.
        keyHeld = true;
        lastKey = k;
        switch (k) {
            case -3:
                holdLeft = true;
                break;
            case -4:
                holdRight = true;
                break;
            case -1:
                holdUp = true;
                break;
            case -2:
                holdDown = true;
                break;
            default:
                break;
        }
    }

    /**
     * keyHeld drops only when no direction key is still held, so releasing one of two held
     * directions keeps it set.
     */
    protected void keyReleased(int k) {
        switch (k) {
            case -3:
                holdLeft = false;
                break;
            case -4:
                holdRight = false;
                break;
            case -1:
                holdUp = false;
                break;
            case -2:
                holdDown = false;
                break;
            default:
                break;
        }
        if (!holdLeft) if (!holdRight) if (!holdUp) if (!holdDown) keyHeld = false;
    }

    // Меняет цвета в палитре PNG (PLTE) и пересчитывает CRC чанка.
    public void recolorSprite(int off, boolean clean) {
        // The chunk after the 8-byte PNG signature and 25-byte IHDR is taken as the palette: its
        // length at off+33..36 (the top byte is not read), its type at off+37 and RGB entries from
        // off+41; a length of 48 gives 16 colours.
        int colorCount = (((rawData[off + 34] & 0xff) << 16) + ((rawData[off + 35] & 0xff) << 8) + (rawData[off + 36] & 0xff)) / 3;
        for (int i = 0; i < colorCount; i++) {
            boolean found = false;
            int c = ((rawData[off + 41 + i * 3] & 0xff) << 16) + ((rawData[off + 42 + i * 3] & 0xff) << 8) + (rawData[off + 43 + i * 3] & 0xff);
            // Each palette entry equal to one of the seven source colours is replaced by its
            // partner; clean true maps palOrig to palTarget, false the reverse.
            for (int j = 0; j < 7; j++) {
                if (clean) {
                    if (palOrig[j] == c) {
                        c = palTarget[j];
                        found = true;
                        break;
                    }
                } else if (palTarget[j] == c) {
                    c = palOrig[j];
                    found = true;
                    break;
                }
            }
            if (found) {
                rawData[off + 41 + i * 3] = (byte) ((c >> 16) & 255);
                rawData[off + 42 + i * 3] = (byte) ((c >> 8) & 255);
                rawData[off + 43 + i * 3] = (byte) (c & 255);
            }
        }
        // The chunk CRC covers the 4 type bytes plus the palette data and is written big-endian
        // right after them, using CRC-32 started at all ones and inverted at the end, as PNG
        // requires.
        int lenField = colorCount * 3 + 4;
        long crcInput = 4294967295L;
        for (int j = 0; j < lenField; j++) {
            byte b = rawData[off + 37 + j];
            crcInput = crcTable[(int) ((crcInput ^ b) & 255)] ^ (crcInput >> 8);
        }
        long crc = crcInput ^ 0xffffffffL;
        rawData[off + 37 + lenField] = (byte) ((crc >> 24) & 255);
        rawData[off + 38 + lenField] = (byte) ((crc >> 16) & 255);
        rawData[off + 39 + lenField] = (byte) ((crc >> 8) & 255);
        rawData[off + 40 + lenField] = (byte) (crc & 255);
    }

    /**
     * Fills crcTable with the CRC-32 byte table for the reflected polynomial 0xEDB88320; must run
     * before recolorSprite.
     */
    public void initCrcTable() {
        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int j = 0; j < 8; j++) {
                if ((c & 1) == 1) c = 0xedb88320L ^ (c >> 1);
                else c >>= 1;
            }
            crcTable[i] = c;
        }
    }

    /**
     * Resets levelStates to all completed when codeEntered is set, otherwise to all locked;
     * markFreeLevels then opens up to four levels.
     */
    public void initProgress() {
        for (int i = 0; i < MAX_LEVELS; i++) {
            levelStates[i] = 0;
            if (codeEntered) {
                levelStates[i] = 2;
            }
        }
        markFreeLevels();
    }

    /**
     * Makes the first four levels that are not completed playable, scanning from level 0 and
     * skipping completed ones; with levels 0..2 completed, levels 3..6 become playable.
     */
    public void markFreeLevels() {
        int m = 0;
        for (int i = 0; i < MAX_LEVELS; i++) {
            if (levelStates[i] != 2) {
                levelStates[i] = 1;
                if (++m >= 4) return;
            }
        }
    }

    /**
     * Record 1 holds the 50 levelStates bytes and record 2 the three soundFlags as 0/1 bytes.
     * Loading does nothing on an empty store; saving overwrites both records or, on an empty
     * store, adds them in that order so they get ids 1 and 2. Any store error ends the call
     * silently.
     */
    private void persistSave(boolean load) {
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("Fleep", true);
            System.gc();
            if (load) {
                if (db.getNumRecords() != 0) {
                    byte[] flags = new byte[3];
                    db.getRecord(1, levelStates, 0);
                    db.getRecord(2, flags, 0);
                    soundFlags[0] = flags[0] == 1;
                    soundFlags[1] = flags[1] == 1;
                    soundFlags[2] = flags[2] == 1;
                }
            } else {
                byte[] flags = new byte[3];
                flags[0] = (byte) (soundFlags[0] ? 1 : 0);
                flags[1] = (byte) (soundFlags[1] ? 1 : 0);
                flags[2] = (byte) (soundFlags[2] ? 1 : 0);
                if (db.getNumRecords() > 0) {
                    db.setRecord(1, levelStates, 0, MAX_LEVELS);
                    db.setRecord(2, flags, 0, 3);
                } else {
                    db.addRecord(levelStates, 0, MAX_LEVELS);
                    db.addRecord(flags, 0, 3);
                }
            }
            db.closeRecordStore();
            db = null;
        } catch (Exception ex) {
        }
        db = null;
        System.gc();
    }

    /**
     * Reads sr.ini: a language count, then (UTF id, int offset) entries scanned until an id is a
     * prefix of microedition.locale or the last entry is read; sp counts bytes consumed (4 for the
     * count, 2 + id length + 4 per entry) so skip reaches the absolute offset. The block holds a
     * count, the largest key, then (key, UTF text) pairs.
     */
    private void loadStrings() {
        try {
            DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("sr.ini"));
            String lan = System.getProperty("microedition.locale");
            if (lan == null) lan = "";
            int langCnt = ds.readInt();
            String id;
            int sp = 4;
            int n = 0;
            int offset;
            do {
                id = ds.readUTF();
                offset = ds.readInt();
                sp += 4 + id.length() + 2;
            } while (++n < langCnt && !lan.startsWith(id));
            ds.skip(offset - sp);
            int cnt = ds.readInt();
            int maxId = ds.readInt();
            // texts only grows, keeping earlier entries, so that key maxId fits.
            if (maxId > texts.length - 1) {
                String[] ns = texts;
                texts = new String[maxId + 1];
                System.arraycopy(ns, 0, texts, 0, ns.length);
            }
            for (int i = 0; i < cnt; i++) {
                int key = ds.readInt();
                texts[key] = ds.readUTF();
            }
            ds.close();
            ds = null;
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Hiding the canvas stops the game thread's updates through paused.
     */
    protected void hideNotify() {
        pauseGame();
    }

    /**
     * On return, a game in play goes to the level menu instead of resuming directly.
     */
    protected void showNotify() {
        resumeGame();
    }

    public static void pauseGame() {
        paused = true;
    }

    /**
     * Static, so it acts through the static menu; a game in MODE_PLAY is sent to the level menu
     * screen through MODE_MENU_WAIT, and only then is paused cleared.
     */
    public static void resumeGame() {
        if (gameState == MODE_PLAY) {
            menu.screenId = 10;
            menu.showScreen(menu.levelScreenId);
            soundPending = false;
            gameState = MODE_MENU_WAIT;
            canAct = false;
        }
        paused = false;
    }
}
