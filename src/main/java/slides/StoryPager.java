/*
 * Builds its own views in the container in the constructor, in the order video, picture, full-size
 * touch layer and bar row, so the touch layer sits above the media and the bars above everything.
 * One ExoPlayer is reused for every video slide. show is the only place that changes slides and is
 * reached from start, taps, the tick and the player's end and error callbacks. A main-thread
 * Handler runs a 50 ms tick that fills the current bar and moves timed pictures on; once released,
 * every entry point returns at once.
 */
package slides;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.slides.MediaSlide;
import app.slides.SlideListener;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.video.VideoSize;
import com.lorvavo.alrara.AlraRa;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays slides one after another inside a container, the way stories are shown: a bar per slide
 * along the top shows how far it has played, a tap on the left third of the screen goes back one
 * slide and a tap anywhere else skips ahead. A video plays to its end (through the app's media
 * cache, AlraRa.cache); a picture stays for its durationInSeconds, or until tapped when that is 0.
 * A video that cannot be played is skipped. The listener hears of each slide as it starts and of
 * the end after the last; the player is released then, and when the container leaves the window.
 */
public class StoryPager {
    /**
     * Update period of the bars and the picture timer; a picture's time grows by this much per
     * tick, so a 5 s picture moves on after 100 ticks.
     */
    private static final long TICK_MS = 50L;

    private final List<MediaSlide> slides;
    private final SlideListener listener;
    private final ViewGroup container;
    private final ExoPlayer player;
    private final TextureView videoView;
    private final ImageView imageView;
    private final List<ProgressBar> bars = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * -1 until start, and the tick does nothing while it is negative; after that it is the
     * position of the slide on screen.
     */
    private int index = -1;
    /**
     * What the user asked for: show hands it to the player for each new video, and the picture
     * timer counts only while it is true.
     */
    private boolean playing;
    /**
     * Once true, show, setPlaying and release return at once, so late player or touch callbacks
     * after the end do nothing.
     */
    private boolean released;
    /** Time the current picture has been shown, in ms; pictures have no player to ask. */
    private long imageElapsed;

    /**
     * Reposts itself every TICK_MS; show removes it before posting it again, so at most one copy
     * is ever pending.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (released || index < 0) {
                return;
            }
            MediaSlide slide = slides.get(index);
            if (slide instanceof MediaSlide.Video) {
                long duration = player.getDuration();
                if (duration > 0) {
                    // Bars run from 0 to 1000: 3,000 ms into a 12,000 ms video gives 1000 * 3000 /
                    // 12000 = 250. The duration is not positive until the player has loaded the
                    // item, and the bar waits until then.
                    bars.get(index).setProgress((int) (1000L * player.getCurrentPosition() / duration));
                }
            } else if (slide.getDurationInSeconds() > 0 && playing) {
                imageElapsed += TICK_MS;
                long duration = slide.getDurationInSeconds() * 1000L;
                // Capped at 1000 so a tick that overshoots cannot overfill the bar; 2,000 ms of a
                // 5 s picture gives 400.
                bars.get(index).setProgress((int) Math.min(1000L, 1000L * imageElapsed / duration));
                if (imageElapsed >= duration) {
                    show(index + 1);
                    // Returns without reposting because show posts a fresh tick for the next
                    // slide.
                    return;
                }
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public StoryPager(Context context, ViewGroup container, List<? extends MediaSlide> slides, SlideListener listener) {
        // Copied so that later changes to the caller's list cannot change the slide count the bars
        // were built for.
        this.slides = new ArrayList<>(slides);
        this.listener = listener;
        this.container = container;
        // Views take the container's context, and so its theme, while the player and data source
        // use the context passed in.
        Context viewContext = container.getContext();

        videoView = new TextureView(viewContext);
        imageView = new ImageView(viewContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Both media views fill the container; show switches between them by visibility alone.
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Taps: left third back, the rest forward.
        View touchLayer = new View(viewContext);
        touchLayer.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                // On a 900 px wide layer a tap at x below 300 goes back. On the first slide,
                // max(0, -1) gives 0, so the slide starts over.
                if (event.getX() < v.getWidth() / 3f) {
                    show(Math.max(0, index - 1));
                } else {
                    show(index + 1);
                }
                v.performClick();
            }
            // Returning true for ACTION_DOWN is what makes the layer receive the later ACTION_UP;
            // it also keeps touches from reaching the views below.
            return true;
        });
        container.addView(touchLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout barRow = new LinearLayout(viewContext);
        barRow.setOrientation(LinearLayout.HORIZONTAL);
        // 2 dp in pixels: the row gets 8 dp of padding on three sides and each bar 2 dp on either
        // side.
        int gap = Math.round(2 * viewContext.getResources().getDisplayMetrics().density);
        barRow.setPadding(gap * 4, gap * 4, gap * 4, 0);
        for (int i = 0; i < this.slides.size(); i++) {
            ProgressBar bar = new ProgressBar(viewContext, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            // Width 0 with weight 1 shares the row's width equally among the bars, one bar per
            // slide.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(gap, 0, gap, 0);
            barRow.addView(bar, params);
            bars.add(bar);
        }
        container.addView(barRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        CacheDataSource.Factory dataSourceFactory = new CacheDataSource.Factory()
                .setCache(AlraRa.cache)
                .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(context))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        player = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .build();
        player.setVideoTextureView(videoView);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    // Reaching the end of a video moves on the same way a tap on the right does.
                    show(index + 1);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // A video that fails is treated as watched and the next slide is shown.
                show(index + 1);
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                cropVideo(size);
            }
        });

        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Frees the player when the screen goes away, even mid-story; listener.onFinished
                // is not called on this path.
                release();
            }
        });
    }

    /**
     * Shows the first slide and starts playing; with no slides the listener hears the end at once.
     */
    public void start() {
        // playing is set before show, so the first video starts as soon as it is prepared.
        playing = true;
        show(0);
    }

    /**
     * Pauses (false) or continues (true) the current slide where it is.
     */
    public void setPlaying(boolean playing) {
        if (released) {
            return;
        }
        this.playing = playing;
        // Pictures have no player state; for them only the flag counts, which the tick reads.
        player.setPlayWhenReady(playing);
    }

    /**
     * Continues after setPlaying(false), e.g. when the screen comes back.
     */
    public void resume() {
        setPlaying(true);
    }

    private void show(int position) {
        if (released) {
            return;
        }
        handler.removeCallbacks(tick);
        if (position >= slides.size()) {
            // Released before the listener hears the end, so a call the listener makes back into
            // the pager does nothing.
            release();
            listener.onFinished();
            return;
        }
        // Bars before the slide are full, the slide's own and later ones empty.
        for (int i = 0; i < bars.size(); i++) {
            bars.get(i).setProgress(i < position ? 1000 : 0);
        }
        index = position;
        // Reset on every change, so going back to a picture times it from the start.
        imageElapsed = 0;
        MediaSlide slide = slides.get(position);
        if (slide instanceof MediaSlide.Video) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            slide.setView(videoView);
            // Setting a new media item resets playback, so returning to a video plays it from the
            // start.
            player.setMediaItem(MediaItem.fromUri(((MediaSlide.Video) slide).getVideoUrl()));
            player.prepare();
            player.setPlayWhenReady(playing);
        } else {
            // Stops the previous video so it does not keep playing behind the picture. Any slide
            // that is not a Video is cast to RemoteImage, so no other MediaSlide kinds can be
            // shown.
            player.stop();
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            slide.setView(imageView);
            Glide.with(imageView).load(((MediaSlide.RemoteImage) slide).getImageUrl()).into(imageView);
        }
        listener.onSlideChanged(slide, position);
        // Starts the tick for the new slide; the previous one was removed at the top of show.
        handler.postDelayed(tick, TICK_MS);
    }

    /**
     * Scales the video to cover the whole view (cropping what sticks out) instead of stretching it.
     */
    private void cropVideo(VideoSize size) {
        int viewWidth = videoView.getWidth();
        int viewHeight = videoView.getHeight();
        // Before layout the view has no size, and the player may report 0 before it knows the
        // video size; in both cases the current transform is kept.
        if (size.width == 0 || size.height == 0 || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        float videoWidth = size.width * size.pixelWidthHeightRatio;
        // The larger of the two ratios makes the video cover both sides: a 1920x1080 video in a
        // 1080x1920 view gives max(1080/1920, 1920/1080) = 1.778, which makes it 3413x1920 with
        // the sides cropped.
        float scale = Math.max(viewWidth / videoWidth, viewHeight / (float) size.height);
        Matrix matrix = new Matrix();
        // The texture is first stretched to the view; this undoes the stretch and applies the
        // common cover scale, around the centre.
        matrix.setScale(videoWidth * scale / viewWidth, size.height * scale / viewHeight, viewWidth / 2f, viewHeight / 2f);
        // For that example the x factor is 3413 / 1080, about 3.16, and the y factor 1920 / 1920 =
        // 1.
        videoView.setTransform(matrix);
    }

    private void release() {
        if (released) {
            return;
        }
        // Set first, so any callback that arrives while the player is being released finds the
        // pager already released.
        released = true;
        handler.removeCallbacks(tick);
        // The pager cannot be started again after this.
        player.release();
    }
}
