package com.jalvatra.jni;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalvatra.util.LogFacade;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unique.packagename.VippieApplication;
import unique.packagename.util.DeviceInfo;

/**
 * This class is taking care of loading linked native libraries.
 */
public class NativeLibrariesLoader {
    /**
     * The STL runtime and the helper load by name from the installed library path, before the two
     * libraries copied out of the APK for the chosen ABI; webrtc is loaded ahead of pjsip.
     */
    private static final String STL_LIB_NAME = "stlport_shared";

    private static final String PJSIP_LIB_NAME = "libpjsip.so";
    private static final String WEBRTC_LIB_NAME = "libwebrtc_shared.so";

    private static final String ARM_5TE_ABI = "armeabi";
    private static final String ARM_v7_ABI = "armeabi-v7a";

    static Context sContext;

    /**
     * Loads native libraries.
     */
    public static void loadLibraries(Context context) {
        // Kept for getApplicationContext(), which returns null until this has run.
        sContext = context;
        LogFacade.debug("NativeLibrariesLoader: loadLibraries()");
        // The v7a build is used only from API level 9 with NEON; everything else gets armeabi.
        // The fallback reacts to any failure to extract or link a library, except an APK that
        // cannot be opened, which loadSharedLibrary only logs.
        if (DeviceInfo.getSdkVersion() >= 9 && DeviceInfo.getCpuInfo().neonSupported) {
            try {
                loadSharedLibraries(ARM_v7_ABI);
                LogFacade.debug("NativeLibrariesLoader: arm-v7a libraries loaded, NEON supported.");
            } catch (Throwable e) {
                LogFacade.debug("NativeLibrariesLoader: arm-v7a library was unable to load. Forced loading arm-v5te libraries");
                loadSharedLibraries(ARM_5TE_ABI);
            }
        } else {
            loadSharedLibraries(ARM_5TE_ABI);
            LogFacade.debug("NativeLibrariesLoader: API level < 9 or NEON not supported! arm-v5te libraries loaded");
        }
    }

    static void loadSharedLibraries(String abi) {
        System.loadLibrary(STL_LIB_NAME);
        System.loadLibrary("jni_helpers");

        loadSharedLibrary(WEBRTC_LIB_NAME, abi);
        loadSharedLibrary(PJSIP_LIB_NAME, abi);
    }

    public static Object getApplicationContext() {
        return sContext;
    }

    /**
     * Extracts a shared library for the given ABI from the APK file into the
     * application's data directory and loads it from there.
     */
    public static void loadSharedLibrary(String libraryName, String abi) {
        try {
            Context context = VippieApplication.getContext();

            PackageManager manager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            // The destination is dataDir/<libraryName>, overwritten on every call.
            String newLibraryFile = packageInfo.applicationInfo.dataDir
                    + "/" + libraryName;
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(packageInfo.applicationInfo.sourceDir);
            } catch (Exception e) {
                LogFacade.error(e);
                // If the APK cannot be opened, the library is not loaded and no error reaches the
                // caller.
                return;
            }
            ZipEntry zipEntry;
            String zipEntryName;

            // For example "lib/armeabi-v7a/libpjsip.so" for the v7a ABI.
            zipEntryName = "lib/" + abi + "/" + libraryName;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                zipEntry = zipFile.getEntry(zipEntryName);

                inputStream = zipFile.getInputStream(zipEntry);

                outputStream = new FileOutputStream(newLibraryFile);
                int bufferSize = 8092;
                int bufferCount = 0;
                byte[] buffer = new byte[bufferSize];
                while ((bufferCount = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bufferCount);
                }
                outputStream.flush();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } finally {
                        zipFile.close();
                    }
                }
            }
            System.load(newLibraryFile);

        } catch (Exception e) {
            // A failure after the APK was opened, such as a missing entry, is logged and rethrown,
            // so loadLibraries can fall back to armeabi.
            LogFacade.error(e);
            throw new RuntimeException(e);
        }
    }
}
