/*
 * Tests GIFView with GIFs built in memory. A file or Movie is measured at its size divided by
 * gifDensity, plus padding. play wires a listener that records events and draws the view over and
 * over until that listener reports the end. The tests cover the loop limit, the
 * stop-at-first-frame attribute and an earlier drawable that returns after the end. Oversized or
 * null movies are refused, and corner radii clip the drawn pixels.
 */
package cn.briletia.common.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import cn.briletia.common.R;
import cn.briletia.common.Waits;
import cn.briletia.stubs.ShadowMovie;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class GIFViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Off-screen 100x100 target that play draws into; its pixels are never read.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

    /** A GIF of the given size with one frame per delay (in 1/100 s). */
    static byte[] gif(int width, int height, int... delays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("GIF89a".getBytes());
        // Width and height are written little-endian, low byte first: 9000 becomes 40 then 35,
        // since 40 + 35 × 256 = 9000.
        out.writeBytes(new byte[]{(byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8), (byte) 0x80, 0, 0});
        out.writeBytes(new byte[]{0, 0, 0, (byte) 255, (byte) 255, (byte) 255});
        for (int delay : delays) {
            // Each delay adds one frame whose control block holds the delay, low byte first;
            // delays are in hundredths of a second, so 10 and 20 make a 300 ms movie.
            out.writeBytes(new byte[]{0x21, (byte) 0xf9, 4, 0, (byte) delay, (byte) (delay >> 8), 0, 0});
            out.writeBytes(new byte[]{0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0});
        }
        out.write(0x3b);
        return out.toByteArray();
    }

    static Movie movie(byte[] data) {
        // Returns null when the bytes don't decode, as anInvalidMovieIsRefused shows.
        return Movie.decodeByteArray(data, 0, data.length);
    }

    private static int measuredWidth(GIFView view) {
        // UNSPECIFIED for both specs lets the view report its natural size with no parent limit.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

    /** Draws the view as its redraw loop would, until the animation has ended. */
    private List<String> play(GIFView view) throws InterruptedException {
        final List<String> events = new ArrayList<>();
        view.setGifViewAnimationListener(new GIFView.AnimationListener() {
            public void onAnimationStart(GIFView v) { events.add("start"); }
            public void onLoop(GIFView v, int loopCount) { events.add("loop " + loopCount); }
            public void onFrame(GIFView v, int loopCount, int duration, int time) {
                // Only the first onFrame of a run is recorded, so each stretch of frames shows as
                // one "frame"; events must already hold an entry here.
                if (!events.get(events.size() - 1).equals("frame")) events.add("frame");
            }
            public void onAnimationEnd(GIFView v) { events.add("end"); }
        });
        // The ten-second cap makes a view that never ends fail the assertion instead of hanging
        // the test.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!events.contains("end") && System.currentTimeMillis() < deadline) {
            view.draw(canvas);
            Thread.sleep(10);
        }
        return events;
    }

    @Test
    public void playsAGifFileForItsLoopLimit() throws Exception {
        File file = folder.newFile("a.gif");
        Files.write(file.toPath(), gif(40, 20, 5, 5));
        GIFView view = new GIFView(activity, null);
        view.setAnimLoopLimit(2);
        view.setImageGif(file.getPath());
        // The default gifDensity 2 on a density-1 screen halves the movie.
        Waits.until(() -> measuredWidth(view) == 20);
        assertEquals(10, view.getMeasuredHeight());
        // Padding adds to the size and leaves the aspect: 36x28 scaled, padding 3, 4, 5, 6.
        GIFView padded = new GIFView(activity, null);
        padded.setPadding(3, 4, 5, 6);
        padded.setImageGif(movie(gif(72, 56, 10)));
        // 36 + 3 + 5 = 44 wide, and 28 + 4 + 6 = 38 high.
        assertEquals(44, measuredWidth(padded));
        assertEquals(38, padded.getMeasuredHeight());
        // With loop limit 2 the listener hears one pass of frames, a loop event numbered 2, a
        // second pass, then the end.
        assertEquals(Arrays.asList("start", "frame", "loop 2", "frame", "end"), play(view));
    }

    @Test
    public void theEarlierDrawableShowsAfterTheEnd() throws Exception {
        GIFView view = new GIFView(activity, null);
        ColorDrawable before = new ColorDrawable(0xffff0000);
        view.setImageDrawable(before);
        view.setUseDrawableAfterGifEnd(true);
        view.setAnimLoopLimit(0);
        Movie movie = movie(gif(40, 20, 10));
        view.setImageGif(movie);
        // Setting a GIF clears the drawable; with loop limit 0 only the end is reported, and then
        // the earlier drawable comes back.
        assertNull(view.getDrawable());
        assertEquals(Arrays.asList("end"), play(view));
        assertSame(before, view.getDrawable());
    }

    @Test
    public void anInvalidMovieIsRefused() throws Exception {
        assertNull(Movie.decodeByteArray("GIF? no".getBytes(), 0, 7));
        GIFView view = new GIFView(activity, null);
        // A 9000-pixel-wide movie decodes, but the view refuses it: it measures 0 and fails
        // validateMovie, and a null movie fails too.
        view.setImageGif(movie(gif(9000, 20, 10)));
        assertEquals(0, measuredWidth(view));
        assertFalse(view.validateMovie());
        view.setImageGif((Movie) null);
        assertFalse(view.validateMovie());
    }

    @Test
    public void xmlAttributesAreRead() throws Exception {
        GIFView view = new GIFView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.loopLimit, "0")
                .addAttribute(R.attr.gifDensity, "1")
                .addAttribute(R.attr.stopAtFirstFrame, "true")
                .build());
        // With loopLimit 0, gifDensity 1 and stopAtFirstFrame set, the 40-wide movie is measured
        // unscaled and its time stays 0 after playing.
        assertEquals(0, view.getAnimLoopLimit());
        Movie movie = movie(gif(40, 20, 10));
        view.setImageGif(movie);
        assertEquals(40, measuredWidth(view));
        play(view);
        assertEquals(0, ((ShadowMovie) Shadow.extract(movie)).getTime());

        GIFView lastFrame = new GIFView(activity, null);
        lastFrame.setAnimLoopLimit(0);
        Movie other = movie(gif(40, 20, 10, 20));
        lastFrame.setImageGif(other);
        play(lastFrame);
        // Without stopAtFirstFrame the movie is left at its full length, 100 + 200 ms.
        assertEquals(300, ((ShadowMovie) Shadow.extract(other)).getTime());
    }

    private static int pixel(GIFView view, int x, int y) {
        // Draws into a fresh bitmap on each call and returns the ARGB pixel; 0 means fully
        // transparent, that is, clipped away.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cornersClipToTheirOwnRadiiAlsoWhenSetAfterLayout() {
        GIFView view = new GIFView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.leftBottomRadius, "40px")
                .build());
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageDrawable(new ColorDrawable(0xff0000ff));
        // The view is laid out before setRadius, so the later calls must clip again within an
        // existing layout.
        view.layout(0, 0, 100, 100);
        // Only the bottom-left corner has a radius: its corner pixel is transparent, while the
        // bottom-right one stays blue.
        assertEquals(0, pixel(view, 2, 97));
        assertEquals(0xff0000ff, pixel(view, 97, 97));
        view.setRadius(0);
        assertEquals(0xff0000ff, pixel(view, 2, 97));
        // setRadius sets every corner, so the top-right corner is now clipped as well.
        view.setRadius(40);
        assertEquals(0, pixel(view, 97, 2));
    }
}
