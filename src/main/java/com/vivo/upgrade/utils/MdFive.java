package com.vivo.upgrade.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MdFive {

    /**
     * Whether the file's MD5 is md5, given in lower-case hex; with ignoreCase the hex may be of
     * either case. False for a missing md5 or an unreadable file.
     */
    public static boolean checkMdFive(String md5, File file, boolean ignoreCase) {
        if (md5 == null || file == null || !file.isFile()) {
            return false;
        }
        try {
            String fileMd5 = getFileMd5(file);
            return ignoreCase ? md5.equalsIgnoreCase(fileMd5) : md5.equals(fileMd5);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String getFileMd5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                digest.update(buf, 0, len);
            }
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
