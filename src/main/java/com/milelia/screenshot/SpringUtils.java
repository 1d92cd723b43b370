package com.milelia.screenshot;

import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

final class SpringUtils {

    /**
     * A spring that moves the property of the view to finalPosition, starting with the velocity;
     * the caller starts it.
     */
    static SpringAnimation springTo(View view, DynamicAnimation.ViewProperty property, float finalPosition,
                                    float velocity, float stiffness, float dampingRatio) {
        SpringAnimation animation = new SpringAnimation(view, property, finalPosition);
        animation.getSpring().setStiffness(stiffness).setDampingRatio(dampingRatio);
        animation.setStartVelocity(velocity);
        return animation;
    }
}
