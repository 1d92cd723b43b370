package com.taltevo.android.ui.pager;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.pelvalix.recorder.videorecorder.screenshot.helper.PitchShifter;
import com.taltevo.android.effect.SoundTouchController;

/**
 * Lists the voices of the voice changer with the current one checked; the one tapped is the
 * result.
 */
public class SelectSoundTouchActivity extends SelectSoundActivity {
    private static final int REQUEST_CODE = 0x5d2;

    public static void start(Activity activity, SoundTouchController.SoundTouchResult current) {
        Intent intent = new Intent(activity, SelectSoundTouchActivity.class);
        intent.putExtra("voice", current.voice);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * The voice picked, or null when the result is not this screen's or nothing was picked.
     */
    public static SoundTouchController.SoundTouchResult getTouchResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || resultCode != RESULT_OK || data == null) {
            return null;
        }
        return new SoundTouchController.SoundTouchResult(data.getIntExtra("voice", 0));
    }

    @Override
    protected void initViews() {
        super.initViews();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(getIntent().getIntExtra("voice", 0), true);
    }

    @Override
    protected int getItemLayout() {
        return android.R.layout.simple_list_item_single_choice;
    }

    @Override
    protected String[] getNames() {
        return new PitchShifter().getVoiceNames();
    }

    @Override
    protected Intent getResult(int position) {
        return new Intent().putExtra("voice", position);
    }
}
