/*
 * Works the rules of play on BoardGame.instance, calling update from the test thread rather than
 * its loop. The rules cover matches of four alike along a lane, across lanes or diagonally,
 * chains, stage and level targets, lane warnings and jams, the grabber, save and load, and the
 * high score table. newGame sets difficulty 0, resets the level and steps to play, state 1. It
 * then starts fallTimer with 600000, so that only logs the test adds take part. pile and piles
 * write and read the lanes as strings of digits, bottom first, so a whole board compares as one
 * string.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calrator.game.Phone;

/**
 * The rules that play rests on, worked on the game that the MIDlet makes once the agreement is
 * accepted. Its loop isn't started: each test steps the game itself.
 */
public class RulesTest {
  static Phone phone;
  BoardGame game;
  Board grid;

  /**
   * One phone serves the whole class: its YES makes the game that every test resets and steps.
   */
  @BeforeClass
  public static void accept() throws Exception {
    phone = new Phone();
    phone.title();
    phone.press("YES");
  }

  @AfterClass
  public static void close() {
    phone.close();
  }

  /** A new game at level 1, stage 1, past its banner, with no logs falling in. */
  @Before
  public void newGame() throws Exception {
    game = BoardGame.instance;
    game.setDifficulty((byte) 0);
    game.resetLevel();
    game.update();
    // The state timer is restarted with 0 before stepping, and the fall timer is only pushed off
    // once play has begun.
    game.stateTimer.start(0);
    stepUntil(1);
    game.fallTimer.start(600000);
    grid = game.board.getGrid();
  }

  /** Piles logs in the lanes, bottom first, one digit a log's kind. */
  private void pile(String[] lanes) {
    for (int lane = 0; lane < lanes.length; lane++) {
      for (int i = 0; i < lanes[lane].length(); i++) {
        // Subtracting '0' turns each digit into a kind: "1210" piles kinds 1, 2, 1 and 0 from the
        // bottom up.
        grid.addToRow(Phone.log(lanes[lane].charAt(i) - '0', lane), lane);
      }
    }
  }

  private String piles() {
    // Lanes are joined with "|", so an empty board reads "||||".
    return String.join("|", Phone.lanes(grid));
  }

  /** Steps the game until it is in the state, for at most five seconds. */
  private void stepUntil(int state) throws Exception {
    // The do-while updates at least once even when the game is already in the state; the 5 ms
    // sleeps let timers advance, and a timeout still fails at the assert.
    long end = System.currentTimeMillis() + 5000;
    do {
      game.update();
      Thread.sleep(5);
    } while (game.state != state && System.currentTimeMillis() < end);
    assertEquals(state, game.state);
  }

  private void key(int key) {
    // Hands the key to the game, then runs Playfield.update at once, so it polls that key without
    // the loop.
    game.onKeyPressed(key);
    game.board.update();
  }

  @Test
  public void fourAlikeInARowAColumnOrADiagonalClearAndScoreForty() throws Exception {
    // The boards hold four 0s across lanes 0 to 3, four in lane 0, a rising diagonal (lane 0 row 0
    // up to lane 3 row 3) and a falling one.
    String[][] lines = {
      {"0", "0", "0", "0", ""},
      {"0000", "", "", "", ""},
      {"0", "10", "210", "1210", ""},
      {"1210", "210", "10", "0", ""},
    };
    for (int i = 0; i < lines.length; i++) {
      newGame();
      pile(lines[i]);
      stepUntil(1);
      // Each board clears four logs for 40 points, and levelScore counts those four logs.
      assertEquals(piles(), 40, game.score);
      assertEquals("the progress bar counts logs", 4, game.levelScore);
      // Removing every 0 from the string changes nothing, so every 0 cleared and the other kinds
      // stayed.
      assertEquals(piles().replaceAll("0", ""), piles());
    }
  }

  @Test
  public void onlyFourOfOneKindClearWhereTheComboLogJoinsAndKindFiveBreaks() throws Exception {
    // The first board has three 0s in lane 0 and a gap at lane 3 in row 0; the second has a 5 in
    // lane 1 of row 0. Neither has four in a line.
    String[][] stays = {
      {"000", "0", "0", "", "0"},
      {"0", "5", "0", "0", "0"},
    };
    for (int i = 0; i < stays.length; i++) {
      newGame();
      pile(stays[i]);
      String before = piles();
      stepUntil(1);
      assertEquals(before, piles());
      assertEquals(0, game.score);
    }
    newGame();
    // The 6 stands in for a 1, so the row of four clears, and the 6 goes with it, leaving every
    // lane empty.
    pile(new String[] {"1", "6", "1", "1", ""});
    stepUntil(1);
    assertEquals(40, game.score);
    assertEquals("||||", piles());
  }

  @Test
  public void aClearThatLinesUpFourMoreChainsAtDoubleScore() throws Exception {
    // Clearing the row of 0s drops the 1s above it beside the 1 in lane 4.
    pile(new String[] {"02", "01", "01", "01", "1"});
    game.update();
    assertEquals(40, game.score);
    // The states of the first clear pass before the chain scores: combo 2 doubles 40 to 80, and
    // only lane 0's 2 is left.
    stepUntil(3);
    stepUntil(2);
    assertEquals(2, game.combo);
    assertEquals(40 + 80, game.score);
    stepUntil(1);
    assertEquals("2||||", piles());
    assertEquals(8, game.levelScore);
  }

  @Test
  public void stagesAndLevelsAdvanceAtTheirTargets() throws Exception {
    // One short of the target, so the four 0s pass it: state 6, stage 2, levelScore back to 0, and
    // a target of 32.
    game.levelScore = game.targetScore - 1;
    pile(new String[] {"0", "0", "0", "0", ""});
    stepUntil(6);
    assertEquals("stage passed", 2, game.stage);
    assertEquals(0, game.levelScore);
    assertEquals(32, game.targetScore);
    stepUntil(1);

    // On the last stage the target ends the level: state 5 brings a new board, so grid is fetched
    // again, then the banner of level 2 at stage 1.
    game.stage = game.stageCount - 1;
    game.levelScore = game.targetScore - 1;
    pile(new String[] {"1", "1", "1", "1", ""});
    stepUntil(5);
    grid = game.board.getGrid();
    assertEquals("level passed clears the piles", "||||", piles());
    stepUntil(4);
    assertEquals(2, game.level);
    assertEquals(1, game.stage);
  }

  @Test
  public void lanesWarnNearTheirTopAndJamWhenFull() throws Exception {
    // Lanes 1, 2 and 3 hold 8, 6 and 5 logs: 1 and 2 warn but 3 doesn't, and the log landing in
    // lane 3 fills cell 5.
    pile(new String[] {"", "01010101", "010101", "01010", ""});
    Log landing = new Log(2, 1, 3);
    landing.setState((byte) 2);
    game.fallingPieces.addElement(landing);
    game.update();
    assertTrue(game.hintLanes[1] && game.hintLanes[2]);
    assertFalse(game.hintLanes[3]);
    assertEquals("a free lane takes it", 1, game.state);
    assertSame(landing, grid.getCell(3, 5));

    // Lane 1 with eight logs is full, so the landing log jams (state 7) and is kept as stuckPiece.
    Log jam = new Log(2, 1, 1);
    jam.setState((byte) 2);
    game.fallingPieces.addElement(jam);
    game.update();
    assertEquals("logjam", 7, game.state);
    assertSame(jam, game.stuckPiece);
    game.saveGame();
    assertFalse("a lost game isn't saved, nor the screen left blank", game.isSaving());
  }

  @Test
  public void theGrabberMovesBetweenTheEndLanesPullsAndPushes() throws Exception {
    // From lane 2, three lefts stop at 0 and five 6s stop at 4; a 4 then leaves the grabber in
    // lane 3.
    for (int i = 0; i < 3; i++) {
      key(Canvas.LEFT);
    }
    assertEquals(0, game.board.grabberLane);
    for (int i = 0; i < 5; i++) {
      key(Canvas.KEY_NUM6);
    }
    assertEquals(4, game.board.grabberLane);
    key(Canvas.KEY_NUM4);

    // DOWN pulls lane 3's bottom 1 and 8 its 2; the reserve keeps the newest last, reading "12".
    pile(new String[] {"", "", "", "120", ""});
    Log bottom = grid.getCell(3, 0);
    key(Canvas.DOWN);
    assertEquals("20", Phone.lanes(grid)[3]);
    assertSame(bottom, game.reserve.getGrid().getCell(0, 0));
    key(Canvas.KEY_NUM8);
    // key only updates the board, so the reserve's positions are updated by hand.
    game.reserve.update();
    assertEquals("0", Phone.lanes(grid)[3]);
    assertEquals("12", Phone.lanes(game.reserve.getGrid())[0]);
    // Held logs stack up from the grabber, pile logs down to the piles' bottom.
    assertEquals(GameData.lanePositions[3][1], bottom.getX());
    assertEquals(GameData.grabberBottom - GameData.rowGap, bottom.getY());
    // Row 0 of a pile sits one rowGap above the piles' bottom, and held index 0 one rowGap above
    // grabberBottom.
    assertEquals(GameData.pitch - GameData.rowGap, grid.getCell(3, 0).getY());

    // UP pops the newest held log, the 2, back under the lane; 2 then pushes the 1, restoring
    // "120".
    key(Canvas.UP);
    assertEquals("the newest held log goes in under the lane", "20", Phone.lanes(grid)[3]);
    key(Canvas.KEY_NUM2);
    assertEquals("120", Phone.lanes(grid)[3]);
    assertNull(game.reserve.getGrid().getCell(0, 0));
  }

  @Test
  public void theGrabberRefusesEmptyLanesAFullGrabAndFullLanes() throws Exception {
    // With every lane and the grabber empty, DOWN finds no log and UP has nothing to push.
    key(Canvas.DOWN);
    key(Canvas.UP);
    assertEquals("nothing to pull or push", "||||", piles());

    pile(new String[] {"", "", "0101010", "", ""});
    // Six DOWNs on seven logs: the grabber fills at five and refuses the sixth, leaving "10" in
    // the lane.
    for (int i = 0; i < 6; i++) {
      key(Canvas.DOWN);
    }
    assertEquals("five held at most", "01010", Phone.lanes(game.reserve.getGrid())[0]);
    assertEquals("10", Phone.lanes(grid)[2]);

    // An 8-deep board filled to the top in lane 2, so isLastFilled refuses UP and the reserve
    // keeps all five.
    grid = new Board(8, 5);
    game.board.grid = grid;
    pile(new String[] {"", "", "01010101", "", ""});
    key(Canvas.UP);
    assertEquals("a full lane takes none", "01010101", Phone.lanes(grid)[2]);
    assertEquals("01010", Phone.lanes(game.reserve.getGrid())[0]);
  }

  @Test
  public void aSavedGameLoadsBack() throws Exception {
    // 6 moves the grabber to lane 3 and 8 pulls its bottom 1; a score and a falling log are added,
    // so the save covers more than the piles.
    pile(new String[] {"01", "", "2", "1021", ""});
    key(Canvas.KEY_NUM6);
    key(Canvas.KEY_NUM8);
    game.score = 77;
    Log falling = new Log(1, 1, 4);
    falling.setState((byte) 1);
    game.fallingPieces.addElement(falling);
    String before = piles();

    game.saveGame();
    // resetLevel between save and load, so the asserts see loaded values rather than ones left
    // over.
    game.resetLevel();
    game.loadGame();

    grid = game.board.getGrid();
    assertEquals(before, piles());
    assertEquals("1", Phone.lanes(game.reserve.getGrid())[0]);
    assertEquals(3, game.board.grabberLane);
    assertEquals(77, game.score);
    assertEquals(1, game.level);
    assertEquals(1, game.stage);
    assertEquals(1, game.state);
    assertEquals(1, game.fallingPieces.size());
    assertEquals(26, ((Log) game.fallingPieces.elementAt(0)).getY());
  }

  @Test
  public void highScoresRankByScoreThenLevelThenStage() {
    // Ranks are indexes into names: more points or an equal score at a higher level or stage rank
    // 1; a full tie goes below the equal entries, and 0 ranks -1.
    HiScores table = new HiScores();
    table.load();
    assertEquals(1, table.findRank(12346, (byte) 1, (byte) 1));
    assertEquals("the level breaks a tie", 1, table.findRank(12345, (byte) 2, (byte) 1));
    assertEquals("then the stage", 1, table.findRank(12345, (byte) 1, (byte) 2));
    assertEquals("a full tie ranks below", 3, table.findRank(12345, (byte) 1, (byte) 1));
    assertEquals(-1, table.findRank(0, (byte) 1, (byte) 1));

    // The name is trimmed, the entries below move down one, and the one that was at index 9 drops
    // out; a score ranking -1 leaves the table unchanged.
    table.insertScore(" ZED ", 12345, (byte) 2, (byte) 1);
    assertEquals("ZED", table.names[1]);
    assertEquals("BBB", table.names[2]);
    assertEquals("the tenth drops out", "III", table.names[9]);
    table.insertScore("NOT", 0, (byte) 1, (byte) 1);
    assertEquals("III", table.names[9]);
  }
}
