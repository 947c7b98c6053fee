package net.bribetra.smartmallmobile.net.qrlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

/** The place table the QR page reads: first line skipped, columns minor, x, y, z, floor. */
public class GridDatasTest {

	@Test
	public void firstLineIsSkippedAndUnknownIdsAreAbsent() throws Exception {
		GridDatas g = new GridDatas();
		g.init(new BufferedReader(new StringReader("5,9,9,9,9\n7,1.5,-2,3.5,2\n")));
		assertNull("the first line is the header", g.countGridHits(5));
		MyBeacons b = g.countGridHits(7);
		assertEquals(1.5, b.xCoords, 0);
		assertEquals(-2, b.yCoords, 0);
		assertEquals(3.5, b.zCoords, 0);
		assertEquals(2, b.floor, 0);
		assertNull(g.countGridHits(8));
	}
}
