/*
 * Lazily created singleton that works out the install home from the working directory.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

public class SDDataManager {
    private static SDDataManager sdDataManager = null;

    public static SDDataManager getInstance() {
        if(sdDataManager==null){
            sdDataManager = new SDDataManager();
        }
        return sdDataManager;
    }

    /**
     * The install home, with a trailing separator: the parent of the working directory, which is
     * the home's bin folder.
     */
    public String getRootDir() {
        // For example, a user.dir of /opt/sd/bin gives /opt/sd/bin/../ on Unix; the path is left
        // unnormalized and is right only when the process runs from the bin folder.
        return System.getProperty("user.dir") + File.separator + ".." + File.separator;
    }
}
