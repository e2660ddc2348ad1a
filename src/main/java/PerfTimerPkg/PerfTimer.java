package PerfTimerPkg;

public class PerfTimer {

    /**
     * Zero point of the clock, in nanoseconds of System.nanoTime().
     */
    private static long tZero;

    /**
     * Set the zero point of the clock to now.
     */
    public static void InitPerfTimer() {
        tZero = System.nanoTime();
    }

    /**
     * Seconds elapsed since the last InitPerfTimer().
     */
    public static double GetPerfTime() {
        // Subtracting before scaling keeps nanosecond precision, and the difference stays correct
        // across nanoTime wrapping.
        return ( System.nanoTime() - tZero )*1e-9;
    }

}
