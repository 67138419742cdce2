/*
 * Copies folder trees, unzips archives, downloads URLs into files and empties folders, using
 * blocking java.io and java.nio calls. copyFolder walks a source tree with CopyFileVisitor, which
 * mirrors each directory and decides per file whether to overwrite. That decision uses an
 * OverwritePolicy value and marker files named by appending "._keep" or "._clean". A "._clean"
 * marker beside a subfolder makes the visitor call clearFolder on the matching target folder
 * before copying into it. unzipToFolder, urlToFile and writeToFile share the same 2048-byte
 * read/write loop, and their finally blocks use close.
 */
package br.com.meldaria.applauncher;

import static java.nio.file.FileVisitResult.CONTINUE;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileSystemUtils {
	/**
	 * Integer values passed as overwritePolicy; any value other than ALWAYS and KEEP_FLAGGED_FILES
	 * behaves like WHEN_DO_NOT_EXISTS, because visitFile tests only for those two.
	 */
	public static interface OverwritePolicy {
		int ALWAYS = 0;
		int WHEN_DO_NOT_EXISTS = 1;
		int KEEP_FLAGGED_FILES = 2;
	}
	
	private static class CopyFileVisitor extends SimpleFileVisitor<Path> {
        private final Path targetPath;
        /**
         * Null until the first preVisitDirectory call records the walk's root; every later path is
         * relativized against it and resolved under targetPath.
         */
        private Path sourcePath = null;
        private int overwritePolicy;

        public CopyFileVisitor(Path targetPath) {
            this(targetPath, OverwritePolicy.ALWAYS);
        }
        
        public CopyFileVisitor(Path targetPath, int overwritePolicy) {
            this.targetPath = targetPath;
            this.overwritePolicy = overwritePolicy;
        }
        
        @Override
        public FileVisitResult preVisitDirectory(final Path dir,
                final BasicFileAttributes attrs) throws IOException {
            // The target root itself is not created here, so files lying directly in the source
            // root need targetPath to exist already.
            if (sourcePath == null) {
                sourcePath = dir;
            } else {
            	File sourceFolder = dir.toFile();
                // The marker is a sibling of the folder: for source/lib it is source/lib._clean,
                // and when it exists the matching target folder is emptied before its files are
                // copied in.
                File cleanMark = new File(sourceFolder.getParentFile(), sourceFolder.getName() + "._clean");
                if (cleanMark.exists()) {
                	File targetFolder = targetPath.resolve(sourcePath.relativize(dir)).toFile();
                	FileSystemUtils.clearFolder(targetFolder);
                }
                Files.createDirectories(targetPath.resolve(sourcePath
                        .relativize(dir)));
                
            }
            return CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(final Path file,
                final BasicFileAttributes attrs) throws IOException {
        	
        	File asFile = file.toFile();
        	
        	// Marker files are never copied, so they steer the copy without appearing in the
        	// target.
        	if (asFile.getName().endsWith("._keep") || asFile.getName().endsWith("._clean")) {
                return CONTINUE;
            }
        	
            Path dest = targetPath.resolve(sourcePath.relativize(file));
            boolean destExists = Files.exists(dest, LinkOption.NOFOLLOW_LINKS);
            
            // Example: under KEEP_FLAGGED_FILES an existing target a.cfg is kept if source
            // a.cfg._keep exists and replaced otherwise; a missing target is written under every
            // policy.
            boolean write = false;
            if (overwritePolicy == OverwritePolicy.ALWAYS) {
            	write = true;
            } else if (!destExists) {
            	write = true;
            } else if (overwritePolicy == OverwritePolicy.KEEP_FLAGGED_FILES)  {
            	File fkeep = new File(file.toFile().getAbsoluteFile() + "._keep");
                write = !fkeep.exists();
            }
            
            if (write) {
            	System.out.println("write: " + file);
                // Files.copy without REPLACE_EXISTING fails on an existing target, so the old
                // file, or a link checked with NOFOLLOW_LINKS, is deleted first.
                if (destExists) {
                	Files.delete(dest);
                }
                Files.copy(file, dest);
            }
            
            return CONTINUE;
        }
    }
	
	/**
	 * Any IOException thrown during the walk stops it and propagates, leaving the target partly
	 * copied.
	 */
	public static void copyFolder(File source, File dest, int overwritePolicy) throws Exception {
		Files.walkFileTree(source.toPath(), new CopyFileVisitor(dest.toPath(), overwritePolicy));
	}
	
	public static void unzipToFolder(File source, File destFolder) throws Exception {
		unzipToFolder(source, destFolder, false);
	}
	
	/**
	 * With deleteOnExit true, each created file and folder is registered through File.deleteOnExit
	 * for deletion when the JVM exits.
	 */
	public static void unzipToFolder(File source, File destFolder, boolean deleteOnExit) throws Exception {
		ZipFile zf = null;
		try {
			zf = new ZipFile(source);
			Enumeration<? extends ZipEntry> enu = zf.entries();
			while (enu.hasMoreElements()) {
				ZipEntry entry = enu.nextElement();
				// Parent folders are created for each file entry, so archives without explicit
				// directory entries still unpack.
				if (!entry.isDirectory()) {
					FileOutputStream fout = null;
					InputStream fin = null;
					try {
						File fentry = entryFile(destFolder, entry.getName());
						File folder = fentry.getParentFile();
						folder.mkdirs();
						if (deleteOnExit) {
							folder.deleteOnExit();
						}
						System.out.println("unzipping '" + fentry.getName() + "' on '" + fentry.getParentFile().getAbsolutePath() + "'");
						// createNewFile does nothing for an existing file; the FileOutputStream
						// then truncates it, so existing files are overwritten.
						fentry.createNewFile();
						if (deleteOnExit) {
							fentry.deleteOnExit();
						}
						fout = new FileOutputStream(fentry);
						fin = zf.getInputStream(entry);
						byte[] buf = new byte[2048];
						int readen = 0;
						while ((readen = fin.read(buf)) > -1) {
							fout.write(buf, 0, readen);
							fout.flush();
						}
					} finally {
						// Closing quietly keeps a close failure from replacing an exception thrown
						// while copying.
						close(fin);
						close(fout);
					}
				} else {
					File fentry = entryFile(destFolder, entry.getName());
					System.out.println("creating folder '" + fentry.getAbsolutePath() + "' ...");
					fentry.mkdirs();
					if (deleteOnExit) {
						fentry.deleteOnExit();
					}
				}
			}
		} finally {
			if (zf != null) {
				zf.close();
			}
		}
	}
	
	/**
	 * Both paths are canonicalized before comparing, so with destFolder /d an entry ../x resolves
	 * to /x, fails the check and stops the whole unzip; Path.startsWith compares name elements, so
	 * /dd does not count as inside /d.
	 */
	private static File entryFile(File destFolder, String name) throws IOException {
		Path base = destFolder.getCanonicalFile().toPath();
		File fentry = new File(destFolder, name);
		if (!fentry.getCanonicalFile().toPath().startsWith(base)) {
			throw new IOException("Zip entry is outside of the target folder: " + name);
		}
		return fentry;
	}
	
	/**
	 * Returns the number of bytes written; only a 60-second connect timeout is set, with no read
	 * timeout.
	 */
	public static int urlToFile(URL url, File file) throws Exception {
		InputStream in = null;
		FileOutputStream fout = null;
		try {
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(60000);
			in = conn.getInputStream();
			fout = new FileOutputStream(file);
			byte[] buf = new byte[2048];
			int readen = 0;
			int totalBytes = 0;
			while ((readen = in.read(buf)) > -1) {
				fout.write(buf, 0, readen);
				fout.flush();
				totalBytes += readen;
			}
			return totalBytes;
		} finally {
			close(in);
			close(fout);
		}
	}
	
	/**
	 * Ignores null and swallows any exception from close, so finally blocks can call it freely.
	 */
	public static void close(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Keeps the source file's name and replaces an existing file; destFolder must already exist.
	 */
	public static void copyFile(File fileToCopy, File destFolder) throws Exception {
		Files.copy(fileToCopy.toPath(), new File(destFolder, fileToCopy.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	
	/**
	 * A missing path, a regular file, or a directory whose listFiles returns null all count as
	 * empty.
	 */
	public static boolean folderIsEmpty(File folder) {
		if (!folder.exists() || !folder.isDirectory()) {
			return true;
		}
		
		File[] child = folder.listFiles();
		if (child == null || child.length == 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Deletes and recreates f before copying until end of stream; in is not closed here, so the
	 * caller keeps ownership of it.
	 */
	public static void writeToFile(File f, InputStream in) throws Exception {
		FileOutputStream fout = null;
		try {
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
			fout = new FileOutputStream(f);
			byte[] buf = new byte[2048];
			int readen = 0;
			while ((readen = in.read(buf)) > -1) {
				fout.write(buf, 0, readen);
				fout.flush();
			}
		} finally {
			close(fout);
		}
	}
	
	/**
	 * Keeps folder itself but deletes all its contents; a missing folder is a no-op. Files go in
	 * visitFile and directories in postVisitDirectory, after their contents, so each directory is
	 * empty when deleted.
	 */
	public static void clearFolder(final File folder) throws IOException {
        
		if (!folder.exists()) {
			return;
		}
		
		final Path basePath = folder.toPath();
		
        Files.walkFileTree(basePath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                if (e == null) {
                    // Skipping the base keeps the caller's folder, such as copyFolder's target
                    // subfolder, which is refilled right afterwards.
                    if (!dir.equals(basePath)) {
                        Files.delete(dir);
                    }
                    return CONTINUE;
                }
                else {
                    // directory iteration failed
                    throw e;
                }
            }
        });
    }
}
