/*
 * Accepts files whose name ends with .yks; endsWith is case-sensitive, so KEY.YKS is rejected.
 */
package uz.yt.capi.plugin.ytks.filter;

import java.io.File;
import java.io.FileFilter;

public class YtksFileFilter implements FileFilter {

    public static final String KEYSTORE_FILE_NAME_EXT = ".yks";

    @Override
    public boolean accept(File file) {
        return file.getName().endsWith(KEYSTORE_FILE_NAME_EXT);
    }
}
