/*
 * Runs the panelx MIDlet headlessly in MicroEmulator and checks its game rules through the
 * canvas's fields and key handler. launch starts the emulator once, and every test then shares
 * that one MIDlet and canvas, so each test starts from the state the one before it left. Helpers
 * poll with waitfor, read private fields by reflection, press keys by game action and write boards
 * from strings with lay. game() brings the canvas to a running game with an empty board before a
 * test sets up its own layout.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The MIDlet runs once in MicroEmulator for all tests, in name order: the title first, Exit last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class panelxTest {
    static panelx midlet;
    static panelxCanvas pxc;

    @BeforeClass
    public static void launch() throws Exception {
	// Startup goes on in other threads after this call returns, hence the waits that follow.
	Headless.main(new String[] {"--appclassloader", "system", "panelx"});
	waitfor(() -> MIDletBridge.getCurrentMIDlet() instanceof panelx);
	midlet = (panelx) MIDletBridge.getCurrentMIDlet();
	pxc = midlet.pxc;
	// These arrays are filled after the MIDlet becomes current, so this wait keeps tests from
	// indexing null.
	waitfor(() -> pxc.panels != null && pxc.demot != null);
    }

    interface cond {
	boolean ok() throws Exception;
    }

    static void waitfor(cond c) throws Exception {
	// Polls at most 500 times, 20 ms apart, so about ten seconds, and stops as soon as c holds.
	for (int i=0; i<500 && !c.ok(); i++) {
	    Thread.sleep(20);
	}
	// c is checked once more, so a condition that turned true during the last sleep still passes.
	assertTrue("timed out", c.ok());
    }

    // a private field of the MIDlet or the canvas
    static Object field(Object o, String name) throws Exception {
	// getDeclaredField searches only the runtime class and not its superclasses.
	Field f = o.getClass().getDeclaredField(name);
	f.setAccessible(true);
	return f.get(o);
    }

    static int phase() throws Exception {
	return (Integer) field(pxc, "phase");
    }

    static void key(int action) {
	// getKeyCode turns a game action into the device key code, so the canvas gets the same code a
	// real press would send.
	pxc.keyPressed(pxc.getKeyCode(action));
    }

    // waits until nothing flashes or falls
    static void settle() throws Exception {
	waitfor(() -> pxc.dwflg == 0 && pxc.ecount == 0);
    }

    // rows from the bottom, a digit a colour, '.' empty
    static void lay(String... rows) {
	// y runs up to panelynum inclusive, so the row above the board is cleared too; any given row
	// must hold at least panelxnum characters.
	for (int y=0; y<=pxc.panelynum; y++) {
	    for (int x=0; x<pxc.panelxnum; x++) {
		char c = y < rows.length ? rows[y].charAt(x) : '.';
		pxc.panels[x][y] = c == '.' ? 0 : c-'0';
	    }
	}
    }

    // lays out a board and lets the game check it, as after a slide
    static void resolve(String... rows) throws Exception {
	lay(rows);
	pxc.dwflg = 1;
	settle();
    }

    static String row(int y) {
	String s = "";
	for (int x=0; x<pxc.panelxnum; x++) {
	    // Empty cells print as '.', so the output matches lay's input format.
	    s += pxc.panels[x][y] == 0 ? "." : ""+pxc.panels[x][y];
	}
	return s;
    }

    // a running game with a still, empty board and the cursor on the bottom row
    static void game() throws Exception {
	// From the title or game-over screen, waits for any message to end and for the title, then
	// starts a game with FIRE.
	if (phase() != 2) {
	    waitfor(() -> pxc.messct == 0);
	    waitfor(() -> phase() == 0);
	    key(Canvas.FIRE);
	}
	pxc.waitcount = 100000;
	settle();
	lay();
	pxc.csrpos = 0;
	pxc.point = 0;
    }

    @Test
    public void atlaunchtitle() throws Exception {
	// This test runs first, so the title is still up; the demo y values changing over 300 ms show
	// that it animates.
	assertEquals(0, phase());
	assertNotNull(pxc.imgTT);
	int sum = 0;
	for (int q=0; q<pxc.demonum; q++) sum += pxc.demoy[q];
	Thread.sleep(300);
	int now = 0;
	for (int q=0; q<pxc.demonum; q++) now += pxc.demoy[q];
	assertNotEquals(sum, now);
    }

    @Test
    public void atstartemptyboard() throws Exception {
	// These values are set before FIRE to show that starting a game resets the score and the
	// board.
	pxc.point = 50;
	pxc.panels[3][4] = 2;
	key(Canvas.FIRE);
	assertEquals(2, phase());
	assertEquals(0, pxc.point);
	assertEquals("........", row(4));
	assertEquals("........", row(0));
	waitfor(() -> pxc.panels[0][0] > 0);
	for (int x=0; x<8; x++) assertTrue(pxc.panels[x][0] > 0);
    }

    @Test
    public void cursor() throws Exception {
	game();
	lay("12341234");
	key(Canvas.UP);
	assertEquals(1, pxc.csrpos);
	pxc.csrpos = 11;
	key(Canvas.UP);
	assertEquals(11, pxc.csrpos);
	key(Canvas.DOWN);
	assertEquals(10, pxc.csrpos);
	pxc.csrpos = 0;
	// DOWN on row 0 pushes the board up: the laid row ends at row 1, the cursor follows it, and a
	// new full row fills row 0.
	key(Canvas.DOWN);
	assertEquals(1, pxc.csrpos);
	assertEquals("12341234", row(1));
	for (int x=0; x<8; x++) assertTrue(pxc.panels[x][0] > 0);
	settle();
    }

    @Test
    public void slide() throws Exception {
	game();
	lay("12345678");
	key(Canvas.RIGHT);
	settle();
	// RIGHT rotates the cursor row one step, so 12345678 becomes 81234567.
	assertEquals("81234567", row(0));
	key(Canvas.LEFT);
	key(Canvas.LEFT);
	settle();
	// the second LEFT came while the row was still checked, so it is ignored
	assertEquals("12345678", row(0));
    }

    @Test
    public void clearchain() throws Exception {
	game();
	// RIGHT makes row 0 "11123434", and clearing the three 1s gives 30 points; "422" then falls to
	// make "42223434", and the three 2s add 60 more for 90.
	lay("11234341", "422.....");
	key(Canvas.RIGHT);
	waitfor(() -> pxc.point > 0);
	assertEquals(30, pxc.point);
	waitfor(() -> pxc.point > 30);
	settle();
	assertEquals(90, pxc.point);
	assertEquals("4...3434", row(0));
	assertEquals("........", row(1));
    }

    @Test
    public void runrules() throws Exception {
	game();
	// a vertical run of four and a horizontal one through one cell: 4+3 cells
	resolve("111.....", "1.......", "1.......", "1.......");
	assertEquals(70, pxc.point);
	assertEquals("........", row(0));
	// a run of four counts once; two alike stay
	pxc.point = 0;
	resolve("1111.22.");
	assertEquals(40, pxc.point);
	assertEquals(".....22.", row(0));
    }

    @Test
    public void fallrules() throws Exception {
	game();
	lay("3.......", "........", "........", "1.......", "2.......");
	// One call moves the cells above the gap down one row; settle lets the fall finish.
	assertEquals(2, pxc.checkdrop());
	int[] col = Arrays.copyOf(pxc.panels[0], 5);
	assertArrayEquals(new int[] {3, 0, 1, 2, 0}, col);
	settle();
	assertArrayEquals(new int[] {3, 1, 2, 0, 0}, Arrays.copyOf(pxc.panels[0], 5));
    }

    @Test
    public void keysblocked() throws Exception {
	game();
	lay("23232323", "111.....");
	pxc.dwflg = 1;
	// While row 1 flashes, UP and RIGHT are ignored, so the cursor and row 0 stay as they were.
	waitfor(() -> pxc.ecount > 0);
	key(Canvas.UP);
	key(Canvas.RIGHT);
	assertEquals(0, pxc.csrpos);
	settle();
	assertEquals("23232323", row(0));
    }

    @Test
    public void levels() throws Exception {
	game();
	pxc.panelkind = 7;
	pxc.lines = 29;
	pxc.slines = 9;
	pxc.waitmax = 20;
	// With lines at 29, one clear resets lines, adds a panel kind and lowers waitmax by one; the
	// second clear shows panelkind stays at 8.
	resolve("111.....");
	assertEquals(8, pxc.panelkind);
	assertEquals(0, pxc.lines);
	assertEquals(19, pxc.waitmax);
	pxc.lines = 29;
	resolve("111.....");
	assertEquals(8, pxc.panelkind);
    }

    @Test
    public void riseinterval() throws Exception {
	game();
	int w = pxc.waitmax;
	// '1' raises waitmax by one and '2' lowers it by one, without moving the cursor.
	pxc.keyPressed('1');
	assertEquals(w+1, pxc.waitmax);
	pxc.keyPressed('2');
	pxc.keyPressed('2');
	assertEquals(w-1, pxc.waitmax);
	assertEquals(0, pxc.csrpos);
    }

    // column 0 full up to the row above the board, with no run
    static String[] column() {
	String[] rows = new String[13];
	// Alternating 1 and 2 up to row 12 keeps three alike from ever lining up.
	for (int y=0; y<13; y++) rows[y] = (y%2 == 0 ? "1" : "2")+".......";
	return rows;
    }

    @Test
    public void gameover() throws Exception {
	game();
	lay(column());
	pxc.point = 120;
	pxc.dwflg = 1;
	// Game over shows message 9 in phase 9, then returns to the title with the score kept until
	// FIRE resets it.
	waitfor(() -> pxc.messct > 0);
	assertEquals(9, phase());
	assertEquals(9, pxc.messtp);
	waitfor(() -> phase() == 0);
	assertEquals(120, pxc.point);
	key(Canvas.FIRE);
	assertEquals(2, phase());
	assertEquals(0, pxc.point);
    }

    @Test
    public void runpreventsgameover() throws Exception {
	game();
	String[] rows = column();
	// Clearing the bottom three 1s drops the column by one, so row 12 empties and the game goes
	// on.
	rows[0] = "111.....";
	resolve(rows);
	assertEquals(2, phase());
	assertEquals(0, pxc.messct);
	assertEquals(30, pxc.point);
	assertEquals(0, pxc.panels[0][12]);
    }

    @Test
    public void messagequeue() throws Exception {
	game();
	pxc.pushmess(9, 100);
	// Only five messages wait in the queue, so message 6 is dropped; ending the current one shows
	// message 1 next.
	for (int m=1; m<=6; m++) pxc.pushmess(m, 1);
	assertEquals(9, pxc.messtp);
	assertEquals(5, pxc.mesnum);
	assertEquals(5, pxc.mest[4]);
	pxc.messct = 1;
	waitfor(() -> pxc.messtp == 1);
	assertEquals(4, pxc.mesnum);
	// Cleared so that later tests see no pending messages.
	pxc.mesnum = 0;
	pxc.messct = 0;
    }

    @Test
    public void thenexit() throws Exception {
	assertNotNull(MIDletBridge.getMIDletContext(midlet));
	// Calls the Exit command directly; after it the MIDlet has no context, so this test must come
	// last.
	midlet.commandAction((Command) field(midlet, "com1"), pxc);
	assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
