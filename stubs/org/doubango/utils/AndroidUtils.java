// Stand-in for the native utils library's AndroidUtils: CPU features read from /proc/cpuinfo.
package org.doubango.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class AndroidUtils {
    public static String getCpuFeatures() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.startsWith("Features") || line.startsWith("flags")) {
                        return line.substring(line.indexOf(':') + 1).trim();
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return "";
        }
        return "";
    }
}
