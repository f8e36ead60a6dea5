package unnamed;

import android.media.MediaPlayer;

import net.quaromex.station.MainActivity;

/**
 * Releases a one-shot alert once it has played; a looping alert never completes.
 */
public final class LoopCompletionListener implements MediaPlayer.OnCompletionListener {

    private final boolean loop;
    private final MainActivity activity;

    public LoopCompletionListener(boolean loop, MainActivity activity) {
        this.loop = loop;
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (!loop) {
            activity.stopPlayback();
        }
    }
}
