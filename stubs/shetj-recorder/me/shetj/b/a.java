// Stand-in for the shetj recorder library (me.shetj.b): the recording listener, written from the app's callers.
package me.shetj.b;

/**
 * Recording events, implemented by RecordManager. Letters as the stand-in recorder (me.shetj.a.c)
 * fires them: d() started; e() resumed; f() paused; g() reset (the take was dropped);
 * a(file, ms) stopped, with the file and the recorded time; b(file, ms) stopped by itself at the
 * time limit; a(ms, volume) recording tick; b(ms) the time limit, told after each start; a(ms)
 * less than a minute is left before the limit; a(Exception) error (the stand-in fires it when a
 * take cannot be written to its file).
 */
public interface a {

    void d();

    void e();

    void f();

    void g();

    void a(String file, long durationInMs);

    void b(String file, long durationInMs);

    void a(long durationInMs, int volume);

    void b(long maxDurationInMs);

    void a(long remainingInMs);

    void a(Exception e);
}
