package com.synotor.sdk.inner.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.WorkerThread;

import com.synotor.sdk.inner.Keys;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Inspector class to find value matching a given key in all the app's SharedPreferences files.
 */
@WorkerThread
public final class SharedPreferencesInspector {

    private final WeakReference<Context> contextRef;
    private final Set<String> preferenceFileNames;

    public static class NoFilesFoundException extends IndexOutOfBoundsException {}

    /**
     * Inspector ctor.
     */
    @WorkerThread
    public SharedPreferencesInspector(final Context context) throws NoFilesFoundException {
        // Held weakly so the inspector does not keep the Context alive; the Context must still be
        // reachable whenever files are listed or searched.
        contextRef = new WeakReference<>(context);
        preferenceFileNames = findPreferenceFiles();
    }

    /**
     * @param context the app's context
     * @return an absolute string path to current app's shared_prefs folder
     */
    private static final String getSharedPrefsPath(final Context context) {
        // The app's data directory (/data/data/{package-name} for the device's first user) holds
        // the folder where the app's SharedPreferences XML files live.
        return context.getApplicationInfo().dataDir + "/shared_prefs";
    }

    /**
     * @return the names of the app's SharedPreferences files (including {package-name}_preferences) without
     * the reserved ones, or an empty set if the shared_prefs directory is missing or empty.
     */
    private final Set<String> findPreferenceFiles() throws NoFilesFoundException {
        String packageName = contextRef.get().getPackageName();
        final String defaultFileName = packageName + "_preferences";
        final String path = getSharedPrefsPath(contextRef.get());
        List<String> rejects = getReservedFileNames();
        rejects.add(defaultFileName);
        File directory = new File(path);
        String[] fileNames = directory.list();
        // A missing or empty folder gives an empty set here; a non-empty one always yields a set
        // containing at least the default file.
        if (fileNames == null || fileNames.length < 1) {
            return new HashSet<>();
        } else {
            Set<String> fileSet = new HashSet<>();
            // The default preferences file is always searched, even when it is not on disk. It is
            // also in the rejects list, so the loop does not add it again.
            fileSet.add(defaultFileName);
            for (String name : fileNames) {
                // Turns a file name such as "settings.xml" into "settings", the name
                // getSharedPreferences expects. Every ".xml" in the name is removed, not just a
                // trailing one.
                name = name.replace(".xml", "");
                if (!rejects.contains(name)) {
                    fileSet.add(name);
                }
            }
            return fileSet;
        }
    }

    /**
     * @return A list of file names that are excluded from the inspection
     */
    private static final List<String> getReservedFileNames() {
        // Returns a fresh mutable list each call, because the caller appends the default file name
        // to it.
        List<String> reservedNames = new ArrayList<>();
        final String[] names = new String[] {
                Keys.GEN.FILE_NAME.getValue(),
                Keys.LOGZ.FILE_NAME_DATA.getValue(),
                Keys.LOGZ.FILE_NAME_LOGS.getValue()
        };
        reservedNames.addAll(Arrays.asList(names));
        return reservedNames;
    }

    /**
     * Finds a value matching the specified key.
     * @param key the key to look for.
     * @return a POJO with the given key (including if it actually exists or not, and its value as a String).
     */
    public final StoragePojo findValue(final String key) {
        // HashSet iteration order is unspecified, so when several files hold the key, any one of
        // them may supply the result.
        for (String fileName : preferenceFileNames) {
            SharedPreferences preferences = contextRef.get().getSharedPreferences(fileName, Context.MODE_PRIVATE);
            if (preferences.contains(key)) {
                try {
                    // getString throws ClassCastException when the stored value is an int,
                    // boolean, float, long or string set. Those values are read below instead.
                    String value = preferences.getString(key, null);
                    if (value != null) {
                        return new StoragePojo(key, true, value);
                    }
                } catch (ClassCastException ignore) {
                    // If not String, get using the general getAll() method..
                }
                // Non-String values are reached through getAll() and are stored as text by the
                // Object constructor.
                Object value = preferences.getAll().get(key);
                return new StoragePojo(key, true, value);
            }
        }
        // A missing key gives keyExists false with an empty value, which toJson renders as "{}".
        return new StoragePojo(key, false, "");
    }

}
