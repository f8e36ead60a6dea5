package unnamed;

import net.quaromex.station.MainActivity;

/**
 * A task on the activity: 0 closes its socket, 1 stops its alert.
 */
public final class ActivityTask implements Runnable {

    private final MainActivity activity;
    private final int action;

    public ActivityTask(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == 0) {
            activity.closeSocket();
        } else {
            activity.stopPlayback();
        }
    }
}
