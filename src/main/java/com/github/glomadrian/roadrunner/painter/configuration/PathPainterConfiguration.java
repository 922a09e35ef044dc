package com.github.glomadrian.roadrunner.painter.configuration;

/**
 * The settings that every path painter reads: the colour and width of its stroke.
 */
public abstract class PathPainterConfiguration {

    private final int color;
    private final float strokeWidth;

    protected PathPainterConfiguration(int color, float strokeWidth) {
        this.color = color;
        this.strokeWidth = strokeWidth;
    }

    public int getColor() {
        return color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
