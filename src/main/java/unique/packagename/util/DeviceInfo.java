/*
 * Static helpers report device and app facts: build strings, the SDK level, the app version name,
 * and CPU features read from the kernel's cpuinfo file. Several fields are computed once when the
 * class loads, so the application context must already be available then. getCpuInfo keeps its
 * first result in a static field. That result may be only partly filled if the read failed.
 */
package unique.packagename.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class DeviceInfo {

	public static final String appName = VippieApplication.getAppContext().getString(R.string.app_name);

	public static final String emptyStringB = null;

	public static final String customCallbackUrl = null;

	public static final String emptyStringD = null;

	public static final String sysLogTitle = String.format(
			"[%s] Dialer - Sys Log", VippieApplication.getAppContext().getString(R.string.app_name));

	/**
	 * Build.VERSION.SDK is the API level as a string; it is parsed once here.
	 */
	private static int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	private static boolean isSamsungDevice = Build.MANUFACTURER.toLowerCase().equals("samsung");

	public static boolean isAlwaysSupported() {
		return true;
	}

	public static boolean isAlwaysEnabled() {
		return true;
	}

	public static boolean isSamsungOrNexus() {
		return isSamsungDevice || isNexusS();
	}

    private static boolean isNexusS() {
        // Model checks lower-case the build string and match by substring, so any model name
        // containing the phrase counts.
        return Build.MODEL.toLowerCase().contains("nexus s")
                || Build.MODEL.toLowerCase().contains("nexus s 4g");
    }

	public static boolean isNexusDevice() {
		return isNexusS() || Build.MODEL.toLowerCase().contains("nexus 4") ||
				Build.MODEL.toLowerCase().contains("nexus 5");
	}

	public static int getSdkVersion() {
		return sdkVersion;
	}

	public static String getAppVersionName() {
		String appVersionName = "";
		try {
			Context ctx = VippieApplication.getAppContext();
			PackageInfo appPackageInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			// Stays the empty string if the package lookup throws.
			appVersionName = appPackageInfo.versionName;
		} catch (Exception e) {
			LogFacade.info(e);
		}
		return appVersionName;
	}

	public static class CpuInfo {
		public boolean neonSupported;
		public float bogoMips;
		public int armVersion;
	}

	private static CpuInfo cpuInfoCache;

	/**
	 * Reads /proc/cpuinfo once and caches the result.
	 */
	public static CpuInfo getCpuInfo() {
		FileInputStream in = null;
		// After the first call, every caller gets the same CpuInfo instance.
		if (cpuInfoCache != null) {
			return cpuInfoCache;
		}
		CpuInfo info = new CpuInfo();
		try {
			in = new FileInputStream("/proc/cpuinfo");
			byte[] buffer = new byte[4096];
			// A single read of at most 4096 bytes, so text past that point is never examined. If
			// read returns -1, the String constructor throws and the outer catch leaves the fields
			// at their defaults.
			int read = in.read(buffer);
			String cpuInfo = new String(buffer, 0, read);
			int armIndex = cpuInfo.indexOf("ARMv");
			if (armIndex >= 0) {
				// Takes the character after "ARMv" as a digit, e.g. "ARMv7" gives '7' - '0' = 7.
				info.armVersion = cpuInfo.charAt(armIndex + 4) - '0';
			}
			if (cpuInfo.indexOf("neon") >= 0) {
				info.neonSupported = true;
			}
			int mipsIndex = cpuInfo.indexOf("BogoMIPS");
			if (mipsIndex >= 0) {
				try {
					// Parses the text between the colon after BogoMIPS and the next newline, e.g.
					// "BogoMIPS : 38.40\n" gives 38.4. With no newline, indexOf returns -1,
					// substring throws, and the cpuinfo text is logged instead.
					int valueIndex = cpuInfo.indexOf(":", mipsIndex);
					if (valueIndex >= 0) {
						valueIndex++;
						String mips = cpuInfo.substring(valueIndex, cpuInfo.indexOf("\n", valueIndex)).trim();
						LogFacade.verbose("MIPS: " + mips);
						info.bogoMips = Float.parseFloat(mips);
					}
				} catch (Exception e) {
					LogFacade.warning("Error while parsing cpu mips: " + e);
					LogFacade.debug("*** CPU INFO ***");
					LogFacade.debug(cpuInfo);
					LogFacade.debug("*** CPU INFO ***");
				}
			}
		} catch (Exception e) {
			LogFacade.info(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogFacade.info(e);
				}
			}
		}
		// Stored even when reading failed, so a failed read is not retried.
		cpuInfoCache = info;
		return info;
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}
}
