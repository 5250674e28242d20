/*
 * Runs one session of a five-lane falling-log matching game. update() advances a byte-coded state
 * machine once per frame, render() draws the scene for the current state, and key presses either
 * move the high-score menu or join a small key queue. setState() is the one gate for transitions
 * and starts the timed pauses that the per-state handlers wait on through stateTimer. fallTimer
 * and the current levelParams row pace the spawning, landed logs go into the Playfield, and four
 * line scans mark runs of four or more for removal and scoring. saveGame() and loadGame() write
 * and read the fields in one fixed order in a record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.calrator.game.GameCanvas;

public class BoardGame {

    public final boolean isRunning() {
        return running;
    }

    public final boolean isSaving() {
        return saving;
    }

    /**
     * Set by the constructor, so it refers to the most recently created game.
     */
    public static BoardGame instance;
    /**
     * Shared generator behind randomBelow(), used for spawn counts, lanes, log types and timer
     * jitter.
     */
    public static Random random = new Random();

    public int screenWidth, screenHeight;
    public Playfield board;
    public Reserve reserve;

    /**
     * Holds Log objects. updatePieces() moves each landed log to the board and updates the rest;
     * render() draws them under the board.
     */
    public Vector fallingPieces = new Vector();
    /**
     * Holds Bubble effects. updateParticles() drops each one once isDone() and advances the rest.
     */
    public Vector particles = new Vector();

    /**
     * Selects the handler in update() and the overlay in render(). Values 0 to 8 have update
     * handlers, and 9 shows only the high-score table.
     */
    public byte state;
    public int stateTime;
    /**
     * Counts update() calls. It drives the background animation, alert icons and the
     * two-frames-on, two-frames-off blink of the stuck log.
     */
    public int frameCounter;
    /**
     * Times the pauses that setState() starts for states 3 to 7; the handlers poll isExpired()
     * before moving on.
     */
    public Timer stateTimer;

    public int score;

    /**
     * Milliseconds between spawn waves, before a random 0 to spawnJitter extra is added.
     */
    public int spawnDelay;
    public int spawnJitter;

    /**
     * Expires when the next wave of logs is due.
     */
    public Timer fallTimer;

    /**
     * Chain length of consecutive clears. awardCombo() raises it, and an accepted switch to state
     * 1 resets it to 0.
     */
    public int combo;

    /**
     * The landed log that placeLog() refused. It blinks during states 7 and 8 and is written into
     * the save.
     */
    public Log stuckPiece;

    public byte difficulty;
    public GameCanvas host;
    public HiScores highScores;
    /**
     * Row picked in the high-score table, kept between 0 and 3 by onKeyPressed().
     */
    public byte menuIndex;

    /**
     * Makes the cleanup in handleGameOver() run once per logjam.
     */
    public boolean gameOverPending;
    public boolean running;
    /**
     * While true, render() paints only a white screen.
     */
    public boolean saving;
    /**
     * Animation steps banked by advanceAnimation() and spent by render().
     */
    public int animTicks = 0;
    public long lastTickMillis = 0L;

    /**
     * Loads the stored high scores at once and marks the game as running. Level, stage and spawn
     * values stay at their defaults until a level is started.
     */
    public BoardGame(GameCanvas host, int screenWidth, int screenHeight) {
        instance = this;

        this.host = host;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        board = new Playfield(this, GameData.pitch);
        reserve = new Reserve();

        fallTimer = new Timer();
        stateTimer = new Timer();

        highScores = new HiScores();
        highScores.load();
        running = true;

    }

    public static boolean isMuted = false;
    public static boolean invertedKeys;

    /**
     * Scratch flags for one spawn wave, so that no two new logs share a lane.
     */
    public boolean[] laneUsed = new boolean[5];

    /**
     * Runs found by the latest clearMatches() scan. clearedPieces sums the lengths of those runs,
     * so a cell in both a row and a column run counts twice.
     */
    public int matchCount;
    public int clearedPieces;

    public int frameStamp;

    /**
     * Lanes whose grid reports a cell near the end, drawn as alert icons except in states 7 and 8.
     */
    public boolean[] hintLanes = new boolean[5];

    /**
     * Keeps finishGame()'s one-time work to a single run per game; resetLevel() clears it.
     */
    public boolean finished;

    public final void setDifficulty(byte difficulty) {
        this.difficulty = difficulty;
    }

    /**
     * Clears everything for a new game and enters state 0. The next update() goes to state 4,
     * whose entry calls startLevel(level + 1). So difficulty 0, 1 or 2 starts play at level 1, 5
     * or 10. Any other value leaves level as it was.
     */
    public final void resetLevel() {

        // Only a placeholder layout; startLevel() resets the board again with pileDepth.
        board.reset(1, 5);

        reserve.clear();

        keyCount = 0;
        keyWriteIndex = 0;
        finished = false;

        particles.removeAllElements();
        fallingPieces.removeAllElements();

        for (int i = 0; i < hintLanes.length; i++) {
            hintLanes[i] = false;
        }

        frameCounter = 0;

        score = 0;

        switch (difficulty) {
        case 0:
            level = 0;
            break;
        case 1:
            level = 4;
            break;
        case 2:
            level = 9;
            break;
        default:
            break;
        }

        setState((byte) 0);

    }

    /**
     * Banks at most one animation step per 400 ms of wall time. A call 250 ms after the last step
     * adds nothing, and a call 450 ms after adds one.
     */
    public final void advanceAnimation() {
        long now = System.currentTimeMillis();
        if (now - lastTickMillis > 400L) {
            lastTickMillis = now;
            animTicks++;
        }
    }

    /**
     * Draws in layers: background, score, stage progress (levelScore against targetScore), falling
     * logs, board, reserve, particles and lane alerts, then one overlay chosen by state.
     */
    public final void render(Graphics graphics) {
        if (saving) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else if (state == 9) {

            renderHighScore(graphics, menuIndex);
        } else {

            graphics.setColor(0x98ccef);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            GameRenderer.drawBackground(graphics, frameCounter);

            // A banked step is spent only when animateBilly() reports that it ran, so steps keep
            // until they can be shown.
            if (animTicks > 0) {
                if (GameRenderer.animateBilly(graphics))
                    animTicks--;
            }

            GameRenderer.drawNumber(graphics, score, 114, 136, 1);
            GameRenderer.drawProgressBar(graphics, levelScore, targetScore);

            for (Enumeration e = fallingPieces.elements(); e.hasMoreElements();) {
                Log piece = (Log) e.nextElement();
                piece.draw(graphics);
            }
            board.draw(graphics);
            reserve.draw(graphics);

            for (Enumeration e = particles.elements(); e.hasMoreElements();) {
                Bubble particle = (Bubble) e.nextElement();
                particle.draw(graphics);
            }

            if (state != 8 && state != 7) {
                for (int i = 0; i < hintLanes.length; i++) {
                    if (hintLanes[i]) {
                        GameRenderer.drawAlertIcon(graphics, i, frameCounter);
                    }
                }
            }

            switch (state) {

            case 3:
                if (combo > 1) {
                    GameRenderer.drawCombo(graphics, combo, 52, 53);
                    break;
                }
                break;

            case 4:
                GameRenderer.drawStagesDialog(graphics, 57, 73, level, stageCount);
                break;
            case 5:
                GameRenderer.drawLevelPassed(graphics, 57, 73, level);
                break;
            case 6:
                GameRenderer.drawStagePassed(graphics, 57, stage - 1);
                break;
            case 7:

                // frameCounter % 4 / 2 gives 0 for frames 0 and 1 and 1 for frames 2 and 3, so the
                // stuck log shows for two frames and hides for two.
                if (frameCounter % 4 / 2 == 0) {
                    GameRenderer.drawLog(graphics, stuckPiece.getID(), 0, stuckPiece.getX(), stuckPiece.getY());
                }
                GameRenderer.drawLogjam(graphics, 57, 73);
                break;
            case 8:
                if (frameCounter % 4 / 2 == 0) {
                    GameRenderer.drawLog(graphics, stuckPiece.getID(), 0, stuckPiece.getX(), stuckPiece.getY());
                }
                GameRenderer.drawGameOver(graphics, 57, 73);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Returns 0 to bound - 1. The remainder of a signed int lies strictly between -bound and
     * bound, and abs() folds it positive. bound must be positive, since a zero bound throws
     * ArithmeticException.
     */
    public static int randomBelow(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Advances the frame count, then runs the handler for the current state. A handler may change
     * state, and the new handler runs on the next call.
     */
    public final void update() {
        frameCounter++;

        switch (state) {
        case 0:
            startLevelTransition();
            break;
        case 1:
            tickPlaying();
            break;
        case 6:
            tickAfterMove();
            break;
        case 7:
            handleGameOver();
            break;
        case 3:
            waitForBonus();
            break;
        case 2:
            checkMatches();
            break;
        case 4:
            startPlaying();
            break;
        case 5:
            finishStage();
            break;
        case 8:
            finishGame();
            break;
        default:
            break;
        }
    }

    public final void onKeyReleased(int key) {
    }

    /**
     * In state 9, keys only move menuIndex and other keys are ignored. In any other state each key
     * is queued, and keys that arrive while five are pending are dropped.
     */
    public final void onKeyPressed(int key) {
        if (state == 9) {

            switch (key) {
            // menuIndex stays within 0 to 3.
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM5:
            case Canvas.DOWN:
                if (menuIndex < 3)
                    menuIndex++;
                break;
            case Canvas.KEY_NUM2:
            case Canvas.UP:
                if (menuIndex > 0)
                    menuIndex--;
                break;
            default:
                break;
            }
        } else {

            // keys are queued in a ring buffer and drained by pollKey()
            if (keyCount < QUEUE_LENGTH) {
                keyCount++;
                // The write index advances before the store, so it always points at the newest
                // key. From index 0, keys A then B land in slots 1 and 2.
                keyWriteIndex = (keyWriteIndex + 1) % QUEUE_LENGTH;
                queuedKeys[keyWriteIndex] = key;
            }
        }
    }

    /**
     * Both timers pause together, so spawn pacing and state pauses keep their relative timing
     * across an interruption.
     */
    public final void pauseTimers() {
        stateTimer.pause();
        fallTimer.pause();
    }

    public final void resumeTimers() {
        stateTimer.resume();
        fallTimer.resume();
    }

    /**
     * Assigns state directly and skips setState()'s checks, so finishGame() runs on the next
     * update() from any state.
     */
    public final void endGame() {
        state = 8;
    }

    public final void startLevelTransition() {

        setState((byte) 4);
    }

    /**
     * fallTimer is restarted with zero delay as the new level's parameters take effect.
     */
    private final void beginNextLevel() {
        startLevel(level + 1);
        fallTimer.start(0L);
    }

    /**
     * Spawns first, so a new wave is updated in the same frame.
     */
    public final void tickPlaying() {
        spawnPieces();
        updatePieces();
    }

    /**
     * Runs the board resolve before the falling logs. If it finds matches and switches to state 2,
     * the falling logs still get this frame's update.
     */
    private final void updatePieces() {
        updateParticles();
        reserve.update();
        resolveBoard(true);
        for (int i = 0; i < fallingPieces.size(); i++) {
            Log piece = (Log) fallingPieces.elementAt(i);
            // State 2 marks a log that has finished falling. If placeLog refuses it, that log
            // becomes the flashing stuck piece. The index steps back, so no log is skipped.
            if (piece.getState() == 2) {
                // The landed log leaves the list before placement whether or not the board accepts
                // it.
                fallingPieces.removeElementAt(i--);

                if (!board.placeLog(piece, piece.getSlot())) {
                    stuckPiece = piece;
                    gameOverPending = true;
                    setState((byte) 7);
                }
            } else {
                piece.update();
            }
        }

    }

    /**
     * Runs only when fallTimer has expired. It spawns one wave into distinct random lanes and then
     * schedules the next.
     */
    private final void spawnPieces() {
        if (fallTimer.isExpired()) {
            // For example, base 2 with jitter 1 gives 2 or 3 logs. The cap of 5 matches the lane
            // count, so the lane search below always ends.
            int numNewLogs = baseSpawnCount + randomBelow(spawnCountJitter + 1);
            numNewLogs = Math.min(5, numNewLogs);

            for (int i = 0; i < 5; i++) {
                laneUsed[i] = false;
            }

            // each new log goes into a distinct lane
            for (int i = 0; i < numNewLogs; i++) {
                int logType;
                int slot;
                do {
                    slot = randomBelow(5);
                } while (laneUsed[slot]);

                laneUsed[slot] = true;
                // Types run from 0 to pieceTypes - 1, and type 6 is reached only through
                // specialChance.
                logType = randomBelow(pieceTypes);

                // With specialChance 12, each new log has a 1 in 12 chance of becoming type 6; 0
                // turns this off.
                if (specialChance > 0 && randomBelow(specialChance) == 0) {
                    logType = 6;
                }

                fallingPieces.addElement(createPiece(logType, slot));
            }

            // With spawnDelay 2000 and spawnJitter 300, the next wave comes after 2000 to 2300 ms.
            fallTimer.start(spawnDelay + randomBelow(spawnJitter + 1));
        }
    }

    /**
     * stage is a direct index into the level's row of levelParams, starting at 1.
     */
    public int level;
    public int stage;
    public int stageCount;

    public int spawnCountJitter;

    /**
     * levelScore counts pieces cleared in the current stage, and a stage ends when it reaches
     * targetScore.
     */
    public int pieceTypes;
    public int specialChance;
    public int fallSpeed;
    public int pileDepth;
    public int targetScore;
    public int levelScore;

    // per level, per stage: spawn delay, spawn jitter, base spawn count,
    // spawn count jitter, fall speed, piece types, target score, special chance
    public static final int[][][] levelParams = {

            new int[0][],

            {{0}, {2000, 300, 1, 0, 1, 3, 24, 0}, {1800, 300, 1, 0, 1, 3, 32, 0},
                    {1600, 300, 1, 0, 1, 3, 32, 0}, {1400, 400, 1, 0, 1, 3, 32, 12},
                    {2000, 400, 1, 1, 1, 3, 50, 8}},
            {{0}, {1200, 300, 1, 0, 1, 3, 24, 0}, {1100, 300, 1, 0, 1, 3, 32, 0},
                    {1000, 300, 1, 0, 1, 3, 32, 0}, {1800, 400, 1, 1, 1, 3, 32, 12},
                    {1600, 300, 1, 1, 1, 3, 50, 8}},

            {{0}, {1600, 300, 1, 0, 1, 4, 24, 0}, {1600, 300, 1, 0, 1, 4, 32, 0},
                    {1400, 300, 1, 0, 1, 4, 32, 0}, {1200, 400, 1, 0, 1, 4, 32, 12},
                    {1800, 400, 1, 1, 1, 4, 50, 8}},
            {{0}, {1400, 200, 1, 0, 1, 4, 24, 0}, {1200, 100, 1, 0, 1, 4, 48, 8},
                    {1200, 200, 1, 0, 1, 4, 48, 0}, {2000, 200, 1, 1, 1, 4, 48, 12},
                    {1800, 200, 1, 1, 1, 4, 48, 12}},
            {{0}, {900, 200, 1, 0, 1, 3, 24, 0}, {800, 200, 1, 0, 1, 3, 32, 0},
                    {800, 100, 1, 0, 1, 3, 32, 0}, {1600, 200, 1, 1, 1, 3, 32, 12},
                    {1500, 200, 1, 1, 1, 3, 50, 8}},

            {{0}, {800, 200, 1, 0, 1, 3, 24, 20}, {700, 200, 1, 0, 1, 3, 32, 20},
                    {1400, 100, 1, 1, 1, 3, 32, 20}, {1300, 200, 1, 1, 1, 3, 32, 12},
                    {1500, 200, 2, 0, 1, 3, 50, 10}},
            {{0}, {700, 200, 1, 0, 1, 3, 24, 20}, {600, 100, 1, 0, 1, 3, 32, 20},
                    {500, 100, 1, 0, 1, 3, 32, 20}, {1200, 200, 1, 1, 1, 3, 32, 11},
                    {1100, 200, 1, 1, 1, 3, 50, 7}},
            {{0}, {1000, 200, 1, 0, 1, 4, 24, 0}, {900, 200, 1, 0, 1, 4, 32, 0},
                    {900, 100, 1, 0, 1, 4, 32, 0}, {1900, 200, 1, 1, 1, 4, 32, 12},
                    {1700, 200, 1, 1, 1, 4, 50, 10}},
            {{0}, {800, 200, 1, 0, 1, 4, 24, 20}, {700, 200, 1, 0, 1, 4, 32, 20},
                    {1800, 100, 1, 1, 1, 4, 32, 20}, {1800, 200, 1, 1, 1, 4, 32, 12},
                    {1600, 200, 1, 1, 1, 4, 50, 14}},
            {{0}, {800, 200, 1, 0, 2, 4, 24, 20}, {700, 200, 1, 0, 2, 4, 32, 20},
                    {1800, 100, 1, 1, 2, 4, 32, 20}, {1800, 200, 1, 1, 2, 4, 32, 12},
                    {1600, 200, 1, 1, 2, 4, 50, 14}},

            {{0}, {1000, 200, 1, 0, 1, 5, 24, 20}, {900, 200, 1, 0, 1, 5, 32, 20},
                    {900, 100, 1, 0, 1, 5, 32, 20}, {1900, 200, 1, 1, 1, 5, 32, 24},
                    {1700, 200, 1, 1, 1, 5, 50, 24}},
            {{0}, {800, 200, 1, 0, 1, 5, 24, 20}, {700, 200, 1, 0, 1, 5, 32, 20},
                    {1800, 100, 1, 1, 1, 5, 32, 20}, {1800, 200, 1, 1, 1, 5, 32, 12},
                    {1600, 200, 1, 1, 1, 5, 50, 14}},

            {{0}, {800, 200, 2, 0, 2, 5, 100, 2}, {700, 200, 2, 0, 2, 5, 32, 0},
                    {1800, 100, 2, 1, 2, 5, 32, 0}, {1800, 200, 2, 1, 2, 5, 32, 0},
                    {1600, 200, 2, 1, 2, 5, 50, 0}},
            {{0}, {800, 200, 2, 1, 3, 5, 24, 0}, {700, 200, 2, 1, 2, 5, 32, 0},
                    {1800, 100, 2, 2, 2, 5, 32, 0}, {1800, 200, 2, 2, 2, 5, 32, 0},
                    {1600, 200, 2, 2, 3, 5, 50, 8}},
            {{0}, {800, 200, 3, 1, 3, 5, 24, 0}, {700, 200, 3, 1, 2, 5, 32, 0},
                    {1800, 100, 3, 2, 2, 5, 32, 0}, {1800, 200, 3, 2, 2, 5, 32, 0},
                    {1600, 200, 3, 2, 3, 5, 50, 0}},
            {{0}, {800, 200, 4, 1, 3, 5, 24, 0}, {700, 200, 4, 1, 2, 5, 32, 0},
                    {1800, 100, 4, 1, 2, 5, 32, 0}, {1800, 200, 4, 1, 2, 5, 32, 0},
                    {1600, 200, 5, 0, 3, 5, 50, 8}},
            {{0}, {500, 200, 4, 1, 4, 5, 24, 0}, {300, 200, 4, 1, 4, 5, 32, 0},
                    {100, 50, 4, 1, 4, 5, 32, 0}, {50, 0, 5, 0, 4, 5, 32, 0},
                    {10, 0, 5, 0, 4, 5, 50, 0}}};

    /**
     * Copies one stage's eight values into the spawn fields and zeroes levelScore. Level 1 stage 1
     * gives waves every 2000 to 2300 ms, one log each, three types, 24 pieces to clear and no
     * special logs.
     */
    private final void loadStageParams() {

        levelScore = 0;
        // Levels past the end of the table reuse its last row.
        int lvlIdx = this.level >= levelParams.length
                ? levelParams.length - 1
                : this.level;
        int[] p = levelParams[lvlIdx][stage];
        spawnDelay = p[0];
        spawnJitter = p[1];
        baseSpawnCount = p[2];
        spawnCountJitter = p[3];
        fallSpeed = p[4];
        pieceTypes = p[5];
        targetScore = p[6];
        specialChance = p[7];
    }

    public int baseSpawnCount;

    /**
     * Level 1 has stageCount 6, so stages 1 to 5 are played. Moving past stage 5 enters state 5,
     * and any earlier stage enters state 6 with the new stage's values already loaded.
     */
    private final void nextStage() {
        stage++;
        if (stage >= stageCount) {
            setState((byte) 5);
        } else {
            loadStageParams();
            setState((byte) 6);
        }
    }

    /**
     * Each level starts at stage 1 with pileDepth 8. A level row whose first entry is {0} has
     * stageCount equal to its length, which is 6 for the rows shown, giving five stages. Levels
     * beyond the table get 5, so they play stages 1 to 4 of the last row.
     */
    private final void startLevel(int level) {
        this.level = level;

        pileDepth = 8;
        stage = 1;
        // The length test comes first, so levels beyond the table are never indexed.
        if (levelParams.length > this.level && levelParams[this.level][0][0] == 0) {
            stageCount = levelParams[this.level].length;
        } else {
            stageCount = 5;
        }
        loadStageParams();
        board.reset(pileDepth, 5);
    }

    /**
     * Keeps particles moving during the level-passed pause, then enters state 4. Entering state 4
     * starts the next level.
     */
    public final void finishStage() {
        updateParticles();
        if (stateTimer.isExpired()) {
            setState((byte) 4);
        }
    }

    /**
     * Waits out the 2000 ms level intro before play. The switch to state 1 can turn at once into
     * nextStage() if the stage target is already met.
     */
    public final void startPlaying() {
        updateParticles();
        if (stateTimer.isExpired()) {
            setState((byte) 1);
        }
    }

    /**
     * Keeps logs falling through the 1300 ms stage-passed pause, then returns to play.
     */
    public final void tickAfterMove() {
        updatePieces();
        if (stateTimer.isExpired()) {
            setState((byte) 1);
        }
    }

    /**
     * On the first frame after a logjam, it stops the game, removes the pause command and deletes
     * any saved game. After the 2000 ms pause it moves to state 8.
     */
    public final void handleGameOver() {
        if (gameOverPending) {
            gameOverPending = false;
            running = false;

            host.midlet.removePauseCommand();
            try {
                // With no saved game this throws RecordStoreNotFoundException, a
                // RecordStoreException, which is ignored so the game-over flow continues.
                RecordStore.deleteRecordStore("logjam_savegame");
            } catch (RecordStoreException e) {

            }
        }
        updateParticles();
        if (stateTimer.isExpired()) {
            setState((byte) 8);
        }
    }

    /**
     * Records score, level and stage, saves the table, and opens it with the top row picked.
     * Entering state 9 also adds the game commands.
     */
    public final void saveHighScore(String name) {

        highScores.insertScore(name, score, (byte) level, (byte) stage);
        highScores.save();
        menuIndex = 0;
        setState((byte) 9);
    }

    /**
     * The first call either starts name entry, when the score ranks, or offers the start command.
     * Later calls only animate particles.
     */
    public final void finishGame() {
        if (!finished) {
            finished = true;
            if (isHighScore()) {
                host.requestRedraw();
                host.midlet.clearNameForm();
            } else {
                host.midlet.showStartCommand();
            }

        }
        updateParticles();
    }

    /**
     * After a clear, the 800 ms pause is held only from the second chained clear onward. A first
     * clear resolves again at once, and resolveBoard(false) either chains to state 2 or returns to
     * state 1.
     */
    public final void waitForBonus() {
        updateParticles();
        if (combo >= 2 && !stateTimer.isExpired()) {

        } else {
            resolveBoard(false);
        }
    }

    /**
     * setState(2) zeroes Log.direction, and this post-increment test passes on the third frame
     * (values 0, 1, then 2). Marked logs therefore stay visible for three frames before they
     * become particles.
     */
    public final void checkMatches() {
        updateParticles();
        if (Log.direction++ > 1) {
            collectFinished();
            setState((byte) 3);
        }
    }

    // each transition is only accepted from the states it expects
    private final void setState(byte state) {
        // The timer field is reset even when the transition below is refused.
        stateTime = 0;
        switch (state) {
        case 1:
            if (this.state != 0 && this.state != 2 && this.state != 3 && this.state != 4 && this.state != 6) {
                return;
            }
            // The stage target is checked on every return to play, so a clear that reaches
            // targetScore ends the stage on the next switch to state 1.
            if (levelScore >= targetScore) {
                nextStage();
                return;
            }
            combo = 0;
            break;
        // No prior-state check. awardCombo() relies on matchCount and clearedPieces set by the
        // clearMatches() call made just before.
        case 2:
            Log.direction = 0;
            awardCombo();
            break;
        case 3:
            if (this.state != 2) {
                return;
            }
            stateTimer.start(800L);
            break;
        // Falling logs burst into particles, so the next stage starts with an empty sky but keeps
        // the board.
        case 6:
            stateTimer.start(1300L);
            explodeFallingPieces();
            break;
        // Level end bursts board, falling logs and reserve; explodeBoard() also rebuilds the
        // board.
        case 5:
            stateTimer.start(1500L);
            explodeBoard();
            explodeFallingPieces();
            explodeReserve();
            break;
        // The next level's values are loaded before the 2000 ms intro starts.
        case 4:
            beginNextLevel();
            stateTimer.start(2000L);
            break;
        // A logjam is accepted only during normal play.
        case 7:
            if (this.state != 1) {
                return;
            }

            stateTimer.start(2000L);
            break;
        case 8:
            if (this.state != 7) {
                return;
            }
            break;
        case 9:
            host.midlet.addGameCommands();
            break;
        default:
            break;
        }

        this.state = state;
    }

    public final void addScore(int amount) {
        score += amount;
    }

    /**
     * Each chained clear doubles the multiplier: 10, 20, 40 and so on. A first clear of 4 pieces
     * in one run scores 4 × 1 × 10 = 40, and a second chained clear of 5 pieces in one run scores
     * 5 × 1 × 20 = 100.
     */
    public final void awardCombo() {
        combo++;
        int multiplier = 10;
        for (int i = 0; i < combo - 1; i++) {
            multiplier *= 2;
        }
        addScore(clearedPieces * matchCount * multiplier);
    }

    /**
     * Removal steps the index back so the element shifted into this slot is not skipped.
     */
    private final void updateParticles() {
        for (int i = 0; i < particles.size(); i++) {
            Bubble particle = (Bubble) particles.elementAt(i);
            if (particle.isDone()) {
                particles.removeElementAt(i--);
            } else {
                particle.update();
            }
        }
    }

    /**
     * Lets the board settle, then looks for matches. With instant true, used during play, a match
     * switches to state 2 and no match keeps the state. With false, used after a clear, no match
     * returns to play.
     */
    private final void resolveBoard(boolean instant) {

        board.update();
        if (clearMatches()) {
            setState((byte) 2);
        } else if (!instant) {
            setState((byte) 1);
        }
        updateHighlights();
    }

    /**
     * Recomputes each lane's alert flag from the grid after every resolve.
     */
    private final void updateHighlights() {
        for (int i = 0; i < 5; i++) {
            if (board.getGrid().hasCellNearEnd(i)) {
                hintLanes[i] = true;
            } else {
                hintLanes[i] = false;
            }
        }
    }

    /**
     * Scans only when the grid was changed since the last scan, and clears the change flag first.
     * The four scans add to matchCount and clearedPieces, and any clear also adds to levelScore.
     */
    private final boolean clearMatches() {
        if (board.getGrid().isDirty()) {
            board.getGrid().clearDirty();

            matchCount = 0;
            clearedPieces = 0;
            scanColumns();
            scanRows();
            scanDiagonalsDown();
            scanDiagonalsUp();
            if (clearedPieces > 0) {
                levelScore += clearedPieces;
                return true;
            }
        }
        return false;
    }

    /**
     * Each falling log becomes a Bubble at its position before the list is emptied.
     */
    private final void explodeFallingPieces() {
        for (int i = 0; i < fallingPieces.size(); i++) {
            Log piece = (Log) fallingPieces.elementAt(i);
            if (piece != null) {
                particles.addElement(new Bubble(piece.getID(), piece.getX(), piece.getY()));
            }
        }
        fallingPieces.removeAllElements();
    }

    /**
     * Every occupied cell becomes a Bubble, visiting rows from getWidth() - 1 down to 0 within
     * each lane.
     */
    private final void explodeBoard() {
        Board playField = board.getGrid();
        for (int lane = 0; lane < playField.getHeight(); lane++) {
            for (int row = playField.getWidth() - 1; row >= 0; row--) {
                Log curPiece = playField.getCell(lane, row);
                if (curPiece != null) {
                    particles.addElement(
                            new Bubble(curPiece.getID(),
                                    curPiece.getX(),
                                    curPiece.getY()));
                }
            }
        }

        // The board is rebuilt with the current pileDepth once its logs have become particles.
        board.reset(pileDepth, 5);
    }

    /**
     * Walks row 0 of the reserve grid and stops at the first empty cell, so only logs packed from
     * index 0 become particles.
     */
    private final void explodeReserve() {
        Board reserveBoard = reserve.getGrid();
        for (int i = 0; i < reserveBoard.getWidth(); i++) {
            Log cell = reserveBoard.getCell(0, i);
            if (cell == null) {
                break;
            }
            particles.addElement(new Bubble(cell.getID(), cell.getX(), cell.getY()));
        }
        reserve.clear();
    }

    /**
     * Turns each cell marked by the scans into a Bubble and removes it from the grid.
     */
    private final void collectFinished() {
        Board gameLogs = board.getGrid();
        for (int lane = 0; lane < gameLogs.getHeight(); lane++) {
            for (int row = gameLogs.getWidth() - 1; row >= 0; row--) {
                Log log = gameLogs.getCell(lane, row);
                if (log != null && log.isRemoved()) {
                    particles.addElement(
                            new Bubble(log.getID(),
                                    log.getX(),
                                    log.getY()));
                    gameLogs.removeAt(lane, row);
                }
            }
        }
    }

    // walks one diagonal from (startX, startY), moving delta rows per lane,
    // and marks every run of four or more matching logs as removed
    private final void scanLine(int startX, int startY, int delta) {
        Board playField = board.getGrid();
        int fieldH = playField.getWidth();
        boolean interrupted = false;
        int runStartX = startX;
        int runStartY = startY;
        Log previous = playField.getCell(startX, startY);
        Log current = null;

        // The start cell only seeds the run; comparison begins one lane on.
        startX++;
        startY += delta;
        do {
            current = null;
            if (startX > 5 || startY > fieldH || startY < 0) {
                interrupted = true;
            } else {
                current = playField.getCell(startX, startY);
                if (previous == null) {
                    previous = current;
                    runStartX = startX;
                    runStartY = startY;
                    // While no run has begun, the walk gives up once the row is past fieldH - 4,
                    // because too few rows remain for four in a line.
                    if (startY > fieldH - 4) {
                        break;
                    }
                } else if (current == null) {
                    interrupted = true;
                } else if (!current.canStackOn(previous)) {
                    interrupted = true;
                }
            }

            if (interrupted) {
                // The run length is counted in lanes. A run from lane 0 that breaks at lane 4
                // clears 4 cells, stepping y by delta for each one.
                if (startX - runStartX >= 4) {
                    matchCount++;
                    clearedPieces += startX - runStartX;
                    int x = runStartX;
                    int y = runStartY;
                    while (x < startX) {
                        playField.getCell(x, y).markRemoved();
                        x++;
                        y += delta;
                    }
                }
                // After a run ends, the walk stops once it is past lane 1 or past row fieldH - 4;
                // otherwise a new run starts at the current cell.
                if (startY > fieldH - 4 || startX > 1) {
                    break;
                }
                interrupted = false;
                previous = current;
                runStartX = startX;
                runStartY = startY;
            }
            startX++;
            startY += delta;
        } while (true);
    }

    /**
     * Walks diagonals whose row falls by one per lane. With getWidth() of 8, it starts at lane 0
     * on rows 6, 5, 4 and 3, then at lanes 0 and 1 on row 7.
     */
    private final void scanDiagonalsUp() {
        int fieldH = board.getGrid().getWidth();
        int startY = fieldH - 2;
        int endY = fieldH - 4 - 1;
        while (startY >= endY) {
            scanLine(0, startY, -1);
            startY--;
        }
        for (int col = 0; col <= 1; col++) {
            scanLine(col, fieldH - 1, -1);
        }
    }

    /**
     * Walks diagonals whose row rises by one per lane. With getWidth() of 8, it starts at lane 0
     * on rows 1 to 4, then at lanes 0 and 1 on row 0.
     */
    private final void scanDiagonalsDown() {
        int startY = 1;
        int fieldH = board.getGrid().getWidth();
        int endY = fieldH - 4;
        while (startY <= endY) {
            scanLine(0, startY, 1);
            startY++;
        }
        for (int x = 0; x <= 1; x++) {
            scanLine(x, 0, 1);
        }
    }

    /**
     * Scans each row across the five lanes for runs of four or five matching logs.
     */
    private final void scanRows() {
        Board playField = board.getGrid();
        int fieldH = playField.getWidth();

        for (int y = 0; y < fieldH; y++) {
            int x = 1;
            int runStart = 0;
            Log previous = playField.getCell(0, y);

            while (true) {
                if (x < 5) {
                    Log current = playField.getCell(x, y);
                    boolean sequenceEnded = false;
                    // An empty start cell means no run yet, so the run is restarted at this lane.
                    if (previous == null) {
                        previous = current;
                        runStart = x;
                    } else if (current == null) {
                        sequenceEnded = true;
                    } else if (!current.canStackOn(previous)) {
                        sequenceEnded = true;
                    }
                    // A run from lane 0 that breaks at lane 4 clears lanes 0 to 3.
                    if (sequenceEnded) {
                        if (x - runStart >= 4) {
                            matchCount++;
                            clearedPieces += x - runStart;
                            for (int i = runStart; i < x; i++) {
                                playField.getCell(i, y).markRemoved();
                            }
                        }
                        runStart = x;
                        previous = current;
                    }

                    // a run starting past the second lane can no longer reach four
                    if (runStart == x && x > 1) {
                        previous = null;
                        break;
                    }

                    x++;
                } else if (previous != null && 5 - runStart >= 4) {
                    matchCount++;
                    clearedPieces += 5 - runStart;
                    for (int i = runStart; i < 5; i++) {
                        playField.getCell(i, y).markRemoved();
                    }
                    break;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Scans each lane from row 0 for vertical runs of four or more. A lane with row 0 empty is
     * skipped, and the scan stops at the first gap.
     */
    private final void scanColumns() {
        Board playField = board.getGrid();
        int fieldH = playField.getWidth();

        for (int x = 0; x < 5; x++) {
            int startY = 0;
            Log previous = playField.getCell(x, 0);
            if (previous != null) {
                boolean reachedEnd = true;
                int y = 1;
                for (; y < fieldH; y++) {
                    Log current = playField.getCell(x, y);
                    if (current == null || !current.canStackOn(previous)) {
                        if (y - startY >= 4) {
                            matchCount++;
                            clearedPieces += y - startY;
                            for (int k = startY; k < y; k++) {
                                playField.getCell(x, k).markRemoved();
                            }
                        }
                        startY = y;
                        previous = current;
                        // Once the break is past row fieldH - 4, fewer than four rows remain. With
                        // fieldH 8, a break at row 5 leaves rows 5 to 7.
                        if (y > fieldH - 4) {
                            reachedEnd = false;
                            break;
                        }
                    }
                    if (current == null) {
                        reachedEnd = false;
                        break;
                    }
                }
                // A run that reaches the last row is closed here. With fieldH 8, a run over rows 2
                // to 7 ends with y 8 and clears 6 cells.
                if (reachedEnd && y == fieldH && y - startY >= 4) {
                    matchCount++;
                    clearedPieces += y - startY;
                    for (int k = startY; k < y; k++) {
                        playField.getCell(x, k).markRemoved();
                    }
                }
            }
        }
    }

    /**
     * New logs start in log state 0 and fall at the current stage's speed.
     */
    private final Log createPiece(int type, int lane) {
        Log piece = new Log(type, fallSpeed, lane);
        piece.setState((byte) 0);
        return piece;
    }

    /**
     * The score ranks when the table gives it a position, with level and stage passed in for the
     * comparison.
     */
    public final boolean isHighScore() {
        return highScores.findRank(score, (byte) level, (byte) stage) != -1;
    }

    private final void renderHighScore(Graphics graphics, int menuIndex) {
        GameRenderer.drawHiscores(graphics, menuIndex, highScores);
    }

    /**
     * Shows the white saving screen synchronously before writing. No save is written during states
     * 7 and 8.
     */
    public final void saveGame() {
        this.saving = true;
        host.repaint();
        host.serviceRepaints();

        if (state == 7 || state == 8) {
            this.saving = false;
            return;
        }

        RecordStore rs = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // loadGame() reads these values in exactly this order, so any added field must go into
            // both methods at the same position.
            dos.writeByte(state);
            dos.writeInt(stateTime);
            dos.writeInt(frameCounter);

            dos.writeInt(score);

            dos.writeInt(level);
            dos.writeInt(stage);
            dos.writeInt(stageCount);
            dos.writeInt(spawnDelay);
            dos.writeInt(spawnJitter);
            dos.writeInt(baseSpawnCount);
            dos.writeInt(spawnCountJitter);
            dos.writeInt(pieceTypes);
            dos.writeInt(specialChance);
            dos.writeInt(fallSpeed);
            dos.writeInt(pileDepth);
            dos.writeInt(targetScore);
            dos.writeInt(levelScore);

            dos.writeInt(matchCount);
            dos.writeInt(clearedPieces);
            dos.writeInt(combo);

            for (int i = 0; i < hintLanes.length; i++)
                dos.writeBoolean(hintLanes[i]);
            if (stuckPiece != null) {
                dos.writeBoolean(true);
                stuckPiece.save(dos);
            } else {
                dos.writeBoolean(false);
            }
            dos.writeByte(difficulty);

            // Timers are stored as remaining milliseconds and restarted from that amount on load.
            dos.writeLong(stateTimer.getRemaining());
            dos.writeLong(fallTimer.getRemaining());

            for (int i = 0; i < laneUsed.length; i++)
                dos.writeBoolean(laneUsed[i]);

            dos.writeInt(Log.direction);

            board.save(dos);
            reserve.save(dos);

            dos.writeInt(fallingPieces.size());
            for (Enumeration e = fallingPieces.elements(); e.hasMoreElements();) {
                Log l = (Log) e.nextElement();
                l.save(dos);
            }

            dos.writeInt(particles.size());
            for (Enumeration e = particles.elements(); e.hasMoreElements();) {
                Bubble b = (Bubble) e.nextElement();
                b.save(dos);
            }

            byte[] data = baos.toByteArray();
            // The whole game is one record. Record IDs start at 1, so the first addRecord() into a
            // new store creates record 1, and later saves overwrite it.
            rs = RecordStore.openRecordStore("logjam_savegame", true);
            try {
                rs.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached on failure as well, so the game always resumes and the white screen is cleared.
        running = true;
        this.saving = false;
    }

    /**
     * Restores every field in saveGame()'s order from record 1. If that record is missing,
     * getRecord() throws before any field changes, and the exception is only printed.
     */
    public final void loadGame() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("logjam_savegame", true);
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // Fresh timers are restarted with the saved remaining times below.
            stateTimer = new Timer();
            fallTimer = new Timer();

            state = dis.readByte();
            stateTime = dis.readInt();
            frameCounter = dis.readInt();

            score = dis.readInt();

            level = dis.readInt();
            stage = dis.readInt();
            stageCount = dis.readInt();
            spawnDelay = dis.readInt();
            spawnJitter = dis.readInt();
            baseSpawnCount = dis.readInt();
            spawnCountJitter = dis.readInt();
            pieceTypes = dis.readInt();
            specialChance = dis.readInt();
            fallSpeed = dis.readInt();
            pileDepth = dis.readInt();
            targetScore = dis.readInt();
            levelScore = dis.readInt();

            matchCount = dis.readInt();
            clearedPieces = dis.readInt();
            combo = dis.readInt();

            for (int i = 0; i < hintLanes.length; i++)
                hintLanes[i] = dis.readBoolean();
            // The flag written by saveGame() tells whether a stuck log follows in the stream.
            if (dis.readBoolean()) {
                stuckPiece = new Log();
                stuckPiece.load(dis);
            }
            difficulty = dis.readByte();

            stateTimer.start(dis.readLong());
            fallTimer.start(dis.readLong());

            for (int i = 0; i < laneUsed.length; i++)
                laneUsed[i] = dis.readBoolean();
            Log.direction = dis.readInt();

            board.load(dis);
            reserve.load(dis);

            // Lists are emptied and refilled from the counts that saveGame() wrote before each
            // group of objects.
            int nFall = dis.readInt();
            fallingPieces.removeAllElements();
            for (int i = 0; i < nFall; i++) {
                Log l = new Log();
                l.load(dis);
                fallingPieces.addElement(l);
            }

            int nParticles = dis.readInt();
            particles.removeAllElements();
            for (int i = 0; i < nParticles; i++) {
                Bubble b = new Bubble();
                b.load(dis);
                particles.addElement(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public final Playfield getBoard() {
        return board;
    }

    /**
     * Capacity of the key ring buffer; extra presses are dropped until pollKey() frees a slot.
     */
    private static final int QUEUE_LENGTH = 5;
    public int[] queuedKeys = new int[QUEUE_LENGTH];
    public int keyWriteIndex;
    public int keyCount;

    // returns the oldest queued key, or -1 if the queue is empty
    public final int pollKey() {
        if (keyCount == 0)
            return -1;
        // The oldest slot lies keyCount - 1 behind the write index. With the write index at 2 and
        // two keys pending, (2 - 2 + 1 + 5) % 5 = 1 gives the first key.
        int idx = (keyWriteIndex - keyCount + 1 + QUEUE_LENGTH) % QUEUE_LENGTH;
        keyCount--;
        return queuedKeys[idx];
    }
}
