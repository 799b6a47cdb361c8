package com.instabug.library.networkv2.request;

/**
 * The file part of a multipart upload: its form key, file name, local path and MIME type.
 */
public class FileToUpload {
    private final String fileKey;
    private final String fileName;
    /**
     * The file at this path is read in full when the request is sent, not when this object is
     * built.
     */
    private final String filePath;
    /**
     * This value is sent as the Content-Type header of the file part.
     */
    private final String fileType;

    public FileToUpload(String fileKey, String fileName, String filePath, String fileType) {
        this.fileKey = fileKey;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileType = fileType;
    }

    public String getFileKey() {
        return fileKey;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileType() {
        return fileType;
    }
}
