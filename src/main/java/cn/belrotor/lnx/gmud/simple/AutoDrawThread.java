/*
 * Runs on its own thread and calls the target's drawFrame with a frame counter that starts at 0
 * and rises by one about every 50 ms, until drawFrame returns false; an interrupt during the sleep
 * is printed and the loop goes on.
 */
package cn.belrotor.lnx.gmud.simple;

class AutoDrawThread extends Thread {
    private int frame;
    final Show target;

    public AutoDrawThread(Show target) {
        super("auto-draw");
        this.target = target;
    }

    @Override
    public void run() {
        frame = 0;
        // keeps drawing frames until the target reports it is done
        while (this.target.drawFrame(frame)) {
            try {
                sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            frame++;
        }
    }
}
