/*
 * Plain data holders for client animation settings: switch-in and switch-out ids, plus property
 * values where alpha and scale default to 1.
 */
package com.melsadex.join.homed.stb;

public class ClientActivityAnimatorConfig {
    public class AnimatorConfig {
        public String switchInId;
        public String switchOutId;
    }

    public static class BaseAnimation {
        public float X, Y, TranslationX, TranslationY, Alpha = 1;
        public float ScaleY = 1, ScaleX = 1;
        public long Duration, StartDelay;
        public float Rotation, RotationY, RotationX;
        public BaseAnimation init;
    }
}
