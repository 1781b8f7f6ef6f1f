/*
 * Runs a background thread that, every delay seconds, samples free heap and calls System.gc() when
 * free memory drops below 10% of the heap or used memory grew by more than 20% since the previous
 * sample. start launches the thread; stop sets a flag the loop sees after its current sleep.
 */
package nbcb.cn.com.infosec.netsign.agent;

/**
 *
 * 负责内存管理：在内存不足或被过多占用的情况下调用System.gc()
 * 
 *
 */
public class AutoGC implements Runnable {

    private Thread thread;
    private boolean stop;
    private long delay;

    /**
     *  
     * @param delay 检查间隔时间（秒） 
     */
    public AutoGC(long delay) {
        this.delay = delay;
    }

    public void run() {
        long freeMem = Runtime.getRuntime().freeMemory();
        // Heap total is read only once, so later percentages are relative to the heap size at
        // thread start.
        long maxMem = Runtime.getRuntime().totalMemory();
        long usedMem = maxMem - freeMem;

        while (!stop) {

            try {
                Thread.sleep(delay * 1000);
            } catch (Exception e) {
                ;
            }

            long freeMemNow = Runtime.getRuntime().freeMemory();
            long usedMemNow = maxMem - freeMemNow;

            long addMem = usedMemNow - usedMem;

            // Integer arithmetic, e.g. total 1000, free 80 gives 8 < 10 and triggers GC; used
            // rising 400 to 500 gives 100*100/400 = 25 > 20 and also triggers.
            if (freeMemNow * 100 / maxMem < 10 || addMem * 100 / usedMem > 20) {
                System.out.println("NetSignAgent calling GC...");
                System.gc();
            }

            freeMem = freeMemNow;
            usedMem = usedMemNow;
        }

    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        stop = true;
        thread = null;
    }
}
