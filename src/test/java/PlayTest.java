/*
 * Starts New Game and checks the intro's scrolling, the loading of level 0, and the hero's moves
 * there: stepping, turning, running with the camera, jumping, ducking, climbing the ladder,
 * falling off its ledge, and dismissing the first hint. Each test taps or holds keys through Phone
 * and polls the hero's group, posX and posY and the world's fields until the expected value
 * appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** New Game and the hero's moves in level 0. */
public class PlayTest
{
	@Test
	public void newGameScrollsTheIntroThenLoadsLevelZero() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.mainMenu();
		// Fire on the first item, New Game.
		phone.tap(Phone.FIRE);
		phone.waitFor("the intro", () -> phone.state() == 7);
		int start = Phone.intField(phone.canvas, "scrollY");
		// Four frames with no key must move scrollY on.
		phone.frames(4);
		int forward = Phone.intField(phone.canvas, "scrollY");
		assertTrue("the text scrolls on", forward > start);
		phone.press(Phone.DOWN);
		phone.frames(6);
		phone.release(Phone.DOWN);
		int fast = Phone.intField(phone.canvas, "scrollY");
		// Down held for six frames must add at least 3 * 5 = 15 to scrollY.
		assertTrue("down scrolls three rows a frame", fast - forward >= 3 * 5);
		phone.press(Phone.UP);
		phone.frames(4);
		phone.release(Phone.UP);
		assertTrue("up rewinds", Phone.intField(phone.canvas, "scrollY") < fast);

		// Each new state is noted once, in the order first seen, while fire is held until play.
		List<Integer> states = new ArrayList<Integer>();
		phone.press(Phone.FIRE);
		phone.waitFor("play", () ->
		{
			int state = phone.state();
			if (!states.contains(state))
			{
				states.add(state);
			}
			return state == 9;
		});
		phone.release(Phone.FIRE);
		// the loading states may pass between two polls, so only their order is checked
		List<Integer> order = new ArrayList<Integer>(Arrays.asList(7, 8, 14, 9));
		// retainAll keeps the expected order and drops the states never seen: with states [7, 14,
		// 9], order becomes [7, 14, 9] and the equality holds; a state outside the list or out of
		// order fails it.
		order.retainAll(states);
		assertEquals(order, states);
		assertEquals(0, phone.getInt("MainCanvas", "levelIndex"));
		// Every entry of the renderer's images must be built once loading ends.
		for (Object image : (Object[]) Phone.field(Phone.field(phone.world(), "renderer"), "images"))
		{
			assertNotNull("every image of the level is built", image);
		}
		// The hero starts at 60, 215.
		assertEquals(60, phone.hero("posX"));
		assertEquals(215, phone.hero("posY"));
		phone.close();
	}

	@Test
	public void theHeroStepsRightTurnsStepsLeftRunsAndTheCameraFollows() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.newGame();
		int camera = Phone.intField(phone.world(), "cameraX");
		phone.press(Phone.RIGHT);
		// Group 2 is a step; one short press moves him 8 pixels, 60 to 68.
		phone.waitFor("a step", () -> phone.hero("group") == 2);
		phone.release(Phone.RIGHT);
		phone.waitFor("the hero to stand", () -> phone.hero("group") == 0);
		assertEquals(68, phone.hero("posX"));

		phone.press(Phone.LEFT);
		// Left while facing right first turns him, group 1, without moving; flip 1 then means
		// facing left.
		phone.waitFor("a turn", () -> phone.hero("group") == 1);
		phone.release(Phone.LEFT);
		phone.waitFor("the hero to stand", () -> phone.hero("group") == 0);
		assertEquals(1, phone.hero("flip"));
		assertEquals(68, phone.hero("posX"));
		phone.press(Phone.LEFT);
		phone.waitFor("a step left", () -> phone.hero("group") == 2);
		phone.release(Phone.LEFT);
		phone.waitFor("the hero to stand", () -> phone.hero("group") == 0);
		// The step left brings him back to 60.
		assertEquals(60, phone.hero("posX"));
		phone.tap(Phone.RIGHT);
		phone.waitFor("the hero to face right", () -> phone.hero("group") == 0 && phone.hero("flip") == 0);

		// Group 3 is the run, held until he reaches at least x 100.
		phone.hold(Phone.RIGHT, 0x08, "a run", () -> phone.hero("group") == 3 && phone.hero("posX") >= 100);
		phone.waitFor("the hero to stand", () -> phone.hero("group") == 0);
		// Six frames for the camera to catch up before it is compared.
		phone.frames(6);
		assertTrue("the camera follows", Phone.intField(phone.world(), "cameraX") > camera);
		phone.close();
	}

	@Test
	public void theHeroJumpsAndLandsAndDucksUntilAMove() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.newGame();
		// A one-element array lets the condition keep the smallest posY seen; smaller is higher.
		int[] top = { 215 };
		phone.press(Phone.UP);
		phone.waitFor("a jump", () -> phone.hero("group") == 16);
		phone.release(Phone.UP);
		phone.waitFor("the landing", () ->
		{
			top[0] = Math.min(top[0], phone.hero("posY"));
			return phone.hero("group") == 0;
		});
		// The jump must rise above y 200 from the floor at 215 and land back on it.
		assertTrue("the jump rises", top[0] < 200);
		assertEquals(215, phone.hero("posY"));

		phone.press(Phone.DOWN);
		// Group 11 is the duck, which stays after down is let go until a move key.
		phone.waitFor("a duck", () -> phone.hero("group") == 11);
		phone.release(Phone.DOWN);
		phone.frames(4);
		assertEquals(11, phone.hero("group"));
		phone.tap(Phone.RIGHT);
		phone.waitFor("the hero to stand up", () -> phone.hero("group") != 11);
		phone.close();
	}

	@Test
	public void theHeroClimbsTheLadderUpAndDownAndFallsOffTheLedge() throws Throwable
	{
		Phone phone = new Phone(false);
		// the code that keeps the hero from harm, so he walks past the orcs and the fire
		phone.code("147288");
		phone.newGame();
		phone.runRightTo(650);
		// Running to 650 must stop him within 12 pixels of x 660.
		assertTrue(Math.abs(phone.hero("posX") - 660) <= 12);
		phone.press(Phone.UP);
		// Up climbs until he stands at posY 143, floor 1; down brings him back to 215, floor 0.
		phone.waitFor("the top", () -> phone.hero("group") == 0 && phone.hero("posY") == 143);
		phone.release(Phone.UP);
		assertEquals(1, phone.hero("floorIndex"));
		phone.press(Phone.DOWN);
		phone.waitFor("the bottom", () -> phone.hero("group") == 0 && phone.hero("posY") == 215);
		phone.release(Phone.DOWN);
		assertEquals(0, phone.hero("floorIndex"));

		// a fall of 72 pixels costs one heart
		phone.press(Phone.UP);
		phone.waitFor("the top", () -> phone.hero("group") == 0 && phone.hero("posY") == 143);
		phone.release(Phone.UP);
		// Walking left off the upper floor starts a fall, group 14.
		phone.hold(Phone.LEFT, 0x04, "a fall", () -> phone.hero("group") == 14);
		phone.waitFor("the landing", () -> phone.hero("posY") == 215 && phone.hero("group") == 0);
		// The fall from 143 to 215 takes health from 2 to 1.
		assertEquals(1, phone.hero("health"));
		phone.close();
	}

	@Test
	public void aHintAppearsAndGoesOnAKey() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.newGame();
		assertEquals(0, Phone.intField(phone.world(), "messageIndex"));
		// Any key dismisses hint 0, leaving messageIndex -1 and switchStates entry 0 at 4.
		phone.tap(Phone.RIGHT);
		phone.frames(2);
		assertEquals(-1, Phone.intField(phone.world(), "messageIndex"));
		assertEquals(4, ((int[]) Phone.field(phone.world(), "switchStates"))[0]);
		phone.close();
	}
}
