package roman10.amc.marketdependent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyUtilsTest {
	@Test
	public void marketBuildIsProWithAds() {
		assertEquals(KeyUtils.PRO_STATUS_PRO, KeyUtils.checkIfPro(RuntimeEnvironment.getApplication()));
		assertTrue(KeyUtils.checkIfShowAds(RuntimeEnvironment.getApplication()));
	}
}
