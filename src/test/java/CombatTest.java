/*
 * Plays level 0 through the Phone harness to check combat and hazards: breaking barrels and taking
 * their potions and cloaks, the melee orc's strike and death, the fire, an arrow, the drop, hiding
 * under a cloak, the checkpoint, and the lever that opens the gate to the exit. Each test starts
 * its own emulated game, drives it with taps, holds and waits on the game's fields, and ends it
 * with close. killTheOrc is shared by several tests, and expert switches the difficulty before a
 * new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sword, the potions, what hurts the hero, hiding and the lever in level 0. */
public class CombatTest
{
	/**
	 * The actor's group field, which these tests read as its current action: for the hero 0
	 * standing, 12 death, 16 a jump, 21 hiding; for an item 10 a broken barrel.
	 */
	static int group(Object actor) throws Throwable
	{
		return Phone.intField(actor, "group");
	}

	/** Stands at the hint before the melee orc, takes its first strike, then kills it. */
	static void killTheOrc(Phone phone) throws Throwable
	{
		// Read once, before the hero moves, so every condition below polls the same first mob.
		Object orc = phone.orc(0);
		phone.runRightToHint(2);
		// Waits until the orc has struck once, leaving health 1, and both orc and hero are back in
		// group 0, so the swing comes after the strike.
		phone.waitFor("the orc's strike", () -> phone.hero("health") == 1 && group(orc) == 0 && phone.hero("group") == 0);
		// Walks right, re-pressing if the game clears the right-key bit 0x08, until the orc is at
		// most 28 pixels ahead.
		phone.hold(Phone.RIGHT, 0x08, "the orc in reach", () -> Phone.intField(orc, "posX") - phone.hero("posX") <= 28);
		phone.tap(Phone.FIRE);
		// Group 8 means the orc is dead; one swing must kill it.
		phone.waitFor("the orc to die", () -> group(orc) == 8);
	}

	/**
	 * Opens Options, toggles its first item (the difficulty, which MenuTest sees become 1) and
	 * goes back with the right softkey; call it while the main menu comes up, before code or
	 * newGame.
	 */
	static void expert(Phone phone) throws Throwable
	{
		phone.mainMenu();
		phone.choose(2);
		phone.choose(0);
		phone.tap(Phone.RIGHT_SOFTKEY);
	}

	@Test
	public void barrelsBreakTheirPotionsAreTakenAndAnOrcHitDies() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.newGame();
		// the barrels' hint stops the hero in reach of the first barrel
		phone.runRightToHint(1);
		// The swing breaks the first barrel, item 0.
		phone.tap(Phone.FIRE);
		phone.waitFor("the barrel to break", () -> group(phone.item(0)) == 10);
		// Item 1 is the health potion; group 0 means it still lies there.
		assertEquals(0, group(phone.item(1)));
		// at full health the health potion stays where it is
		phone.runRightTo(140);
		assertEquals(0, group(phone.item(1)));
		// A second swing breaks item 2, the second barrel.
		phone.tap(Phone.FIRE);
		phone.waitFor("the barrel to break", () -> group(phone.item(2)) == 10);
		phone.runRightTo(164);
		// The hero starts with one cloak, since hiding at the start leaves 0, so the pickup by x
		// 164 makes 2 and the one by 184 makes 3.
		assertEquals(2, phone.hero("charges"));
		phone.runRightTo(184);
		assertEquals(3, phone.hero("charges"));

		killTheOrc(phone);
		phone.runLeftTo(140);
		// The orc's strike left health 1; walking back over the potion at 140 restores 2 and marks
		// item 1 with group 7.
		assertEquals(2, phone.hero("health"));
		assertEquals(7, group(phone.item(1)));
		phone.close();
	}

	@Test
	public void onExpertTheHeroCarriesTwoCloaksAtMost() throws Throwable
	{
		Phone phone = new Phone(false);
		expert(phone);
		phone.newGame();
		// The hero is run to a fixed x here rather than to the barrels' hint.
		phone.runRightTo(108);
		phone.tap(Phone.FIRE);
		phone.waitFor("the barrel to break", () -> group(phone.item(0)) == 10);
		phone.runRightTo(134);
		phone.tap(Phone.FIRE);
		phone.waitFor("the barrel to break", () -> group(phone.item(2)) == 10);
		phone.runRightTo(164);
		assertEquals(2, phone.hero("charges"));
		phone.runRightTo(184);
		// The second pickup leaves charges at 2, and item 4, the cloak by 184, keeps group 0 and
		// stays on the ground.
		assertEquals(2, phone.hero("charges"));
		assertEquals(0, group(phone.item(4)));
		phone.close();
	}

	@Test
	public void anOrcStrikeHurtsAndDeathRespawnsAtTheStart() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.newGame();
		phone.runRightToHint(2);
		// Standing at the orc's hint without fighting: one strike takes health to 1 and the next
		// kills (group 12).
		phone.waitFor("a strike", () -> phone.hero("health") == 1);
		phone.waitFor("death", () -> phone.hero("group") == 12);
		phone.waitFor("the respawn", () -> phone.hero("group") == 0 && phone.hero("health") == 2);
		// No checkpoint was passed, so the hero comes back at the start, x 60, with health 2 and
		// one restart counted.
		assertEquals(60, phone.hero("posX"));
		assertEquals(1, phone.hero("restartCount"));
		phone.close();
	}

	@Test
	public void theFireHurtsAndDeathRespawnsAtTheCheckpoint() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.newGame();
		killTheOrc(phone);
		// Past the dead orc, running right into the fire kills the hero; the check allows 14
		// pixels either side of x 476.
		phone.hold(Phone.RIGHT, 0x08, "death", () -> phone.hero("group") == 12);
		int x = phone.hero("posX");
		assertTrue("died in the fire at " + x, x >= 476 - 14 && x <= 476 + 14);
		phone.waitFor("the respawn", () -> phone.hero("group") == 0 && phone.hero("health") == 2);
		// The respawn at 428, 215 is the checkpoint passed on the way to the fire.
		assertEquals(428, phone.hero("posX"));
		assertEquals(215, phone.hero("posY"));
		phone.close();
	}

	@Test
	public void anArrowHurts() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.newGame();
		killTheOrc(phone);
		// the jump's hint stops the hero where a jump clears the fire
		phone.runRightToHint(4);
		phone.tap(Phone.UP);
		phone.waitFor("the jump", () -> phone.hero("group") == 16);
		// A one-element array lets the condition remember across polls that any of the four
		// shotState entries was ever nonzero, an arrow in flight.
		boolean[] shot = new boolean[1];
		phone.waitFor("a hit", () ->
		{
			byte[] shots = (byte[]) Phone.field(phone.world(), "shotState");
			shot[0] |= shots[0] + shots[1] + shots[2] + shots[3] != 0;
			// The orc's strike left health 1, so the arrow's hit brings it to 0.
			return phone.hero("health") == 0;
		});
		assertTrue("an arrow flew", shot[0]);
		// Hit beyond x 490, so the jump had already cleared the fire.
		assertTrue("hit past the fire", phone.hero("posX") > 476 + 14);
		phone.close();
	}

	@Test
	public void theDropKills() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.newGame();
		// At x 36 or less the hero stands under the drop, whose hit kills him; he respawns at x
		// 60.
		phone.hold(Phone.LEFT, 0x04, "the hero under the drop", () -> phone.hero("posX") <= 36);
		phone.waitFor("death", () -> phone.hero("group") == 12);
		phone.waitFor("the respawn", () -> phone.hero("group") == 0 && phone.hero("health") == 2);
		assertEquals(60, phone.hero("posX"));
		phone.close();
	}

	@Test
	public void onExpertTheCheckpointIsNotKept() throws Throwable
	{
		Phone phone = new Phone(false);
		expert(phone);
		// The code keeps the hero from harm, so he can run past the orc and the fire to 440,
		// beyond the checkpoint x 428.
		phone.code("147288");
		phone.newGame();
		phone.runRightTo(440);
		// On expert no checkpoint is set (-1) and the switch entry the test ties to it stays 0.
		assertEquals(-1, phone.hero("checkpointX"));
		assertEquals(0, ((int[]) Phone.field(phone.world(), "switchStates"))[3]);
		phone.close();
	}

	@Test
	public void hidingUsesACloakAndKeepsTheHeroSafe() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.newGame();
		// Hiding spends the one cloak the hero starts with.
		phone.tap(Phone.HIDE);
		phone.waitFor("hiding", () -> phone.hero("group") == 21);
		assertEquals(0, phone.hero("charges"));
		// A move key ends hiding.
		phone.tap(Phone.LEFT);
		phone.waitFor("the hero to stand", () -> phone.hero("group") == 0);
		// without a cloak, 0 does nothing
		phone.tap(Phone.HIDE);
		// Three frames for the game to react; the hero stays in group 0, not hiding.
		phone.frames(3);
		assertEquals(0, phone.hero("group"));

		// the loose cloak on the way to the orc
		phone.runRightToHint(2);
		// The loose cloak picked up on the run gives charges 1.
		assertEquals(1, phone.hero("charges"));
		Object orc = phone.orc(0);
		// Hides once the orc is within 60 pixels.
		phone.waitFor("the orc to come", () -> Phone.intField(orc, "posX") - phone.hero("posX") <= 60);
		phone.tap(Phone.HIDE);
		phone.waitFor("hiding", () -> phone.hero("group") == 21);
		// Forty-five frames beside the orc leave health 2 and the hero still hidden.
		phone.frames(45);
		assertEquals(2, phone.hero("health"));
		assertEquals(21, phone.hero("group"));
		phone.close();
	}

	@Test
	public void theLeverOpensTheGateAndLevelZeroIsPlayedToItsExit() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.code("147288");
		phone.newGame();
		phone.runRightTo(650);
		phone.press(Phone.UP);
		phone.waitFor("the top", () -> phone.hero("group") == 0 && phone.hero("posY") == 143);
		phone.release(Phone.UP);
		// Read once; the asserts after the lever see the game's later writes into this same array.
		short[] walls = (short[]) Phone.field(phone.world(), "wallBounds");
		assertEquals(760, walls[8]);
		// Entry 8 is the gate's x; entries 9 and 10 must enclose the band from 123 to 143, where
		// the hero stands on the upper floor.
		assertTrue("the gate's wall stands", walls[9] < 143 && walls[10] > 123);
		// the lever's hint stops the hero in reach of it
		phone.runRightToHint(7);
		phone.tap(Phone.UP);
		// Pulling the lever puts the hero in group 23 while the view turns to the gate.
		phone.waitFor("the gate in view", () -> phone.hero("group") == 23);
		int camera = Phone.intField(phone.world(), "cameraX");
		// The gate's x, 760, must lie within the 176 pixels starting at cameraX.
		assertTrue("the camera shows the gate", camera <= 760 && 760 < camera + 176);
		// Item 7 is the gate; group 13 means open, and its wall's vertical bounds drop to 0.
		phone.waitFor("the gate to open", () -> group(phone.item(7)) == 13 && phone.hero("group") == 0);
		assertEquals(0, walls[9]);
		assertEquals(0, walls[10]);
		// State 10 is the results screen shown at the exit; reaching it on normal sets
		// maxLevelNormal to 1.
		phone.hold(Phone.RIGHT, 0x08, "the exit", () -> phone.state() == 10);
		assertEquals(1, phone.getInt("MainCanvas", "maxLevelNormal"));
		phone.close();
	}
}
