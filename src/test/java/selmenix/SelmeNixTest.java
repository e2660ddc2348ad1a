package selmenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs SelmeNix.main once against the board stand-in, in target/, and checks the rows it wrote.
 */
public class SelmeNixTest {

    static final double PI2 = 2*Math.PI;
    /**
     * %g keeps 6 significant digits, so a time read back can be off by 5e-6 s; signs are not
     * judged where the sine is nearer zero than that can move it.
     */
    static final double NEAR_ZERO = 1e-4;

    static List<double[]> analog, digital, motor;
    static double[] outputsAfterMain = new double[4], positionsAfterMain = new double[8],
                    positionsLater = new double[8];

    @BeforeClass
    public static void runMain() throws Exception {
        SelmeNix.main( new String[0] );
        // The board is read here, as main left it: a later test runs main again, and vioInit.
        for ( int i = 0; i < 2; i++ ) {
            outputsAfterMain[i] = SelmeNix.vioGetAnalog( i );
            outputsAfterMain[2 + i] = SelmeNix.vioGetDigital( i );
        }
        for ( int i = 0; i < 8; i++ ) positionsAfterMain[i] = SelmeNix.vioGetMotorPosition( i, 1 );
        // Positions are read again after 50 ms, so equal readings show the motors had stopped, not
        // just that their outputs were zero.
        Thread.sleep( 50 );
        for ( int i = 0; i < 8; i++ ) positionsLater[i] = SelmeNix.vioGetMotorPosition( i, 1 );
        analog = rows( "AnalogData.txt" );
        digital = rows( "DigitalData.txt" );
        motor = rows( "MotorData.txt" );
    }

    static List<double[]> rows( String file ) throws IOException {
        List<double[]> rows = new ArrayList<>();
        for ( String line : Files.readAllLines( Paths.get( file ) ) ) {
            // Columns must be separated by exactly one space, because a double space gives an
            // empty field that parseDouble rejects.
            rows.add( Arrays.stream( line.trim().split( " " ) ).mapToDouble( Double::parseDouble ).toArray() );
        }
        return rows;
    }

    @Test
    public void analogOutputsFollowTheirSinesAndInputsReadThemBack() {
        for ( double[] r : analog ) {
            assertEquals( 15, r.length );
            // A time error of 5e-6 s moves 7.5*sin(1.23*2πt) by at most about 58*5e-6 = 3e-4,
            // which is inside the 1e-3 tolerance.
            assertEquals( 3.5*Math.sin( 0.5*PI2*r[0] ), r[1], 1e-3 );
            assertEquals( 7.5*Math.sin( 1.23*PI2*r[0] ), r[2], 1e-3 );
            // Inputs 0 and 1, raw then averaged, in columns 3 to 6.
            assertEquals( r[1], r[3], 0 );
            assertEquals( r[1], r[4], 0 );
            assertEquals( r[2], r[5], 0 );
            assertEquals( r[2], r[6], 0 );
        }
    }

    @Test
    public void digitalOutputsAreHighWhereTheirSinesAreNotNegativeAndInputsReadThemBack() {
        double[] freq = {1.5*PI2, 1.3*PI2};
        for ( double[] r : digital ) {
            assertEquals( 5, r.length );
            for ( int i = 0; i < 2; i++ ) {
                double s = Math.sin( freq[i]*r[0] );
                if ( Math.abs( s ) > NEAR_ZERO ) assertEquals( s >= 0 ? 1 : 0, r[1 + i], 0 );
                assertEquals( r[1 + i], r[3 + i], 0 );
            }
        }
    }

    @Test
    public void motorsReverseAfterOneSecondAndEncodersAndFlagsFollow() {
        double[] prev = null;
        for ( double[] r : motor ) {
            assertEquals( 25, r.length );
            double s = Math.sin( 0.5*PI2*r[0] );
            for ( int i = 0; i < 8; i++ ) {
                if ( Math.abs( s ) > NEAR_ZERO ) assertEquals( s > 0 ? 0.6 : -0.6, r[1 + i], 0 );
                // Before 1 s the sine is positive, so encoders must rise. After 1.001 s they must
                // fall. Samples near the reversal are not judged.
                if ( prev != null && r[0] < 1 ) assertTrue( r[9 + i] > prev[9 + i] );
                if ( prev != null && prev[0] > 1.001 ) assertTrue( r[9 + i] < prev[9 + i] );
                // The flag is read after its row's position and before the next row's, so it
                // matches the mark on one of the two, however long the sample takes.
                if ( prev != null ) assertTrue( prev[17 + i] == ( prev[9 + i] >= 0.5 ? 1 : 0 )
                                                || prev[17 + i] == ( r[9 + i] >= 0.5 ? 1 : 0 ) );
            }
            prev = r;
        }
    }

    @Test
    public void samplesAreTakenEveryFiveMillisecondsForTwoSeconds() {
        // A 5 ms period over 0 to 2 s inclusive gives at most 400 intervals, or 401 rows.
        assertTrue( analog.size() > 100 && analog.size() <= 401 );
        for ( List<double[]> file : List.of( analog, digital, motor ) ) {
            assertEquals( analog.size(), file.size() );
            for ( int j = 1; j < file.size(); j++ ) assertTrue( file.get( j )[0] > file.get( j - 1 )[0] );
        }
    }

    @Test
    public void shutdownZeroesEveryOutputAndStopsTheMotors() {
        assertArrayEquals( new double[4], outputsAfterMain, 0 );
        assertArrayEquals( positionsAfterMain, positionsLater, 0 );
    }

    @Test
    public void aDataFileThatCannotBeOpenedStopsTheRunBeforeAnyOutput() throws Exception {
        Path analogFile = Paths.get( "AnalogData.txt" ), digitalFile = Paths.get( "DigitalData.txt" );
        byte[] analogBytes = Files.readAllBytes( analogFile ), digitalBytes = Files.readAllBytes( digitalFile );
        Files.delete( digitalFile );
        // A directory in the file's place makes opening it fail.
        Files.createDirectory( digitalFile );
        try {
            SelmeNix.main( new String[0] );
            // The analog file is opened first and left empty, so no row was written.
            assertEquals( 0, Files.size( analogFile ) );
        } finally {
            // The failed run emptied the analog file, so both files are put back as the first run
            // wrote them.
            Files.delete( digitalFile );
            Files.write( digitalFile, digitalBytes );
            Files.write( analogFile, analogBytes );
        }
    }

}
