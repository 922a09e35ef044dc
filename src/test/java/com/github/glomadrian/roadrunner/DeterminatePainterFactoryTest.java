/*
 * Tests the two-way determinate painter made by DeterminatePainterFactory by drawing it on a
 * 20-by-2 bitmap and reading row 1 back as a text strip. One test steps through several positions
 * and the stop, start and restart calls, comparing each strip with the expected pattern.
 */
package com.github.glomadrian.roadrunner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.view.View;

import com.github.glomadrian.roadrunner.painter.configuration.determinate.TwoWayDeterminateConfiguration;
import com.github.glomadrian.roadrunner.painter.determinate.DeterminatePainter;
import com.github.glomadrian.roadrunner.painter.determinate.DeterminatePathPainter;
import com.github.glomadrian.roadrunner.painter.determinate.factory.DeterminatePainterFactory;
import com.github.glomadrian.roadrunner.path.PathContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeterminatePainterFactoryTest {

    private final PathContainer line = new PathContainer();
    private DeterminatePathPainter painter;

    /** The line as painted: '#' where the painter's colour is, '.' elsewhere. */
    private String painted() {
        Bitmap bitmap = Bitmap.createBitmap(20, 2, Bitmap.Config.ARGB_8888);
        painter.paintPath(new Canvas(bitmap));
        StringBuilder shown = new StringBuilder();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Only exact BLUE pixels count, so antialiased edge pixels with partial coverage read
            // as '.'; row 1 is the line's y.
            shown.append(bitmap.getPixel(x, 1) == Color.BLUE ? '#' : '.');
        }
        return shown.toString();
    }

    @Test
    public void paintsTheShareOfThePathThatItsPositionGivesFromBothEnds() {
        line.path = new Path();
        line.path.moveTo(0, 1);
        line.path.lineTo(20, 1);
        line.length = 20;
        painter = DeterminatePainterFactory.makeIndeterminatePathPainter(DeterminatePainter.TWO_WAY, line,
                new View(RuntimeEnvironment.getApplication()), new TwoWayDeterminateConfiguration(Color.RED, 2));
        // The colour is changed after construction so the strips also show that setColor reaches
        // the paint, since the configuration's RED would never match.
        painter.setColor(Color.BLUE);

        assertEquals("....................", painted());
        painter.setPosition(0.5f);
        // At 0.5 each end gets 20 * 0.5 / 2 = 5 pixels, leaving 10 unpainted in the middle.
        assertEquals("#####..........#####", painted());
        painter.setPosition(1);
        assertEquals("####################", painted());

        // stop hides the path but keeps the position, so start shows the full line again.
        painter.stop();
        assertEquals("....................", painted());
        painter.start();
        assertEquals("####################", painted());
        // restart puts the position back to 0, and paintPath draws nothing at position 0 even
        // while running.
        painter.restart();
        assertEquals("....................", painted());
        painter.setPosition(0.2f);
        // At 0.2 each end gets 20 * 0.2 / 2 = 2 pixels.
        assertEquals("##................##", painted());
    }
}
