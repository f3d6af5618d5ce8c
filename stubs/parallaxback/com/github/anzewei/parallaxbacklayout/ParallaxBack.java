// Stand-in for ParallaxBackLayout (com.github.anzewei.parallaxbacklayout): the swipe-back annotation, written from the app's callers.
package com.github.anzewei.parallaxbacklayout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity that closes when its content is dragged away, read by the lifecycle callbacks
 * of {@link b#a()}: edge is where the drag starts (the content follows the finger down from the
 * top), layout how the content moves (it slides off, covering what is behind), edgeMode whether
 * the drag has to start at that edge (EDGE) or may start anywhere (FULLSCREEN).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParallaxBack {

    Edge edge();

    Layout layout();

    EdgeMode edgeMode() default EdgeMode.EDGE;

    enum Edge {
        TOP
    }

    enum Layout {
        COVER
    }

    enum EdgeMode {
        EDGE,
        FULLSCREEN
    }
}
