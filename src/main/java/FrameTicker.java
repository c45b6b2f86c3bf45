/**
 * Calls owner.update on a fixed period from its own background thread, which starts in the
 * constructor and checks for due ticks after each sleep of sleepMs. start enables updates and
 * resets the reference time, pause disables them and slows polling to once a second, and stop ends
 * the thread loop by clearing thread. tickIfDue advances lastTick by exactly one period per fire,
 * so after a stall it fires on successive polls until it catches up.
 */
public class FrameTicker implements Runnable {
    private volatile boolean active = false;
    private int period = 100;
    private int sleepMs = 10;
    private int baseDelay = 10;
    private int rateSetting = 1;
    Updatable owner = null;
    volatile Thread thread = null;
    private volatile boolean enabled = false;
    private long lastTick = 0L;

    public FrameTicker(Updatable owner) {
        this.owner = owner;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void run() {
        while (thread != null) {
			try{
				Thread.sleep(this.sleepMs);
				this.tickIfDue();
			} catch (Exception e) {}
        }
    }

    private void tickIfDue() {
        // Example: with period 100 and lastTick 1000, the tick fires once the clock reaches 1100
        // and lastTick becomes 1100.
        if ((lastTick <= System.currentTimeMillis() - (long) period)) {
            lastTick += (long) this.period;
            this.fire();
        }
    }

    private void fire() {
        if (enabled) {
            owner.update();
        }
    }

    public synchronized void stop() {
        this.thread = null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void start() {
        this.lastTick = System.currentTimeMillis();
        this.sleepMs = this.baseDelay;
        this.enabled = true;
    }

    public synchronized void pause() {
        this.enabled = false;
        this.sleepMs = 1000;
    }

    public void setPeriod(int period) {
        this.period = period;
        this.updateDelay();
    }

    /**
     * rateSetting is 1 and is never reassigned in the code shown, so the polling delay always
     * resolves to 10 ms.
     */
    private void updateDelay() {
        if (rateSetting > 10) {
            sleepMs = rateSetting;
        } else if (rateSetting == 1) {
            sleepMs = 10;
        } else {
            sleepMs = period / 10;
        }

        baseDelay = sleepMs;
        // While paused, the new delay is kept in baseDelay for start to restore, and polling stays
        // at once a second.
        if (!enabled) {
            sleepMs = 1000;
        }

    }

}
