/*
 * Checks the palette variants of a pak, a sheet embedded in a pak, and the pak's CRC-32 against
 * java.util.zip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;

public class PakReaderTest {

	@Before
	public void setUp() throws Exception {
		Phone.reset();
	}

	@Test
	public void palettesRecolourTheSeparateSheetAndShareTheCache() throws Exception {
		PakReader plain = new PakReader(0, 0);
		PakReader recoloured = new PakReader(0, 0, 1);
		// The player's colour takes palette 1's; the runners' colours stay.
		assertEquals(0xd02020, Phone.colourAt(plain.images[0], 0, 0));
		assertEquals(0xf0f0f0, Phone.colourAt(recoloured.images[0], 0, 0));
		assertEquals(0x20a040, Phone.colourAt(recoloured.images[0], 10, 0));
		// Paks built with the same palette share images with the canvas's runnerPaks.
		assertSame(Phone.canvas.runnerPaks[1].images[0], recoloured.images[0]);
		assertSame(Phone.canvas.runnerPaks[0].images[0], plain.images[0]);
	}

	@Test
	public void anEmbeddedSheetLoads() throws Exception {
		PakReader tiles = new PakReader(0, 3);
		assertEquals(0x00ffff, Phone.colourAt(tiles.images[0], 16 * 26, 0));
		// Column 26 is the 27th 16-unit tile, which matches 27 frame parts.
		assertEquals(27, tiles.frameParts.length);
	}

	@Test
	public void crc32AgreesWithTheStandardOne() throws Exception {
		byte[] data = "PLTE\u00d0\u0020\u0020".getBytes("ISO-8859-1");
		CRC32 standard = new CRC32();
		// Skips the first byte on both sides and compares the low 32 bits of the standard value.
		standard.update(data, 1, data.length - 1);
		assertEquals((int) standard.getValue(), Phone.canvas.tilePak.crc32(data, 1, data.length - 1));
	}
}
