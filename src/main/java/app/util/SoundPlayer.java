/*
 * Plays raw sound resources through one shared instance. Each play call builds a new MediaPlayer
 * from the stored context, starts it, and releases it when playback completes.
 */
package app.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class SoundPlayer {
    private static final String TAG = "p";

    private static SoundPlayer instance = null;

    private Context context;

    private SoundPlayer(Context context)
    {
        this.context = context;
    }

    public static SoundPlayer getInstance(Context context)
    {
        if (instance == null)
        {
            // Only the first context is stored; a context passed on any later call is ignored.
            instance = new SoundPlayer(context);
        }
        return instance;
    }

    private static void releasePlayer_ForCompletition(MediaPlayer mediaPlayer, MediaPlayer arg)
    {
        mediaPlayer.release();
    }

    public MediaPlayer createPlayer(int resource)
    {
        try{
            // MediaPlayer.create returns null when it fails, which makes the next line throw; the
            // catch logs it and null is returned, so play starts nothing.
            MediaPlayer mp = MediaPlayer.create(this.context, resource);
            // 播放完成释放player
            mp.setOnCompletionListener(mp1 -> releasePlayer_ForCompletition(mp, mp1));
            return mp;
        }catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public void play(int resource)
    {
        MediaPlayer mp = createPlayer(resource);
        if (mp != null) {
            mp.start();
        }
    }
}
