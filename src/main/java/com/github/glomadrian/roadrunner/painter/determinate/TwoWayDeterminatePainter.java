package com.github.glomadrian.roadrunner.painter.determinate;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.View;

import com.github.glomadrian.roadrunner.painter.configuration.determinate.TwoWayDeterminateConfiguration;
import com.github.glomadrian.roadrunner.path.PathContainer;

/**
 * Paints the share of the path that its position gives, half of it from each end of the path, so
 * the two halves meet in the middle at position 1. It paints once made; stop hides the path,
 * start shows it again and restart starts over from position 0.
 */
public class TwoWayDeterminatePainter implements DeterminatePathPainter {

    private final PathContainer pathContainer;
    private final View parentView;
    private final PathMeasure pathMeasure;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float position;
    private boolean running = true;

    public TwoWayDeterminatePainter(PathContainer pathContainer, View parentView,
            TwoWayDeterminateConfiguration configuration) {
        this.pathContainer = pathContainer;
        this.parentView = parentView;
        this.pathMeasure = new PathMeasure(pathContainer.path, false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(configuration.getColor());
        paint.setStrokeWidth(configuration.getStrokeWidth());
    }

    @Override
    public void setPosition(float position) {
        this.position = position;
        parentView.invalidate();
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
        parentView.invalidate();
    }

    @Override
    public void start() {
        running = true;
        parentView.invalidate();
    }

    @Override
    public void stop() {
        running = false;
        parentView.invalidate();
    }

    @Override
    public void restart() {
        position = 0;
        start();
    }

    @Override
    public void paintPath(Canvas canvas) {
        if (!running || position <= 0) {
            return;
        }
        float length = pathContainer.length;
        float half = length * position / 2;
        Path painted = new Path();
        pathMeasure.getSegment(0, half, painted, true);
        pathMeasure.getSegment(length - half, length, painted, true);
        canvas.drawPath(painted, paint);
    }
}
