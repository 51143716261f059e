/*
 * Extracts a ZIP archive on a background thread and reports progress, completion and errors to the
 * script side as JsbBridge events. unzipWithProgress checks that the file is readable and that
 * zip4j accepts it, wipes and recreates the destination, then calls unzipWithNativeJava. That
 * method reads the archive twice with ZipInputStream, once to count files and sum their sizes and
 * once to write them. Each outcome is sent by fireCallback as a comma-joined message; completion
 * and error messages carry the listener id, but progress messages do not.
 */
package com.cocos.game;

import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.cocos.lib.JsbBridge;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipHelper {

    private static final String TAG = "UnzipHelper";

    /**
     * 使用 java.util.zip 解压
     */
    private static void unzipWithNativeJava(File zipFileObj, File destFolderObj, long listenerId) throws IOException {
        long totalUncompressedSize = 0;
        List<ZipEntry> zipEntries = new ArrayList<>();

        try {
            // 第一次扫描：获取文件列表和总大小信息
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFileObj))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        zipEntries.add(entry);
                        // A size of -1 means the size is unknown and counts as zero, so the
                        // byte-based percentage may run high or, if the total stays 0, may not be
                        // sent at all.
                        totalUncompressedSize += entry.getSize() != -1 ? entry.getSize() : 0;
                    }
                    zis.closeEntry();
                }
            } catch(Exception e){
                Log.d(TAG, "unzipWithNativeJava:ZipInputStreamError: " + e.getMessage());
            }

            int entry_count = zipEntries.size();
            Log.d(TAG, "unzipWithNativeJava: " + totalUncompressedSize + " 字节 (" + entry_count + ")文件个数");
            long totalExtractedBytes = 0;
            int processedFiles = 0;

            // 第二次读取：实际的解压缩操作
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFileObj))) {
                ZipEntry entry;
                byte[] buffer = new byte[1024];
                // The trailing separator stops a sibling such as /data/out2 from passing the
                // prefix test for /data/out.
                String destRootPath = destFolderObj.getCanonicalPath() + File.separator;

                while ((entry = zis.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    File entryDestination = new File(destFolderObj, entryName);

                    // 跳过路径落在目标目录之外的条目
                    if (!entryDestination.getCanonicalPath().startsWith(destRootPath)) {
                        Log.d(TAG, "unzipWithNativeJava: 跳过非法路径: " + entryName);
                        continue;
                    }

                    if (entry.isDirectory()) {
                        entryDestination.mkdirs();
                        continue;
                    } else {
                        // 确保父目录存在
                        File parentDir = entryDestination.getParentFile();
                        // Parent directories are created for each file because an archive need not
                        // contain explicit directory entries.
                        if (!parentDir.exists() && !parentDir.mkdirs()) {
                            throw new IOException("无法创建目录: " + parentDir);
                        }

                        try (FileOutputStream fos = new FileOutputStream(entryDestination)) {
                            int len;
                            // read returns only the current entry's bytes and returns -1 when that
                            // entry ends, so each pass of this loop writes exactly one file.
                            while ((len = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                                totalExtractedBytes += len;

                                // 报告进度
                                if (totalUncompressedSize > 0) {
                                    // Example: 512 bytes extracted out of a 2048-byte total gives
                                    // 25.0.
                                    float progress = (totalExtractedBytes * 100.0f) / totalUncompressedSize;
                                    reportProgress(listenerId, progress);
                                }
                            }
                        }catch(Exception e){
                            Log.d(TAG, "unzipWithNativeJava:ZipInputStreamError2: " + e.getMessage());
                            throw e;
                        }
                    }

                    processedFiles++;
                    // 基于文件数量的进度
                    float fileProgress = (processedFiles * 100.0f) / entry_count;
                    reportProgress(listenerId, fileProgress);

                    zis.closeEntry();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "unzipWithNativeJava:ZipInputStreamError1: " + e.getMessage());
            throw e;
        }
    }

    /**
     * 调用 JavaScript 回调方法
     * @param eventName 事件名称，用于在 JavaScript 中识别调用源
     * @param args 回调参数，以逗号拼接后发送
     */
    private static void fireCallback(String eventName, Object... args) {
        // StringUtils.join renders each argument with toString, so reportSuccess(7, "/x") sends
        // "7,/x".
        String message = StringUtils.join(args,",");
        JsbBridge.sendToScript(eventName, message);
    }

    /**
     * 报告解压完成
     * @param callbackIndex 回调索引
     * @param path 解压目标目录
     */
    private static void reportSuccess(long callbackIndex,String path) {
        fireCallback("_unzipCompleteCallback", callbackIndex, path);
    }

    /**
     * 报告解压错误
     * @param callbackIndex 回调索引
     * @param error 错误信息
     */
    private static void reportError(long callbackIndex,String error) {
        fireCallback("_unzipErrorCallback", callbackIndex, error);
    }

    /**
     * 报告解压进度（只发送进度值）
     * @param callbackIndex 回调索引
     * @param progress 进度百分比
     */
    private static void reportProgress(long callbackIndex,float progress) {
        // Only the percentage is sent; callbackIndex is not part of the message.
        fireCallback("_unzipProgressCallback", progress);
    }

    /**
     * 递归删除目录
     */
    private static void deleteDirectoryRecursive(File directory) throws IOException {
        // Children are deleted before their directory because delete fails on a non-empty
        // directory; the first failure stops the walk with an IOException.
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDirectoryRecursive(file);
                }
            }
        }
        if (!directory.delete()) {
            throw new IOException("无法删除: " + directory.getAbsolutePath());
        }
    }

    /**
     * 在文件头列表中查找指定文件名的索引，找不到返回 -1
     */
    private static int findFileIndex(List<FileHeader> zipFiles, String filename) {
        // Linear scan with an exact, case-sensitive name match; when names repeat, the first match
        // is returned.
        for (int i = 0; i < zipFiles.size(); i++) {
            if (zipFiles.get(i).getFileName().equals(filename)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 文件大小格式化
     */
    private static String formatFileSize(long size) {
        if (size < 1024) return size + "B";
        // Sizes below 1024 return early, so z is at least 1 and charAt(z - 1) stays in range.
        // Example: 1536 gives z=1 and "1.50KB"; 3000000 gives z=2 and "2.86MB".
        int z = (int) (Math.log(size) / Math.log(1024.0));
        String unit = "KMGTPE".charAt(z - 1) + "B";
        return String.format("%.2f%s", size / Math.pow(1024.0, z), unit);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void deleteDirectoryRecursive(Path path) throws IOException {
        if (Files.exists(path)) {
            // Sorting paths in reverse order puts children before their parents, so each directory
            // is already empty when Files.delete reaches it. The IOException is rethrown unchecked
            // because the forEach lambda cannot throw checked exceptions.
            Files.walk(path)
                    .sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.delete(p);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        }
    }

    /**
     * 在后台线程中解压 ZIP 文件，并通过回调报告结果
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void unzipWithProgress(String zipFilePath, String destFolder, long listenerId) {
        // The method returns immediately; results arrive only through the script callbacks, and
        // exceptions inside the thread are turned into reportError calls.
        new Thread(()-> {
            try {
                File zipFileObj = new File(zipFilePath);
                File destFolderObj = new File(destFolder);

                // 检查源文件是否存在和可读
                if (!zipFileObj.exists() || !zipFileObj.canRead()){
                    reportError(listenerId,"ZIP 文件不存在或不可读: " + zipFileObj.getAbsolutePath());
                    return ;
                }

                long fileSize = zipFileObj.length();
                Log.d(TAG, "ZIP 文件存在，大小: " + fileSize + " 字节 (" + formatFileSize(fileSize) + ")");

                // 验证ZIP文件完整性
                try {
                    // This zip4j handle is used only for the validity check; extraction itself
                    // goes through java.util.zip.
                    ZipFile zipFile = new ZipFile(zipFilePath);
                    if (!zipFile.isValidZipFile()) {
                        reportError(listenerId,"ZIP 文件损坏");
                        return ;
                    }
                } catch (Exception e) {
                    reportError(listenerId,"校验 ZIP 文件失败: " + e.getMessage());
                    return ;
                }

                // 创建目标目录（清理旧文件）
                if (destFolderObj.exists()) {
                    deleteDirectoryRecursive(destFolderObj);
                }
                if (!destFolderObj.mkdirs() || !destFolderObj.canWrite()){
                    reportError(listenerId,"无法创建目标目录: " + destFolderObj.getAbsolutePath());
                    return ;
                }

                // 在 Android 上统一使用纯 Java 解压实现
                unzipWithNativeJava(zipFileObj, destFolderObj, listenerId);
                // Success reports the destination path exactly as the caller passed it, not its
                // canonical form.
                reportSuccess(listenerId, destFolder);
            } catch (Exception e) {
                reportError(listenerId,"解压异常: " + e.getMessage());
            }
        }).start();
    }

}
