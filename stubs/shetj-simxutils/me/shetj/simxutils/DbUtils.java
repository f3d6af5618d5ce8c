// Stand-in for the simxutils database library (me.shetj.simxutils): the named database helper, written from the app's callers.
package me.shetj.simxutils;

/**
 * Opens a database by name and version in the app's databases folder (CheckInCache), the same
 * as b.a(name, version).
 */
public class DbUtils {

    public static a getDbManager(String name, int version) {
        return b.a(name, version);
    }
}
