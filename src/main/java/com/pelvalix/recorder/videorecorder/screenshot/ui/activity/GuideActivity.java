/*
 * Shows a horizontal sequence of guide pages, one per int in the "showArgs" extra, where each int
 * selects a layout from the adapter's table. start() records in a static field whether the caller
 * was the permission request screen, then launches the screen with the array. A scroll listener
 * updates the dot indicator when scrolling settles and shows the start button only on the last
 * page. When launched from the permission screen, the back key is swallowed and the button reads
 * OK, so leaving requires tapping it.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvalix.recorder.videorecorder.screenshot.R;

public class GuideActivity extends BaseActivity {

    /**
     * Static so that start() can set it before the activity exists; it keeps the last caller's
     * value across launches.
     */
    private static int launchMode; // 2为从权限申请页面启动，1为从其他页面启动
    private LinearLayout pointContainer;
    private Button startButton;
    private LinearLayoutManager layoutManager;
    private int pageCount;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_guide;
    }

    @Override
    protected void initViews() {
        pointContainer = findViewById(R.id.ll_bottom);
        startButton = findViewById(R.id.btn_start);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        int[] showArgs = getIntent().getIntArrayExtra("showArgs");
        // Without pages there is nothing to show, so the screen closes at once.
        if (showArgs == null || showArgs.length == 0) {
            finish();
            return;
        }

        pageCount = showArgs.length;
        // With a single page, page 0 is already the last page, so the button appears and no dots
        // are drawn.
        updatePageIndicator(0, pageCount);

        layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Makes each fling settle on exactly one page.
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        GuideAdapter adapter = new GuideAdapter(this, showArgs);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // This is -1 if no item is fully visible, in which case no dot is highlighted.
                    int firstVisibleItemPosition =
                            layoutManager.findFirstCompletelyVisibleItemPosition();
                    updatePageIndicator(firstVisibleItemPosition, pageCount);
                }
            }
        });
        if (launchMode == 2) { // 从权限申请页面启动
            startButton.setText(R.string.ok);
        }
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void afterInit() {

    }

    /**
     * On the last page it fades the button in and leaves the dots as they were; on any other page
     * it fades the button out and rebuilds every dot. For example, pageCount 3 at position 1 gives
     * three dots with the middle one selected.
     */
    private void updatePageIndicator(int firstVisibleItemPosition, int pageCount) {
        if (firstVisibleItemPosition == pageCount - 1) {
            // The visibility check stops the fade from replaying on every settled scroll.
            if (startButton.getVisibility() == View.GONE) {
                AlphaAnimation alpha = new AlphaAnimation(0.2f, 1f);
                alpha.setDuration(300);
                startButton.startAnimation(alpha);
                startButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (startButton.getVisibility() == View.VISIBLE) {
                AlphaAnimation alpha = new AlphaAnimation(1f, 0.2f);
                alpha.setDuration(300);
                startButton.startAnimation(alpha);
                startButton.setVisibility(View.GONE);
            }
            pointContainer.removeAllViews();
            for (int i = 0; i < pageCount; ++i) {
                ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The margin is given in pixels, not dp.
                lp.setMarginStart(25);
                imageView.setLayoutParams(lp);
                imageView.setImageResource(firstVisibleItemPosition == i ?
                        R.drawable.shape_guide_point_ed : R.drawable.shape_guide_point_un);
                pointContainer.addView(imageView);
            }
        }
    }

    public static void start(Activity context, int requestCode, int...showArgs) {
        // Set before the empty check, so even a call that launches nothing changes the mode for
        // the next launch.
        launchMode = context instanceof PermissionRequestActivity ? 2 : 1;
        if (showArgs == null || showArgs.length == 0) {
            return;
        }
        Intent intent = new Intent(context, GuideActivity.class);
        intent.putExtra("showArgs", showArgs);
        // A negative request code launches without expecting a result.
        if (requestCode >= 0) {
            context.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the permission flow blocks back; other keys, and every key in the other mode, go to
        // the default handling.
        if (launchMode == 2) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class GuideAdapter extends RecyclerView.Adapter<GuideViewHolder>{
        private LayoutInflater inflater;
        /**
         * The values in showArgs index this table, so each one must be between 0 and 4, or
         * creating the view holder throws.
         */
        private int[] layoutIds = new int[] {
                R.layout.fragment_guide_float, R.layout.fragment_guide_notify,
                R.layout.fragment_guide_lock_app, R.layout.fragment_guide_ticker,
                R.layout.fragment_guide_timer_stop_record
        };
        private int[] itemTypes;

        GuideAdapter(Activity context, int[] itemTypes) {
            this.itemTypes = itemTypes;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public GuideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // viewType is the page's int from showArgs, returned by getItemViewType.
            int layoutId = layoutIds[viewType];
            View view = inflater.inflate(layoutId, parent, false);
            if (layoutId == R.layout.fragment_guide_ticker) {
                String language;
                // API 24 and later expose a locale list; older versions use the single locale
                // field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    language = GuideActivity.this.getResources().getConfiguration().getLocales().get(0)
                            .getLanguage();
                } else {
                    language = GuideActivity.this.getResources().getConfiguration().locale.getLanguage();
                }
                // Chinese locales get a Chinese version of the ticker picture; every other
                // language keeps the layout's own image.
                if (language != null && language.contains("zh")) {
                    ImageView imageView = view.findViewById(R.id.imageView);
                    imageView.setImageResource(R.drawable.iv_guide_ticker_content_ch);
                }
            }
            return new GuideViewHolder(view);
        }

        @Override
        public void onBindViewHolder(GuideViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return itemTypes.length;
        }

        @Override
        public int getItemViewType(int position) {
            return itemTypes[position];
        }
    }

    private class GuideViewHolder extends RecyclerView.ViewHolder{
        GuideViewHolder(View view) {
            super(view);
        }
    }

}
