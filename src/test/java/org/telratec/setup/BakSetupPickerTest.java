/*
 * Tests BakSetupPicker under Robolectric by playing both the game and the user. Each test starts a
 * pick, idles the main looper so the picker activity starts, answers it with a tree URI, a
 * ClipData or a cancel, and then waits on a Heard for the Callback. The stub provider maps
 * document IDs to absolute paths inside a temporary folder, and copies land in a fresh dest
 * directory for each test. Beyond the copying rules, the tests check that every pick hears back
 * exactly once, that a failed copy reports io, and what shareText and readLog return.
 */
package org.telratec.setup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class BakSetupPickerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private File dest;

    @Before
    public void setUp() throws Exception
    {
        activity = Robolectric.buildActivity( Activity.class ).setup().get();
        // Registering the stub under the device authority lets the picker's document URIs be
        // queried and opened inside the test.
        Robolectric.buildContentProvider( ExternalStorageProvider.class ).create( ExternalStorageProvider.AUTHORITY );
        dest = tmp.newFolder( "dest" );
    }

    @Test
    public void shareTextStartsChooserForPlainText()
    {
        BakSetupPicker.shareText( activity, "Setup", "found 3" );

        Intent chooser = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
        assertEquals( "Setup", chooser.getStringExtra( Intent.EXTRA_TITLE ) );
        // The chooser carries the send intent as EXTRA_INTENT, and the title serves as both the
        // chooser title and the send's subject.
        Intent send = chooser.getParcelableExtra( Intent.EXTRA_INTENT, Intent.class );
        assertEquals( Intent.ACTION_SEND, send.getAction() );
        assertEquals( "text/plain", send.getType() );
        assertEquals( "Setup", send.getStringExtra( Intent.EXTRA_SUBJECT ) );
        assertEquals( "found 3", send.getStringExtra( Intent.EXTRA_TEXT ) );
    }

    @Test
    public void pickFolderCopiesTheFullestDirectoryAndSupportConfig() throws Exception
    {
        File root = tmp.newFolder( "BAK" );
        // Backup holds one recognised file and CD/Data holds three, so CD/Data is the directory
        // expected to be copied; Backup/FRP.SX with "old" must not win over CD/Data/frp.sx.
        write( root, "Backup/FRP.SX", "old" );
        write( root, "CD/Data/Krondor.001", "krondor" );
        write( root, "CD/Data/frp.sx", "frp" );
        write( root, "CD/Data/startup.GAM", "startup" );
        // A resource.cfg further down, in __support/Save, is expected to be copied too.
        write( root, "CD/Data/__support/Save/resource.cfg", "cfg" );

        Heard heard = new Heard();
        BakSetupPicker.pickFolder( activity, dest.getPath(), heard );
        JSONObject json = new JSONObject( answer( Intent.ACTION_OPEN_DOCUMENT_TREE, tree( root ), heard ) );

        // name is the picked root's display name; copied names come out upper-cased, with the
        // config listed last.
        assertEquals( "BAK", json.getString( "name" ) );
        assertEquals( "[\"KRONDOR.001\",\"FRP.SX\",\"STARTUP.GAM\",\"RESOURCE.CFG\"]", json.getJSONArray( "copied" ).toString() );
        // found counts the three game files but not the config, and bytes is -1 for a folder pick.
        assertEquals( 3, json.getInt( "found" ) );
        assertEquals( -1, json.getLong( "bytes" ) );
        assertTrue( json.isNull( "error" ) );
        assertEquals( "krondor", read( dest, "KRONDOR.001" ) );
        assertEquals( "frp", read( dest, "FRP.SX" ) );
        assertEquals( "startup", read( dest, "STARTUP.GAM" ) );
        assertEquals( "cfg", read( dest, "RESOURCE.CFG" ) );
        assertEquals( 1, heard.calls.size() );
    }

    @Test
    public void pickFilesCopiesRecognisedFilesOrTheSoleOneUnderItsName() throws Exception
    {
        File picked = tmp.newFolder( "picked" );
        // Four files are picked at once: two recognised game files, a config whose name differs
        // only in case, and one unrecognised file.
        Uri krondor = document( write( picked, "krondor.001", "krondor" ) );
        Uri frp = document( write( picked, "FRP.SX", "frp" ) );
        Uri config = document( write( picked, "Resource.cfg", "cfg" ) );
        Uri notes = document( write( picked, "notes.txt", "notes" ) );
        ClipData clip = ClipData.newRawUri( null, krondor );
        for ( Uri uri : new Uri[] { frp, config, notes } ) clip.addItem( new ClipData.Item( uri ) );

        Heard heard = new Heard();
        BakSetupPicker.pickFiles( activity, dest.getPath(), heard );
        Intent several = new Intent();
        several.setClipData( clip );
        JSONObject json = new JSONObject( answer( Intent.ACTION_OPEN_DOCUMENT, several, heard ) );

        // name is the first clip item's display name, with its case kept as picked.
        assertEquals( "krondor.001", json.getString( "name" ) );
        assertEquals( "[\"KRONDOR.001\",\"FRP.SX\",\"RESOURCE.CFG\"]", json.getJSONArray( "copied" ).toString() );
        assertEquals( 2, json.getInt( "found" ) );
        // found counts only krondor.001 and FRP.SX, yet bytes sums every picked file, the
        // unrecognised one included: 7 for "krondor", 3 each for "frp" and "cfg", and 5 for
        // "notes", giving 18.
        assertEquals( 7 + 3 + 3 + 5, json.getLong( "bytes" ) );
        assertTrue( json.isNull( "error" ) );
        assertEquals( "cfg", read( dest, "RESOURCE.CFG" ) );
        assertFalse( new File( dest, "notes.txt" ).exists() );

        Heard sole = new Heard();
        BakSetupPicker.pickFiles( activity, dest.getPath(), sole );
        // Picked alone, the same unrecognised file is copied under its own name with its case
        // kept, and found is 0.
        json = new JSONObject( answer( Intent.ACTION_OPEN_DOCUMENT, new Intent().setData( notes ), sole ) );
        assertEquals( "[\"notes.txt\"]", json.getJSONArray( "copied" ).toString() );
        assertEquals( 0, json.getInt( "found" ) );
        assertEquals( "notes", read( dest, "notes.txt" ) );
    }

    @Test
    public void callbackHearsBackExactlyOnce() throws Exception
    {
        Heard cancelled = new Heard();
        BakSetupPicker.pickFiles( activity, dest.getPath(), cancelled );
        idle();
        Intent picker = shadowOf( activity ).getNextStartedActivityForResult().intent;
        shadowOf( activity ).receiveResult( picker, Activity.RESULT_CANCELED, null );
        assertEquals( "cancelled", cancelled.await() );

        Heard superseded = new Heard();
        Heard second = new Heard();
        BakSetupPicker.pickFolder( activity, dest.getPath(), superseded );
        BakSetupPicker.pickFolder( activity, dest.getPath(), second );
        // Starting a second pick while one is pending cancels the first at once, before the looper
        // has even run.
        assertEquals( "cancelled", superseded.await() );
        idle();
        shadowOf( activity ).receiveResult( shadowOf( activity ).getNextStartedActivity(), Activity.RESULT_CANCELED, null );
        assertEquals( "cancelled", second.await() );

        // From here Robolectric refuses to start activities that nothing resolves, so the picker
        // can't open; the Callback then gets onPicked with error no-picker rather than
        // onCancelled.
        shadowOf( activity.getApplication() ).checkActivities( true );
        Heard noPicker = new Heard();
        BakSetupPicker.pickFolder( activity, dest.getPath(), noPicker );
        idle();
        assertEquals( "no-picker", new JSONObject( noPicker.await() ).getString( "error" ) );
        // One more idle lets any late duplicate Callback run before each Heard is checked for
        // exactly one call.
        idle();
        for ( Heard heard : new Heard[] { cancelled, superseded, second, noPicker } ) assertEquals( 1, heard.calls.size() );
    }

    @Test
    public void failedCopyReportsIoAndLeavesNothingUnderItsName() throws Exception
    {
        File root = tmp.newFolder( "gone" );
        write( root, "KRONDOR.001", "krondor" );
        // Listed, but its content is gone by the time of the copy.
        Files.createSymbolicLink( new File( root, "FRP.SX" ).toPath(), new File( root, "missing" ).toPath() );
        // The expected result has KRONDOR.001 copied, FRP.SX failing and STARTUP.GAM never copied,
        // which follows the same order as the copied lists in the other tests.
        write( root, "STARTUP.GAM", "startup" );
        // This stale FRP.SX in dest must be gone after the failed copy, so no old or partial file
        // is left under that name.
        write( dest, "FRP.SX", "stale" );

        Heard heard = new Heard();
        BakSetupPicker.pickFolder( activity, dest.getPath(), heard );
        JSONObject json = new JSONObject( answer( Intent.ACTION_OPEN_DOCUMENT_TREE, tree( root ), heard ) );

        assertEquals( "io", json.getString( "error" ) );
        assertEquals( "[\"KRONDOR.001\"]", json.getJSONArray( "copied" ).toString() );
        assertEquals( "krondor", read( dest, "KRONDOR.001" ) );
        assertFalse( new File( dest, "FRP.SX" ).exists() );
        assertFalse( new File( dest, "STARTUP.GAM" ).exists() );
    }

    @Test
    public void readLogReturnsTheTailOfThisProcessLog()
    {
        String marker = "marker-" + System.nanoTime();
        Log.i( "BakSetupPickerTest", marker );

        // A 1 << 20 tail takes in the marker just logged; the 8-character tail must then equal the
        // last 8 characters of that same log, since nothing is logged between the two reads.
        String log = BakSetupPicker.readLog( 1 << 20 );
        assertTrue( log, log.contains( marker ) );
        String tail = BakSetupPicker.readLog( 8 );
        assertEquals( 8, tail.length() );
        assertTrue( log.endsWith( tail ) );
    }

    /** Answers the picker that the pending pick started, as the user would, and waits for the Callback. */
    private String answer( String action, Intent result, Heard heard ) throws InterruptedException
    {
        // Runs the main looper so the pending pick has started its picker, and checks the action,
        // which tells a folder pick (OPEN_DOCUMENT_TREE) from a file pick (OPEN_DOCUMENT).
        idle();
        Intent picker = shadowOf( activity ).getNextStartedActivityForResult().intent;
        assertEquals( action, picker.getAction() );
        shadowOf( activity ).receiveResult( picker, Activity.RESULT_OK, result );
        return heard.await();
    }

    private static void idle()
    {
        shadowOf( Looper.getMainLooper() ).idle();
    }

    private static Intent tree( File root )
    {
        // Builds the tree URI a folder pick returns, with the absolute path as its document ID, as
        // the stub provider reads it.
        return new Intent().setData( DocumentsContract.buildTreeDocumentUri( ExternalStorageProvider.AUTHORITY, root.getAbsolutePath() ) );
    }

    private static Uri document( File file )
    {
        return DocumentsContract.buildDocumentUri( ExternalStorageProvider.AUTHORITY, file.getAbsolutePath() );
    }

    private static File write( File dir, String path, String text ) throws Exception
    {
        File file = new File( dir, path );
        // Creates parent folders first, so nested paths such as
        // CD/Data/__support/Save/resource.cfg can be written.
        file.getParentFile().mkdirs();
        Files.write( file.toPath(), text.getBytes( UTF_8 ) );
        return file;
    }

    private static String read( File dir, String name ) throws Exception
    {
        return new String( Files.readAllBytes( new File( dir, name ).toPath() ), UTF_8 );
    }

    /** Records every answer, "cancelled" for onCancelled. */
    private static final class Heard implements BakSetupPicker.Callback
    {
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * The latch counts only one, so await returns on the first answer, while later answers
         * still land in calls and tests can count them.
         */
        private final CountDownLatch latch = new CountDownLatch( 1 );

        @Override
        public void onPicked( String json )
        {
            calls.add( json );
            latch.countDown();
        }

        @Override
        public void onCancelled()
        {
            calls.add( "cancelled" );
            latch.countDown();
        }

        String await() throws InterruptedException
        {
            // Fails if nothing is heard within 10 seconds, and otherwise returns the first answer.
            assertTrue( "no answer", latch.await( 10, TimeUnit.SECONDS ) );
            return calls.get( 0 );
        }
    }
}
