import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the MIDlet in MicroEmulator's headless host, started once for the JVM, and drives it the
 * way the host does. The jobs run in name order: Exit, which destroys the MIDlet, comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmileysTest
{
  static smileys midlet;
  static sCanvas game;

  @BeforeClass
  public static void startHost() throws Exception
  {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "smileys"});
    midlet = (smileys)MIDletBridge.getCurrentMIDlet();
    waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof sCanvas);
    game = (sCanvas)Display.getDisplay(midlet).getCurrent();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 20000;
    while( !condition.getAsBoolean() )
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(2);
    }
  }

  static void key(int action, boolean down)
  {
    if( down )
      game.keyPressed(game.getKeyCode(action));
    else
      game.keyReleased(game.getKeyCode(action));
  }

  /** Start command, then wait until the first bubble of level 1 lies ready to shoot. */
  static void start() throws InterruptedException
  {
    midlet.commandAction(midlet.startCommand, game);
    waitFor(() -> !game.shouldStart);
    // the tick that started the game has ended once the counter moves on
    int tick = game.counter;
    waitFor(() -> game.counter > tick && game.mode == 1 && game.bState == 0);
  }

  /** Puts rows of colours (0 empty) from row 1 down into the map and keeps the counts with it. */
  static void setMap(int[]... rows)
  {
    for( int r=1; r<20; r++ )
      for( int c=1; c<game.mapW-1; c++ )
        game.map[r][c] = 0;
    java.util.Arrays.fill(game.bubbCount, 0);
    game.numBubbles = 0;
    for( int r=0; r<rows.length; r++ )
      for( int c=0; c<rows[r].length; c++ )
        if( rows[r][c] > 0 )
        {
          game.map[r+1][c+1] = rows[r][c];
          game.bubbCount[rows[r][c]]++;
          game.numBubbles++;
          game.bottom = 14*(r+1)+8;
        }
  }

  /** Shoots colour col straight up (it sticks at row 1, column 5) and waits for the next bubble. */
  static void shootUp(int col) throws InterruptedException
  {
    game.cDir = 0;
    game.cX = (game.w-22)/2+8;
    game.dir = 5;
    game.bCol = col;
    waitFor(() -> game.bX == game.cX+2);
    shoot();
  }

  /** UP shoots; waits until the shot has stuck and the next bubble lies ready. */
  static void shoot() throws InterruptedException
  {
    key(Canvas.UP, true);
    key(Canvas.UP, false);
    waitFor(() -> game.bState == 1);
    waitFor(() -> game.bState == 0);
  }

  static int bubbles()
  {
    int n = 0;
    for( int[] row : game.map )
      for( int cell : row )
        if( cell > 0 )
          n++;
    return n;
  }

  @Test
  public void job01StartShowsIntroWithFreshTable()
  {
    assertEquals(0, game.mode);
    assertEquals("00000...00000...00000...00000...00000...", new String(game.highscoreChars));
  }

  @Test
  public void job02IntroSweepsAndShootsByItself() throws Exception
  {
    int firstDir = game.dir;
    waitFor(() -> game.dir != firstDir);
    waitFor(() -> game.bState == 1 && game.bY < game.cY);
    int shot = game.bCol;
    waitFor(() -> game.bState == 2);
    assertEquals(shot%7+1, game.bCol);
  }

  @Test
  public void job03StartCommandBeginsLevelOne() throws Exception
  {
    start();
    assertEquals(0, game.level);
    assertEquals(0, game.score);
    assertArrayEquals(new int[] {0, 5, 6, 5, 7, 0, 0, 0, 0, 0, 0}, game.map[1]);
    assertEquals(4, bubbles());
    assertEquals(5, game.bCol);
    assertEquals(6, game.nextCol);
  }

  @Test
  public void job04AimTurnsWithinRangeAndShotSticks() throws Exception
  {
    start();
    key(Canvas.LEFT, true);
    waitFor(() -> game.dir == 0);
    int ticks = game.counter;
    waitFor(() -> game.counter > ticks+3);
    assertEquals(0, game.dir);
    key(Canvas.LEFT, false);
    key(Canvas.RIGHT, true);
    waitFor(() -> game.dir == 10);
    waitFor(() -> game.counter > ticks+30);
    key(Canvas.RIGHT, false);
    assertEquals(10, game.dir);

    // the shot bounces off the wall and sticks; the feed brings 6, then 7
    shoot();
    assertEquals(5, bubbles());
    assertEquals(6, game.bCol);
    assertEquals(7, game.nextCol);
  }

  @Test
  public void job05MatchRemovesGroupsOfThreeOrMore() throws Exception
  {
    start();
    // a joker (8) joins the 2s: with the shot that is a group of four
    setMap(new int[] {0, 2, 8, 2, 0, 0, 0, 3});
    shootUp(2);
    assertEquals(1, bubbles());
    assertEquals(3+10, game.score);

    // two of a colour stay
    setMap(new int[] {0, 0, 0, 4, 0, 0, 0, 3});
    shootUp(4);
    assertEquals(4, game.map[1][5]);
    assertEquals(3, bubbles());
    assertEquals(13, game.score);
  }

  @Test
  public void job06FallingBubblesAreRemovedAndScore() throws Exception
  {
    start();
    // 4 on row 2 hangs from the 2s only, 6 on row 3 from the 4
    setMap(new int[] {0, 0, 2, 2, 0, 0, 0, 3},
           new int[] {0, 0, 4},
           new int[] {0, 0, 6});
    shootUp(2);
    assertEquals(1, bubbles());
    assertEquals(3+2*10, game.score);
    assertEquals(1, game.numBubbles);
    assertEquals(0, game.bubbCount[4]+game.bubbCount[6]);

    // five full rows, no neighbours alike but the two 1s: 43 bubbles still hang after the match
    int[] odd = {4, 2, 3, 4, 2, 3, 4, 2, 3}, even = {3, 4, 2, 3, 4, 2, 3, 4, 2};
    setMap(odd, even, odd, even, new int[] {4, 2, 3, 4, 1, 1, 4, 2, 3});
    shootUp(1);
    assertEquals(43, bubbles());
    assertEquals(23+3, game.score);
  }

  @Test
  public void job07LevelClearDrawsNextLevelAndWraps() throws Exception
  {
    start();
    setMap(new int[] {0, 0, 2, 2});
    shootUp(2);
    assertEquals(3+10, game.score);
    assertEquals(1, game.level);
    assertArrayEquals(new int[] {0, 3, 1, 2, 5, 0, 0, 0, 0, 0, 0}, game.map[1]);
    assertEquals(1, game.map[2][2]);

    setMap(new int[] {0, 0, 2, 2});
    shootUp(2);
    assertEquals(13+2*3+2*10, game.score);
    assertEquals(0, game.level);
    assertArrayEquals(new int[] {0, 5, 6, 5, 7, 0, 0, 0, 0, 0, 0}, game.map[1]);
  }

  @Test
  public void job08GameOverReturnsToIntro() throws Exception
  {
    start();
    game.uPos = game.h-0x20-game.bottom;
    waitFor(() -> game.mode == 2);
    long at = System.currentTimeMillis();
    waitFor(() -> game.mode == 0);
    // 150 ticks at 20 a second
    assertTrue(System.currentTimeMillis()-at > 5000);
  }

  static final String LETTERS = ".ABCDEFGHIJKLMNOPQRSTUVWXYZ";

  /** Holds UP or DOWN for a whole cycle: each change must step the letter along the cycle. */
  static void cycleLetter(int action, int step) throws InterruptedException
  {
    java.util.Set<Character> seen = new java.util.HashSet<>();
    char last = game.nameInput[0];
    key(action, true);
    long end = System.currentTimeMillis()+20000;
    while( seen.size() < LETTERS.length() && System.currentTimeMillis() < end )
    {
      char now = game.nameInput[0];
      if( now != last )
      {
        int from = LETTERS.indexOf(last), to = LETTERS.indexOf(now);
        assertTrue("letter " + now, to >= 0);
        int moved = ((to-from)*step+LETTERS.length())%LETTERS.length();
        assertTrue(last + " to " + now, moved > 0 && moved < 4);
        seen.add(now);
        last = now;
      }
      Thread.sleep(1);
    }
    key(action, false);
    assertEquals(LETTERS.length(), seen.size());
  }

  @Test
  public void job09HighscoreNameEntryIsSavedInPlace() throws Exception
  {
    "00900ABC00500DEF00100GHI00050JKL00010MNO".getChars(0, 40, game.highscoreChars, 0);
    game.highscores = new int[] {900, 500, 100, 50, 10};
    start();
    game.score = 300;
    game.uPos = game.h-0x20-game.bottom;
    waitFor(() -> game.mode == 2);
    game.counter = 150;
    waitFor(() -> game.mode == 3);
    assertEquals("...", new String(game.nameInput));

    cycleLetter(Canvas.UP, 1);
    cycleLetter(Canvas.DOWN, -1);
    key(Canvas.RIGHT, true);
    waitFor(() -> game.mode == 0);
    key(Canvas.RIGHT, false);

    String name = new String(game.nameInput);
    String table = "00900ABC00500DEF00300" + name + "00100GHI00050JKL";
    assertEquals(table, new String(game.highscoreChars));
    assertArrayEquals(new int[] {900, 500, 300, 100, 50}, game.highscores);
    RecordStore rs = RecordStore.openRecordStore("smileysHigh", false);
    assertEquals(1, rs.getNumRecords());
    rs.closeRecordStore();
    sCanvas again = new sCanvas();
    assertEquals(table, new String(again.highscoreChars));
    assertArrayEquals(game.highscores, again.highscores);
  }

  @Test
  public void job10ExitGoesBackToLauncher() throws Exception
  {
    java.lang.reflect.Field exit = smileys.class.getDeclaredField("exitCommand");
    exit.setAccessible(true);
    midlet.commandAction((Command)exit.get(midlet), game);
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
  }

  @Test
  public void rulesMatchFollowsHexNeighboursOfOddAndEvenRows()
  {
    sCanvas g = new sCanvas();
    int[][] cases = {
      // row, col of the placed bubble, then two cells of its colour; 1 when the three match
      {3, 4, 2, 3, 4, 3, 1},  // odd row: diagonals lie one column to the left
      {2, 4, 1, 5, 3, 5, 1},  // even row: one column to the right
      {3, 4, 2, 5, 4, 5, 0},
      {2, 4, 1, 3, 3, 3, 0},
    };
    for( int[] c : cases )
    {
      for( int[] row : g.map )
        java.util.Arrays.fill(row, 0);
      g.map[c[0]][c[1]] = g.map[c[2]][c[3]] = g.map[c[4]][c[5]] = 1;
      g.score = 0;
      g.checkMatch(c[1], c[0]);
      assertEquals(java.util.Arrays.toString(c), c[6]*3, g.score);
    }
  }
}
