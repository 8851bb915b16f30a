/*
 * Checks progress across levels: finishing a level shows the results, saves the score and unlocks
 * the next level; Continue lists the unlocked levels of each difficulty; finishing the last level
 * on expert ends the game; and the main-menu codes take effect. finishWithStar relies on the code
 * that lets star end a level, and toMainMenu goes from the next intro through play back to the
 * main menu by the right softkey's question.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Results, unlocked levels, the end of the game and the main-menu codes. */
public class ProgressTest
{
	static int[] bestScores(Phone phone) throws Throwable
	{
		return (int[]) phone.get("MainCanvas", "bestScores");
	}

	/** Star finishes the level being played, and the left softkey goes on from its results. */
	static void finishWithStar(Phone phone) throws Throwable
	{
		phone.waitFor("play", () -> phone.state() == 9);
		// Three frames let the starting hint clear the held keys, as in newGame.
		phone.frames(3);
		phone.tap(Phone.STAR);
		phone.waitFor("the results", () -> phone.state() == 10);
		phone.tap(Phone.LEFT_SOFTKEY);
	}

	static void toMainMenu(Phone phone) throws Throwable
	{
		phone.waitFor("the intro", () -> phone.state() == 7);
		phone.tap(Phone.FIRE);
		phone.waitFor("play", () -> phone.state() == 9);
		phone.frames(3);
		phone.tap(Phone.RIGHT_SOFTKEY);
		// Fire answers Yes to leaving the level.
		phone.tap(Phone.FIRE);
		phone.mainMenu();
	}

	@Test
	public void theExitShowsTheResultsSavesThemAndGoesOnToTheNextLevel() throws Throwable
	{
		Phone.eraseSavedStores();
		Phone phone = new Phone(true);
		phone.code("147963");
		phone.code("147288");
		phone.newGame();
		finishWithStar(phone);
		phone.waitFor("the intro", () -> phone.state() == 7);
		phone.tap(Phone.FIRE);
		phone.waitFor("play", () -> phone.state() == 9);
		phone.frames(3);
		// Level 1 is played to its exit, the harm code keeping the hero alive, so a real time is
		// scored.
		phone.hold(Phone.RIGHT, 0x08, "the exit", () -> phone.state() == 10);
		assertEquals(1, phone.getInt("MainCanvas", "levelIndex"));
		assertEquals(0, phone.hero("restartCount"));
		long seconds = (Long) phone.get("MainCanvas", "elapsedSeconds");
		long score = (Long) phone.get("MainCanvas", "score");
		// The score loses 100 per second beyond 90 from 8000, floored at 500: 100 seconds give
		// 7000, 200 give 500.
		assertEquals(Math.max(500, 8000 - (seconds - 90) * 100), score);
		assertEquals(score, bestScores(phone)[1]);
		// Finishing level 1 unlocks up to 2, and the left softkey goes on to level 2's intro.
		assertEquals(2, phone.getInt("MainCanvas", "maxLevelNormal"));
		phone.tap(Phone.LEFT_SOFTKEY);
		assertEquals(7, phone.state());
		assertEquals(2, phone.getInt("MainCanvas", "levelIndex"));
		phone.close();

		// A second saved start must read the unlocks and the best score back.
		Phone again = new Phone(true);
		again.waitFor("the main menu", () -> again.state() == 4);
		assertEquals(2, again.getInt("MainCanvas", "maxLevelNormal"));
		assertEquals(score, bestScores(again)[1]);
		again.close();
	}

	@Test
	public void continueStartsAnUnlockedLevelAndEachDifficultyKeepsItsOwnUnlocks() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.code("147963");
		phone.newGame();
		finishWithStar(phone);
		toMainMenu(phone);
		phone.choose(1);
		// Finishing level 0 lists two levels; choosing the second starts level 1.
		assertEquals(2, Phone.intField(phone.canvas, "itemCount"));
		phone.choose(1);
		assertEquals(7, phone.state());
		assertEquals(1, phone.getInt("MainCanvas", "levelIndex"));
		toMainMenu(phone);

		// Switching to expert, whose unlocks are separate, leaves Continue with one level.
		phone.choose(2);
		phone.choose(0);
		phone.tap(Phone.RIGHT_SOFTKEY);
		phone.choose(1);
		assertEquals(1, Phone.intField(phone.canvas, "itemCount"));
		phone.close();
	}

	@Test
	public void finishingLevelFiveOnExpertEndsTheGameAndUnlocksEveryNormalLevel() throws Throwable
	{
		Phone.eraseSavedStores();
		Phone phone = new Phone(true);
		CombatTest.expert(phone);
		phone.code("147963");
		phone.newGame();
		// Five finishes take the game from level 0 to 5; finishing level 5 shows the completed
		// text, state 11.
		for (int level = 0; level < 5; level++)
		{
			finishWithStar(phone);
			phone.waitFor("the intro", () -> phone.state() == 7);
			phone.tap(Phone.FIRE);
		}
		finishWithStar(phone);
		phone.waitFor("the completed text", () -> phone.state() == 11);
		// Finishing on expert also raises the normal unlocks to 5.
		assertEquals(5, phone.getInt("MainCanvas", "maxLevelNormal"));
		phone.tap(Phone.LEFT_SOFTKEY);
		assertEquals(4, phone.state());
		assertEquals(0, phone.menu());
		phone.close();

		Phone again = new Phone(true);
		again.waitFor("the main menu", () -> again.state() == 4);
		assertEquals(5, again.getInt("MainCanvas", "maxLevelNormal"));
		assertEquals(5, again.getInt("MainCanvas", "maxLevelExpert"));
		again.close();
	}

	@Test
	public void mainMenuCodesUnlockEveryLevelLetStarFinishAndKeepTheHeroFromHarm() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.code("147963");
		phone.code("147288");
		// The third code, with the star and harm codes already typed, is the one that unlocks
		// every level: Continue lists six.
		phone.code("147882");
		phone.choose(1);
		assertEquals(6, Phone.intField(phone.canvas, "itemCount"));
		phone.choose(0);
		phone.waitFor("the intro", () -> phone.state() == 7);
		phone.tap(Phone.FIRE);
		phone.waitFor("play", () -> phone.state() == 9);
		phone.frames(3);
		// under the drop until it has fallen twice
		phone.hold(Phone.LEFT, 0x04, "the hero under the drop", () -> phone.hero("posX") <= 36);
		Object drop = ((Object[]) Phone.field(phone.world(), "drops"))[0];
		for (int fall = 0; fall < 2; fall++)
		{
			// Group 1 is the drop falling and 2 landed; it is waited for twice so it lands on the
			// hero twice.
			phone.waitFor("the drop to fall", () -> Phone.intField(drop, "group") == 1);
			phone.waitFor("the drop to land", () -> Phone.intField(drop, "group") == 2);
		}
		// Health stays 2 and no restart is counted, since the harm code keeps him safe.
		assertEquals(2, phone.hero("health"));
		assertEquals(0, phone.hero("restartCount"));
		phone.tap(Phone.STAR);
		phone.waitFor("the results", () -> phone.state() == 10);
		phone.close();
	}
}
