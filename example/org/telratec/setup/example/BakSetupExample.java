/*
 * Runs the picker flow end to end under Robolectric, driven by system properties. It registers the
 * stub documents provider and starts a folder or file pick whose Callback completes a future. It
 * then answers the started picker as the user would: a tree URI for a folder, a ClipData for
 * files, or a cancel when neither is given. Afterwards it prints the Callback's answer, the sorted
 * contents of dest, the chooser that shareText starts, and the tail of the process log.
 */
package org.telratec.setup.example;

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
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telratec.setup.BakSetupPicker;

/**
 * What a game's Activity does with {@link BakSetupPicker}, run under Robolectric with the stand-ins
 * in stubs/. The README's test command leaves it out; run it with
 * {@code mvn -q test -Dtest=BakSetupExample -Dfolder=DIR -Ddest=DIR} (or {@code -Dfiles=A,B,C}).
 * It also plays the user's part in the picker: a folder is picked as a tree URI, files as
 * ClipData, and with neither the user backs out.
 */
@RunWith( RobolectricTestRunner.class )
public class BakSetupExample
{
    @Test
    public void run() throws Exception
    {
        String folder = System.getProperty( "folder" );
        String files = System.getProperty( "files" );
        String dest = System.getProperty( "dest" );
        // Only dest is required; with neither folder nor files the run still completes and ends in
        // a cancel.
        if ( dest == null ) throw new IllegalArgumentException( "give -Ddest=DIR" );
        new File( dest ).mkdirs();
        Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
        // Registered before any pick so that URIs under this authority resolve to the local files
        // they name.
        Robolectric.buildContentProvider( ExternalStorageProvider.class ).create( ExternalStorageProvider.AUTHORITY );

        // The game's part.
        CompletableFuture<String> outcome = new CompletableFuture<>();
        BakSetupPicker.Callback callback = new BakSetupPicker.Callback()
        {
            @Override
            public void onPicked( String json )
            {
                outcome.complete( json );
            }

            @Override
            public void onCancelled()
            {
                outcome.complete( "cancelled" );
            }
        };
        // When both folder and files are given, folder wins and files is ignored.
        if ( folder != null ) BakSetupPicker.pickFolder( activity, dest, callback );
        else BakSetupPicker.pickFiles( activity, dest, callback );

        // The user's part in the picker.
        shadowOf( Looper.getMainLooper() ).idle();
        // The idle above lets the pending pick start its picker; that intent is kept so the result
        // below answers the same request.
        Intent picker = shadowOf( activity ).getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        if ( folder != null )
        {
            // The document ID is the folder's absolute path, which the stub provider takes as its
            // ID.
            picked.setData( DocumentsContract.buildTreeDocumentUri( ExternalStorageProvider.AUTHORITY, new File( folder ).getAbsolutePath() ) );
        }
        else if ( files != null )
        {
            ClipData clip = null;
            for ( String path : files.split( "," ) )
            {
                Uri uri = DocumentsContract.buildDocumentUri( ExternalStorageProvider.AUTHORITY, new File( path ).getAbsolutePath() );
                // The first URI creates the ClipData and each later one is added as another item,
                // so files=A,B gives two items in that order.
                if ( clip == null ) clip = ClipData.newRawUri( null, uri );
                else clip.addItem( new ClipData.Item( uri ) );
            }
            picked.setClipData( clip );
        }
        boolean chose = folder != null || files != null;
        // With neither property set, RESULT_CANCELED is sent, so onCancelled runs and the future
        // holds "cancelled".
        shadowOf( activity ).receiveResult( picker, chose ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked );

        String result = outcome.get( 60, TimeUnit.SECONDS );
        System.out.println( "Callback: " + result );
        String[] copied = new File( dest ).list();
        Arrays.sort( copied );
        System.out.println( "Files in " + dest + ": " + String.join( " ", copied ) );
        // Logged here so that it shows up in the readLog tail printed at the end.
        Log.i( "BakSetupExample", "setup: " + result );

        // shareText starts a chooser that wraps a send intent; the chooser's title and the inner
        // intent's text are read back to show what would be shared.
        BakSetupPicker.shareText( activity, "Game setup", result );
        Intent chooser = shadowOf( activity ).getNextStartedActivity();
        System.out.println( "Shared \"" + chooser.getStringExtra( Intent.EXTRA_TITLE ) + "\": " +
                chooser.getParcelableExtra( Intent.EXTRA_INTENT, Intent.class ).getStringExtra( Intent.EXTRA_TEXT ) );
        System.out.println( "Log tail:\n" + BakSetupPicker.readLog( 2000 ) );
    }
}
