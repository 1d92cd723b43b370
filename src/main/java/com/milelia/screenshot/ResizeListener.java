package com.milelia.screenshot;

public interface ResizeListener {
    void onResize(float width, float height);
}
