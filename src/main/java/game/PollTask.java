package game;

import java.util.TimerTask;

/**
 * Calls tick only while the owner's timer is set.
 */
class PollTask extends TimerTask {
    private final CrossingCanvas owner;
    
    PollTask(CrossingCanvas canvas) {
        owner = canvas;
    }
    
    public void run() {
        if (CrossingCanvas.getTickTimer(owner) != null)
            CrossingCanvas.tick(owner);
    }
}
