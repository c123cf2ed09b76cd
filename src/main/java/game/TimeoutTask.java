/*
 * Ends the logo wait by opening the menu, unless open already ran and cleared the slide timer.
 */
package game;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {
    private final MenuCanvas owner;
    
    TimeoutTask(MenuCanvas menuCanvas) {
        owner = menuCanvas;
    }
    
    public void run() {
        if (MenuCanvas.getSlideTimer(owner) != null) {
            MenuCanvas.setSlideTimer(owner, null);
            owner.open(false);
        }
    }
}
