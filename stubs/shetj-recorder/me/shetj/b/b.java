// Stand-in for the shetj recorder library (me.shetj.b): the background-music player listener, written from the app's callers.
package me.shetj.b;

/**
 * Events of the background-music player (me.shetj.a.d), implemented by BackgroundMusicView.
 * Letters: a(url, duration) playing started; c() paused; d() resumed; e() stopped; f() played to
 * the end; a(position, duration) progress, in ms; a(Exception) error.
 */
public interface b {

    void a(String url, int duration);

    void c();

    void d();

    void e();

    void f();

    void a(int position, int duration);

    void a(Exception e);
}
