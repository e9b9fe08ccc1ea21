/*
 * Exposes files from the app-private "vault" directory through a content provider: query lists
 * them, openFile serves one read-only, and delete removes one. Every per-file call maps the URI's
 * last path segment through safeName and fileFor, which confine it to a single allowed filename
 * inside the vault. insert and update store nothing.
 */
package com.belbevan.shield;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

public class ShieldVaultProvider extends ContentProvider {

    private File vaultDir() {
        File d = getContext().getDir("vault", Context.MODE_PRIVATE);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Example: "a\\b/c.apk" becomes "c.apk"; names over 120 characters are cut, and any name with
     * characters outside letters, digits, dot, underscore, hyphen and the CJK range yields null.
     */
    static String safeName(String n) {
        if (n == null) return null;
        n = n.replace("\\", "/");
        if (n.contains("/")) n = n.substring(n.lastIndexOf('/') + 1);
        if (n.length() > 120) n = n.substring(0, 120);
        return n.matches("[A-Za-z0-9._\\-\\u4e00-\\u9fa5]+") ? n : null;
    }

    private File fileFor(Uri uri) {
        String n = safeName(uri.getLastPathSegment());
        if (n == null) return null;
        File f = new File(vaultDir(), n);
        try {
            // The canonical-path prefix check rejects a name that resolves outside the vault.
            if (!f.getCanonicalPath().startsWith(vaultDir().getCanonicalPath())) return null;
        } catch (Exception e) { return null; }
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        File f = fileFor(uri);
        if (f == null || !f.exists()) return null;
        // Opened read-only whatever mode the caller asks for.
        try { return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY); }
        catch (Exception e) { return null; }
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        MatrixCursor c = new MatrixCursor(new String[] {"name", "size", "mtime"});
        File[] fs = vaultDir().listFiles();
        if (fs != null) for (File f : fs) {
            if (f.getName().endsWith(".tmp")) continue;
            c.addRow(new Object[] {f.getName(), f.length(), f.lastModified()});
        }
        return c;
    }

    @Override public int delete(Uri uri, String s, String[] a) {
        File f = fileFor(uri);
        return (f != null && f.delete()) ? 1 : 0;
    }

    /**
     * Always reports the APK MIME type, whatever the URI.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    /**
     * Returns the given URI without storing anything.
     */
    @Override public Uri insert(Uri uri, ContentValues v) { return uri; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
