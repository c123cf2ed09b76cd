/*
 * Moves the menu slide one step per run: while the slide timer is set, adds stepX and stepY to the
 * offsets and repaints.
 */
package game;

import java.util.TimerTask;

class SlideTask extends TimerTask {
    private final MenuCanvas owner;
    
    SlideTask(MenuCanvas menuCanvas) {
        owner = menuCanvas;
    }
    
    public void run() {
        if (MenuCanvas.getSlideTimer(owner) != null) {
            MenuCanvas.addSlideX(owner, MenuCanvas.getStepX(owner));
            MenuCanvas.addSlideY(owner, MenuCanvas.getStepY(owner));
            owner.repaint();
            // At offset 0 the slide ends: the timer is cancelled and cleared, the final frame is
            // painted and the blink restarts.
            if (MenuCanvas.getSlideX(owner) + MenuCanvas.getSlideY(owner) == 0) {
                MenuCanvas.getSlideTimer(owner).cancel();
                MenuCanvas.setSlideTimer(owner, null);
                owner.serviceRepaints();
                MenuCanvas.startBlinkOf(owner);
            }
        }
    }
}
