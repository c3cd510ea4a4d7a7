/*
 * Creates, lists, extracts and rewrites zip archives and compresses or expands single gzip
 * streams, all with java.util.zip, behind a small command-line front end. main turns flags into
 * one operation code and then calls Unzip, Zip or AddToZip. Every Unzip overload ends in the
 * five-argument form, which streams each entry to disk under a target directory. The
 * directory-based Zip overloads end in the list-based form, which names entries relative to a root
 * directory. All members are static and keep no state between calls.
 */
package zenvizo.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtility {
    /**
     * Operation codes set by main's flags. NOP stays when none of -c, -x or -a is given, which
     * ends in "nothing to do...". A later flag overrides an earlier one, so "-c -x" runs EXTRACT.
     */
    static final int NOP = 0;
    static final int CREATE = 1;
    static final int EXTRACT = 2;
    static final int ADD = 3;

    public static void main(String[] args) throws Exception {
        String zipFile = null;
        String file = null;
        String dir = ".";
        String name = null;
        int op = NOP;
        boolean verbose = false;
        // Defaults to 9, the strongest deflate setting; -l may replace it with any value from 0 to
        // 9.
        int level = 9;

        if (args.length == 0) {
            syntax();
            return;
        }

        // Flags that take a value check i < args.length - 1, so a trailing "-f" with nothing after
        // it is ignored rather than reading past the array. The ++i consumes the value so it is
        // not read again as a flag. Unrecognised arguments are skipped.
        for (int i = 0; i < args.length; i++) {
            if ("-c".equals(args[i])) {
                op = CREATE;
            } else if ("-x".equals(args[i])) {
                op = EXTRACT;
            } else if ("-a".equals(args[i])) {
                op = ADD;
            } else if ("-?".equals(args[i])) {
                syntax();
                return;
            } else if ("-v".equals(args[i])) {
                verbose = true;
            } else if ("-l".equals(args[i]) && (i < (args.length - 1))) {
                // A non-numeric level makes parseInt throw NumberFormatException out of main.
                level = Integer.parseInt(args[++i]);
                if ((level < 0) || (level > 9)) {
                    System.err.println("bad level [0-9]");
                    return;
                }
            } else if ("-d".equals(args[i]) && (i < (args.length - 1))) {
                dir = args[++i];
            } else if ("-n".equals(args[i]) && (i < (args.length - 1))) {
                name = args[++i];
            } else if ("-f".equals(args[i]) && (i < (args.length - 1))) {
                zipFile = args[++i];
            } else if ("-z".equals(args[i]) && (i < (args.length - 1))) {
                file = args[++i];
            }
        }

        if (op == EXTRACT) {
            // Requires -f, because new File(null) throws NullPointerException.
            Unzip(new File(zipFile), new File(dir), verbose);
        } else if (op == CREATE) {
            if (zipFile == null) {
                // The canonical form turns "." into the real directory, so running in /work/proj
                // yields /work/proj.zip, next to the directory rather than inside it.
                File d = new File(dir).getCanonicalFile();
                zipFile = d.getParent() + File.separator + d.getName() + ".zip";
            }
            Zip(new File(dir), zipFile, level, verbose);
        } else if (op == ADD) {
            // Needs both -z and -f. With no -n, name stays null and the entry takes the input
            // file's own name.
            AddToZip(new File(file), name, new File(zipFile), verbose);
        } else {
            System.out.println("nothing to do...");
        }
    }

    private static void syntax() {
        System.err.println("usage:");
        System.err.println("\textract: -x -f zip_file [-d directory][-v (verbose)]");
        System.err.println("\tcreate: -c -d directory [-f zip_file][-l 0-9][-v]");
        System.err.println("\tadd: -a -z file [-d dir] -f zip_file [-v]");
    }

    // unzip an existing archive file, returns the list of the files
    public static List Unzip(File archive, File dir) throws IOException {
        return (Unzip(archive, dir, false));
    }

    // unzip an existing archive file, returns the list of the files
    // see Unzip(File, File, String, boolean)
    public static List Unzip(File archive, File dir, boolean verbose) throws IOException {
        return (Unzip(archive, dir, null, verbose));
    }

    // unzip an existing archive file, returns the list of the files
    public static List Unzip(File archive, File dir, String entryName) throws IOException {
        return (Unzip(archive, dir, entryName, false));
    }

    // unzip an existing archive file, returns the list of the files
    public static List Unzip(File archive, File dir, String entryName, boolean verbose) throws IOException {
        return (Unzip(archive, dir, entryName, null, verbose));
    }

    // unzip an existing archive file, returns the list of the files
    public static List Unzip(File archive, File dir, String entryName, String fileName, boolean verbose) throws IOException {
        // mkdir creates only the last level. Missing parents of an entry are created later, when
        // createNewFile fails.
        if (!dir.exists()) {
            dir.mkdir();
        }
        ArrayList fileList = null;
        ZipEntry entry = null;
        File item;
        int size = 4096;
        byte[] buf = new byte[size];
        ZipInputStream zin = new ZipInputStream(new FileInputStream(archive));
        FileOutputStream out = null;
        try {
            fileList = new ArrayList();
            item = null;
            while ((entry = zin.getNextEntry()) != null) {
                // With entryName set, every entry whose name is not an exact, case-sensitive match
                // is skipped. With null, all entries are extracted.
                if ((entryName != null) && !((entryName != null) && entryName.equals(entry.getName()))) {
                    continue;
                }
                // fileName renames the extracted entry to dir/fileName, but only together with
                // entryName; on its own it has no effect.
                if ((fileName != null) && (entryName != null)) {
                    item = new File(dir, fileName);
                } else {
                    // Zip entry names use '/', so the name is converted to the platform separator
                    // before it is resolved under dir.
                    item = new File(dir, entry.getName().replace('/', File.separatorChar));
                    // A name such as "../x", or an absolute one, that canonicalises outside dir
                    // stops the whole extraction with IOException. Files written before that point
                    // stay on disk.
                    if (!isInsideDir(dir, item)) {
                        throw new IOException("entry '" + entry.getName() + "' is outside of " + dir.getPath());
                    }
                }

                if (verbose) {
                    System.out.println("extracting file " + item.getPath());
                }
                // The returned list holds File objects, directories included, in archive order.
                fileList.add(item);

                // ZipEntry.isDirectory is true for names ending in '/'.
                if (entry.isDirectory()) {
                    item.mkdir();
                } else {
                    try {
                        // createNewFile returns false for an existing file, and the stream below
                        // then truncates it. An IOException, such as one from a missing parent,
                        // leads to mkdirs and a single retry; the original exception is rethrown
                        // if mkdirs creates nothing.
                        item.createNewFile();
                    } catch (IOException ex) {
                        boolean b = new File(item.getParent()).mkdirs();
                        if (!b) {
                            throw ex;
                        }
                        item.createNewFile();
                    }
                    out = new FileOutputStream(item);
                    int len = 0;
                    // zin.read returns -1 at the end of the current entry, not of the archive, so
                    // this loop copies exactly one entry's bytes.
                    while ((len = zin.read(buf, 0, size)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.close();
                }
            }
            zin.close();
        } catch (IOException x) {
            // Both streams are closed before rethrowing. out may still point at a stream already
            // closed for an earlier entry.
            if (zin != null) {
                zin.close();
            }
            if (out != null) {
                out.close();
            }
            throw (x);
        }
        return (fileList);
    }

    // tells whether item resolves to dir itself or to a path below it
    private static boolean isInsideDir(File dir, File item) throws IOException {
        // Canonical paths resolve "." and ".." segments, so both sides are compared as real
        // locations.
        String base = dir.getCanonicalPath();
        String path = item.getCanonicalPath();
        if (path.equals(base)) {
            return true;
        }
        // Adding the separator keeps a sibling such as /data/outx from passing as inside /data/out
        // through a bare prefix match.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    // returns the list of entries of the zip file
    public static List ListZip(File archive) throws IOException {
        // Returns entry names as Strings in archive order; directory entries keep their trailing
        // '/'.
        ArrayList fileList = null;
        ZipInputStream zin = null;
        ZipEntry entry = null;
        try {
            zin = new ZipInputStream(new FileInputStream(archive));
            fileList = new ArrayList();
            while ((entry = zin.getNextEntry()) != null) {
                fileList.add(entry.getName());
            }
            zin.close();
        } catch (IOException x) {
            if (zin != null) {
                zin.close();
            }
            throw (x);
        }
        return (fileList);
    }

    // zips a directory.  The files in the directory are zipped to a file named
    // after the directory plus .zip, created relative to the current working directory
    public static void Zip(File dir) throws IOException {
        Zip(dir, 9, false);
    }

    /**
     * Only a directory is zipped. For null or a non-directory nothing is written, and a message is
     * printed only when verbose.
     */
    public static void Zip(File dir, int level, boolean verbose) throws IOException {
        if ((dir != null) && dir.isDirectory()) {
            Zip(dir, dir.getName() + ".zip", level, verbose);
        } else {
            if (verbose) {
                System.out.println(dir + ": is not a directory");
            }
        }
    }

    public static void Zip(File dir, String zipName, int level, boolean verbose) throws IOException {

        if ((dir != null) && dir.isDirectory()) {
            ArrayList fileList = FileUtility.GetFileListFromDir(dir, false);
            // An empty or null listing returns before any archive file is opened, so no zip is
            // created.
            if (fileList == null || fileList.size() == 0) {
                if (verbose) {
                    System.out.println(dir + ": is empty.");
                }
                return;
            }
            if (zipName == null) {
                zipName = dir.getName() + ".zip";
            }
            // rootDir is the parent, so entry names begin with the directory's own name; for
            // example /work/proj/a.txt becomes "proj/a.txt". For a bare relative name the parent
            // is null and the listed paths are kept as given.
            String rootDir = dir.getParent();
            Zip(fileList, rootDir, zipName, level, verbose);
        } else {
            if (verbose) {
                System.out.println(dir + ": is not a directory");
            }
        }
    }

    /**
     * Items may be File or String. Anything else, and any path that does not exist, is skipped
     * without notice. A null name or an empty list returns before an archive is created.
     */
    public static void Zip(List fileList, String rootDir, String zipName, int level, boolean verbose) throws IOException {
        if ((zipName == null) || (fileList == null) || (fileList.size() == 0)) {
            return;
        }
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipName));
        // An out-of-range level leaves ZipOutputStream's default compression.
        if ((level >= 0) && (level <= 9)) {
            zip.setLevel(level);
        }
        byte[] buffer = new byte[2048];

        for (int i = 0; i < fileList.size(); i++) {
            Object obj = fileList.get(i);
            String fileName;
            File fp;
            FileInputStream file = null;
            if (obj instanceof File) {
                fp = (File) obj;
                if (!fp.exists()) {
                    continue;
                }
                fileName = ((File) obj).getPath();
                if (!fp.isDirectory()) {
                    file = new FileInputStream((File) obj);
                }
            } else if (obj instanceof String) {
                fp = new File((String) obj);
                if (!fp.exists()) {
                    continue;
                }
                fileName = (String) obj;
                if (!fp.isDirectory()) {
                    file = new FileInputStream((String) obj);
                }
            } else {
                continue;
            }
            if ((rootDir != null) && (rootDir.length() > 0)) {
                // Strips rootDir by length alone, so every path must begin with rootDir. For
                // example, "/work" and "/work/proj/a.txt" give "/proj/a.txt", and the next step
                // drops the leading separator to give "proj/a.txt".
                fileName = fileName.substring(rootDir.length());
            }
            if (fileName.startsWith(File.separator)) {
                fileName = fileName.substring(File.separator.length());
            }
            // Directories get a trailing "/" so readers treat them as directory entries. Their
            // input stream stays null, so no data is written for them.
            if (fp.isDirectory() && !fileName.endsWith("/")) {
                fileName += "/";
            }
            if (verbose) {
                System.out.println("adding file " + fileName);
            }

            // Zip entry names must use '/', whatever the platform separator.
            ZipEntry entry = new ZipEntry(fileName.replace(File.separatorChar, '/'));
            entry.setTime(fp.lastModified());
            zip.putNextEntry(entry);

            int bytesRead;
            if (file != null) {
                while ((bytesRead = file.read(buffer)) != -1) {
                    zip.write(buffer, 0, bytesRead);
                }
                file.close();
            }
            zip.closeEntry();
        }
        zip.close();
    }

    /**
     * Each name in files must be a String relative to rootDir and is used as given for the entry
     * name. Missing paths and directories are skipped, and the default compression level applies.
     */
    public static void Zip(File rootDir, List files, File zipFile) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        byte[] buffer = new byte[2048];

        for (int i = 0; i < files.size(); i++) {
            String fileName = (String) files.get(i);
            File fp = new File(rootDir, fileName);
            if (!fp.exists()) {
                continue;
            }
            if (fp.isDirectory()) {
                // no directory
                continue;
            }
            FileInputStream fis = new FileInputStream(fp);
            ZipEntry entry = new ZipEntry(fileName.replace(File.separatorChar, '/'));
            entry.setTime(fp.lastModified());
            zip.putNextEntry(entry);

            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                zip.write(buffer, 0, bytesRead);
            }
            fis.close();
            zip.closeEntry();
        }
        zip.close();
    }

    // zip a single file
    public static void Zip(File inputFile, File zippedFile) throws IOException {
        byte[] buffer = new byte[2048];

        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zippedFile));
        zip.setLevel(9);
        // Only the last path component names the entry, so the archive holds the file at its root.
        ZipEntry entry = new ZipEntry(inputFile.getName());
        entry.setTime(inputFile.lastModified());
        zip.putNextEntry(entry);

        FileInputStream file = new FileInputStream(inputFile);

        int bytesRead;
        while ((bytesRead = file.read(buffer)) != -1) {
            zip.write(buffer, 0, bytesRead);
        }

        file.close();
        zip.closeEntry();
        zip.close();
    }

    // adds one file (the file in inputFile) to an existing zip file (zipped).
    // entryName is the name of the entry to be added in the zip
    public static void AddToZip(File inputFile, String entryName, File zippedFile, boolean verbose) throws IOException {
        ZipEntry entryIn;
        ZipEntry entryOut;
        int len;
        int size = 4096;
        byte[] buf = new byte[size];

        // The new archive is built in a ".part" file next to the target and is copied over the
        // target only once it is complete.
        File tmpZip = new File(zippedFile.getParentFile(), zippedFile.getName() + ".part");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmpZip));

        // A given entryName has its platform separators turned into '/'; without one, the entry is
        // named after the file.
        String newName = (entryName != null) ? entryName.replace(File.separatorChar, '/') : inputFile.getName();
        if (zippedFile.exists()) {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zippedFile));
            entryIn = null;
            while ((entryIn = zin.getNextEntry()) != null) {
                // An existing entry with the new name is dropped, so the added file replaces it
                // and ZipOutputStream does not reject a duplicate entry name.
                if (entryIn.getName().equals(newName)) {
                    continue;
                }
                if (verbose) {
                    System.out.println("copying entry '" + entryIn.getName() + "'");
                }
                entryOut = new ZipEntry(entryIn);
                // Copied entries are decompressed and then deflated again. The old compressed size
                // could differ from the new result, and ZipOutputStream would then throw on
                // closeEntry, so the size is cleared.
                entryOut.setCompressedSize(-1);
                zip.putNextEntry(entryOut);

                while ((len = zin.read(buf, 0, size)) != -1) {
                    zip.write(buf, 0, len);
                }
                zip.closeEntry();
            }
            zin.close();
        }
        // The added file is always written as the last entry. If zippedFile did not exist, it is
        // the only entry.
        entryOut = new ZipEntry(newName);
        if (verbose) {
            System.out.println("adding file '" + inputFile.getName() + "' in entry '" + entryOut.getName() + "'");
        }
        entryOut.setTime(inputFile.lastModified());
        zip.putNextEntry(entryOut);

        FileInputStream file = new FileInputStream(inputFile);

        while ((len = file.read(buf)) != -1) {
            zip.write(buf, 0, len);
        }

        file.close();
        zip.closeEntry();
        zip.close();

        // The finished temporary archive replaces the original, and the ".part" file is then
        // removed.
        FileUtility.CopyFile(tmpZip, zippedFile);
        tmpZip.delete();
    }

    /**
     * Gzip the input file and store the data in the output file
     */
    public static void Gzip(File input, File output) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(input));
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(output));
        GZIPOutputStream out = new GZIPOutputStream(bos);
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer, 0, 4096)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        // Closing the GZIPOutputStream writes the gzip trailer and closes the buffered file stream
        // beneath it.
        out.close();
    }

    public static String gzip(String s) throws IOException {
        // The string is encoded with the platform default charset before compression.
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(s.getBytes()));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bos);
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer, 0, 4096)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.close();
        // ISO-8859-1 maps each compressed byte 0-255 to one char, so getBytes("ISO-8859-1")
        // restores the exact bytes. bos can still be read after out.close().
        return (bos.toString("ISO-8859-1"));
    }

    /**
     * Gunzip the input file and store data in the given
     * output file
     */
    public static void Gunzip(File input, File output) throws IOException {
        // The constructor reads the gzip header, so input that is not gzip fails here with an
        // IOException before the output file is opened.
        GZIPInputStream in = new GZIPInputStream(new FileInputStream(input));
        FileOutputStream out = new FileOutputStream(output);
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer, 0, 4096)) != -1) out.write(buffer, 0, len);
        in.close();
        out.close();
    }
}
