/*
 * Holds a two-way determinate painter's stroke colour and width, passing both unchanged to
 * PathPainterConfiguration and adding no settings of its own.
 */
package com.github.glomadrian.roadrunner.painter.configuration.determinate;

import com.github.glomadrian.roadrunner.painter.configuration.PathPainterConfiguration;

/**
 * The settings of a TwoWayDeterminatePainter.
 */
public class TwoWayDeterminateConfiguration extends PathPainterConfiguration {

    public TwoWayDeterminateConfiguration(int color, float strokeWidth) {
        super(color, strokeWidth);
    }
}
