/*
 * Holds a Path together with its length as two public, mutable fields.
 */
package com.github.glomadrian.roadrunner.path;

import android.graphics.Path;

public class PathContainer {

    public Path path;
    public float length;
}
