/*
 * Checks how the game starts, watching the emulated screen and the game state through Phone. The
 * first test polls until the main menu is reached, noting whether the logo colour appeared
 * mid-screen while loading. The second sets the default locale before each start and reads the
 * new-game label, restoring the locale afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** The start and the language a start picks. */
public class StartTest
{
	static int centre() throws Throwable
	{
		J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		// The mask drops the alpha byte, so the value compares with the logo's plain RGB palette
		// colour 0xE0E0E0.
		return ((java.awt.image.BufferedImage) screen.getImage()).getRGB(88, 110) & 0xFFFFFF;
	}

	@Test
	public void startShowsTheLogoWhileLoadingThenTheMainMenu() throws Throwable
	{
		Phone.problems.clear();
		Phone phone = new Phone(false);
		boolean[] logo = new boolean[1];
		phone.waitFor("the main menu", () ->
		{
			// The logo only counts while in state 2, so the same colour seen in another state does
			// not pass.
			if (phone.state() == 2 && centre() == 0xE0E0E0)
			{
				logo[0] = true;
			}
			return phone.state() == 4;
		});
		assertTrue("the logo was shown", logo[0]);
		assertEquals(0, phone.menu());
		assertEquals("[]", Phone.problems.toString());
		phone.close();
	}

	static String newGameLabel(String device, String... properties) throws Throwable
	{
		// The default locale must be set before Phone is built, because the label is read right
		// after construction.
		Locale.setDefault(new Locale(device));
		Phone phone = new Phone(false, properties);
		String label = ((String[]) phone.get("MainCanvas", "strings"))[7];
		phone.close();
		return label;
	}

	@Test
	public void forcedLocaleWinsThenTheDeviceLocaleThenEnglish() throws Throwable
	{
		Locale before = Locale.getDefault();
		try
		{
			assertEquals("Neues Spiel", newGameLabel("fr", "Force-Locale: DE-de"));
			assertEquals("Nuova partita", newGameLabel("it", "Force-Locale: pt"));
			assertEquals("Nouv. partie", newGameLabel("fr"));
			assertEquals("New Game", newGameLabel("ja"));
		}
		finally
		{
			// Restoring the locale keeps the changed default from leaking into other tests.
			Locale.setDefault(before);
		}
	}
}
