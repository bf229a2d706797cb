/*
 * Measures and clears the app's cache directories. getCacheSize sums the internal cache dir and,
 * when external storage is mounted, the external one through the recursive getDirSize, then turns
 * the byte count into text with formatSize. clearCache walks the same directories with the
 * recursive deleteDir. All methods are static and keep no state.
 */
package com.veltalia.online.ui.widget;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

public class CacheManager {
    /**
     * 获取指定目录内所有文件大小
     *
     * @param dir File
     * @return dir目录大小
     * @throws Exception 异常
     */
    public static long getDirSize(File dir) throws Exception {
        // Any exception in the loop, such as a null listFiles result for a null or unreadable
        // directory, is printed and the bytes counted so far are returned; nested calls add their
        // partial totals the same way.
        long size = 0;
        try {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    size = size + getDirSize(files[i]);
                } else {
                    size = size + files[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }


    /**
     * 转换文件内大小为指定的格式
     *
     * @param size 字节数
     * @return String
     */
    public static String formatSize(double size) {
        // Each unit is 1024 of the previous one, and the first unit whose value is below 1024 is
        // printed with two decimals rounded half up, e.g. 1536 bytes gives 1.5 KB and "1.50KB";
        // under 1024 bytes gives "0K".
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return "0K";
        }

        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            BigDecimal result = new BigDecimal(Double.toString(kiloByte));
            return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result = new BigDecimal(Double.toString(megaByte));
            return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result = new BigDecimal(Double.toString(gigaByte));
            return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }
        BigDecimal result = new BigDecimal(teraBytes);
        return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }


    /**
     * 获取缓存的大小
     *
     * @param context 上下文
     * @return 缓存的大小
     * @throws Exception 异常
     */
    public static String getCacheSize(Context context) throws Exception {
        String cacheSize;
        long cacheSizeLong = getDirSize(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // getExternalCacheDir can return null; getDirSize then catches the failure and adds 0.
            cacheSizeLong += getDirSize(context.getExternalCacheDir());
        }
        cacheSize = formatSize(cacheSizeLong);
        return cacheSize;
    }

    /**
     * 清理缓存
     *
     * @param context 上下文
     */
    public static void clearCache(Context context) {
        deleteDir(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    /**
     * 使用递归,清除缓存函数<br/>
     *
     * @param dir 文件
     * @return 操作状态
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            //递归删除目录中的子目录下
            for (int i = 0; i < children.length; i++) {
                // Children are deleted depth first and the walk stops at the first one that fails,
                // returning false without deleting the parent.
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        //目录此时为空，可以删除
        return dir != null && dir.delete();
    }
}
