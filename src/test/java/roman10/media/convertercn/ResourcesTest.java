package roman10.media.convertercn;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class ResourcesTest {
	/** every resource that aapt packs has the id that the committed R gives it */
	@Test
	public void packedIdsMatchCommittedR() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("target/apk/R.txt"));
		for (String line : lines) {
			String[] p = line.split(" ");
			int committed = Class.forName(R.class.getName() + "$" + p[1]).getField(p[2]).getInt(null);
			assertEquals(p[1] + "/" + p[2], committed, Integer.decode(p[3]).intValue());
		}
		assertEquals(106, lines.size());
	}
}
