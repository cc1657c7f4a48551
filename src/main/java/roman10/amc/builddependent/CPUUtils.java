/*
 * Chooses which codec build suits the device and where the native libraries are loaded from.
 * getBestLibPkg and getBestLibMarketUrl each read /proc/cpuinfo through getCPUInfo and combine it
 * with Build.CPU_ABI to pick one of six variants, falling back to the default one. With
 * BUILD_CURRENT_IN_USE set to BUILD_CODEC_INCLUDED, getLibPath returns the app's own lib folder,
 * and the existence checks answer without inspecting the device.
 */
package roman10.amc.builddependent;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import roman10.amc.marketdependent.URLs;

public class CPUUtils {
	//specific version
	public static final String DEFAULTPKG = "roman10.media.converter.def";
	public static final String V6PKG = "roman10.media.converter.v6";
	public static final String V6VFPPKG = "roman10.media.converter.v6vfp";
	public static final String V7VFPPKG = "roman10.media.converter.v7";
	public static final String V7VFPV3PKG = "roman10.media.converter.v7vfp3";
	public static final String V7NEONPKG = "roman10.media.converter.v7neon";
	
	//more descriptive names
	public static final String DEFAULTN = "Default";
	public static final String V6N = "ARMV6";
	public static final String V6VFPN = "ARMV6 VFP";
	public static final String V7VFPN = "ARMV7 VFP";
	public static final String V7VFPV3N = "ARMV7 VFPV3";
	public static final String V7NEONN = "ARMV7 NEON";
	
	//specific path
	public static final String DEFAULT = "/data/data/"+DEFAULTPKG+"/lib/";
	public static final String V6P = "/data/data/"+V6PKG+"/lib/";
	public static final String V6VFPP = "/data/data/"+V6VFPPKG+"/lib/";
	public static final String V7VFPP = "/data/data/"+V7VFPPKG+"/lib/";
	public static final String V7VFPV3P = "/data/data/"+V7VFPV3PKG+"/lib/";
	public static final String V7NEONP = "/data/data/"+V7NEONPKG+"/lib/";
	
	/*
	 * get CPU information by read the content of /proc/cpuinfo
	 */
	private static String getCPUInfo()
	{
		// Stays empty if /proc/cpuinfo is missing, which makes every feature test below miss;
		// after an IOException the lines read so far are kept.
		StringBuffer sb = new StringBuffer();  
		if(new File("/proc/cpuinfo").exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));  
				String aLine;  
				while ((aLine = br.readLine()) != null) {  
					sb.append(aLine + "\n");
				}  
				if(br!=null) {
					br.close();
				}
			}catch (IOException e){
				e.printStackTrace();
			}	  
		}
		return sb.toString();
	}
	/*
	 * get the path of the codec library
	 */
	public static String getLibPath(Context pContext)
	{
		// Both constants are fixed at compile time, and either branch ends at LIB_LOCATION, since
		// getBestLibPath returns it too.
		if (BuildConstants.BUILD_CURRENT_IN_USE==BuildConstants.BUILD_CODEC_INCLUDED) {
			return LIB_LOCATION;
		} else {
			return CPUUtils.getBestLibPath();
		}
	}
	
	public static final String LIB_LOCATION = "/data/data/"+URLs.PACKAGE_NAME+"/lib/";

	/**
	 * Returns the market URI of the best codec build at index 0 and its display name at index 1.
	 * Example: ABI armeabi-v7a with "vfpv3" but no "neon" in cpuinfo yields V7VFPV3M and "ARMV7
	 * VFPV3"; an ABI other than the two tested keeps the defaults.
	 */
	public static String[] getBestLibMarketUrl()
	{
		String[] LibMarketUrl = {URLs.DEFAULTM, DEFAULTN};
		
		String strCPUInfo = getCPUInfo();
		if (Build.CPU_ABI.compareTo("armeabi-v7a")==0) {
			// Checked from most to least specific, because any text containing "vfpv3" also
			// contains "vfp"; a v7 CPU matching none of them keeps the default.
			if (strCPUInfo.contains("neon")) {
				LibMarketUrl[0] = URLs.V7NEONM;
				LibMarketUrl[1] = V7NEONN;
			} else if (strCPUInfo.contains("vfpv3")) {
				LibMarketUrl[0] = URLs.V7VFPV3M;
				LibMarketUrl[1] = V7VFPV3N;
			} else if (strCPUInfo.contains("vfp")) {
				LibMarketUrl[0] = URLs.V7VFPM;
				LibMarketUrl[1] = V7VFPN;
			}
		} else if (Build.CPU_ABI.compareTo("armeabi")==0) {
			// Only the two spellings shown count as ARMv6, since contains is case-sensitive.
			if (strCPUInfo.contains("ARMv6")==true||strCPUInfo.contains("armv6")==true) {
				if (strCPUInfo.contains("vfp")) {
					LibMarketUrl[0] = URLs.V6VFPM;
					LibMarketUrl[1] = V6VFPN;
				} else {
					LibMarketUrl[0] = URLs.V6M;
					LibMarketUrl[1] = V6N;
				}
			} else  {
				LibMarketUrl[0] = URLs.DEFAULTM;
				LibMarketUrl[1] = DEFAULTN;
			}
		}
		return LibMarketUrl;
	}
	
	/**
	 * Both overloads ignore their arguments and report the codec as present, this one as CODEC_OK.
	 */
	public static int ifLibExist(Context pContext, int pVersionCode)
	{
		return CODEC_OK;
	}
	/*
	 * the codec is included in the app, so any codec package counts as present
	 */
	public static boolean ifLibExist(Context pContext, String pPkg)
	{
		return true;
	}
	
	public static String getBestLibPkg()
	{
		// Same decision tree as getBestLibMarketUrl, yielding the package name instead; the two
		// must change together when a variant is added.
		String pkg = DEFAULTPKG;
		String strCPUInfo = CPUUtils.getCPUInfo();
		if (Build.CPU_ABI.compareTo("armeabi-v7a")==0) {
			if (strCPUInfo.contains("neon")) {
				pkg = V7NEONPKG;
			} else if (strCPUInfo.contains("vfpv3")) {
				pkg = V7VFPV3PKG;
			} else if (strCPUInfo.contains("vfp")) {
				pkg = V7VFPPKG;
			}
		} else if (Build.CPU_ABI.compareTo("armeabi")==0) {
			if (strCPUInfo.contains("ARMv6")==true||strCPUInfo.contains("armv6")==true) {
				if (strCPUInfo.contains("vfp")) {
					pkg = V6VFPPKG;
				} else {
					pkg = V6PKG;
				}
			} else  {
				pkg = DEFAULTPKG;
			}
		}
		return pkg;
	}
	
	public static final int CUR_CODEC_VERSION_CODE = 2;
	public static final int CODEC_NOT_EXIST = 1;
	public static final int CODEC_OLD = 2;
	public static final int CODEC_OK = 0;
	public static int ifBestLibExist(Context pContext)
	{
		return CODEC_OK;
	}
	
	public static String getBestLibPath()
	{
		return LIB_LOCATION;
	}
}
