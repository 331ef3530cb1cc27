/*
 * Stand-in for the device's external-storage documents provider (the picker's authority,
 * com.android.externalstorage.documents), for runs under Robolectric, which has none. It serves
 * local files: a document ID is a file's absolute path. A plain ContentProvider, since Robolectric's
 * ContentResolver can't query a DocumentsProvider; register it with
 * Robolectric.buildContentProvider( ExternalStorageProvider.class ).create( AUTHORITY ).
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class ExternalStorageProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String[] COLUMNS = {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE };

    @Override
    public boolean onCreate()
    {
        return true;
    }

    /**
     * A document URI, tree-based or not, gives that document's row (none when it is missing); a
     * children URI lists that directory, sorted by name.
     */
    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
    {
        // getDocumentId reads the parent's ID out of a children URI too.
        File file = new File( DocumentsContract.getDocumentId( uri ) );
        MatrixCursor cursor = new MatrixCursor( projection == null ? COLUMNS : projection );
        if ( "children".equals( uri.getLastPathSegment() ) )
        {
            File[] children = file.listFiles();
            if ( children == null ) return cursor;
            Arrays.sort( children );
            for ( File child : children ) ExternalStorageProvider.row( cursor, child );
        }
        else if ( file.exists() )
        {
            ExternalStorageProvider.row( cursor, file );
        }
        return cursor;
    }

    /** Only the columns in the cursor's projection are filled. */
    private static void row( MatrixCursor cursor, File file )
    {
        boolean dir = file.isDirectory();
        cursor.newRow()
                .add( Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath() )
                .add( Document.COLUMN_DISPLAY_NAME, file.getName() )
                .add( Document.COLUMN_SIZE, dir ? null : file.length() )
                .add( Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream" );
    }

    @Override
    public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException
    {
        // The mode argument is ignored here and the file is always opened read-only, unlike the
        // device's provider, which opens it in the requested mode.
        return ParcelFileDescriptor.open( new File( DocumentsContract.getDocumentId( uri ) ), ParcelFileDescriptor.MODE_READ_ONLY );
    }

    @Override
    public String getType( Uri uri )
    {
        // This stub always returns null, whereas a DocumentsProvider answers getType with the
        // document's MIME type.
        return null;
    }

    @Override
    public Uri insert( Uri uri, ContentValues values )
    {
        throw new UnsupportedOperationException( "read-only" );
    }

    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs )
    {
        throw new UnsupportedOperationException( "read-only" );
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
    {
        throw new UnsupportedOperationException( "read-only" );
    }
}
