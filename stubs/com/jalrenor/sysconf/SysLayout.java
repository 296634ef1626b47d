/*
 * A small working stand-in for the layout of the outside config library com.jalrenor.sysconf,
 * which no registry serves. It holds only the members that this project calls.
 */
package com.jalrenor.sysconf;

import java.io.File;

public class SysLayout {

    private final File home;

    public SysLayout(File home, String serviceName) {
        this.home = home;
    }

    public File getProductLog() {
        return new File(home, "var/log");
    }
}
