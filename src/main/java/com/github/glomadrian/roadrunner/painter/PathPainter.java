/*
 * Contract for drawing a path onto a Canvas, with position, color, and start, stop and restart
 * controls.
 */
package com.github.glomadrian.roadrunner.painter;

import android.graphics.Canvas;

public interface PathPainter {

    void setPosition(float position);

    void setColor(int color);

    void start();

    void stop();

    void restart();

    void paintPath(Canvas canvas);
}
