package org.telratec.setup;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the Storage Access Framework folder / file picker as an invisible
 * {@link Fragment} of the calling Activity, then copies the picked resource
 * files into a destination directory on a background thread and reports the
 * outcome to a {@link Callback} as a JSON string.
 *
 * <p>State is passed as static fields rather than constructor/bundle args,
 * since the Fragment is created through its no-arg constructor.
 */
public class BakSetupPicker extends Fragment
{
    public interface Callback
    {
        void onPicked( String json );
        void onCancelled();
    }

    private static final String CONFIG = "RESOURCE.CFG";
    private static final String[] REQUIRED = { "KRONDOR.001", "FRP.SX", "STARTUP.GAM" };

    /**
     * Held in statics because the Fragment is built through its no-arg constructor, so only one
     * pick can be in flight; a new start overwrites all three fields.
     */
    private static Callback pending;
    private static boolean pickingFolder;
    private static String destination;

    /**
     * Lets the user choose their resources folder via ACTION_OPEN_DOCUMENT_TREE.
     */
    public static void pickFolder( Activity activity, String dest, Callback callback )
    {
        start( activity, true, dest, callback );
    }

    /**
     * As pickFolder, but for a multiple file selection via ACTION_OPEN_DOCUMENT.
     */
    public static void pickFiles( Activity activity, String dest, Callback callback )
    {
        start( activity, false, dest, callback );
    }

    private static void start( Activity activity, boolean folder, String dest, Callback callback )
    {
        // A caller whose pick is superseded gets onCancelled, so every callback hears back exactly
        // once.
        if ( pending != null ) pending.onCancelled();
        pending = callback;
        pickingFolder = folder;
        destination = dest;
        // Fragment transactions must run on the UI thread. commitAllowingStateLoss keeps the
        // commit from throwing when the Activity has already saved its state.
        activity.runOnUiThread( () -> activity.getFragmentManager()
                .beginTransaction()
                .add( new BakSetupPicker(), "BakSetupPicker" )
                .commitAllowingStateLoss() );
    }

    @Override
    public void onCreate( Bundle saved )
    {
        super.onCreate( saved );
        // On re-creation after a state save the picker is already showing, so it is not launched a
        // second time.
        if ( saved != null ) return;

        Intent intent;
        if ( pickingFolder )
        {
            intent = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
        }
        else
        {
            intent = new Intent( Intent.ACTION_OPEN_DOCUMENT )
                    .addCategory( Intent.CATEGORY_OPENABLE )
                    .setType( "*/*" )
                    .putExtra( Intent.EXTRA_ALLOW_MULTIPLE, true );
        }
        // Only a starting location for the picker; the user may browse anywhere.
        intent.putExtra( DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUri( "com.android.externalstorage.documents", "primary:Download" ) );
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION |
                         Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION );

        try
        {
            startActivityForResult( intent, 1 );
        }
        catch ( ActivityNotFoundException missing )
        {
            // With no picker app, the caller gets an error result through onPicked rather than
            // onCancelled, so it can tell the two apart.
            Callback callback = pending;
            pending = null;
            getFragmentManager().beginTransaction().remove( this ).commitAllowingStateLoss();
            if ( callback != null ) callback.onPicked( result( null, new JSONArray(), 0, "no-picker", -1 ) );
        }
    }

    @Override
    public void onActivityResult( int request, int code, Intent data )
    {
        // Take and clear the callback first so that a late or repeated result cannot deliver
        // twice.
        Callback callback = pending;
        pending = null;
        // Null once the Fragment is detached; removal is then skipped.
        if ( getFragmentManager() != null )
        {
            getFragmentManager().beginTransaction().remove( this ).commitAllowingStateLoss();
        }
        if ( callback == null ) return;
        if ( code != Activity.RESULT_OK || data == null )
        {
            callback.onCancelled();
            return;
        }
        // Without an Activity there is no Context to resolve the URIs, so this is reported as an
        // io error.
        if ( getActivity() == null )
        {
            callback.onPicked( result( null, new JSONArray(), 0, "io", -1 ) );
            return;
        }

        // The application context, because the copy thread can outlive this Fragment and its
        // Activity.
        Context context = getActivity().getApplicationContext();
        // Snapshot the statics before the thread starts, since a new start may overwrite them
        // meanwhile.
        boolean folder = pickingFolder;
        String dest = destination;
        List<String> uris = new ArrayList<>();
        // A multiple selection arrives as ClipData; a single pick arrives only in getData.
        ClipData clip = data.getClipData();
        if ( clip != null )
        {
            for ( int i = 0; i < clip.getItemCount(); i++ )
                uris.add( clip.getItemAt( i ).getUri().toString() );
        }
        else if ( data.getData() != null )
            uris.add( data.getData().toString() );
        if ( uris.isEmpty() )
        {
            callback.onCancelled();
            return;
        }

        new Thread( () ->
        {
            String json;
            try
            {
                // The folder path uses only the first URI.
                json = folder
                        ? copyTree( context, uris.get( 0 ), dest )
                        : copyUris( context, uris.toArray( new String[0] ), dest );
            }
            catch ( Throwable unexpected )
            {
                json = result( null, new JSONArray(), 0, "io", -1 );
            }
            // Runs on the background thread, not the UI thread.
            callback.onPicked( json );
        } ).start();
    }

    /**
     * Folder path, given a picked tree URI. Walks the tree breadth-first (up to
     * two levels below the root) for the directory holding the most resource
     * files, then copies {@code KRONDOR.001} / {@code FRP.SX} / {@code STARTUP.GAM}
     * and {@code RESOURCE.CFG} from that directory into {@code dest}. When that
     * directory has no {@code RESOURCE.CFG}, one in its {@code __SUPPORT/SAVE}
     * subdirectory is used instead.
     */
    public static String copyTree( Context context, String treeUriString, String dest )
    {
        ContentResolver resolver = context.getContentResolver();
        Uri treeUri = Uri.parse( treeUriString );
        Map<String, Doc> found = new HashMap<>();
        int matches = -1;
        JSONArray copied = new JSONArray();
        String name = null;
        String error = null;

        try
        {
            // Not every grant is persistable; on failure the copy goes on with the transient grant
            // from the result.
            resolver.takePersistableUriPermission( treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
        }
        catch ( SecurityException ignore )
        {
        }

        try
        {
            String rootId = DocumentsContract.getTreeDocumentId( treeUri );
            Uri rootDocUri = DocumentsContract.buildDocumentUriUsingTree( treeUri, rootId );
            name = displayName( resolver, rootDocUri );

            List<String> level = new ArrayList<>();
            level.add( rootId );
            // Depth 0 is the root. The walk stops early once one directory holds all three
            // REQUIRED files.
            for ( int depth = 0; depth <= 2 && matches < REQUIRED.length && !level.isEmpty(); depth++ )
            {
                List<String> next = new ArrayList<>();
                for ( String parentId : level )
                {
                    Map<String, Doc> children = children( resolver, treeUri, parentId );
                    int count = 0;
                    for ( String required : REQUIRED )
                    {
                        Doc doc = children.get( required );
                        // A directory that merely bears a required name does not count.
                        if ( doc != null && !doc.dir ) count++;
                    }
                    // Strictly greater, so among equal counts the first directory visited wins.
                    // Since matches starts at -1, the root is picked even with zero hits.
                    if ( count > matches )
                    {
                        matches = count;
                        found = children;
                    }
                    for ( Doc child : children.values() )
                        if ( child.dir ) next.add( child.id );
                }
                level = next;
            }

            Map<String, Doc> source = new HashMap<>( found );
            // Keys from children are upper-cased, so __SUPPORT and SAVE match any case.
            if ( !source.containsKey( CONFIG ) && found.containsKey( "__SUPPORT" ) )
            {
                Doc save = children( resolver, treeUri, found.get( "__SUPPORT" ).id ).get( "SAVE" );
                if ( save != null && save.dir )
                {
                    Doc config = children( resolver, treeUri, save.id ).get( CONFIG );
                    if ( config != null ) source.put( CONFIG, config );
                }
            }
            // The three REQUIRED files come first, then CONFIG. The first error stops the loop,
            // and files already copied stay in place.
            for ( String required : new String[] { REQUIRED[ 0 ], REQUIRED[ 1 ], REQUIRED[ 2 ], CONFIG } )
            {
                Doc doc = source.get( required );
                if ( doc == null || doc.dir ) continue;
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree( treeUri, doc.id );
                // Written under the upper-cased name, whatever case the source uses.
                error = copy( resolver, docUri, doc.size, new File( dest, required ) );
                if ( error != null ) break;
                copied.put( required );
            }
        }
        catch ( SecurityException denied )
        {
            error = "permission";
        }
        catch ( RuntimeException broken )
        {
            error = "io";
        }
        finally
        {
            // The persistable grant is held only for the duration of this copy.
            try { resolver.releasePersistableUriPermission( treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION ); }
            catch ( SecurityException ignore ) { }
        }

        // The tree path never reports a byte total.
        return result( name, copied, Math.max( matches, 0 ), error, -1 );
    }

    /**
     * File-list path, given one or more picked document URIs. Copies each
     * recognized file under its upper-cased display name into {@code dest}, then,
     * if nothing was copied and exactly one file was picked, copies that single
     * file under its own original name.
     */
    public static String copyUris( Context context, String[] uriStrings, String dest )
    {
        ContentResolver resolver = context.getContentResolver();
        JSONArray copied = new JSONArray();
        String name = null;
        int matches = 0;
        String error = null;
        long bytes = 0;

        try
        {
            List<String> names = new ArrayList<>();
            List<Long> sizes = new ArrayList<>();
            for ( String uri : uriStrings )
            {
                String[] info = meta( resolver, Uri.parse( uri ) );
                // A missing name becomes "", and a missing size becomes -1 (unknown).
                names.add( info[ 0 ] == null ? "" : info[ 0 ] );
                sizes.add( info[ 1 ] == null ? -1L : Long.parseLong( info[ 1 ] ) );
            }
            // The reported name is that of the first picked file. An empty array throws here and
            // is reported as io.
            name = names.get( 0 );

            for ( int i = 0; i < uriStrings.length && error == null; i++ )
            {
                // Locale.ROOT keeps the match independent of the device locale's case rules.
                String fileName = names.get( i ).toUpperCase( Locale.ROOT );
                boolean recognized = false;
                for ( String required : REQUIRED )
                    recognized |= required.equals( fileName );
                if ( !recognized && !CONFIG.equals( fileName ) ) continue;
                // CONFIG is copied but does not add to the found count.
                if ( recognized ) matches++;
                // Two picks with the same upper-cased name write the same file, and the later one
                // wins.
                error = copy( resolver, Uri.parse( uriStrings[ i ] ), sizes.get( i ), new File( dest, fileName ) );
                if ( error == null ) copied.put( fileName );
            }

            // Total size of the picked files, or -1 when any size is unknown.
            for ( long size : sizes )
                if ( bytes < 0 || size < 0 ) bytes = -1;
                else bytes += size;

            // Fallback: exactly one file chosen and nothing copied yet -- take
            // its bytes under its own original name.
            String soleName = new File( name ).getName();
            // getName drops any directory part of the display name; rejecting "", "." and ".."
            // keeps the target a plain file directly inside dest.
            if ( copied.length() == 0 && error == null && uriStrings.length == 1 &&
                 !soleName.isEmpty() && !soleName.equals( "." ) && !soleName.equals( ".." ) )
            {
                error = copy( resolver, Uri.parse( uriStrings[ 0 ] ), sizes.get( 0 ), new File( dest, soleName ) );
                if ( error == null ) copied.put( soleName );
            }
        }
        catch ( SecurityException denied )
        {
            error = "permission";
        }
        catch ( RuntimeException broken )
        {
            error = "io";
        }

        return result( name, copied, matches, error, bytes );
    }

    /** Opens a share chooser for a plain-text message. */
    public static void shareText( Activity activity, String title, String text )
    {
        activity.startActivity( Intent.createChooser(
                new Intent( Intent.ACTION_SEND )
                        .setType( "text/plain" )
                        .putExtra( Intent.EXTRA_SUBJECT, title )
                        .putExtra( Intent.EXTRA_TEXT, text ), title ) );
    }

    /**
     * The current process's own log, trimmed to its last {@code maxChars}
     * characters, or an empty string when {@code logcat} is unavailable.
     */
    public static String readLog( int maxChars )
    {
        try
        {
            // -d dumps the buffer and exits, and --pid limits the output to this process.
            Process process = Runtime.getRuntime().exec( new String[] {
                    "logcat", "-d", "-v", "time", "--pid=" + android.os.Process.myPid() } );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try ( InputStream in = process.getInputStream() )
            {
                byte[] buffer = new byte[ 65536 ];
                for ( int n; ( n = in.read( buffer ) ) > 0; ) out.write( buffer, 0, n );
            }
            String log = new String( out.toByteArray(), "UTF-8" );
            // Keeps the tail, and counts chars, not bytes.
            return log.length() > maxChars ? log.substring( log.length() - maxChars ) : log;
        }
        catch ( IOException unavailable )
        {
            return "";
        }
    }

    private static Map<String, Doc> children( ContentResolver resolver, Uri treeUri, String parentId )
    {
        Map<String, Doc> found = new HashMap<>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree( treeUri, parentId );
        String[] projection = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_MIME_TYPE };
        // A null cursor yields an empty map.
        try ( Cursor cursor = resolver.query( childrenUri, projection, null, null, null ) )
        {
            while ( cursor != null && cursor.moveToNext() )
            {
                String display = cursor.getString( 1 );
                if ( display == null ) continue;
                boolean dir = DocumentsContract.Document.MIME_TYPE_DIR.equals( cursor.getString( 3 ) );
                // -1 marks an unknown size, which skips the length check in copyStream.
                long size = cursor.isNull( 2 ) ? -1 : cursor.getLong( 2 );
                // Names are keyed case-insensitively; the first of several
                // entries differing only in case wins.
                found.putIfAbsent( display.toUpperCase( Locale.ROOT ), new Doc( cursor.getString( 0 ), size, dir ) );
            }
        }
        return found;
    }

    private static String displayName( ContentResolver resolver, Uri documentUri )
    {
        return meta( resolver, documentUri )[ 0 ];
    }

    /**
     * Name and byte size of a document. The size lets {@link #copyStream} tell a
     * complete copy apart from a truncated read.
     */
    private static String[] meta( ContentResolver resolver, Uri documentUri )
    {
        try ( Cursor cursor = resolver.query( documentUri,
                new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE },
                null, null, null ) )
        {
            // Both entries are null when the document cannot be queried.
            if ( cursor == null || !cursor.moveToFirst() ) return new String[] { null, null };
            return new String[] { cursor.getString( 0 ), cursor.isNull( 1 ) ? null : cursor.getString( 1 ) };
        }
    }

    private static String copy( ContentResolver resolver, Uri source, long expected, File destination )
    {
        String error = copyStream( resolver, source, expected, destination );
        // Removes the partial or empty file so a failed copy leaves nothing behind under that
        // name.
        if ( error != null ) destination.delete();
        return error;
    }

    /**
     * Stream one picked document into its destination. Returns {@code null} on
     * success, or a setup error code: {@code io} or {@code space} (the latter a
     * full store, told apart from another I/O failure). Leaves the partial file
     * in place — the caller owns cleanup. A read that ends short of the reported
     * size is {@code io}.
     */
    private static String copyStream( ContentResolver resolver, Uri source, long expected, File destination )
    {
        try ( InputStream in = resolver.openInputStream( source );
              OutputStream out = new FileOutputStream( destination ) )
        {
            // The destination file already exists, empty, by this point; copy deletes it.
            if ( in == null ) return "io";
            byte[] buffer = new byte[ 65536 ];
            long copiedBytes = 0;
            for ( int read; ( read = in.read( buffer ) ) > 0; )
            {
                out.write( buffer, 0, read );
                copiedBytes += read;
            }
            // With an unknown size (-1) any length is accepted.
            if ( expected >= 0 && copiedBytes != expected ) return "io";
            return null;
        }
        catch ( IOException broken )
        {
            // valueOf turns a null message into "null" instead of throwing.
            String message = String.valueOf( broken.getMessage() );
            return message.contains( "ENOSPC" ) || message.contains( "No space" ) ? "space" : "io";
        }
    }

    /**
     * name and error become JSON null when absent. found and bytes are always numbers, with bytes
     * at -1 when unknown.
     */
    private static String result( String name, JSONArray copied, int matches, String error, long bytes )
    {
        try
        {
            return new JSONObject()
                    .put( "name", name == null ? JSONObject.NULL : name )
                    .put( "copied", copied )
                    .put( "found", matches )
                    .put( "bytes", bytes )
                    .put( "error", error == null ? JSONObject.NULL : error )
                    .toString();
        }
        catch ( JSONException never )
        {
            // Fallback that still carries an error code the caller can read.
            return "{\"error\":\"io\"}";
        }
    }

    /**
     * One child document from a tree listing; size is -1 when the provider does not report it.
     */
    private static final class Doc
    {
        final String id;
        final long size;
        final boolean dir;

        Doc( String documentId, long sizeBytes, boolean isDirectory )
        {
            id = documentId;
            size = sizeBytes;
            dir = isDirectory;
        }
    }
}
