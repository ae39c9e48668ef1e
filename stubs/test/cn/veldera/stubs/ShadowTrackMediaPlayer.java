// Stands in for what MediaPlayer reads from a media file beyond ShadowMediaPlayer's MediaInfo: its tracks, the audio track chosen and the playback params.
package cn.veldera.stubs;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A media added with addTracks has a video track (index 0) and then one audio track per language;
 * the first audio track plays until another is selected. Other media have no tracks.
 */
@Implements(MediaPlayer.class)
public class ShadowTrackMediaPlayer extends ShadowMediaPlayer {
    private static final Map<DataSource, String[]> audioLanguages = new HashMap<>();

    private int selectedAudio = 1;
    private PlaybackParams params = new PlaybackParams().setSpeed(1.0f);

    public static void addTracks(DataSource source, String... languages) {
        audioLanguages.put(source, languages);
    }

    @Resetter
    public static void resetTracks() {
        ShadowMediaPlayer.resetStaticState();
        audioLanguages.clear();
    }

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        String[] languages = audioLanguages.get(getDataSource());
        if (languages == null) {
            return new MediaPlayer.TrackInfo[0];
        }
        MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[languages.length + 1];
        // Every video track here is fixed at 1280 by 720 AVC, and every audio track below is fixed
        // at 44100 Hz stereo AAC, whatever the file holds; a real MediaPlayer reads these from the
        // media.
        tracks[0] = track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, MediaFormat.createVideoFormat("video/avc", 1280, 720));
        for (int i = 0; i < languages.length; i++) {
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
            format.setString(MediaFormat.KEY_LANGUAGE, languages[i]);
            tracks[i + 1] = track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, format);
        }
        return tracks;
    }

    @Implementation
    protected void selectTrack(int index) {
        String[] languages = audioLanguages.get(getDataSource());
        if (languages == null || index < 1 || index > languages.length) {
            throw new IllegalStateException("no audio track " + index);
        }
        selectedAudio = index;
    }

    @Implementation
    protected int getSelectedTrack(int trackType) {
        String[] languages = audioLanguages.get(getDataSource());
        if (languages == null) {
            return -1;
        }
        if (trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
            return 0;
        }
        return trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ? selectedAudio : -1;
    }

    /**
     * Stores the params as given, with no state or value check, while MediaPlayer throws
     * IllegalStateException when its player engine is not yet initialized.
     */
    @Implementation
    protected void setPlaybackParams(PlaybackParams playbackParams) {
        params = playbackParams;
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    private static MediaPlayer.TrackInfo track(int type, MediaFormat format) {
        return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
    }
}
