/*
 * Holds static tables shared across the game: default hiscore entries that HiScores.load copies
 * when no record exists, menu and difficulty labels, two fonts and numeric layout tables. Several
 * layout values are computed from logSizes when the class is initialised. Most fields are final,
 * but lanePositions is a plain static array whose contents other code can change.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class GameData {
  /**
   * The four hiscore arrays are parallel, one entry per rank from index 0 down, and each needs ten
   * entries because HiScores copies indices 0 to 9.
   */
  public static final String[] hiscoreNames = new String[] {
    "AAA", "BBB", "CCC", "DDD", "EEE", "FFF", "GGG", "HHH", "III", "JJJ"
  };

  public static final int[] hiscoreScores = new int[] {
    123456, 12345, 12345, 0, 0, 0, 0, 0, 0, 0
  };

  public static final byte[] hiscoreLevels = new byte[] {
    10, 1, 1, 1, 1, 1, 1, 1, 1, 1
  };

  public static final byte[] hiscoreStages = new byte[] {
    1, 1, 1, 1, 1, 1, 1, 1, 1, 1
  };

  public static final String[] pauseMenuItems = new String[] {
    "Resume", "Help", "Quit"
  };

  public static final String[] mainMenuItems = new String[] {
    "Resume", "Start", "Hiscores", "Help", "About", "Quit"
  };

  public static final String[] difficultyNames = new String[] {
    "Easy", "Normal", "Hard"
  };

  public static final byte[] layerFrameCounts = new byte[] {
    3, 3, 4, 4, 3, 6
  };

  public static final Font boldFont = Font.getFont(
      Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

  public static final short[][] frames = new short[][] {
    { 19, 15, 0, 0, 83, 18 },
    { 14, 28, 0, 0, 89, 59 },
    { 10, 87, 0, 0, 94, 18 },
    { 11, 105, 0, 0, 93, 7 },
    { 0, 54, 0, 0, 10, 53 },
    { 114, 57, 0, 0, 6, 10 }
  };

  public static final short[] frameBounds = new short[] {
    0, 113, 0, 0, 21, 13
  };

  public static final short[][] logSizes = new short[][] {
    { 16, 5, 0 },
    { 14, 4, 5 },
    { 11, 3, 9 }
  };

  public static final short[][] wallRects = new short[][] {
    { 0, 0, 120, 7 },
    { 0, 7, 120, 8 },
    { 120, 0, 9, 15 },
    { 129, 0, 8, 15 }
  };

  public static final short[] tileRect = new short[] {
    98, 5, 0, 0, 10, 4
  };

  public static final short[][] bounds = new short[][] {
    { 0, 0, 0, 0, 10, 5 },
    { 0, 5, 0, 0, 10, 5 }
  };

  /**
   * Static fields are set in the order they are written, so these derived values must stay below
   * logSizes, or they would read a null array. Here rowGap = 5, columnOffset = 4 + 1 = 5,
   * cellWidth = 16 + 2 = 18, and pitch = 49 + 8 * 5 = 89.
   */
  public static final short rowGap = logSizes[0][1];
  public static final short columnOffset = (short)(logSizes[1][1] + 1);
  public static final short cellWidth = (short)(logSizes[0][0] + 2);
  public static final short pitch = (short)(49 + (8 * rowGap));
  /**
   * Each row holds two values; the second steps by cellWidth from 13, giving 13, 31, 49, 67 and
   * 85.
   */
  public static int[][] lanePositions = new int[][] {
    { 48, 13 },
    { 51, 13 + cellWidth },
    { 57, 13 + (cellWidth * 2) },
    { 69, 13 + (cellWidth * 3) },
    { 78, 13 + (cellWidth * 4) }
  };

  /**
   * With pitch at 89 this comes to 114.
   */
  public static final short grabberBottom = (short)(pitch + 25);
  public static final short[] offsets = new short[] {
    5, 0
  };

  public static final Font plainFont = Font.getFont(
      Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * 13 + 18 / 2 - 3 = 19, using integer division.
   */
  public static final byte alertX = (byte)(13 + (cellWidth / 2) - 3);
}
