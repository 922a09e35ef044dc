/*
 * Draws a two-way determinate painter at position 0.4 on a 60-by-2 bitmap and prints row 1 as '#'
 * and '.' characters, to be read by eye rather than asserted.
 */
package com.github.glomadrian.roadrunner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.view.View;

import com.github.glomadrian.roadrunner.painter.determinate.DeterminatePainter;
import com.github.glomadrian.roadrunner.painter.determinate.DeterminatePathPainter;
import com.github.glomadrian.roadrunner.painter.determinate.factory.DeterminatePainterFactory;
import com.github.glomadrian.roadrunner.painter.configuration.determinate.TwoWayDeterminateConfiguration;
import com.github.glomadrian.roadrunner.path.PathContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's example: a two-way painter paints 40 % of a line, and the line is printed as text.
 * It checks nothing and is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterExample {

    @Test
    public void paint() {
        PathContainer line = new PathContainer();
        line.path = new Path();
        line.path.moveTo(0, 1);
        line.path.lineTo(60, 1);
        // The painter takes its segment bounds from this field rather than from measuring the
        // path, so it must match the 60-pixel line.
        line.length = 60;

        View view = new View(RuntimeEnvironment.getApplication());
        DeterminatePathPainter painter = DeterminatePainterFactory.makeIndeterminatePathPainter(
                DeterminatePainter.TWO_WAY, line, view, new TwoWayDeterminateConfiguration(Color.RED, 2));
        // 0.4 of 60 is 24 pixels, painted as 12 from each end, so the strip shows about 12 marks,
        // 36 gaps and 12 marks.
        painter.setPosition(0.4f);

        Bitmap bitmap = Bitmap.createBitmap(60, 2, Bitmap.Config.ARGB_8888);
        painter.paintPath(new Canvas(bitmap));

        StringBuilder shown = new StringBuilder();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Any nonzero alpha counts, so partly covered edge pixels also print as '#', and the
            // stroke colour does not matter.
            shown.append(Color.alpha(bitmap.getPixel(x, 1)) > 0 ? '#' : '.');
        }
        System.out.println(shown);
    }
}
