package com.github.glomadrian.roadrunner.painter.determinate;

/**
 * The kinds of determinate painter that DeterminatePainterFactory makes.
 */
public enum DeterminatePainter {
    TWO_WAY
}
