/*
 * Unpacks ZIP archives into a directory, copies and deletes files and directory trees, and finds
 * the application's home directory from where this class was loaded. Unpacking, copying and
 * deleting report progress through a FileProcessCallback. unPack and deleteFile call start before
 * the work and finish after it. unzip and the copy methods only call process. unPack needs a
 * non-null callback, while the other methods skip it when null. The home directory is computed
 * once, kept in a static field, and reused by findLocalDir.
 */
package com.brasavo.carpark.upgrade.tool;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    /**
     * Filled on the first findHomeDir call that resolves a location, then returned unchanged on
     * every later call.
     */
    private static File startupDir;

    /**
     * ZIP解压缩至文件
     * @param unPackFileName
     * @param destDirName
     */
    public static void unPack(String unPackFileName, String destDirName, FileProcessCallback processCallback){

        // Calls start, streams the archive through unzip, then calls finish. finish runs only when
        // unzip returns normally. Any exception, including one thrown by the callback, is rethrown
        // as a RuntimeException with the same message.
        FileInputStream fileInputStream = null;
        File zipFile = new File(unPackFileName);
        try {
            processCallback.start();
            fileInputStream = new FileInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(fileInputStream);
            unzip(zin, new File(destDirName), processCallback);
            processCallback.finish();
        }catch (Exception e){
            throw new RuntimeException(e.getMessage(), e);
        }finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 解压缩
     * @param zin
     * @param destDir
     * @param processCallback 回调函数
     * @throws Exception
     */
    public static void unzip(ZipInputStream zin, File destDir, FileProcessCallback processCallback) throws Exception {
        try {
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                try {
                    if (ze.isDirectory()) {
                        zin.closeEntry();
                    } else {
                        // The entry name is reported before the destination check, so an entry
                        // skipped by that check has still been passed to process.
                        if (processCallback != null)
                            processCallback.process(ze.getName());
                        // Entry names use '/', which is mapped to the platform separator. For
                        // destDir /tmp/out and entry a/b.txt this gives /tmp/out/a/b.txt on
                        // Unix-like systems.
                        String fname = new StringBuilder(destDir.getAbsolutePath())
                                .append(File.separator)
                                .append(ze.getName().replace('/', File.separatorChar))
                                .toString();
                        File f = new File(fname);
                        // 跳过指向目标目录之外的条目
                        if (!f.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                            continue;
                        }
                        // Archives need not contain directory entries, so parent directories are
                        // created here as needed.
                        if (f.getParent() != null) {
                            File parent = f.getParentFile();
                            parent.mkdirs();
                        }
                        byte[] buf = new byte[2048];
                        int len;
                        FileOutputStream fos = new FileOutputStream(f);
                        try {
                            while ((len = zin.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                        } finally {
                            fos.close();
                        }
                    }
                } finally {
                    // Runs after continue or a failed write too, so the stream is always at an
                    // entry boundary for getNextEntry.
                    zin.closeEntry();
                }
            }
        } finally {
            // The caller's stream, and the stream it wraps, is closed even when extraction fails.
            zin.close();
        }
    }

    /**
     * mkdir creates only the last level, so it succeeds only if the home directory exists. The
     * File is returned whether or not creation worked.
     */
    public static File findLocalDir() {
        File findLocalDir = new File(findHomeDir(), "local");
        if (!findLocalDir.exists() || !findLocalDir.isDirectory()) {
            findLocalDir.mkdir();
        }
        return findLocalDir;
    }

    public static File findHomeDir() {
        if (startupDir == null) {
            ProtectionDomain pd = FileUtil.class.getProtectionDomain();
            // Returns null without caching, so the lookup runs again on the next call.
            if (pd == null) return null;
            CodeSource cs = pd.getCodeSource();
            if (cs == null) return null;
            URL url = cs.getLocation();
            if (url == null) return null;
            // Walks up from the code location. For a jar at file:/opt/app/lib/x.jar, this branch
            // drops x.jar and lib, and the final cut drops app, giving file:/opt. For the
            // directory file:/opt/app/classes/, the trailing slash and then classes are dropped,
            // giving file:/opt/app. For file:/opt/app/bin/, bin is dropped as well, giving
            // file:/opt.
            String result = url.toString();
            // 去掉根目录
            if (result.endsWith(".jar")) {
                result = result.substring(0, result.lastIndexOf('/'));
                result = result.substring(0, result.lastIndexOf('/'));
            }
            else {
                if (result.endsWith("/")) result = result.substring(0, result.length()-1);
                if (result.endsWith("/bin")) result = result.substring(0, result.lastIndexOf('/'));
            }
            result = result.substring(0, result.lastIndexOf('/'));
            if (result == null)
                throw new RuntimeException("Can not find the app boot path.");

            // 转换盘符编号小写
            if (Character.isUpperCase(result.charAt(0))) {
                char[] chars = result.toCharArray();
                chars[0] = Character.toLowerCase(chars[0]);
                result = new String(chars);
            }

            try {
                startupDir = new File(new URI(result));
            } catch (URISyntaxException x) {
                throw new RuntimeException(x);
            }
        }

        return startupDir;
    }

    /**
     * 复制文件或文件夹
     * @param src 源文件或文件夹
     * @param dstDir 目标路径
     * @throws IOException
     */
    public static void copyFile(File src, File dstDir, FileProcessCallback processCallback) throws IOException {
        // Copies src into dstDir under its own name, recursing into directories, so copying
        // /a/conf into /b yields /b/conf. A src that is neither a file nor a directory copies
        // nothing. process gets bare names, and a directory is reported only when it had to be
        // created. Existing target files are overwritten.
        if (!dstDir.exists() || !dstDir.isDirectory()) {
            dstDir.mkdirs();
        }

        if (src.isFile()) {
            File co = new File(dstDir, src.getName());
            if (processCallback != null) processCallback.process(src.getName());
            copyFile(src, co);
        } else if (src.isDirectory()) {
            File co = new File(dstDir, src.getName());
            if (!co.exists() || !co.isDirectory()) {
                if (processCallback != null) processCallback.process(src.getName());
                co.mkdirs();
            }
            File[] fl = src.listFiles();
            if (fl != null && fl.length > 0) {
                for (File f : fl) {
                    copyFile(f, co, processCallback);
                }
            }
        }

    }

    /**
     * 复制文件
     * @param src
     * @param dst
     * @throws IOException
     */
    public static void copyFile(File src, File dst) throws IOException {
        // Overwrites dst in 1024-byte chunks and flushes after each write. Close errors are only
        // printed, so just open, read and write failures reach the caller.
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];

            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                out.flush();
            }

        } catch (IOException ex) {
            throw ex;
        } finally {
            closeInputStream(in);
            closeOutputStream(out);
        }

    }

    public static void closeInputStream(InputStream in) {
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void closeOutputStream(OutputStream out) {
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除文件
     * @param delFile
     * @return
     */
    public static boolean deleteFile(final File delFile, final FileProcessCallback processCallback) {
        // Reports whether everything was removed, and a missing path counts as success. For a
        // single file, process gets the name. For a directory, it gets the absolute paths passed
        // on by deleteFolder01.
        boolean isok;
        if (processCallback != null) processCallback.start();
        if (delFile.exists()) {
            if (delFile.isFile()) {
                try {
                    if (processCallback != null) processCallback.process(delFile.getName());
                    isok = delFile.delete();
                } catch (Exception ex) {
                    isok = false;
                }
            } else if (delFile.isDirectory()) {
                // One flag is shared across the whole recursive walk, so the first failure stops
                // every remaining level.
                final AtomicBoolean ok = new AtomicBoolean(true);

                deleteFolder01(delFile, ok, processCallback);

                isok = ok.get();
            } else {
                isok = false;
            }
        } else isok = true;
        if (processCallback != null) processCallback.finish();
        return isok;
    }

    /**
     * Deletes depth-first inside the FileFilter. The filter always answers false, so listFiles
     * acts only as a visitor. A failed delete throws to abort the listing, and the catch turns
     * that into a false flag. The directory itself is then kept, since it can only be removed once
     * it is empty.
     */
    private static void deleteFolder01(final File dir, final AtomicBoolean ok,
                                       final FileProcessCallback processCallback) {
        if (!ok.get()) return;
        try {
            dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    if (f.isFile()) {
                        if (processCallback != null) processCallback.process(f.getAbsolutePath());
                        ok.set(f.delete());
                    } else if (f.isDirectory()) {
                        deleteFolder01(f, ok, processCallback);
                    }
                    if (!ok.get()) throw new RuntimeException("删除文件失败!" + f.getAbsolutePath());
                    return false;
                }
            });
        } catch (Throwable ex) {
            ok.set(false);
        }

        if (!ok.get()) return;

        try {
            if (processCallback != null) processCallback.process(dir.getAbsolutePath());
            ok.set(dir.delete());
        } catch (Exception ex) {
            ok.set(false);
        }

    }

}
