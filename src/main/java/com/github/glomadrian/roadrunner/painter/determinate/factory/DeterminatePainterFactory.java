/*
 * Builds a determinate path painter from a painter kind, a path container, a parent view and a
 * configuration. Both branches of the switch, the matched kind and the default, yield the two-way
 * painter.
 */
package com.github.glomadrian.roadrunner.painter.determinate.factory;

import android.view.View;

import com.github.glomadrian.roadrunner.painter.configuration.PathPainterConfiguration;
import com.github.glomadrian.roadrunner.painter.configuration.determinate.TwoWayDeterminateConfiguration;
import com.github.glomadrian.roadrunner.painter.determinate.DeterminatePainter;
import com.github.glomadrian.roadrunner.painter.determinate.DeterminatePathPainter;
import com.github.glomadrian.roadrunner.painter.determinate.TwoWayDeterminatePainter;
import com.github.glomadrian.roadrunner.path.PathContainer;

public class DeterminatePainterFactory {

    public static DeterminatePathPainter makeIndeterminatePathPainter(
            DeterminatePainter painter,
            PathContainer pathContainer,
            View parentView,
            PathPainterConfiguration configuration) {

        DeterminatePathPainter determinatePathPainter;

        // Switching on a null painter throws NullPointerException before any branch runs.
        switch (painter) {
            case TWO_WAY:
                determinatePathPainter =
                        makeTwoWayDeterminatePainter(pathContainer, parentView, configuration);
                break;
            default:
                determinatePathPainter =
                        makeTwoWayDeterminatePainter(pathContainer, parentView, configuration);
                break;
        }
        return determinatePathPainter;
    }

    private static DeterminatePathPainter makeTwoWayDeterminatePainter(PathContainer pathContainer,
            View parentView, PathPainterConfiguration configuration) {
        // The configuration is cast, so a configuration of any other type throws
        // ClassCastException here.
        return new TwoWayDeterminatePainter(pathContainer, parentView,
                (TwoWayDeterminateConfiguration) configuration);
    }
}
