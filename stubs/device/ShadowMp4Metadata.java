/*
 * Stand-in for the platform's media metadata reader, which Robolectric does not run (its
 * MediaMetadataRetriever knows only what a test registers): for a file that is an MP4 it reads the
 * duration and the video size from the file's own headers; anything else is Robolectric's.
 * Registered in src/test/resources/robolectric.properties.
 */
package device;

import android.media.MediaMetadataRetriever;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class ShadowMp4Metadata extends ShadowMediaMetadataRetriever {
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        String value = super.extractMetadata(keyCode);
        return value != null || path == null ? value : fromHeaders(path, keyCode);
    }

    /** The duration (ms) or video size that an MP4's headers give, or null. */
    public static String fromHeaders(String path, int keyCode) {
        try (IsoFile file = new IsoFile(path)) {
            MovieBox movie = file.getMovieBox();
            if (movie == null) {
                return null;
            }
            if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) {
                return String.valueOf(movie.getMovieHeaderBox().getDuration() * 1000
                        / movie.getMovieHeaderBox().getTimescale());
            }
            for (TrackBox track : movie.getBoxes(TrackBox.class)) {
                TrackHeaderBox header = track.getTrackHeaderBox();
                if (header.getWidth() > 0) {
                    if (keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) return String.valueOf((int) header.getWidth());
                    if (keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) return String.valueOf((int) header.getHeight());
                }
            }
        } catch (Exception notMp4) {
            // not an MP4: nothing known
        }
        return null;
    }
}
