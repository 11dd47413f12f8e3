// Stand-in for the uploader's native core (not part of this project, not to be had here):
// initInternal would load and set up the native library; here there is nothing to load.
package com.ss.bduploader;

public class BDUploadUtil {
    public static void initInternal(StringBuffer errorInfo) {
    }
}
