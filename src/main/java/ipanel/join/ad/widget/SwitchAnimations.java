/*
 * Builds matching in and out animations for a ViewAnimator from five styles: four slides and a
 * fade. getInAnimation and getOutAnimation map the same type to opposite halves, so the new view
 * enters from one side while the old view leaves through the other. setRandomAnimation picks one
 * type and installs both halves on a switcher. Every animation lasts DURATION and moves by
 * fractions of the view's own size.
 */
package ipanel.join.ad.widget;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import java.util.Random;

/**
 * The in and out animations of image and text switchers, built in code.
 */
public class SwitchAnimations {
	/**
	 * The two getters switch on these constants, and fade_in_fade_out is reached only through
	 * their default branches, so a constant added without a case would fade.
	 */
	public enum AnimationType {
		down_in_up_out, up_in_down_out, right_in_left_out, left_in_right_out, fade_in_fade_out
	}

	/**
	 * Milliseconds, shared by every slide and fade built here.
	 */
	private static final long DURATION = 500;
	private static final Random sRandom = new Random();

	public static Animation getInAnimation(Context ctx, AnimationType type) {
		switch (type) {
		case down_in_up_out:
			// Starts one view height below (fromY 1) and ends in place; the matching out half ends
			// at -1, so the old view leaves upward.
			return translate(0, 0, 1, 0);
		case up_in_down_out:
			return translate(0, 0, -1, 0);
		case right_in_left_out:
			return translate(1, 0, 0, 0);
		case left_in_right_out:
			return translate(-1, 0, 0, 0);
		default:
			return fade(0, 1);
		}
	}

	public static Animation getOutAnimation(Context ctx, AnimationType type) {
		switch (type) {
		case down_in_up_out:
			return translate(0, 0, 0, -1);
		case up_in_down_out:
			return translate(0, 0, 0, 1);
		case right_in_left_out:
			// Ends one width to the left, opposite the entry of right_in_left_out at +1.
			return translate(0, -1, 0, 0);
		case left_in_right_out:
			return translate(0, 1, 0, 0);
		default:
			return fade(1, 0);
		}
	}

	/**
	 * Gives the switcher the in and out animations of a type picked at random.
	 */
	public static void setRandomAnimation(ViewAnimator switcher) {
		AnimationType[] types = AnimationType.values();
		// nextInt(5) gives 0 to 4, so each of the five types, the fade included, is equally
		// likely.
		AnimationType type = types[sRandom.nextInt(types.length)];
		switcher.setInAnimation(getInAnimation(switcher.getContext(), type));
		switcher.setOutAnimation(getOutAnimation(switcher.getContext(), type));
	}

	/** Moves by fractions of the view's own size. */
	private static Animation translate(float fromX, float toX, float fromY, float toY) {
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		a.setDuration(DURATION);
		return a;
	}

	private static Animation fade(float from, float to) {
		Animation a = new AlphaAnimation(from, to);
		a.setDuration(DURATION);
		return a;
	}
}
