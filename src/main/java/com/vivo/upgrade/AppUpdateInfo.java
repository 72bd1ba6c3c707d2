/*
 * Holds the fields of one update reply as AppUpdateJsonParser fills them, with download data for a
 * full package and for a patch. Any field the parser never reaches keeps its default of -1, 0 or
 * null.
 */
package com.vivo.upgrade;

/**
 * Bean of data which is for parsing json
 */
class AppUpdateInfo {
    public int stat = -1;
    public int size = -1;
    public String version = null;
    public int vercode = 0;
    public String msg = null;
    public String md5 = null;
    public String addTime = null;
    public String description = null;
    public String durl = null;
    public String filename = null;
    public int level = -1;
    public String lowMd5 = null;
    public int mode = -1;

    public String patchFilename = null;
    public String patchMd5 = null;
    public int patchSize = -1;
    public String patchUrl = null;

    public int logswitch = -1;
    public String sendTitle;
    public String sendContent;
}
