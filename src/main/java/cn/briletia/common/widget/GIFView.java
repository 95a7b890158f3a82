/*
 * Plays an animated GIF, held as an android.graphics.Movie, inside an ImageView, and shows the
 * normal drawable when no valid movie is present. The setImageGif loaders pass the decoded movie
 * to setMovie, which clears the drawable, switches to a software layer and calls start. Each
 * onDraw advances a wall-clock play position, counts loops and fires AnimationListener callbacks.
 * It then draws the frame through padding, scale type, density scale and an optional rounded clip,
 * and posts the next redraw while animating. validateMovie is the shared gate: any non-null
 * drawable discards the movie and resets play state, so a drawable takes precedence over a GIF.
 */
package cn.briletia.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import cn.briletia.common.R;
import cn.briletia.common.rx.DefaultJob;
import cn.briletia.common.util.DisplayUtils;
import cn.briletia.common.util.LogUtils;
import cn.briletia.common.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;

import rx.functions.Action1;

/**
 * Android上的GIF显示类.
 * 如果你希望在播放完成后显示加载GIF前的Drawable, 你可以调用setUseDrawableAfterGifEnd()方法设置.
 */
public class GIFView extends AppCompatImageView {
    // 每帧重绘的间隔(毫秒)
    private int interval;

    /**
     * Null until setMovie accepts a movie, and set back to null by validateMovie whenever a
     * drawable is present.
     */
    private Movie movie;

    private Path clipPath;

    /**
     * 是否正在播放
     */
    private boolean animating;

    /**
     * 当前已经开始播放的时间
     */
    private int movieTime;

    /**
     * 这个Gif是否已经完成了循环
     */
    private boolean finished;

    /**
     * 已经播放的循环次数
     */
    private int loopCount;

    /**
     * 上一次绘制时的时间.
     */
    private long lastFrameTime;

    /**
     * 循环播放的次数,-1表示一直循环
     */
    private int loopLimit = -1;

    /**
     * GIF播放完成后显示的Drawable
     */
    private Drawable drawableAfterEnd;

    /**
     * 播放完成后是否改为显示加载GIF前的Drawable, false表示继续显示Movie的画面
     */
    private boolean useDrawableAfterEnd = false;

    /**
     * 播放完成后停在第一帧
     */
    private boolean stopAtFirstFrame = false;

    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);


    /**
     * 是否反过来播放
     */
    private boolean reverse = false;

    /**
     * An empty listener stands in when none is set, so onDraw can call listener methods without
     * null checks.
     */
    private static final AnimationListener defaultListener = new EmptyAnimationListener();
    private AnimationListener listener = defaultListener;

    /**
     * GIF的密度, 默认为2
     */
    private float density;

    /**
     * Eight values, an x/y pair per corner, as Path.addRoundRect takes them: top-left, top-right,
     * bottom-right, bottom-left.
     */
    private float[] radii;

    /**
     * Reads the XML attributes, then loads the resource GIF if one was given; a gifId of 0 loads
     * nothing. defStyle is used only for the attribute lookup.
     */
    public GIFView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GIFView, defStyle, 0);
        int gifId = typedArray.getResourceId(R.styleable.GIFView_drawable, 0);
        interval = typedArray.getInt(R.styleable.GIFView_interval, 45);
        loopLimit = typedArray.getInt(R.styleable.GIFView_loopLimit, -1);
        useDrawableAfterEnd = typedArray.getBoolean(R.styleable.GIFView_useDrawableAfterGifEnd, false);
        stopAtFirstFrame = typedArray.getBoolean(R.styleable.GIFView_stopAtFirstFrame, false);
        density = typedArray.getFloat(R.styleable.GIFView_gifDensity, 2f);
        readRadii(typedArray);
        typedArray.recycle();
        setImageGif(gifId);
        animating = false;
    }

    // Read corner radius settings from xml.
    private void readRadii(TypedArray typedArray) {
        // A general radius fills all eight values, and each per-corner attribute then overrides
        // its own pair. A negative default marks an attribute as absent, so a corner set to 0
        // still overrides. Example: radius 8 with leftBottomRadius 0 rounds every corner but
        // bottom-left (values are pixels from getDimension).
        float radius = typedArray.getDimension(R.styleable.GIFView_radius, -1f);
        if (radius >= 0) {
            radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        } else {
            radii = new float[8];
        }

        float leftTopRadius = typedArray.getDimension(R.styleable.GIFView_leftTopRadius, -1f);
        if (leftTopRadius >= 0) {
            radii[0] = radii[1] = leftTopRadius;
        }

        float rightTopRadius = typedArray.getDimension(R.styleable.GIFView_rightTopRadius, -1f);
        if (rightTopRadius >= 0) {
            radii[2] = radii[3] = rightTopRadius;
        }

        float leftBottomRadius = typedArray.getDimension(R.styleable.GIFView_leftBottomRadius, -1f);
        if (leftBottomRadius >= 0) {
            // Bottom-left is the fourth corner in Path order, hence indices 6 and 7, while
            // bottom-right uses 4 and 5.
            radii[6] = radii[7] = leftBottomRadius;
        }

        float rightBottomRadius = typedArray.getDimension(R.styleable.GIFView_rightBottomRadius, -1f);
        if (rightBottomRadius >= 0) {
            radii[4] = radii[5] = rightBottomRadius;
        }
    }

    public GIFView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The delegated constructor sees no attributes, so its gifId is 0 and it loads nothing; the
     * given id is loaded here instead.
     */
    public GIFView(Context context, int gifId) {
        this(context, null);
        setImageGif(gifId);
    }

    /**
     * Blank paths are ignored. The job reads the whole file with a single read call and decodes
     * only the bytes that call reports. Its result reaches setMovie through the onNext callback.
     */
    public void setImageGif(String gifFilePath) {
        if (StringUtils.isNotBlank(gifFilePath)) {
            DefaultJob<Movie> loadMovie = new DefaultJob<Movie>() {
                @Override
                protected Movie compute() throws Throwable {
                    File file = new File(gifFilePath);
                    byte[] data = new byte[(int) file.length()];
                    int read;
                    try (FileInputStream input = new FileInputStream(file)) {
                        read = input.read(data);
                    }
                    return Movie.decodeByteArray(data, 0, read);
                }
            };
            loadMovie.setOnNext(new Action1<Movie>() {
                @Override
                public void call(Movie movie) {
                    setMovie(movie);
                }
            });
            loadMovie.execute();
        }
    }

    /**
     * Same flow for a raw resource id, with 0 ignored. An unknown descriptor length yields null,
     * which setMovie logs and drops, leaving the view unchanged.
     */
    public void setImageGif(final int gifId) {
        if (gifId != 0) {
            DefaultJob<Movie> loadMovie = new DefaultJob<Movie>() {
                @Override
                protected Movie compute() throws Throwable {
                    try (AssetFileDescriptor afd = GIFView.this.getContext().getResources().openRawResourceFd(gifId)) {
                        int length = (int) afd.getLength();
                        if (length == AssetFileDescriptor.UNKNOWN_LENGTH) {
                            return null;
                        }
                        byte[] data = new byte[length];
                        int read = afd.createInputStream().read(data);
                        return Movie.decodeByteArray(data, 0, read);
                    }
                }
            };
            loadMovie.setOnNext(new Action1<Movie>() {
                @Override
                public void call(Movie movie) {
                    setMovie(movie);
                }
            });
            loadMovie.execute();
        }
    }

    /**
     * 设置这个View的Movie
     */
    public void setImageGif(Movie movie) {
        // Bypasses the loaders; a null movie is ignored by setMovie.
        setMovie(movie);
    }

    public void setRadius(float radius) {
        setRadii(radius, radius, radius, radius);
    }

    /**
     * Values go in Path.addRoundRect corner order. The clip is rebuilt at once from the current
     * size, which is 0 before the first layout; onSizeChanged rebuilds it once the size is known.
     */
    public void setRadii(float leftTopRadius, float rightTopRadius, float rightBottomRadius, float leftBottomRadius) {
        radii = new float[]{leftTopRadius, leftTopRadius, rightTopRadius, rightTopRadius, rightBottomRadius, rightBottomRadius, leftBottomRadius, leftBottomRadius};
        updateClipPath();
        invalidate();
    }

    protected void setMovie(Movie movie) {
        // 这里检查这个movie是否为NULL. 如果是null就不做操作了.
        if (movie == null) {
            LogUtils.debug("GIFView", "加载Movie得到null, 加载失败");
            return;
        }

        // The drawable must be saved before it is cleared, because validateMovie would otherwise
        // let it override the movie. It is saved only if useDrawableAfterEnd is already on when
        // the movie arrives.
        if (useDrawableAfterEnd && getDrawable() != null) {
            drawableAfterEnd = getDrawable();
        }
        // Calls super directly, skipping this class's override, which would reset the layer type;
        // the software layer is set just after.
        super.setImageDrawable(null);
        this.movie = movie;
        enableSoftwareLayer();
        // Lets onMeasure size the view from the movie's scaled dimensions.
        requestLayout();
        start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (validateMovie()) {
            // Preferred width is the movie width scaled by getMovieScale plus horizontal padding,
            // and resolveSize then applies the parent's limit.
            int measuredWidth = scaleDimension(movie.width()) + getPaddingLeft() + getPaddingRight();
            int realWidth = resolveSize(measuredWidth, widthMeasureSpec);
            // Height follows the content width's ratio to keep the aspect. With scale 1, no
            // padding, a 200x100 movie and width limited to 150, factor is 0.75 and height 75.
            float factor = (realWidth - getPaddingLeft() - getPaddingRight()) * 1f / scaleDimension(movie.width());
            int realHeight = resolveSize((int) (scaleDimension(movie.height()) * factor + getPaddingTop() + getPaddingBottom()), heightMeasureSpec);
            setMeasuredDimension(realWidth, realHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Called from onMeasure, onDraw and start, so its side effects matter. A present drawable
     * discards the movie, and any invalid result marks play finished and clears loop count and
     * time. Each scaled side must be 1 to 3999 px: a 2500 px wide GIF passes at scale 1.5 (3750)
     * but fails at scale 2 (5000).
     */
    public boolean validateMovie() {
        boolean valid;
        if (getDrawable() != null) {
            movie = null;
            valid = false;
        } else if (movie == null) {
            valid = false;
        } else {
            int width = scaleDimension(movie.width());
            int height = scaleDimension(movie.height());
            valid = width > 0 && width < 4000 && height > 0 && height < 4000;
        }

        // 无效的Movie: 重置播放状态
        if (!valid) {
            finished = true;
            animating = false;
            loopCount = 0;
            movieTime = 0;
        }

        return valid;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    /**
     * Truncates toward zero, so a 1 px movie at scale 0.5 measures 0 and fails validateMovie.
     */
    private int scaleDimension(int source) {
        return (int) (source * getMovieScale());
    }

    /**
     * 开始播放Movie动画,如果movie有效的话.
     * 每次调用都会从头重新开始播放.
     */
    public void start() {
        // Resetting lastFrameTime to 0 keeps movieTime at 0 on the first updateMovieTime. The
        // first onDraw therefore counts loop 1 and fires onAnimationStart.
        if (validateMovie()) {
            movieTime = 0;
            lastFrameTime = 0;
            loopCount = 0;
            animating = true;
            finished = false;
            invalidate();
        } else {
            LogUtils.warn("movie not valid ");
        }
    }

    /**
     * 停止播放动画,如果动画正在播放的话.
     *
     * @return true if 本次成功的停止了播放.
     */
    public boolean stop() {
        // Only marks the movie finished. onDraw keeps drawing until movieTime wraps to 0, so the
        // current loop plays to its end before the end branch runs. Returns false only when play
        // is already finished and not animating.
        if (!animating && finished) {
            return false;
        } else {
            finished = true;
            return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        // The clip covers both the drawable and the movie, and every return path undoes it with
        // restoreToCount.
        int saveCount = canvas.save();
        if (clipPath != null) {
            canvas.clipPath(clipPath);
        }

        if (!validateMovie()) {
            super.onDraw(canvas);
            canvas.restoreToCount(saveCount);
            return;
        }
        updateMovieTime();

        // A movieTime of 0 marks a loop start: the first frame after start, and each wrap in
        // updateMovieTime.
        if (movieTime == 0) {
            loopCount++;
        }
        int movieDuration = getMovieDuration();

        // loopLimit counts full plays. With 2, loops 1 and 2 play; when the third begins,
        // loopCount is 3, stop runs and the end branch fires at once. With 0, the movie ends on
        // its first frame.
        if (loopLimit >= 0 && loopCount > loopLimit) {
            stop();
        }

        // Reached only at a loop boundary, so a stopped movie ends between loops, never mid-loop.
        if (finished && movieTime == 0) {
            // 如果已经结束了的话也会走这个逻辑, 如果希望下次直接开始, 请调用start
            animating = false;
            // setImageDrawable drops the software layer, and the restored drawable makes later
            // validateMovie calls discard the movie.
            if (useDrawableAfterEnd && drawableAfterEnd != null) {
                setImageDrawable(drawableAfterEnd);
            } else {
                // With reverse on, drawMovie turns time 0 into the full duration, so the
                // first-frame option then shows the GIF's end frame.
                if (stopAtFirstFrame) {
                    drawMovie(canvas);
                } else {
                    // 显示最后一帧
                    movieTime = movieDuration;
                    drawMovie(canvas);
                }
            }
            // Fires each time a draw reaches this branch, not just once.
            listener.onAnimationEnd(this);
            canvas.restoreToCount(saveCount);
            return;
        }

        // loopCount 1 is the first play; larger values are repeats.
        if (movieTime == 0) {
            if (loopCount == 1) {
                listener.onAnimationStart(this);
            } else if (loopCount > 1) {
                listener.onLoop(this, loopCount);
            }
        }
        listener.onFrame(this, loopCount, movieDuration, movieTime);

        drawMovie(canvas);
        // Redraws are scheduled only while animating; once the end branch clears the flag, nothing
        // more is posted.
        if (animating) {
            postInvalidateDelayed(interval);
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateClipPath();
    }

    private void updateClipPath() {
        // Built on a size change and when the radii change. If all radii are 0, clipPath is null
        // and nothing is clipped.
        clipPath = null;
        for (float radius : radii) {
            if (radius > 0) {
                clipPath = new Path();
                // The rectangle spans the whole view, padding included.
                clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radii, Path.Direction.CW);
                break;
            }
        }
    }

    private int getMovieDuration() {
        if (movie == null) {
            return 0;
        }
        int duration = movie.duration();
        // A reported duration of 0 becomes 2000 ms, so time can still advance and wrap.
        return duration == 0 ? 2000 : duration;
    }

    private float getMovieScale() {
        // Ratio of screen density to the GIF's density attribute: at screen density 3 with the
        // default 2, a 100 px frame draws at 150 px.
        return DisplayUtils.getDensity(getContext()) / density;
    }

    /**
     * Transforms stack in order: padding offset, scale-type fit, then density scale, so movie.draw
     * can use raw movie pixels at 0,0. Reverse reads time from the end: movieTime 300 of 1000
     * shows the frame at 700.
     */
    private void drawMovie(Canvas canvas) {
        if (reverse) {
            movie.setTime(getMovieDuration() - movieTime);
        } else {
            movie.setTime(movieTime);
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        applyScaleType(canvas);
        canvas.scale(getMovieScale(), getMovieScale());
        movie.draw(canvas, 0, 0);
        canvas.restore();
    }

    private void applyScaleType(Canvas canvas) {
        int height = this.getHeight() - getPaddingTop() - getPaddingBottom();
        int width = this.getWidth() - getPaddingLeft() - getPaddingRight();
        // Scales are ratios of the content box to the density-scaled movie. With content 300x300
        // and a scaled movie of 150x100, widthScale is 2 and heightScale is 3; FIT_CENTER picks 2
        // and centerMovie shifts by (0, 50). CENTER_INSIDE caps at 1, so it never enlarges.
        // CENTER_CROP takes the larger ratio and overflows the box. MATRIX matches no case and
        // gets no extra transform.
        float widthScale = 1f * width / scaleDimension(movie.width());
        float heightScale = 1f * height / scaleDimension(movie.height());
        float fitCenterScaling = Math.min(widthScale, heightScale);
        ScaleType scaleType = this.getScaleType();
        switch (scaleType) {
            case CENTER:
                centerMovie(canvas, 1f);
                break;
            case CENTER_CROP:
                centerMovie(canvas, Math.max(widthScale, heightScale));
                break;
            case CENTER_INSIDE:
                centerMovie(canvas, Math.min(1f, Math.min(widthScale, heightScale)));
                break;
            case FIT_CENTER:
                centerMovie(canvas, fitCenterScaling);
                break;
            case FIT_START:
                canvas.scale(fitCenterScaling, fitCenterScaling);
                break;
            case FIT_END:
                // Shifts the fitted movie so it meets the right and bottom edges of the content
                // box.
                canvas.translate(width - scaleDimension(movie.width()) * fitCenterScaling, height - scaleDimension(movie.height()) * fitCenterScaling);
                canvas.scale(fitCenterScaling, fitCenterScaling);
                break;
            case FIT_XY:
                canvas.scale(widthScale, heightScale);
        }
    }

    private void centerMovie(Canvas canvas, float scaling) {
        int height = this.getHeight() - getPaddingTop() - getPaddingBottom();
        int width = this.getWidth() - getPaddingLeft() - getPaddingRight();
        // Offsets by half the space left over after scaling. The leftover is negative when the
        // movie overflows, which centres the crop.
        canvas.translate((width - scaleDimension(movie.width()) * scaling) / 2f, (height - scaleDimension(movie.height()) * scaling) / 2f);
        canvas.scale(scaling, scaling);
    }

    @SuppressLint("NewApi")
    private void enableSoftwareLayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Draws the movie through a software layer; the image setters below switch back to no
            // layer.
            setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        }
    }

    private void disableSoftwareLayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    private void updateMovieTime() {
        int movieDuration = getMovieDuration();
        long currTime = System.currentTimeMillis();
        // Advances by the wall-clock time since the previous draw, so play speed does not depend
        // on interval. Overshoot is dropped: at duration 1000, a movieTime of 980 plus 45 ms gives
        // 1025, which resets to 0 rather than 25.
        if (lastFrameTime > 0) {
            movieTime += currTime - lastFrameTime;
        }
        lastFrameTime = currTime;
        if (movieTime > movieDuration) {
            movieTime = 0;
        }
    }

    /**
     * 这个方法是设置动画已经播放的循环数，例如动画已经播放了2次，这里就应该设置为2
     * 普通的用户是不需要调用这个的，除非有些特殊的需求.
     */
    public void setAnimLoopCount(int animLoopCount) {
        // Feeds the loop-limit check and the listener callbacks in onDraw; start resets it to 0.
        loopCount = animLoopCount;
    }

    public int getAnimLoopCount() {
        return loopCount;
    }


    public int getAnimLoopLimit() {
        return this.loopLimit;
    }

    public void setAnimLoopLimit(int limit) {
        this.loopLimit = limit;
    }

    public void setGifViewAnimationListener(AnimationListener listener) {
        // A null listener restores the empty default.
        if (listener != null) {
            this.listener = listener;
        } else {
            this.listener = defaultListener;
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Each image setter returns to no layer. A drawable set this way also makes validateMovie
        // drop any movie on the next measure or draw.
        disableSoftwareLayer();
        super.setImageResource(resId);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        disableSoftwareLayer();
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageURI(Uri uri) {
        disableSoftwareLayer();
        super.setImageURI(uri);
    }

    /**
     * 播放完成后是否显示ImageView中原有的Drawable
     */
    public void setUseDrawableAfterGifEnd(boolean option) {
        this.useDrawableAfterEnd = option;
    }

    public void setStopAtFirstFrame(boolean stopAtFirstFrame) {
        this.stopAtFirstFrame = stopAtFirstFrame;
    }

    /**
     * Called from onDraw: onFrame on each playing frame, onAnimationStart at loop 1, onLoop at
     * each later loop start, and onAnimationEnd when playback ends.
     */
    public interface AnimationListener {
        void onAnimationStart(GIFView view);

        void onLoop(GIFView view, int loopCount);

        void onFrame(GIFView view, int loopCount, int duration, int time);

        void onAnimationEnd(GIFView view);
    }

    public static class EmptyAnimationListener implements AnimationListener {
        @Override
        public void onAnimationStart(GIFView gifView) {
        }

        @Override
        public void onLoop(GIFView gifView, int loopCount) {

        }

        @Override
        public void onFrame(GIFView gifView, int loopCount, int duration, int time) {

        }

        @Override
        public void onAnimationEnd(GIFView gifView) {
        }
    }
}
