/*
 * Checks the menus that pause a running level: the pause menu on the left softkey, the question
 * asked before Restart and Main menu or on the right softkey, and the host's pauseApp. Time spent
 * in these menus must be added to pausedTime, which the tests compare with the wall-clock time
 * measured around each wait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus that pause a level: the pause menu, the question before leaving, and the host's pause. */
public class PauseTest
{
	static int label(Phone phone, int item) throws Throwable
	{
		// Menu 2 is the pause menu.
		return ((int[][]) Phone.field(phone.canvas, "menuItems"))[2][item];
	}

	/** The time the level has been paused, which is taken off the play time. */
	static long paused(Phone phone) throws Throwable
	{
		return (Long) Phone.field(phone.world(), "pausedTime");
	}

	@Test
	public void thePauseMenuResumesTogglesAndShowsHelp() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.newGame();
		// The left softkey opens the pause menu; fire on its first item resumes play, state 9 with
		// no menu (-1).
		phone.tap(Phone.LEFT_SOFTKEY);
		assertEquals(2, phone.menu());
		phone.tap(Phone.FIRE);
		assertEquals(-1, phone.menu());
		assertEquals(9, phone.state());

		phone.tap(Phone.LEFT_SOFTKEY);
		// Items 1 and 2 toggle sound and vibration, with the same label ids as in Options.
		phone.choose(1);
		assertEquals(12, label(phone, 1));
		assertEquals(false, phone.get("MainCanvas", "soundOn"));
		phone.choose(2);
		assertEquals(14, label(phone, 2));
		assertEquals(false, phone.get("MainCanvas", "vibrationOn"));
		phone.choose(3);
		assertEquals(6, phone.state());
		// the time spent in help is taken off the play time
		long paused = paused(phone);
		long start = System.currentTimeMillis();
		phone.frames(10);
		long waited = System.currentTimeMillis() - start;
		phone.tap(Phone.RIGHT_SOFTKEY);
		assertEquals(9, phone.state());
		// pausedTime must grow at least by the measured wait; if the ten frames took 400 ms, by
		// 400 or more.
		assertTrue(paused(phone) - paused >= waited);
		assertEquals(-1, phone.menu());
		phone.close();
	}

	@Test
	public void restartAndMainMenuAskFirst() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.newGame();
		// Moves the hero off the start x 60 so that a restart shows.
		phone.runRightTo(84);
		int x = phone.hero("posX");
		long paused = paused(phone);
		phone.tap(Phone.LEFT_SOFTKEY);
		long start = System.currentTimeMillis();
		// Item 5 is Restart, which asks first; the timing spans the question.
		phone.choose(5);
		assertEquals(12, phone.state());
		long waited = System.currentTimeMillis() - start;
		// No resumes play with the hero where he stood.
		phone.tap(Phone.RIGHT_SOFTKEY);
		assertEquals(9, phone.state());
		assertTrue(paused(phone) - paused >= waited);
		assertEquals(-1, phone.menu());
		assertEquals(x, phone.hero("posX"));

		phone.tap(Phone.LEFT_SOFTKEY);
		phone.choose(5);
		phone.tap(Phone.FIRE);
		// Yes restarts: still in play, the hero back at x 60.
		assertEquals(9, phone.state());
		assertEquals(60, phone.hero("posX"));

		phone.tap(Phone.LEFT_SOFTKEY);
		// Item 4 leaves for the main menu after its question.
		phone.choose(4);
		assertEquals(12, phone.state());
		phone.tap(Phone.FIRE);
		assertEquals(4, phone.state());
		assertEquals(0, phone.menu());
		phone.close();
	}

	@Test
	public void theRightSoftkeyAsksToLeaveTheLevel() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.newGame();
		phone.tap(Phone.RIGHT_SOFTKEY);
		assertEquals(12, phone.state());
		// The question records 24 as the action Yes will run.
		assertEquals(24, Phone.intField(phone.canvas, "pendingAction"));
		phone.tap(Phone.RIGHT_SOFTKEY);
		assertEquals(9, phone.state());
		assertEquals(-1, phone.menu());
		phone.tap(Phone.RIGHT_SOFTKEY);
		phone.tap(Phone.FIRE);
		assertEquals(4, phone.state());
		assertEquals(0, phone.menu());
		phone.close();
	}

	@Test
	public void theHostPausingPlayOpensThePauseMenu() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.newGame();
		// The host's pause sets paused; startApp clears it but leaves the pause menu open instead
		// of play.
		phone.host().pauseApp();
		assertEquals(true, Phone.field(phone.canvas, "paused"));
		phone.host().startApp();
		assertEquals(false, Phone.field(phone.canvas, "paused"));
		assertEquals(2, phone.menu());
		// Two frames on, state is still 9 with the pause menu over the level.
		phone.frames(2);
		assertEquals(9, phone.state());
		phone.close();
	}
}
