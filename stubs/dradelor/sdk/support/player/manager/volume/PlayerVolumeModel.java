// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
package dradelor.sdk.support.player.manager.volume;

public class PlayerVolumeModel implements IPlayerVolume {
    private final float left;
    private final float right;

    private PlayerVolumeModel(float left, float right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public float getLeftVolume() {
        return left;
    }

    @Override
    public float getRightVolume() {
        return right;
    }

    public static class Builder {
        private float left = 1f;
        private float right = 1f;

        public Builder setLeftVolume(float v) {
            left = v;
            return this;
        }

        public Builder setRightVolume(float v) {
            right = v;
            return this;
        }

        public PlayerVolumeModel build() {
            return new PlayerVolumeModel(left, right);
        }
    }
}
