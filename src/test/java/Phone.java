import java.io.File;
import java.io.FileWriter;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;

/**
 * Starts the game in MicroEmulator with no window, as the phone starts it, presses keys on the
 * game's canvas as the phone does, and reads the game's state from the running MIDlet. The game's
 * classes are loaded by the emulator's MIDlet class loader, so they are reached by name.
 */
public class Phone
{
	public static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', HIDE = '0', STAR = '*';
	public static final int LEFT_SOFTKEY = -6, RIGHT_SOFTKEY = -7;

	/** The emulator's own device, counting the times the game asks it to vibrate. */
	public static class Device extends J2SEDevice
	{
		public static int vibrations;

		public boolean vibrate(int duration)
		{
			vibrations++;
			return super.vibrate(duration);
		}
	}

	/**
	 * What the emulator logged with an exception, but for the sound slots that this machine,
	 * with no audio device, cannot fill when SoundManager is built.
	 */
	public static final List<String> problems = new ArrayList<String>();

	static
	{
		Logger.addAppender(event ->
		{
			StackTraceElement where = event.getLocation();
			boolean sound = where != null && where.getClassName().equals("SoundManager");
			if (!sound && (event.getThrowable() != null || String.valueOf(event.getMessage()).contains("Exception")))
			{
				problems.add(event.getMessage() + " " + event.getThrowable() + " at " + where);
			}
		});
	}

	public final MIDlet midlet;
	public final Object canvas;

	/**
	 * A game whose record store lives in memory and is new, or, when saved, one kept in files
	 * under target/home, so that a second start reads what the first saved. Each line of
	 * properties is added to the JAD.
	 */
	public Phone(boolean saved, String... properties) throws Throwable
	{
		File jad = new File("target", "test.jad");
		FileWriter writer = new FileWriter(jad);
		writer.write("MIDlet-Name: Platformer\nMIDlet-Version: 1.0\nMIDlet-Vendor: tests\nMIDlet-1: Platformer, , CMIDlet\n");
		for (String property : properties)
		{
			writer.write(property + "\n");
		}
		writer.close();
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", saved ? "file" : "memory", "--device", Device.class.getName(), "--appclasspath", "target/classes",
			"--propertiesjad", jad.getPath(), "CMIDlet" });
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == before || get(MIDletBridge.getCurrentMIDlet(), "CMIDlet", "canvas") == null)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(10);
		}
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = get("CMIDlet", "canvas");
	}

	/** Deletes the record stores kept in files, so that the next saved start begins with none. */
	public static void eraseSavedStores()
	{
		File[] suites = Config.getConfigPath().listFiles();
		for (int i = 0; suites != null && i < suites.length; i++)
		{
			File[] stores = suites[i].listFiles();
			for (int j = 0; suites[i].getName().startsWith("suite-") && stores != null && j < stores.length; j++)
			{
				stores[j].delete();
			}
		}
	}

	/** A static field of one of the game's classes. */
	public Object get(String className, String name) throws Throwable
	{
		return get(midlet, className, name);
	}

	static Object get(MIDlet midlet, String className, String name) throws Throwable
	{
		Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	public int getInt(String className, String name) throws Throwable
	{
		return (Integer) get(className, name);
	}

	/** A field of one of the game's objects. */
	public static Object field(Object object, String name) throws Throwable
	{
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(object);
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static int intField(Object object, String name) throws Throwable
	{
		return (Integer) field(object, name);
	}

	public int state() throws Throwable
	{
		return getInt("MainCanvas", "state");
	}

	public int menu() throws Throwable
	{
		return intField(canvas, "menuId");
	}

	public Object world() throws Throwable
	{
		return get("MainCanvas", "world");
	}

	public Object hero() throws Throwable
	{
		return field(world(), "player");
	}

	public int hero(String name) throws Throwable
	{
		return intField(hero(), name);
	}

	public Object item(int index) throws Throwable
	{
		return ((Object[]) field(world(), "items"))[index];
	}

	public Object orc(int index) throws Throwable
	{
		return ((Object[]) field(world(), "mobs"))[index];
	}

	public void press(int key) throws Throwable
	{
		call("keyPressed", key);
	}

	public void release(int key) throws Throwable
	{
		call("keyReleased", key);
	}

	/** Presses a key, holds it until the game has drawn two frames, then lets it go. */
	public void tap(int key) throws Throwable
	{
		press(key);
		frames(2);
		release(key);
	}

	/** Taps the keys one after another, as a player types a code. */
	public void type(String keys) throws Throwable
	{
		for (int i = 0; i < keys.length(); i++)
		{
			tap(keys.charAt(i));
		}
	}

	void call(String method, int key) throws Throwable
	{
		// a method handle, since reflection would define its accessor in the MIDlet class loader
		MethodHandles.publicLookup().findVirtual(canvas.getClass(), method, MethodType.methodType(void.class, int.class)).invoke(canvas, key);
	}

	public void frames(int count) throws Throwable
	{
		int end = getInt("MainCanvas", "frameCount") + count;
		waitFor("frame " + end, () -> getInt("MainCanvas", "frameCount") >= end);
	}

	public interface Condition
	{
		boolean met() throws Throwable;
	}

	public void waitFor(String what, Condition condition) throws Throwable
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.met())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("waited for " + what + " in state " + state());
			}
			Thread.sleep(5);
		}
	}

	/**
	 * Holds a key until the condition is met, pressing it again whenever the game has let it go,
	 * as a hint does when it appears.
	 */
	public void hold(int key, int mask, String what, Condition condition) throws Throwable
	{
		press(key);
		waitFor(what, () ->
		{
			if ((getInt("MainCanvas", "keyState") & mask) == 0)
			{
				release(key);
				press(key);
			}
			return condition.met();
		});
		release(key);
	}

	/** Runs right until the hero stands at x or beyond, then lets go and waits for him to stand. */
	public void runRightTo(int x) throws Throwable
	{
		hold(RIGHT, 0x08, "the hero at " + x, () -> hero("posX") >= x);
		waitFor("the hero to stand", () -> hero("group") == 0);
	}

	/** Runs right until the hint with the given index appears, which stops the hero. */
	public void runRightToHint(int hint) throws Throwable
	{
		hold(RIGHT, 0x08, "hint " + hint, () -> intField(world(), "messageIndex") == hint);
		waitFor("the hero to stand", () -> hero("group") == 0);
	}

	public void runLeftTo(int x) throws Throwable
	{
		hold(LEFT, 0x04, "the hero at " + x, () -> hero("posX") <= x);
		waitFor("the hero to stand", () -> hero("group") == 0);
	}

	/** Moves the cursor of the open menu to the item and selects it. */
	public void choose(int item) throws Throwable
	{
		while (intField(canvas, "selected") != item)
		{
			tap(intField(canvas, "selected") < item ? DOWN : UP);
		}
		tap(FIRE);
	}

	/** Waits for the main menu and for the half second in which it ignores keys after it appears. */
	public void mainMenu() throws Throwable
	{
		waitFor("the main menu", () -> state() == 4 && menu() == 0);
		frames(8);
	}

	/** New Game from the main menu, played up to level 0. */
	public void newGame() throws Throwable
	{
		mainMenu();
		choose(0);
		waitFor("the intro", () -> state() == 7);
		tap(FIRE);
		waitFor("play", () -> state() == 9);
		// the hint at the start clears the keys held when it appears
		frames(3);
	}

	/** Types a main-menu code and lets the menu draw once more, where the code is read. */
	public void code(String keys) throws Throwable
	{
		waitFor("the main menu", () -> state() == 4 && menu() == 0);
		type(keys);
		frames(2);
	}

	public MIDletAccess host()
	{
		return MIDletBridge.getMIDletAccess(midlet);
	}

	/**
	 * Ends the game as its Exit does: state 0 ends the game's loop, which then destroys the
	 * MIDlet. A game destroyed by the host alone would keep its loop spinning in this JVM. A frame
	 * being drawn may set another state over the 0, as loading does when it ends, so the 0 is set
	 * again until the loop has ended.
	 */
	public void close() throws Throwable
	{
		Field state = midlet.getClass().getClassLoader().loadClass("MainCanvas").getDeclaredField("state");
		state.setAccessible(true);
		waitFor("the MIDlet to end", () ->
		{
			state.set(null, 0);
			return MIDletBridge.getCurrentMIDlet() != midlet;
		});
	}
}
