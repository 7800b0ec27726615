// Stand-in for AndroidX FileProvider (androidx.core.content): serves the app's own files as content:// URIs.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The roots are fixed ("files", "cache", "external_files", "external_cache": the app's directories)
 * instead of read from a paths XML.
 */
public class FileProvider extends ContentProvider {
    private static final String[] ROOT_NAMES = {"files", "cache", "external_files", "external_cache"};

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file).getPath();
        File[] roots = roots(context);
        for (int i = 0; i < roots.length; i++) {
            if (roots[i] == null) {
                continue;
            }
            String root = canonical(roots[i]).getPath();
            if (path.startsWith(root + "/")) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .encodedPath(ROOT_NAMES[i] + "/" + Uri.encode(path.substring(root.length() + 1), "/"))
                        .build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    private static File[] roots(Context context) {
        return new File[]{context.getFilesDir(), context.getCacheDir(),
                context.getExternalFilesDir(null), context.getExternalCacheDir()};
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String first = uri.getPathSegments().size() < 2 ? "" : uri.getPathSegments().get(0);
        File[] roots = roots(getContext());
        for (int i = 0; i < ROOT_NAMES.length; i++) {
            if (ROOT_NAMES[i].equals(first) && roots[i] != null) {
                File root = canonical(roots[i]);
                File file = canonical(new File(root, uri.getPath().substring(first.length() + 2)));
                if (!file.getPath().startsWith(root.getPath() + "/")) {
                    throw new SecurityException("Resolved path jumped beyond configured root");
                }
                return file;
            }
        }
        throw new FileNotFoundException("Unable to find configured root for " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            // A URI outside the roots gives null here, whereas AndroidX's FileProvider throws
            // IllegalArgumentException from its path lookup instead of returning.
            return null;
        }
        // Both columns are always returned and the projection is ignored, unlike AndroidX, whose
        // query returns only the requested columns.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            // A URI outside the roots counts as nothing deleted here, whereas AndroidX throws
            // IllegalArgumentException for it.
            return fileFor(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }
}
