package com.milelia.screenshot;

/**
 * Told when the overlay popup has been swiped or clicked away.
 */
public interface DismissCallback {
    void onDismiss();
}
