/*
 * Checks map loading and tile lookups on a small course, and the box overlap test between two
 * runner sprites.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest {

	@Before
	public void setUp() throws Exception {
		Phone.reset();
	}

	@Test
	public void loadMapCountsEveryPickup() {
		// Tile 8 counts 1 at row 0 column 0, tile 9 counts 5 at row 5 column 2.
		Sprite.loadMap("/pickups.bin");
		assertEquals(20, Sprite.mapRows);
		assertEquals(6, Phone.canvas.pickupTotal);
	}

	@Test
	public void mapLookupsStartAtMinus48AndReadNothingOutside() {
		Sprite.loadMap("/pickups.bin");
		// Column 0 spans x -48 to -33, so -32 already falls in column 1.
		assertEquals(8, Sprite.tileAt(-48, 0));
		assertEquals(8, Sprite.tileAt(-33, 15));
		assertEquals(0, Sprite.tileAt(-32, 0));
		assertEquals(9, Sprite.tileAt(-16, 5 * 16));
		// A negative y, or a row past the map's 20, reads as 0.
		assertEquals(0, Sprite.tileAt(0, -16));
		assertEquals(0, Sprite.kindAt(0, 100 * 16));
	}

	@Test
	public void boxesThatOnlyTouchDoNotOverlap() {
		Sprite a = new Sprite(3), b = new Sprite(3);
		b.setPosition(10, 0, 0);
		b.updateTile();
		// Boxes whose edges only meet at 10 do not count as overlapping, but offsets of 9, 9 and
		// 23 still overlap.
		assertFalse(Sprite.overlaps(a, b));
		b.setPosition(9, 9, 23);
		b.updateTile();
		assertTrue(Sprite.overlaps(a, b));
	}
}
