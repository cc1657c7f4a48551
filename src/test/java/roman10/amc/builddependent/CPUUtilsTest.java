package roman10.amc.builddependent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import roman10.amc.marketdependent.URLs;

@RunWith(RobolectricTestRunner.class)
public class CPUUtilsTest {
	@Test
	public void picksTheBuildForTheCpu() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals("/data/data/roman10.media.convertercn/lib/", CPUUtils.getLibPath(c));
		assertEquals(CPUUtils.CODEC_OK, CPUUtils.ifBestLibExist(c));
		assertEquals(CPUUtils.CODEC_OK, CPUUtils.ifLibExist(c, 1));
		assertTrue(CPUUtils.ifLibExist(c, CPUUtils.V7NEONPKG));
		// an ABI other than the ARM ones keeps the default build
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		assertEquals(CPUUtils.DEFAULTPKG, CPUUtils.getBestLibPkg());
		assertArrayEquals(new String[] {URLs.DEFAULTM, CPUUtils.DEFAULTN}, CPUUtils.getBestLibMarketUrl());
	}

	@Test
	public void armv5WithoutArmv6FeaturesKeepsDefault() {
		// no machine that runs these tests reports an ARMv6 core in /proc/cpuinfo
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi");
		assertEquals(CPUUtils.DEFAULTPKG, CPUUtils.getBestLibPkg());
		assertEquals("market://details?id=roman10.media.converter.def", CPUUtils.getBestLibMarketUrl()[0]);
	}
}
