/*
 * Drives the main menu and the screens it opens: cursor wrap, Continue's list, the Options toggles
 * and their saving, erasing best scores, Help and About paging, and Exit. atMainMenu starts a
 * game, with records in memory or in files, and waits for the menu. selected and label read the
 * canvas's cursor and the label id of an item, and bestScores clones the scores so the copy keeps
 * the values from before later changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu and the screens it opens. */
public class MenuTest
{
	static Phone atMainMenu(boolean saved) throws Throwable
	{
		Phone phone = new Phone(saved);
		phone.mainMenu();
		return phone;
	}

	static int selected(Phone phone) throws Throwable
	{
		return Phone.intField(phone.canvas, "selected");
	}

	static int label(Phone phone, int menu, int item) throws Throwable
	{
		// Indexed by menu id then item: 0 main, 1 Continue, 2 pause, 3 Options, as the menu()
		// checks show.
		return ((int[][]) Phone.field(phone.canvas, "menuItems"))[menu][item];
	}

	@Test
	public void upAndDownWrapAroundTheEnds() throws Throwable
	{
		Phone phone = atMainMenu(false);
		// Up from item 0 wraps to the last, 5, and down from there back to 0.
		phone.tap(Phone.UP);
		assertEquals(5, selected(phone));
		phone.tap(Phone.DOWN);
		assertEquals(0, selected(phone));
		phone.close();
	}

	@Test
	public void continueListsTheUnlockedLevelsAndBackReturns() throws Throwable
	{
		Phone phone = atMainMenu(false);
		phone.choose(1);
		assertEquals(1, phone.menu());
		// A new game in memory has only level 0 unlocked, so Continue lists one item.
		assertEquals(1, Phone.intField(phone.canvas, "itemCount"));
		phone.tap(Phone.RIGHT_SOFTKEY);
		assertEquals(0, phone.menu());
		// Back keeps the cursor on Continue.
		assertEquals(1, selected(phone));
		phone.close();
	}

	@Test
	public void optionsToggleTheirLabelsAndAreReadBackAtTheNextStart() throws Throwable
	{
		// Erased first, so this saved start begins from the defaults.
		Phone.eraseSavedStores();
		Phone phone = atMainMenu(true);
		phone.choose(2);
		assertEquals(3, phone.menu());
		// Options opens on the sound item
		phone.tap(Phone.FIRE);
		// Each toggle changes its item's label id: sound to 12, vibration to 14, difficulty to 10.
		assertEquals(12, label(phone, 3, 1));
		phone.choose(2);
		assertEquals(14, label(phone, 3, 2));
		phone.choose(0);
		assertEquals(10, label(phone, 3, 0));
		phone.close();

		// A second saved start reads the options the first wrote, and Options opens with the same
		// labels.
		Phone again = atMainMenu(true);
		assertEquals(false, again.get("MainCanvas", "soundOn"));
		assertEquals(false, again.get("MainCanvas", "vibrationOn"));
		assertEquals(1, again.getInt("MainCanvas", "difficulty"));
		again.choose(2);
		assertEquals(10, label(again, 3, 0));
		assertEquals(12, label(again, 3, 1));
		assertEquals(14, label(again, 3, 2));
		again.close();
	}

	static int[] bestScores(Phone phone) throws Throwable
	{
		return ((int[]) phone.get("MainCanvas", "bestScores")).clone();
	}

	@Test
	public void eraseAsksThenNoKeepsTheBestScoresAndYesClearsThem() throws Throwable
	{
		Phone.eraseSavedStores();
		Phone phone = atMainMenu(true);
		// a best score for level 0: the code that lets star finish a level
		phone.code("147963");
		phone.newGame();
		phone.tap(Phone.STAR);
		phone.waitFor("the results", () -> phone.state() == 10);
		// The best score must be taken from the live array before anything clears it.
		int best = bestScores(phone)[0];
		assertTrue(best > 0);
		// on to level 1, then leave it for the main menu
		phone.tap(Phone.LEFT_SOFTKEY);
		phone.waitFor("the intro", () -> phone.state() == 7);
		// the intro reads no right softkey, so letting it go must leave it up
		phone.tap(Phone.RIGHT_SOFTKEY);
		assertEquals(0, phone.getInt("MainCanvas", "keyState") & 0x100);
		phone.tap(Phone.FIRE);
		phone.waitFor("play", () -> phone.state() == 9);
		phone.tap(Phone.RIGHT_SOFTKEY);
		phone.tap(Phone.FIRE);
		phone.mainMenu();

		// Options, then its item 3, which asks before erasing; state 12 is the question.
		phone.choose(2);
		phone.choose(3);
		assertEquals(12, phone.state());
		// No held for three frames stays in the options
		phone.press(Phone.RIGHT_SOFTKEY);
		phone.frames(3);
		phone.release(Phone.RIGHT_SOFTKEY);
		assertEquals(4, phone.state());
		assertEquals(3, phone.menu());
		// No leaves the score as it was.
		assertEquals(best, bestScores(phone)[0]);

		phone.choose(3);
		// Fire is Yes: Options comes back with all six scores 0.
		phone.tap(Phone.FIRE);
		phone.waitFor("the options", () -> phone.state() == 4 && phone.menu() == 3);
		assertEquals("[0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(bestScores(phone)));
		phone.close();

		Phone again = atMainMenu(true);
		// The erase reached the file store too.
		assertEquals(0, bestScores(again)[0]);
		again.close();
	}

	@Test
	public void helpAndAboutPageDownAndUpAndBackReturns() throws Throwable
	{
		Phone phone = atMainMenu(false);
		phone.choose(3);
		assertEquals(6, phone.state());
		// Two frames let the page lay out before paging.
		phone.frames(2);
		phone.tap(Phone.DOWN);
		// One page down; its scrollY is kept to compare with About.
		int page = Phone.intField(phone.canvas, "scrollY");
		assertTrue("a page down", page > 0);
		phone.tap(Phone.UP);
		assertEquals(0, Phone.intField(phone.canvas, "scrollY"));
		phone.tap(Phone.RIGHT_SOFTKEY);
		assertEquals(4, phone.state());
		assertEquals(0, phone.menu());

		phone.choose(4);
		assertEquals(5, phone.state());
		phone.frames(2);
		phone.tap(Phone.DOWN);
		// About pages down by the same amount as Help.
		assertEquals(page, Phone.intField(phone.canvas, "scrollY"));
		phone.tap(Phone.RIGHT_SOFTKEY);
		assertEquals(4, phone.state());
		assertEquals(0, phone.menu());
		phone.close();
	}

	@Test
	public void exitAsksThenNoReturnsAndYesEndsTheMidlet() throws Throwable
	{
		Phone phone = atMainMenu(false);
		phone.choose(5);
		assertEquals(12, phone.state());
		// No returns to the main menu, where fire on Exit, still selected, asks again.
		phone.tap(Phone.RIGHT_SOFTKEY);
		assertEquals(4, phone.state());
		assertEquals(0, phone.menu());
		phone.tap(Phone.FIRE);
		assertEquals(12, phone.state());
		// Yes ends the game's loop, so no frame is waited for after the press
		phone.press(Phone.FIRE);
		// With no frame drawn after the answer, the test polls the emulator's current MIDlet;
		// state ends at 0, the value close itself sets to end the loop.
		phone.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
		assertEquals(0, phone.state());
	}
}
