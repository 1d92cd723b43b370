/*
 * One RecyclerView switches between two adapters: the folder list comes first, and the music list
 * takes over after a folder is tapped. Back from the music list pauses it and returns to the
 * folders. Choosing a piece runs AddAudioTask on the video path from the intent. The task decodes
 * the music and the video's own sound to WAV samples and mixes them into a buffer as long as the
 * video. It merges that buffer back into a new video, then registers the video and opens the share
 * screen.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.adapter.AudioAdapter;
import com.pelvalix.recorder.videorecorder.screenshot.adapter.MusicListAdapter;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.helper.MusicLibrary;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ProgressDialog;
import com.taltevo.android.audio.AudioConverter;
import com.taltevo.android.media.AudioFileUtils;

import java.io.IOException;

/**
 * Puts a piece of music on a video and saves the result as a new video. The device's music folders
 * are listed first; in a folder, the piece tapped opens its trimmer, and "add" mixes the part
 * picked, repeated over the whole video, into the video's own sound.
 */
public class AddAudioActivity extends BaseActivity implements MusicListAdapter.OnMusicSelectListener {

    private RecyclerView musicList;
    private AudioAdapter folderAdapter;
    private MusicListAdapter musicAdapter;
    private ProgressDialog progressDialog;
    private String videoPath;

    /**
     * The path travels as the "video_path" extra read in initData; the source is tagged on the
     * same intent by the app's tracker.
     */
    public static void start(Activity activity, String videoPath, String source) {
        Intent intent = new Intent(activity, AddAudioActivity.class);
        intent.putExtra("video_path", videoPath);
        ScreenshotApp.getInstance().getTracker().putSource(intent, source);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_add_audio;
    }

    @Override
    protected void initViews() {
        Toolbar toolbar = findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.add_audio);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        musicList = findView(R.id.music_list);
        musicList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void initData() {
        videoPath = getIntent().getStringExtra("video_path");
        // Without a path there is nothing to put music on, so the screen closes before any adapter
        // is built; the null checks in onBackPressed, onPause and releaseData cover this case.
        if (videoPath == null) {
            finish();
            return;
        }
        MusicLibrary library = MusicLibrary.getInstance();
        folderAdapter = new AudioAdapter();
        folderAdapter.setListener(new AudioAdapter.AudioClickListener() {
            @Override
            public void onItemClick(int position) {
                // The tapped position is not used: every folder opens the same music adapter,
                // built on the shared library instance.
                musicList.setAdapter(musicAdapter);
            }
        });
        musicAdapter = new MusicListAdapter(this, library);
        musicAdapter.setListener(this);
        musicList.setAdapter(folderAdapter);
        if (library.getFolderCount() == 0) {
            findView(R.id.music_empty).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the music list for the folder list and pauses the music; only from the
        // folder list does it close the screen.
        if (musicAdapter != null && musicList.getAdapter() == musicAdapter) {
            musicAdapter.pause();
            musicList.setAdapter(folderAdapter);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (musicAdapter != null) {
            musicAdapter.pause();
        }
    }

    @Override
    protected void releaseData() {
        if (musicAdapter != null) {
            musicAdapter.release();
        }
    }

    @Override
    public void onMusicSelected(String path, long duration, float startTime, float endTime) {
        musicAdapter.pause();
        new AddAudioTask(path, startTime, endTime).execute(videoPath);
    }

    /**
     * Mixes the music into the video's sound off the main thread; the new video's path, or null.
     */
    private class AddAudioTask extends AsyncTask<String, Void, String> {
        private final String musicPath;
        private final float startTime;
        private final float endTime;

        AddAudioTask(String musicPath, float startTime, float endTime) {
            this.musicPath = musicPath;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AddAudioActivity.this, R.string.audio_adding);
            progressDialog.setHideProgress(true);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String video = params[0];
            String musicWav = ScreenshotApp.createTempFilePath("music", ".wav");
            String soundWav = ScreenshotApp.createTempFilePath("sound", ".wav");
            try {
                AudioConverter converter = new AudioConverter();
                converter.convert(musicPath, musicWav);
                short[] music = AudioConverter.readWav(musicWav);
                // Both bounds are clamped to the decoded length, and an end not after the start
                // takes the piece to the music's end. For example, with 1000 samples, a start
                // mapping to 400 and an end of 0 give from 400 and to 1000, a 600-sample piece.
                int from = Math.min(AudioConverter.toSamples((long) (startTime * 1000)), music.length);
                int to = endTime > startTime ? Math.min(AudioConverter.toSamples((long) (endTime * 1000)), music.length) : music.length;
                // If from reaches the end, the piece is empty and the loop below adds no music.
                short[] piece = new short[Math.max(0, to - from)];
                System.arraycopy(music, from, piece, 0, piece.length);

                // The buffer gets one slot per sample of the video's duration and starts as
                // silence.
                short[] mix = new short[AudioConverter.toSamples(LocalVideoManager.getInstance().extractDuration(video))];
                try {
                    String oldAudio = ScreenshotApp.createTempFilePath("olda", ".m4a");
                    AudioFileUtils.extractAudio(video, oldAudio);
                    converter.convert(oldAudio, soundWav);
                    AudioConverter.mix(mix, AudioConverter.readWav(soundWav), 0, 1f);
                    FileUtils.deleteFile(oldAudio);
                } catch (IOException noSound) {
                    // a video without sound gets the music alone
                }
                // The piece is laid in back to back from offset 0 until the buffer is covered. For
                // example, a 600-sample piece over a 1500-sample video lands at 0, 600 and 1200.
                // The length check keeps an empty piece from looping forever.
                for (int offset = 0; piece.length > 0 && offset < mix.length; offset += piece.length) {
                    AudioConverter.mix(mix, piece, offset, 1f);
                }
                // soundWav is reused for the final track, and the finally block removes it after
                // mergeAudio has read it.
                AudioConverter.writeWav(soundWav, mix);
                String output = ScreenshotApp.newVideoPath();
                AudioFileUtils.mergeAudio(video, soundWav, output);
                return output;
            } catch (IOException e) {
                // Failure returns null, which onPostExecute turns into a retry-later toast.
                e.printStackTrace();
                return null;
            } finally {
                FileUtils.deleteFile(musicWav);
                FileUtils.deleteFile(soundWav);
            }
        }

        @Override
        protected void onPostExecute(String output) {
            progressDialog.dismiss();
            if (output == null) {
                ViewUtils.showToast(R.string.retry_later);
                return;
            }
            LocalVideoManager.getInstance().addVideo(output, true);
            FileUtils.scanFile(output);
            // RESULT_OK tells the caller a new video was made, since this screen finishes behind
            // the share screen.
            setResult(RESULT_OK);
            ShareActivity.start(AddAudioActivity.this, output, 1);
            finish();
        }
    }
}
