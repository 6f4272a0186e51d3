// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.net.bean;

/** How an ad plays: its total duration in seconds and whether it loops. */
public class AdControlBean {
    public int total_duration;
    public int exit_time;
    public boolean loop_play;

    public int getTotal_duration() { return total_duration; }
    public int getExit_time() { return exit_time; }
    public boolean isLoop_play() { return loop_play; }
}
