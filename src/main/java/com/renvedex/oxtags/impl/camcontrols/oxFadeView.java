/*
 * Runs a one-shot pulse on a view: the view becomes visible and fades in from 30% to full opacity,
 * then fades back to 30% and is hidden at the end.
 */
package com.renvedex.oxtags.impl.camcontrols;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

//--------------------------------------------------------------------------------------------------

public class oxFadeView {
    /**
     * Holds only the set from the most recent call; each call builds and starts a new one.
     */
    public AnimatorSet mAnimationSet;

    //--------------------------------------------------------------------------------------------------

    public void crossFadeAnimation(final View fadeTarget, long duration) {
        mAnimationSet = new AnimatorSet();

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(fadeTarget, View.ALPHA, 0.3f, 1.0f);
        fadeIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible as the fade-in starts, so a hidden target shows from the first
                // frame.
                fadeTarget.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        fadeIn.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(fadeTarget, View.ALPHA, 1.0f, 0.3f);
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden at alpha 0.3 once the fade-out ends, so the next call starts its fade-in
                // from that same value.
                fadeTarget.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        fadeOut.setInterpolator(new AccelerateInterpolator());

        // AnimatorSet.setDuration applies to each child animation, so the whole pulse lasts twice
        // duration: 500 gives 500 ms in and 500 ms out.
        mAnimationSet.setDuration(duration);
        // fadeOut starts only after fadeIn has ended.
        mAnimationSet.play(fadeOut).after(fadeIn);
        mAnimationSet.start();
    }
}

//--------------------------------------------------------------------------------------------------
