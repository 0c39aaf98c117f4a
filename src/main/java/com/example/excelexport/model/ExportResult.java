/*
 * Immutable result of an export call, returned as JSON; clients fetch the file with a GET on the
 * relative downloadUrl and read fileName and fileSize alongside it.
 */
package com.example.excelexport.model;

/**
 * 导出结果（含下载链接）
 */
public class ExportResult {

    /** 下载链接（相对URL） */
    private final String downloadUrl;

    /** 文件名 */
    private final String fileName;

    /** 文件大小（字节） */
    private final long fileSize;

    public ExportResult(String downloadUrl, String fileName, long fileSize) {
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }
}
