// Stand-in for the simxutils database library (me.shetj.simxutils): its checked error, written from the app's callers.
package me.shetj.simxutils.ex;

/**
 * Thrown by the database calls when SQLite or the model mapping fails. Checked, because the app
 * catches it around every call.
 */
public class DbException extends Exception {

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
