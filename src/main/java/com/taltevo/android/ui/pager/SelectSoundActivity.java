/*
 * Shows a list of sound names and hands the tapped one back to the caller. start launches the
 * screen with REQUEST_CODE, onItemClick puts getResult(position) in a RESULT_OK intent and
 * finishes, and the caller passes its onActivityResult arguments to getSelectedSoundResId.
 * getItemLayout, getNames and getResult are overridable hooks, read in initViews and on a tap, so
 * a subclass can list other items and return another extra.
 */
package com.taltevo.android.ui.pager;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.BaseActivity;
import com.taltevo.android.effect.sound.SoundItem;
import com.taltevo.android.effect.sound.SoundLibrary;

import java.util.ArrayList;

/**
 * Lists the built-in sound effects; the one tapped is the result (its raw resource id).
 */
public class SelectSoundActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Checked in getSelectedSoundResId, so results for other requests are ignored.
     */
    private static final int REQUEST_CODE = 0x5d1;

    protected ListView listView;

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, SelectSoundActivity.class), REQUEST_CODE);
    }

    /**
     * The sound picked, or -1 when the result is not this screen's or nothing was picked.
     */
    public static int getSelectedSoundResId(int requestCode, int resultCode, Intent data) {
        // Cancelling, including the toolbar's back arrow, gives RESULT_CANCELED and so -1.
        if (requestCode != REQUEST_CODE || resultCode != RESULT_OK || data == null) {
            return -1;
        }
        // Also -1 if the result intent lacks the extra.
        return data.getIntExtra("res_id", -1);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_select_sound;
    }

    @Override
    protected void initViews() {
        Toolbar toolbar = findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.voice_setting);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult reports a cancel to the caller.
                finish();
            }
        });
        listView = findView(R.id.sound_list);
        // List positions match the indices of getNames, which getResult depends on.
        listView.setAdapter(new ArrayAdapter<>(this, getItemLayout(), getNames()));
        listView.setOnItemClickListener(this);
    }

    protected int getItemLayout() {
        return android.R.layout.simple_list_item_1;
    }

    protected String[] getNames() {
        // Names and results each read the library's list afresh, so its order must stay the same
        // between listing and tapping.
        ArrayList<SoundItem> sounds = SoundLibrary.getInstance(false).getSounds();
        String[] names = new String[sounds.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getString(sounds.get(i).getNameRes());
        }
        return names;
    }

    protected Intent getResult(int position) {
        return new Intent().putExtra("res_id", SoundLibrary.getInstance(false).getSounds().get(position).getResId());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The result must be set before finish for the caller to receive it.
        setResult(RESULT_OK, getResult(position));
        finish();
    }
}
