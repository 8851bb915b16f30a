import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder named by the first argument: blank placeholder
 * art (each image a flat rectangle of one colour of its sheet's palette), silent sounds, the
 * animation tables and the six levels. The build runs it before packaging, so no binary file is
 * kept in the project. All numbers are little-endian, as MainCanvas.readShort and readInt read
 * them.
 */
public class DataGen
{
	static File dir;
	static ByteArrayOutputStream out = new ByteArrayOutputStream();

	public static void main(String[] args) throws IOException
	{
		dir = new File(args[0]);
		dir.mkdirs();

		// { width, height, offsetX, offsetY, palette index } for every image of a set
		imageSet(new int[] { 0xE0E0E0 }, images(1, 120, 60, 0, 0, 0));
		save("logo.frm");

		// a-z, 0-9, then the 35 characters of MainCanvas.extraChars; drawn 12 px below the row top
		int[][] glyphs = images(71, 6, 9, 0, -10, 0);
		for (int i = 36; i < 71; i++)
		{
			glyphs[i][0] = 3;
		}
		imageSet(new int[] { 0xF7DA3B }, glyphs);
		save("font.frm");

		// background tile, header, footer panel, bar, top and bottom corners
		imageSet(new int[] { 0x3A2A1A, 0x916026, 0x5A3A1A, 0xEA9A2B, 0xD9C410 }, new int[][] {
			{ 88, 51, 0, 0, 0 }, { 88, 12, 0, 0, 1 }, { 88, 20, 0, 0, 2 },
			{ 75, 6, 0, 0, 3 }, { 9, 9, 0, 0, 4 }, { 9, 9, 0, 0, 4 } });
		save("menu.frm");

		// 40 px high, so the menu header ends at y 67 where the free area starts
		imageSet(new int[] { 0xB08030 }, images(1, 160, 40, 0, 0, 0));
		save("title.frm");

		// standing, ducking, lying, swinging
		imageSet(new int[] { 0x3060E0 }, new int[][] {
			{ 16, 40, -8, -39, 0 }, { 16, 24, -8, -23, 0 }, { 36, 10, -18, -9, 0 }, { 28, 40, -8, -39, 0 } });
		save("aragorn.frm");

		// standing, striking, dead
		imageSet(new int[] { 0x30A030 }, new int[][] {
			{ 16, 40, -8, -39, 0 }, { 28, 40, -8, -39, 0 }, { 36, 10, -18, -9, 0 } });
		save("orc.frm");

		// 16 x 24 tiles: 0 ground, 1 wall, 2 ladder, 3 the background behind everything;
		// minas_tirith.frm also holds tile 66, the window onto sky_rohan.png, so it has 67
		imageSet(new int[] { 0x707070, 0x505050, 0x9A6A3A, 0x202830 }, tiles(4));
		save("moria.frm");
		imageSet(new int[] { 0xC0C0B0, 0x909080, 0x9A6A3A, 0x303848 }, tiles(67));
		save("minas_tirith.frm");

		spritePack();
		save("sprites.pk");

		png("trilogy.png", 176, 220, 0x602020);
		png("sky_rohan.png", 176, 162, 0x7090D0);

		sounds();
		animations();
		save("anims.pk");

		levelZero();
		save("l0.bin");
		for (int level = 1; level <= 5; level++)
		{
			shortLevel(level);
			save("l" + level + ".bin");
		}
	}

	static int[][] images(int count, int width, int height, int offsetX, int offsetY, int colour)
	{
		int[][] list = new int[count][];
		for (int i = 0; i < count; i++)
		{
			list[i] = new int[] { width, height, offsetX, offsetY, colour };
		}
		return list;
	}

	static int[][] tiles(int count)
	{
		int[][] list = images(count, 16, 24, 0, 0, 0);
		list[1][4] = 1;
		list[2][4] = 2;
		list[3][4] = 3;
		return list;
	}

	/**
	 * The twelve sets of sprites.pk in the order loadGameAssets reads them: cursor, blank (the
	 * heart), icon, then spriteSets 0 to 8.
	 */
	static void spritePack()
	{
		imageSet(new int[] { 0xFFFF00 }, images(6, 8, 8, 0, 0, 0));
		imageSet(new int[] { 0xE02020 }, images(1, 12, 10, 0, 0, 0));
		// up and down arrows, the two panel icons, the top and bottom of the play screen, and the
		// two ornaments beside a title
		imageSet(new int[] { 0xFFFFFF, 0x402A10, 0xD9C410 }, new int[][] {
			{ 10, 8, 0, 0, 0 }, { 10, 8, 0, 0, 0 }, { 10, 10, 0, 0, 0 }, { 10, 10, 0, 0, 0 },
			{ 176, 40, 0, 0, 1 }, { 176, 19, 0, 0, 1 }, { 7, 14, 0, 0, 2 }, { 7, 14, 0, 0, 2 } });
		// 0 arrow
		imageSet(new int[] { 0xFFFFFF }, images(1, 12, 2, -6, 0, 0));
		// 1 barrel, whole and broken
		imageSet(new int[] { 0x8A5A2A }, new int[][] { { 14, 18, -7, -17, 0 }, { 16, 6, -8, -5, 0 } });
		// 2 drop, splash, unused, landing mark
		imageSet(new int[] { 0x40C0C0 }, new int[][] {
			{ 4, 8, -2, -7, 0 }, { 10, 4, -5, -3, 0 }, { 4, 4, -2, -3, 0 }, { 8, 2, -4, -1, 0 } });
		// 3 decoration
		imageSet(new int[] { 0xA0A040 }, images(1, 16, 16, -8, -15, 0));
		// 4 fire, two flames
		imageSet(new int[] { 0xFF6000 }, new int[][] { { 14, 16, -7, -15, 0 }, { 12, 14, -6, -13, 0 } });
		// 5 gate shut, half open, open
		imageSet(new int[] { 0x806040 }, new int[][] {
			{ 8, 60, -4, -59, 0 }, { 8, 30, -4, -59, 0 }, { 8, 4, -4, -59, 0 } });
		// 6 lever up and pulled
		imageSet(new int[] { 0xC0C0C0 }, new int[][] { { 4, 16, -2, -15, 0 }, { 12, 4, -6, -3, 0 } });
		// 7 health and cloak potions; image 12 is the cloak shown in the top bar
		int[][] potions = images(13, 8, 10, -4, -9, 0);
		potions[1][4] = 1;
		potions[12] = new int[] { 10, 12, 0, 0, 1 };
		imageSet(new int[] { 0xE04080, 0x40E060 }, potions);
		// 8 checkpoint and alert markers
		imageSet(new int[] { 0xFFFFFF }, new int[][] { { 10, 10, 0, 0, 0 }, { 4, 10, -2, 0, 0 } });
	}

	/**
	 * One image set as ImageSet.load reads it: the palette and the CRC of its PLTE chunk, a header
	 * per image with the CRCs of its IHDR and IDAT chunks and the Adler-32 of its rows, then the
	 * rows of every image, each a 0 filter byte and one palette index a pixel.
	 */
	static void imageSet(int[] palette, int[][] list)
	{
		s16(palette.length);
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		chunk.write('P');
		chunk.write('L');
		chunk.write('T');
		chunk.write('E');
		for (int i = 0; i < palette.length; i++)
		{
			s32(palette[i]);
			chunk.write(palette[i] >> 16);
			chunk.write(palette[i] >> 8);
			chunk.write(palette[i]);
		}
		s32(crc(chunk.toByteArray()));
		s16(list.length);
		for (int i = 0; i < list.length; i++)
		{
			int[] image = list[i];
			byte[] rows = pixelRows(image);
			out.write(image[0]);
			out.write(image[1]);
			out.write(image[2]);
			out.write(image[3]);
			// not transparent: every image fits the 12048 bytes of opaqueBuffer
			out.write(0);
			s32(crc(new byte[] { 'I', 'H', 'D', 'R', 0, 0, 0, (byte) image[0], 0, 0, 0, (byte) image[1], 8, 3, 0, 0, 0 }));
			Adler32 adler = new Adler32();
			adler.update(rows);
			int sum = (int) adler.getValue();
			chunk.reset();
			chunk.write('I');
			chunk.write('D');
			chunk.write('A');
			chunk.write('T');
			chunk.write(0x78);
			chunk.write(0x9C);
			chunk.write(1);
			chunk.write(rows.length);
			chunk.write(rows.length >> 8);
			chunk.write(~rows.length);
			chunk.write(~rows.length >> 8);
			chunk.write(rows, 0, rows.length);
			chunk.write(sum >> 24);
			chunk.write(sum >> 16);
			chunk.write(sum >> 8);
			chunk.write(sum);
			s32(crc(chunk.toByteArray()));
			s32(sum);
		}
		for (int i = 0; i < list.length; i++)
		{
			byte[] rows = pixelRows(list[i]);
			out.write(rows, 0, rows.length);
		}
	}

	static byte[] pixelRows(int[] image)
	{
		int width = image[0];
		byte[] rows = new byte[(width + 1) * image[1]];
		for (int i = 0; i < rows.length; i++)
		{
			rows[i] = (byte) (i % (width + 1) == 0 ? 0 : image[4]);
		}
		return rows;
	}

	static int crc(byte[] data)
	{
		CRC32 crc = new CRC32();
		crc.update(data);
		return (int) crc.getValue();
	}

	static void png(String name, int width, int height, int colour) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(colour));
		g.fillRect(0, 0, width, height);
		ImageIO.write(image, "png", new File(dir, name));
	}

	/**
	 * Silent sounds under the names SoundManager.soundFiles gives: a MIDI file whose one track
	 * only ends, and an AMR file of silent frames.
	 */
	static void sounds() throws IOException
	{
		String[] midi = { "lotr", "foundations", "hobbit", "confirm", "potion", "invisible" };
		for (int i = 0; i < midi.length; i++)
		{
			out.write(new byte[] {
				'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 });
			save(midi[i] + ".mid");
		}
		String[] amr = { "barrel", "hit", "die", "die_orc", "gate" };
		for (int i = 0; i < amr.length; i++)
		{
			out.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n' });
			// fifty 20 ms frames of type 15, no data: one second of silence
			for (int frame = 0; frame < 50; frame++)
			{
				out.write(0x7C);
			}
			save(amr[i] + ".amr");
		}
	}

	/**
	 * The five tables of anims.pk: hero, orc, items, drops, markers. The index of a sequence is
	 * the second argument of setGroup. Each frame is { image id, dx, dy }; movement comes only
	 * from dx and dy, and dx is mirrored for a sprite facing left.
	 */
	static void animations()
	{
		int[] stand = { 0, 0, 0 };
		int[] duck = { 1, 0, 0 };
		int[] lying = { 2, 0, 0 };
		int[] swing = { 3, 0, 0 };
		int[][] jump = new int[16][];
		int[] rise = { -6, -6, -5, -5, -4, -3, -2, -1, 1, 2, 3, 4, 5, 5, 6, 6 };
		for (int i = 0; i < 16; i++)
		{
			jump[i] = new int[] { 0, 4, rise[i] };
		}
		table(new Object[] {
			/* 0 stand */ loop(stand),
			/* 1 turn */ frames(stand, stand),
			/* 2 step */ frames(new int[] { 0, 4, 0 }, new int[] { 0, 4, 0 }),
			/* 3 run */ loop(new int[] { 0, 4, 0 }, new int[] { 0, 4, 0 }, new int[] { 0, 4, 0 }, new int[] { 0, 4, 0 }),
			/* 4 mount ladder */ frames(stand, stand),
			/* 5 climb up */ loop(new int[] { 0, 0, -4 }, new int[] { 0, 0, -4 }),
			/* 6 climb down */ loop(new int[] { 0, 0, 4 }, new int[] { 0, 0, 4 }),
			/* 7 leave ladder at top */ frames(stand, stand),
			/* 8 mount from top */ frames(new int[] { 0, 0, 4 }, new int[] { 0, 0, 4 }),
			/* 9 leave ladder at bottom */ frames(stand, stand),
			/* 10 swing */ frames(swing, swing, swing, swing),
			/* 11 duck */ loop(duck),
			/* 12 death */ frames(lying, lying, lying, lying, lying, lying, lying, lying),
			/* 13 knocked back */ frames(new int[] { 0, -4, 0 }, new int[] { 0, -4, 0 }, new int[] { 0, -4, 0 }),
			/* 14 knocked forward */ frames(new int[] { 0, 4, 0 }, new int[] { 0, 4, 0 }, new int[] { 0, 4, 0 }),
			/* 15 fall */ frames(stand),
			/* 16 unused */ frames(stand),
			/* 17 jump */ frames(jump),
			/* 18 hide */ frames(stand, stand, stand),
			/* 19 pull lever */ frames(stand, stand, stand, stand),
			/* 20 duck attack */ frames(duck, duck, duck),
			/* 21 air attack */ frames(swing, swing, swing),
			/* 22 hit on ladder */ frames(stand, stand),
			/* 23 hit on ladder */ frames(stand, stand),
			/* 24 idle fidget */ frames(stand, stand, stand, stand) });

		int[] strike = { 1, 0, 0 };
		int[][] shoot = new int[11][];
		for (int i = 0; i < 11; i++)
		{
			shoot[i] = stand;
		}
		table(new Object[] {
			/* 0 stand, melee */ loop(stand),
			/* 1 stand, archer */ loop(stand),
			/* 2 walk */ loop(new int[] { 0, 2, 0 }, new int[] { 0, 2, 0 }, new int[] { 0, 2, 0 }, new int[] { 0, 2, 0 }),
			/* 3 strike */ frames(stand, stand, stand, stand, stand, strike, strike, strike),
			/* 4 low strike */ frames(stand, stand, stand, strike, strike),
			/* 5 shoot */ frames(shoot),
			/* 6 death */ frames(lying, lying, lying, lying, lying, lying) });

		int[] first = { 0, 0, 0 };
		int[] second = { 1, 0, 0 };
		int[] third = { 2, 0, 0 };
		table(new Object[] {
			/* 0 health potion */ loop(first),
			/* 1 cloak potion */ loop(second),
			/* 2 fire */ loop(first, second),
			/* 3 barrel */ loop(first),
			/* 4 barrel breaking */ frames(second, second, second),
			/* 5 decoration */ loop(first),
			/* 6 lever */ loop(first),
			/* 7 lever pulled */ loop(second),
			/* 8 gate shut */ loop(first),
			/* 9 gate opening */ frames(first, first, first, first, second, second, second, second, third, third, third, third),
			/* 10 gate open */ loop(third),
			/* 11 fire off any floor */ loop(first, second) });

		table(new Object[] {
			/* 0 falling */ loop(first),
			/* 1 splash */ frames(second, second, second, second) });

		int[][] marker = new int[15][];
		for (int i = 0; i < 15; i++)
		{
			marker[i] = first;
		}
		table(new Object[] {
			/* 0 checkpoint */ frames(marker),
			/* 1 alert */ frames(second, second, second, second, second, second, second, second, second, second) });
	}

	static Object[] frames(int[]... list)
	{
		return new Object[] { Boolean.FALSE, list };
	}

	static Object[] loop(int[]... list)
	{
		return new Object[] { Boolean.TRUE, list };
	}

	/**
	 * A table as Animation.loadTables reads it: the sequences, each its offset into the bytes (bits
	 * 0-15), frame count (16-23), loop flag (24) and the four-byte frame flag (25), then the bytes.
	 */
	static void table(Object[] sequences)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		s16(sequences.length);
		for (int i = 0; i < sequences.length; i++)
		{
			Object[] sequence = (Object[]) sequences[i];
			int[][] list = (int[][]) sequence[1];
			s32(bytes.size() | list.length << 16 | (sequence[0] == Boolean.TRUE ? 1 << 24 : 0) | 1 << 25);
			for (int frame = 0; frame < list.length; frame++)
			{
				bytes.write(list[frame][0]);
				bytes.write(list[frame][1]);
				bytes.write(list[frame][2]);
				bytes.write(0);
			}
		}
		s16(bytes.size());
		out.write(bytes.toByteArray(), 0, bytes.size());
	}

	static final int EMPTY = 255;
	static int columns;
	static int rows;
	static byte[][] layers;
	static ByteArrayOutputStream floors, walls, ladders, orcs, drops, items, switches;
	static int floorCount, wallCount, ladderCount, orcCount, dropCount, itemCount, switchCount;

	static void begin(int levelColumns, int levelRows)
	{
		columns = levelColumns;
		rows = levelRows;
		layers = new byte[3][columns * rows];
		// the background fills every cell, so each frame draws the whole play area anew
		java.util.Arrays.fill(layers[0], (byte) 3);
		java.util.Arrays.fill(layers[1], (byte) EMPTY);
		java.util.Arrays.fill(layers[2], (byte) EMPTY);
		floors = new ByteArrayOutputStream();
		walls = new ByteArrayOutputStream();
		ladders = new ByteArrayOutputStream();
		orcs = new ByteArrayOutputStream();
		drops = new ByteArrayOutputStream();
		items = new ByteArrayOutputStream();
		switches = new ByteArrayOutputStream();
		floorCount = wallCount = ladderCount = orcCount = dropCount = itemCount = switchCount = 0;
	}

	static void tile(int layer, int column, int row, int id)
	{
		layers[layer][row * columns + column] = (byte) id;
	}

	/** A floor line at y from minX to maxX, drawn as a row of ground tiles under it. */
	static void floor(int y, int minX, int maxX)
	{
		put(floors, y, minX, maxX);
		floorCount++;
		for (int column = minX / 16; column <= maxX / 16; column++)
		{
			tile(0, column, y / 24, 0);
		}
	}

	/** A wall line at x from top to bottom; side 0 pushes to its left, any other to its right. */
	static void wall(int x, int top, int bottom, int side)
	{
		put(walls, x, top, bottom, side);
		wallCount++;
		for (int row = top / 24; row < bottom / 24; row++)
		{
			tile(0, x / 16, row, 1);
		}
	}

	static void ladder(int topFloor, int bottomFloor, int x, int topY, int bottomY)
	{
		put(ladders, topFloor, bottomFloor, x);
		ladderCount++;
		for (int row = topY / 24; row < bottomY / 24; row++)
		{
			tile(1, x / 16, row, 2);
		}
	}

	/** flags: 1 melee (otherwise an archer), 2 alerted */
	static void orc(int x, int y, int facing, int minX, int maxX, int rest, int cooldown, int flags)
	{
		put(orcs, x, y);
		orcs.write(facing);
		put(orcs, minX, maxX);
		orcs.write(rest);
		orcs.write(cooldown);
		orcs.write(flags);
		orcCount++;
	}

	static void drop(int x, int y, int delay)
	{
		put(drops, x, y);
		drops.write(delay);
		dropCount++;
	}

	/** type 0 potion (extra: 0 health, 1 cloak), 1 fire, 2 barrel, 3 and 4 decoration */
	static void item(int x, int y, int type, int... extra)
	{
		put(items, x, y);
		items.write(type);
		if (type == 0)
		{
			items.write(extra[0]);
		}
		itemCount++;
	}

	/** A lever that opens the gate item with the given index. */
	static void lever(int x, int y, int gate)
	{
		put(items, x, y);
		items.write(5);
		put(items, gate);
		itemCount++;
	}

	/** A gate that holds shut the wall with the given index. */
	static void gate(int x, int y, int wall)
	{
		put(items, x, y);
		items.write(6);
		put(items, 0, wall);
		itemCount++;
	}

	/** kind 0 checkpoint, 1 message string 46 + n, 2 level exit */
	static void trigger(int left, int right, int top, int bottom, int kind, int n)
	{
		put(switches, left, right, top, bottom);
		switches.write(kind);
		put(switches, n);
		switchCount++;
	}

	static void end(int heroX, int heroY)
	{
		out.write(columns);
		out.write(rows);
		for (int i = 0; i < 3; i++)
		{
			out.write(layers[i], 0, layers[i].length);
		}
		list(floorCount, floors);
		list(wallCount, walls);
		list(ladderCount, ladders);
		s16(heroX);
		s16(heroY);
		list(orcCount, orcs);
		list(dropCount, drops);
		list(itemCount, items);
		list(switchCount, switches);
	}

	/**
	 * The tutorial. The lower floor runs from a falling drop at the far left past the start, two
	 * barrels (a health and a cloak potion) and a loose cloak potion, a melee orc, a checkpoint, a
	 * fire to jump and an archer to a ladder; the upper floor holds a lever, the gate it opens and
	 * the exit. A hint stands where each mechanic begins, so the hero stops there.
	 */
	static void levelZero()
	{
		begin(52, 10);
		floor(216, 0, 831);
		floor(144, 640, 831);
		wall(8, 0, 240, 1);
		wall(824, 0, 240, 0);
		// the gate's wall: its height comes from the gate
		put(walls, 760, 0, 0, 0);
		wallCount++;
		ladder(1, 0, 660, 144, 216);
		orc(340, 215, 1, 310, 370, 20, 30, 1);
		orc(600, 215, 1, 580, 620, 0, 40, 0);
		drop(24, 40, 100);
		item(140, 215, 2);
		item(140, 215, 0, 0);
		item(164, 215, 2);
		item(164, 215, 0, 1);
		item(184, 215, 0, 1);
		item(476, 215, 1);
		lever(700, 143, 7);
		gate(760, 143, 2);
		// move, barrels, hide, checkpoint, jump, arrows, ladder, lever, exit
		trigger(44, 76, 176, 216, 1, 0);
		trigger(124, 128, 176, 216, 1, 4);
		trigger(236, 240, 176, 216, 1, 9);
		trigger(420, 436, 192, 238, 0, 0);
		trigger(448, 452, 176, 216, 1, 2);
		trigger(524, 528, 176, 216, 1, 7);
		trigger(656, 660, 176, 216, 1, 3);
		trigger(692, 696, 104, 144, 1, 10);
		trigger(792, 808, 104, 144, 2, 0);
		end(60, 215);
	}

	/**
	 * Levels 1 to 5: one floor between two walls, a melee orc on the way and the exit at the
	 * end. Levels 3 and 4 show the sky through tile 66.
	 */
	static void shortLevel(int level)
	{
		begin(24, 8);
		if (level == 3 || level == 4)
		{
			for (int i = 0; i < 24 * 5; i++)
			{
				layers[0][i] = 66;
			}
		}
		floor(168, 0, 383);
		wall(8, 0, 192, 1);
		wall(376, 0, 192, 0);
		orc(200, 167, 1, 160, 240, 20, 30, 1);
		trigger(344, 360, 128, 168, 2, 0);
		end(36, 167);
	}

	static void list(int count, ByteArrayOutputStream data)
	{
		s16(count);
		out.write(data.toByteArray(), 0, data.size());
	}

	static void put(ByteArrayOutputStream data, int... values)
	{
		for (int i = 0; i < values.length; i++)
		{
			data.write(values[i]);
			data.write(values[i] >> 8);
		}
	}

	static void s16(int value)
	{
		put(out, value);
	}

	static void s32(int value)
	{
		put(out, value, value >> 16);
	}

	static void save(String name) throws IOException
	{
		FileOutputStream file = new FileOutputStream(new File(dir, name));
		out.writeTo(file);
		file.close();
		out.reset();
	}
}
