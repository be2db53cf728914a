/*
 * Unpacks a zip archive into an existing target directory, and can also empty that directory. The
 * constructor checks that the archive is a readable file and the target is a readable directory.
 * unpack walks the entries in archive order. It rejects any entry whose resolved path falls
 * outside the target, then creates directories or writes files, replacing files that already
 * exist. removeAllTargetFiles clears the target's contents through a shell and reports success
 * from the exit code.
 */
package com.elvenor.advlib.__remote__.framework.DeflateMan;

import android.util.Log;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZIP {
    /**
     * Archive path, used only to open the archive and to tag log lines.
     */
    private String mFileName;
    /**
     * Directory that entries are resolved against and written into, and that removeAllTargetFiles
     * clears.
     */
    private String mTargetPath;

    /**
     * Every line carries the tag "ZIP" and the archive name, so output from several archives can
     * be told apart.
     */
    private void Logging(int level, String message) {
        Log.println(level, "ZIP", "file=\"" + this.mFileName + "\"\t" + message);
    }

    /**
     * Joins the entry name to the canonical target and canonicalizes the result. For target
     * /data/t, the entry "../x" resolves to /data/x, which neither equals /data/t nor starts with
     * "/data/t/", so it is rejected with an IOException.
     */
    private void checkEntryInTarget(String entryName) throws IOException {
        File base = new File(this.mTargetPath).getCanonicalFile();
        String basePath = base.getPath();
        String entryPath = new File(base, entryName).getCanonicalPath();
        // A trailing separator is added so that a sibling such as /data/tmp2 does not pass as a
        // child of /data/tmp under a plain prefix match.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // Equality with the base is accepted, which covers names such as "./" that resolve to the
        // target itself.
        if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
            String message = "Entry \"" + entryName + "\" is outside the target path";
            Logging(Log.ERROR, message);
            throw new IOException(message);
        }
    }

    public ZIP(String filename, String target_path) throws IOException {
        this.mFileName = filename;
        this.mTargetPath = target_path;
        File file = new File(this.mFileName);
        if (!file.isFile() || !file.canRead()) {
            throw new IOException("File cannot be access!");
        }
        File targetDir = new File(target_path);
        if (!targetDir.isDirectory() || !targetDir.canRead()) {
            throw new IOException("Path cannot be access!");
        }
    }

    public boolean unpack() throws IOException {
        ZipFile zfile = null;
        try {
            zfile = new ZipFile(this.mFileName);
            Enumeration<? extends ZipEntry> zList = zfile.entries();
            while (zList.hasMoreElements()) {
                ZipEntry ze = zList.nextElement();
                // The check runs before anything is written for this entry, so an entry outside
                // the target aborts the unpack; entries already written stay on disk.
                checkEntryInTarget(ze.getName());
                if (ze.isDirectory()) {
                    String dirstr = this.mTargetPath + "/" + ze.getName();
                    Logging(Log.INFO, "Making directory \"" + dirstr + "\"");
                    File f = new File(dirstr);
                    // An existing directory is only logged; the only directory error is mkdirs
                    // failing on a directory that is missing.
                    if (f.isDirectory()) {
                        Logging(Log.INFO, "Directory exist, give up.");
                    } else if (!f.mkdirs()) {
                        String message = "Cannot make directory \"" + f.getAbsolutePath() + "\"";
                        Logging(Log.ERROR, message);
                        throw new IOException(message);
                    }
                } else {
                    Logging(Log.INFO, "Creating file \"" + ze.getName());
                    File file = new File(this.mTargetPath, ze.getName());
                    // An existing file is deleted and then recreated empty, so its old content is
                    // replaced completely rather than partly overwritten.
                    if (file.isFile()) {
                        Logging(Log.INFO, "file exist, replace it");
                        file.delete();
                    }
                    // Parent folders are created here because an archive can list a file before,
                    // or without, its directory entry.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    InputStream istream = zfile.getInputStream(ze);
                    OutputStream ostream = new FileOutputStream(file);
                    try {
                        ICliUtils.CopyIToO(istream, ostream);
                    } finally {
                        // Both streams are closed even when the copy throws; the exception then
                        // reaches the outer catch.
                        ostream.close();
                        istream.close();
                    }
                }
            }
            zfile.close();
        } catch (Exception e) {
            // The archive is closed on every failure. IOExceptions, including the outside-target
            // rejection, are rethrown, while any other exception is printed, reported through
            // BugMan and turned into a false return.
            if (zfile != null) {
                zfile.close();
            }
            if (!(e instanceof IOException)) {
                e.printStackTrace();
                BugMan.AsyncReportException(this, e.getMessage(), e);
                return false;
            } else {
                throw e;
            }
        }
        return true;
    }

    public boolean removeAllTargetFiles() throws IOException {
        // the shell expands the *; the target path goes in as $1, so blanks in it stay in it
        Process proc = Runtime.getRuntime().exec(new String[]{"sh", "-c", "rm -rf \"$1\"/*", "sh", this.mTargetPath});
        // the exit value is only available once the command has finished
        try {
            proc.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
        boolean result = true;
        // Any non-zero exit code yields false; only the first line of the shell's error output is
        // read and logged.
        switch (proc.exitValue()) {
            case 0:
                break;
            default:
                result = false;
                String errorline = new BufferedReader(new InputStreamReader(proc.getErrorStream())).readLine();
                Logging(Log.ERROR, "cmdline gives error ==> \"" + errorline + "\"");
                break;
        }
        return result;
    }
}
