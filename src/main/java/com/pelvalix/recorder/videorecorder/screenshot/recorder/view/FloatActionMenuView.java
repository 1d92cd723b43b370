/*
 * Lays out its child views as a fan on an arc around an anchor point and shows the group as a
 * floating WindowManager window. direction (0 to 3) picks the side of the anchor the fan opens
 * from. placeAt turns the anchor into a window position, computeAngle and computeOffset give each
 * child its arc offset, onMeasure sizes the group to hold every offset, and onLayout places the
 * children. toggle animates the children in or out and flips menuState. Taps reach a MenuListener
 * through shared listeners that are attached while measuring and toggling.
 */
package com.pelvalix.recorder.videorecorder.screenshot.recorder.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.fenmeza.jbase.util.ViewUtils;

public class FloatActionMenuView extends ViewGroup {

    private boolean fullCircle = false;
    /**
     * Side of the fan: 0 and 1 spread items along x from an anchor on the left or right, and 2 and
     * 3 spread them along y from an anchor on the top or bottom.
     */
    protected int direction;
    /**
     * Arc radius in pixels from ViewUtils.dp2px(80.0F), set in the constructor.
     */
    private int radius;
    private MenuListener menuListener;
    // 0: menu items shown, 1: menu items hidden
    private int menuState = 0;
    private int animDuration = 200;
    private boolean attached;

    public FloatActionMenuView(Context context) {
        this(context, null);
    }

    public FloatActionMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatActionMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = ViewUtils.dp2px(80.0F);
        setBackgroundColor(0);
    }


    private double computeAngle(int position, int childCount, double angle0) {
        if(fullCircle) {
            return  Math.PI / (childCount - 1) * position;
        }
        // Splits a half circle into childCount equal slots, puts each item at the middle of its
        // slot and subtracts angle0: for three items, ignoring angle0, the angles are 30°, 90° and
        // 150°.
        return Math.PI / childCount / 2 - angle0 + Math.PI * position / (childCount);
    }

    private double[] computeOffset(double[] offset, int direction, double angle) {
        // Needs an array of at least two entries, since x goes in offset[0] and y in offset[1].
        if(offset == null || (offset != null && offset.length < 2)) {
            throw new RuntimeException("the array is invalid");
        }
        switch(direction) {
            case 0:
            case 1:
                // For 0 and 1 the angle is measured from the y axis: at 90° an item sits a full
                // radius out along x with no y offset, and at 30° it is radius/2 out with about
                // 0.87 radius along y. Direction values outside 0 to 3 leave the offset unchanged.
                offset[0] = Math.sin(angle) * radius;
                offset[1] = Math.cos(angle) * radius;
                break;

            case 2:
            case 3:
                offset[0] = Math.cos(angle) * radius;
                offset[1] = Math.sin(angle) * radius;
                break;
        }
        return offset;
    }

    /**
     * Turns the anchor (x, y) into the window's top-left corner so the anchored side touches it,
     * centred on the other axis: the left edge for 0, right for 1, top for 2 and bottom for 3. The
     * view must be measured first.
     */
    private void placeAt(int direction, int x, int y, int[] position) {
        this.direction = direction;
        switch(direction) {
            case 0:
                position[0] = x;
                position[1] = y - getMeasuredHeight() / 2;
                break;

            case 1:
                position[0] = x - getMeasuredWidth();
                position[1] = y - getMeasuredHeight() / 2;
                break;

            case 2:
                position[0] = x - getMeasuredWidth() / 2;
                position[1] = y;
                break;

            case 3:
                position[0] = x - getMeasuredWidth() / 2;
                position[1] = y - getMeasuredHeight();
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;

        int childCount = getChildCount();
        double[] offset = new double[2];
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Listeners are set on every measure, so children added after construction also report
            // taps.
            child.setOnClickListener(clickListener);
            child.setOnLongClickListener(longClickListener);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();

            double angle = Math.atan(cw / (double) radius);
            angle = computeAngle(i, childCount, Math.toRadians(angle));
            computeOffset(offset, direction, angle);

            // The fan extends on one side along the spread axis but both ways across it, hence the
            // doubled term: with radius 240, a 120x120 child at 30° has offsets 120 and about 208,
            // giving width 240 and height 535.
            if(direction == 0 || direction == 1) {
                double size = cw + Math.abs(offset[0]);
                if(width < size) {
                    width = (int) size;
                }
                size = ch + Math.abs(offset[1]) * 2;
                if(height < size) {
                    height = (int) size;
                }
            } else {
                double size = ch + Math.abs(offset[1]);
                if(height < size) {
                    height = (int) size;
                }

                size = cw + Math.abs(offset[0]) * 2;
                if(width < size) {
                    width = (int) size;
                }
            }
        }
        // The size comes only from the children, and with no children it is 0x0.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int childCount = getChildCount();
        double[] offset = new double[2];
        for (int i = 0; i < childCount; i++) {
            offset[0] = 0;
            offset[1] = 0;

            View child = getChildAt(i);
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();

            double angle = Math.atan(cw / (double) radius);
            angle = computeAngle(i, childCount, Math.toRadians(angle));
            computeOffset(offset, direction, angle);

            int left = 0, top = 0;
            // Each child starts at the anchor side, centred across it, and the sign flips turn the
            // offsets so that the fan opens away from the anchor.
            switch (direction) {
                case 0:
                    left = l;
                    top = t + (height - ch) / 2;
                    offset[1] = - offset[1];
                    break;

                case 1:
                    left = l + (width - cw);
                    top = t + (height - ch) / 2;
                    offset[0] = - offset[0];
                    offset[1] = - offset[1];
                    break;

                case 2:
                    left = l + (width - cw) / 2;
                    top = t;
                    break;

                case 3:
                    left = l + (width - cw) / 2;
                    top = t + (height - ch);
                    offset[1] = - offset[1];
                    break;
            }

            // Compound assignment casts back to int. In the example above with direction 0, top =
            // (535 - 120) / 2 = 207 and 207 - 207.8 becomes 0, so the first item touches the top
            // edge, and left = 120 puts its right side at the group width of 240.
            left += offset[0];
            top += offset[1];

            child.layout(left, top, left + cw, top + ch);
        }
    }


    public void removeFromWindow(WindowManager windowManager) {
        if(!attached) return;
        if(windowManager != null) {
            setVisibility(GONE);
            windowManager.removeView(this);
        }
        attached = false;
    }

    public void updatePosition(WindowManager windowManager, final WindowManager.LayoutParams layoutParams, int direction, int x, int y) {
        this.direction = direction;
        // Sizes the group to its fan before placeAt reads the measured size.
        measure(0, 0);
        int[] position = new int[2];
        placeAt(direction, x, y, position);
        layoutParams.x = position[0];
        layoutParams.y = position[1];
        // Exceptions from updateViewLayout, such as for a view not in the window, are swallowed.
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {}
    }

    public void addToWindow(WindowManager windowManager,final WindowManager.LayoutParams layoutParams,int direction, int x, int y) {
        if(attached) {
            return;
        }
        if(layoutParams == null) return;
        this.direction = direction;
        measure(0, 0);
        int[] position = new int[2];
        placeAt(direction, x, y, position);
        layoutParams.x = position[0];
        // The params take the new position even when windowManager is null; attached is set only
        // after addView.
        layoutParams.y = position[1];
        if(windowManager != null) {
            show();
            windowManager.addView(this, layoutParams);
            attached = true;
        }
    }

    public boolean isExpanded() {
        return menuState == 0;
    }

    public void hide() {
        // Collapses at once without animation, and only from the expanded state.
        if(menuState == 0) {
            setVisibility(GONE);
            menuState = 1;
        }
    }

    public void updateLayout(WindowManager windowManager, final WindowManager.LayoutParams layoutParams) {
        if(attached) {
            windowManager.updateViewLayout(this, layoutParams);
        }
    }

    public void toggle(int direction) {
        this.direction = direction;
        show();
        int childCount = getChildCount();
        for(int i = 0; i < childCount; ++i) {
            // The last child's animation end acts for the whole menu: it hides the group and
            // notifies the listener.
            final boolean lastItem = (i == childCount - 1);
            final View child = getChildAt(i);

            child.setOnClickListener(clickListener);
            child.setOnLongClickListener(longClickListener);

            child.setVisibility(VISIBLE);
            // expand is read before menuState flips at the end of this method: state 1 animates
            // items in and state 0 animates them out.
            final boolean expand = (menuState == 1);
            child.setFocusable(expand);
            child.setClickable(expand);

            double[] offset = new double[2];

            double angle = Math.atan(child.getMeasuredWidth() / (double) radius);
            angle = computeAngle(i, childCount, Math.toRadians(angle));
            computeOffset(offset, this.direction, angle);
            // The translation runs between the child's laid-out place and a point one offset
            // vector away, and these flips set that vector's signs for each direction.
            if(this.direction == 0
                    || this.direction == 3) {
                offset[0] = - offset[0];
            }
            if(this.direction == 2) {
                offset[1] = -offset[1];
                offset[0] = - offset[0];
            }

            Animation translateAnim;
            Animation scaleAnim;
            if(expand) {
                translateAnim = new TranslateAnimation( (int) offset[0], 0, (int) offset[1], 0);
                scaleAnim = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            } else {
                translateAnim = new TranslateAnimation( 0, (int) offset[0], 0, (int) offset[1]);
                scaleAnim = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }
            AnimationSet animationSet = new AnimationSet(true);
            // Each item spins once around its centre while it moves and scales, all over
            // animDuration (200 ms).
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animationSet.setDuration(animDuration);
            animationSet.addAnimation(rotateAnimation);
            animationSet.addAnimation(translateAnim);
            animationSet.addAnimation(scaleAnim);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // menuState already holds the new state here, so 1 means the menu has just
                    // collapsed.
                    if(menuState == 1) {
                        child.setVisibility(View.GONE);
                        if(lastItem) {
                            setVisibility(GONE);
                        }
                    }
                    if(lastItem && menuListener != null) {
                        // Reports VISIBLE after expanding and GONE after collapsing.
                        menuListener.onStatusChanged(menuState != 1 ? VISIBLE : GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            child.startAnimation(animationSet);
        }
        // Flipped at once, so isExpanded changes as soon as toggle returns, before the animations
        // end.
        menuState = menuState != 1 ? 1 : 0;
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(menuListener != null) {
                menuListener.onItemClick(v);
            }
        }
    };

    private OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Without a listener the long click is not consumed.
            return menuListener != null && menuListener.onItemLongClick(v);
        }
    };

    public View findViewByTag(String tag) {
        // Searches this group and its descendants for a view whose tag equals the given string.
        return findViewWithTag(tag);
    }

    public void show() {
        this.setVisibility(VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int childCount = getChildCount();
        Rect rect = new Rect();
        for(int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            child.getHitRect(rect);
            // Consumes the touch only when it lands inside a child's hit rectangle; anywhere else
            // it returns false so the group does not take the event.
            if(rect.contains((int) event.getX(), (int) event.getY())) {
                return true;
            }
        }
        return false;
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setStatus(int statusExpand) {
        // Sets the state directly without changing visibility or starting animations; 0 is
        // expanded and 1 is collapsed.
        this.menuState = statusExpand;
    }

    public static interface MenuListener {
        void onStatusChanged(int status);
        void onItemClick(View v);
        boolean onItemLongClick(View view);
    }

}
