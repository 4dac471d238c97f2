/*
 * Stores one download as a row of the xUtils DownloadTask table. The row holds the source URL, the
 * file name and where it is saved, progress against the total length, the resume and rename flags,
 * and the package, icon, name, md5 and version of the item being fetched. Identity rests on the id
 * column alone, so equals and hashCode let a task be found in collections by its id whatever its
 * other fields currently hold.
 */
package com.ralnoro.iwawa.iwawagames.download;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.File;

@Table(name = "DownloadTask")
public class DownloadTask {

    /**
     * Primary key of the row, exposed through getId and setId; the only field that equals and
     * hashCode read.
     */
    @Column(name = "id", isId = true)
    private long taskId;
    @Column(name = "state")
    private DownloadState state;
    @Column(name = "downloadUrl")
    private String downloadUrl;
    @Column(name = "fileName")
    private String fileName;
    @Column(name = "fileSavePath")
    private String fileSavePath;
    /**
     * Amount downloaded so far, read against fileLength in the same unit: 512 of 2048 means a
     * quarter is done.
     */
    @Column(name = "progress")
    private long progress;
    @Column(name = "fileLength")
    private long fileLength;
    @Column(name = "autoResume")
    private boolean autoResume;
    @Column(name = "autoRename")
    private boolean autoRename;
    @Column(name = "packageName")
    private String packageName;
    @Column(name = "iconUrl")
    private String iconUrl;
    @Column(name = "name")
    private String name;
    @Column(name = "md5")
    private String md5;
    @Column(name = "versionName")
    private String versionName;
    @Column(name = "versionCode")
    private int versionCode;

    private BaseDownloadCallback<File> downloadCallback;

    public long getId() {
        return taskId;
    }

    public void setId(long id) {
        this.taskId = id;
    }

    public BaseDownloadCallback<File> getDownloadCallback() {
        return downloadCallback;
    }

    public void setDownloadCallback(BaseDownloadCallback<File> downloadCallback) {
        this.downloadCallback = downloadCallback;
    }

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * Two tasks are equal when their ids match, even if their state, progress or URLs differ; null
     * or any non-DownloadTask fails the instanceof test and gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof DownloadTask) {
            DownloadTask downloadTask = (DownloadTask) obj;
            return taskId == downloadTask.taskId;
        }
        return false;
    }

    /**
     * Folds the 64-bit id into 32 bits the way Long.hashCode does. Because >>> binds tighter than
     * ^, the high word is XORed into the low word: id 0x100000002 gives 2 ^ 1 = 3. Equal ids
     * always give equal hashes, which keeps this consistent with equals.
     */
    @Override
    public int hashCode() {
        return (int) (taskId ^ taskId >>> 32);
    }
}
