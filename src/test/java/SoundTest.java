import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Sound and vibration each obey their own setting. */
public class SoundTest
{
	static Phone atOptions() throws Throwable
	{
		Phone phone = new Phone(false);
		phone.mainMenu();
		phone.choose(2);
		return phone;
	}

	static int playing(Phone phone) throws Throwable
	{
		return phone.getInt("SoundManager", "currentSound");
	}

	@Test
	public void soundPlaysOnlyWhileSoundIsOn() throws Throwable
	{
		Phone phone = atOptions();
		// the options open on the sound item; vibration stays on
		phone.tap(Phone.FIRE);
		assertEquals(false, phone.get("MainCanvas", "soundOn"));
		phone.tap(Phone.RIGHT_SOFTKEY);
		// About plays its music
		phone.choose(4);
		assertEquals(5, phone.state());
		assertEquals(-1, playing(phone));
		phone.tap(Phone.RIGHT_SOFTKEY);
		phone.choose(2);
		// turning sound on plays the confirm sound
		phone.tap(Phone.FIRE);
		assertEquals(3, playing(phone));
		phone.close();
	}

	@Test
	public void vibrationOnlyWhileVibrationIsOn() throws Throwable
	{
		Phone.Device.vibrations = 0;
		Phone phone = atOptions();
		phone.tap(Phone.FIRE);
		// with sound off, turning vibration off and on again vibrates once
		phone.choose(2);
		assertEquals(0, Phone.Device.vibrations);
		phone.tap(Phone.FIRE);
		assertEquals(1, Phone.Device.vibrations);

		// with sound on and vibration off, the drop that kills the hero does not vibrate
		phone.choose(1);
		phone.choose(2);
		phone.tap(Phone.RIGHT_SOFTKEY);
		phone.newGame();
		phone.hold(Phone.LEFT, 0x04, "the hero under the drop", () -> phone.hero("posX") <= 36);
		phone.waitFor("death", () -> phone.hero("group") == 12);
		assertEquals(1, Phone.Device.vibrations);
		phone.close();
	}
}
