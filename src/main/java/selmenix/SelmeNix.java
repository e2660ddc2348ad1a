package selmenix;

import PerfTimerPkg.PerfTimer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class SelmeNix {

    static {
        // The native library is loaded once, when the class is first used, before vioInit() or any
        // other native method can run.
        System.loadLibrary("SelmeNix_JNI");
    }

    public static native void vioInit();
    public static native double vioGetMotorPosition(int rotorNum, double scaleFactor);
    public static native int vioGetFlag(int rotorNum);
    public static native void vioSetMotorActuation(int rotorNum, double motorValue);
    public static native void vioSetDigital(int lineNum, int value);
    public static native int vioGetDigital(int lineNum);
    public static native double vioGetAnalog(int lineNum);
    public static native void vioSetAnalog(int lineNum, double value);
    public static native double vioGetAnalogAveraged(int lineNum, int numInBlock);

    public static void main(String[] args) {
        /**
         * Number of channels of each kind.
         */
        int nAnalogIn = 6,
            nAnalogOut = 2,
            nDigitalIn = 2,
            nDigitalOut = 2,
            nEncoderIn = 8,
            nPWMOut = 8;

        // Frequencies below are multiplied by 2*PI, so each entry is given in Hz and stored in
        // radians/sec; 0.5*PI*2 gives one full cycle every 2 seconds.
        /**
         * Signal parameters (frequencies in radians/sec).
         */
        double freqAnalog[] = {0.5*Math.PI*2, 1.23*Math.PI*2},
               ampAnalog[] = {3.5, 7.5},
               freqDigital[] = {1.5*Math.PI*2, 1.3*Math.PI*2},
               scaleEncoder[] = {1, 1, 1, 1, 1, 1, 1, 1},
               freqPWM[] = {0.5*Math.PI*2, 0.5*Math.PI*2, 0.5*Math.PI*2, 0.5*Math.PI*2,
                            0.5*Math.PI*2, 0.5*Math.PI*2, 0.5*Math.PI*2, 0.5*Math.PI*2},
               ampPWM[] = {0.6, 0.6, 0.6, 0.6, 0.6, 0.6, 0.6, 0.6};
        /**
         * Simulation and sampling control parameters.
         * tf = final simulation time (sec)
         * dtSamp = sampling interval (sec).
         * tNextSamp = keeps track of next sampling time.
         * nAvg = averaging parameter passed to vioGetAnalogAveraged().
         */
        double t = 0.0,
               tf = 2.0,
               dtSamp = 0.005,
               tNextSamp = 0;
        // With dtSamp = 0.005 and tf = 2.0, roughly 400 samples are taken, each making ten
        // averaged reads per analog input when nAvg is 10.
        int nAvg = 10,
            i, d;
        double v, t0;
        /**
         * Handles to writing analog, digital, and motor data to a file.
         */
        PrintWriter fAnalog = null, fDigital = null, fMotor = null;

        /**
         * Initialize the I/O drivers.
         */
        vioInit();
        /**
         * Open the data files for recording.
         */
        try {
            // If any of these opens fails, the message is printed and main returns before any
            // output is driven.
            fAnalog = new PrintWriter(new FileWriter( "AnalogData.txt" ) );
            fDigital = new PrintWriter( new FileWriter( "DigitalData.txt" ) );
            fMotor = new PrintWriter( new FileWriter( "MotorData.txt" ) );
        } catch ( IOException e ) {
            // The run stops after this message.
            System.out.println( "IO Error " + e );
            return;
        }
        /**
         * Initialize the timer, and get the start time t0.
         */
        PerfTimer.InitPerfTimer();
        // t0 is the zero point for every timestamp written to the data files, so all recorded
        // times are relative to this call rather than to program launch.
        t0 = PerfTimer.GetPerfTime();
        /**
         * Begin the loop over simulation time. Continue to loop
         * until we exceed the final simulation time tf. Every dtSamp
         * seconds, set the digital/analog/motor outputs and read the
         * digital/analog/motor inputs.
         */
        while ( t <= tf ) {
            // Update current simulation time.
            t = PerfTimer.GetPerfTime() - t0;
            // Have we passed the next sampling time?
            if ( t >= tNextSamp ) {
                // Set the next sampling time.
                tNextSamp += dtSamp;
                // Write simulation time to the analog datafile.
                fAnalog.printf( "%g ", t );
                /**
                 * Set analog output and read analog inputs.
                 */
                for ( i = 0; i < nAnalogOut; i++ ) {
                    // Sample analog output signals:
                    v = ampAnalog[i]*Math.sin( freqAnalog[i]*t );
                    vioSetAnalog( i, v );
                    // Write analog output to datafile.
                    fAnalog.printf( "%g ", v );
                }
                // Each analog input produces two columns, raw then averaged, so a row in
                // AnalogData.txt holds 1 + nAnalogOut + 2*nAnalogIn = 15 values.
                for ( i = 0; i < nAnalogIn; i++ ) {
                    // Read analog input signals:
                    v = vioGetAnalog( i );
                    // Write analog input to datafile.
                    fAnalog.printf( "%g ", v );
                    // Read averaged analog input signals:
                    v = vioGetAnalogAveraged( i, nAvg );
                    // The averaged read follows the raw read in the same sample, so any time it
                    // spends delays the motor and digital updates of that sample.
                    fAnalog.printf( "%g ", v );
                }
                // Start next row in the datafile:
                fAnalog.printf( "\n" );
                // Write simulation time to the digital datafile.
                fDigital.printf( "%g ", t );
                /**
                 * Set digital outputs.
                 */
                for ( i = 0; i < nDigitalOut; i++ ) {
                    // Digital output signals:
                    d = ( Math.sin( freqDigital[i]*t ) < 0 ) ? 0 : 1;
                    // The output is 1 whenever the sine is zero or positive, so at t = 0 every
                    // digital line starts high.
                    vioSetDigital( i, d );
                    // Write digital output to datafile.
                    fDigital.printf( "%d ", d );
                }
                /**
                 * Read digital inputs.
                 */
                for ( i = 0; i < nDigitalIn; i++ ) {
                    // Read digital input signals:
                    d = vioGetDigital( i );
                    // Write digital input to datafile.
                    fDigital.printf( "%d ", d );
                }
                // Start next row in the datafile:
                fDigital.printf( "\n" );
                // Write simulation time to the motor datafile.
                fMotor.printf( "%g ", t );
                /**
                 * Drive the motors with a square wave of amplitude ampPWM[i],
                 * switching sign with the sine of freqPWM[i]*t.
                 */
                for ( i = 0; i < nPWMOut; i++ ) {
                    // Motor controls
                    v = ( Math.sin( freqPWM[i]*t ) > 0 ) ? ampPWM[i] : -ampPWM[i];
                    // At 0.5 Hz and amplitude 0.6 each motor receives +0.6 for one second and -0.6
                    // for the next, so over tf = 2.0 seconds every motor reverses once.
                    vioSetMotorActuation( i, v );
                    // Write motor actuation to datafile.
                    fMotor.printf( "%g ", v );
                }
                /**
                 * Read encoder positions, scaled by scaleEncoder[i].
                 */
                for ( i = 0; i < nEncoderIn; i++ ) {
                    // Read encoder positions:
                    v = vioGetMotorPosition( i, scaleEncoder[i] );
                    // Write motor position to datafile.
                    fMotor.printf( "%g ", v );
                }
                /**
                 * Read encoder flag status.
                 */
                for ( i = 0; i < nEncoderIn; i++ ) {
                    // Read encoder flags.
                    d = vioGetFlag( i );
                    // Write encoder flags to datafile.
                    fMotor.printf( "%d ", d );
                }
                // Start next row in the datafile:
                fMotor.printf( "\n" );
            }
        } //loop over simulation time...
        /*
         *  Shutdown on exit.
         */
        for ( i = 0; i < nPWMOut; i++ ) {
            // Turn off motors.
            vioSetMotorActuation( i, 0 );
        }
        // Every output is driven back to zero after the loop so no hardware line is left in its
        // last sampled state.
        for ( i = 0; i < nAnalogOut; i++ ) {
            // Set analog outputs to zero.
            vioSetAnalog( i, 0 );
        }
        // Digital outputs are driven low last, after the motors and analog lines.
        for ( i = 0; i < nDigitalOut; i++ ) {
            // Turn off digital outputs.
            vioSetDigital( i, 0 );
        }
        // Close the data files.
        fAnalog.close();
        // Closing flushes the buffered rows; each writer is used only by the loop above and must
        // be closed here for its data to reach the file.
        fDigital.close();
        fMotor.close();
    }

}
