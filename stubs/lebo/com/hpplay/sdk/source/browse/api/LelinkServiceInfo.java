// Stand-in for the Lebo cast SDK (com.hpplay.sdk.source.browse.api): found cast device, written from the app's callers.
package com.hpplay.sdk.source.browse.api;

/**
 * Plain stand-in: a cast device found on the network, shown by its name in the device list. No
 * cast SDK runs here, so no device is ever found and nothing is cast.
 */
public class LelinkServiceInfo {

    private String name;

    public String getName() {
        return name;
    }
}
