package com.github.glomadrian.roadrunner.painter.determinate;

import com.github.glomadrian.roadrunner.painter.PathPainter;

/**
 * A painter whose position, from 0 to 1, gives the share of the path that it paints.
 */
public interface DeterminatePathPainter extends PathPainter {
}
