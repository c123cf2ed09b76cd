/*
 * Each run, while the menu's blink timer is still set, advances the menu cursor blink.
 */
package game;

import java.util.TimerTask;

class BlinkTask extends TimerTask {
    private final MenuCanvas owner;
    
    BlinkTask(MenuCanvas menuCanvas) {
        owner = menuCanvas;
    }
    
    public void run() {
        if (MenuCanvas.getBlinkTimer(owner) != null) MenuCanvas.tickBlinkOf(owner);
    }
}
