package org.glassfish.avatar.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A collection of static methods to deal with avatar files.
 */
public class FileUtil {

    /**
     * Optional system property key to explicitly define the log file
     */
    public static final String LOG_FILE_KEY = "avatar.log.file";

    /**
     * Default log file name
     */
    public static final String DEFAULT_LOG_FILE_NAME = "avatar.log";

    /**
     * Avatar home key used to override __default__ directory under which
     * all component directories are located.
     */
    public static final String HOME_PROPERTY_KEY = "avatar.home";

    /**
     * Equivalent environment variable key to HOME_PROPERTY_KEY
     */
    public static final String HOME_ENV_KEY = "AVATAR_HOME";

    /**
     * Whether we're running junit tests
     */
    public static final boolean TESTING = System.getProperty("java.class.path").contains("junit");


    /**
     * @return a File reference to the log file, null when testing and no log file is set
     */
    public static File getLogFile() {
        File result = null;
        String logFilePath = System.getProperty(LOG_FILE_KEY);
        // An empty property value is treated as if the property were unset.
        if (logFilePath != null && logFilePath.length() > 0) {
            result = new File(logFilePath);
            if (!result.isAbsolute()) {
                result = result.getAbsoluteFile();
                // A relative path is resolved against the working directory and written back, so
                // later readers of the property see the same absolute file.
                System.setProperty(LOG_FILE_KEY, result.getPath());
            }
        } else if (!TESTING) {
            // otherwise write to the default log directory
            result = getDefaultLogFile();

            // communicate the change to the log formatter
            System.setProperty(LOG_FILE_KEY, result.getPath());
        }
        return result;
    }

    /**
     * @return the default log file, logs/avatar.log
     */
    public static File getDefaultLogFile() {
        String gfDomainPath = System.getProperty("com.sun.aas.instanceRoot");
        if (gfDomainPath != null) {
            File domainDir = new File(gfDomainPath);
            File logsDir = new File(domainDir, "logs");
            // The GlassFish domain's logs directory is used only if it already exists and is
            // writable; otherwise the home directory is used.
            if (logsDir.exists() && logsDir.canWrite()) {
                return new File(logsDir, DEFAULT_LOG_FILE_NAME);
            }
        }

        // otherwise we write into the default [avatar install directory]/logs
        File homeDir = getHomeDirectory();
        File logsDir = new File(homeDir, "logs");
        // A logs directory that cannot be created stops startup with an Error rather than logging
        // nowhere.
        if (!logsDir.exists() && !logsDir.mkdirs()) {
            throw new Error("Cannot create " + logsDir);
        }
        return new File(logsDir, DEFAULT_LOG_FILE_NAME);
    }

    /**
     * Avatar home directory
     */
    public static File getHomeDirectory() {
        // The system property wins over the environment variable.
        String dir = System.getProperty(HOME_PROPERTY_KEY);
        if (dir == null) {
            dir = System.getenv(HOME_ENV_KEY);
        }

        if (dir != null) {
            return new File(dir);
        }

        // otherwise guess it from the code source
        File result = getCodeSourceFile(Log.class).getParentFile();
        return result.getAbsoluteFile();
    }

    /**
     * Find all files with the given name suffix in the given directory list.
     */
    public static List<File> findFiles(List<File> directories, final String fileNameSuffix) {
        List<File> result = new ArrayList<File>();
        for (File dir : directories) {
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f != null && f.isFile() && f.getName().endsWith(fileNameSuffix);
                }
            };
            // listFiles returns null for a path that is not a readable directory, so such entries
            // are skipped rather than failing.
            File[] files = dir.listFiles(filter);
            if (files != null && files.length > 0) {
                Collections.addAll(result, files);
            }
        }
        return result;
    }


    private static File getCodeSourceFile(Class c) {
        try {
            // Any failure, including a class without a code source, becomes an Error.
            return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            throw new Error(e);
        }
    }
}
