/*
 * Stores and restores app data backups as zip files in a Drive folder named "Personal finance",
 * through the Drive v3 client wrapped in RxJava types that run on the io scheduler. Listing finds
 * the first folder with that name, emits its children and fetches full metadata for each one
 * before mapping it to a BackupItem. backup finds or creates the folder, zips the APP_PATH files
 * into a temp file and uploads it under a timestamp name. restore downloads an archive, unpacks it
 * into a zipTmp folder and only then replaces the files in APP_PATH. No Drive call is made until
 * the returned Observable or Single is subscribed.
 */
package com.meldeza.pf.utils.backup;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.meldeza.common.util.FileUtils;
import com.meldeza.pf.App;
import com.meldeza.pf.SystemParameters;
import com.meldeza.pf.utils.ZipManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;

import rx.Observable;
import rx.Single;
import rx.schedulers.Schedulers;

public class GoogleDriveBackupHelper implements BackupHelper {

    private static final String TAG = "DriveBackupHelper";
    private final Drive mDriveService;
    /**
     * MIME type Drive gives to folders; used both to query for the backup folder and to create it.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";

    public GoogleDriveBackupHelper(Drive driveService) {
        this.mDriveService = driveService;
    }

    private Observable<File> getFilesFromGoogleDrive() {
        // Runs both Drive queries synchronously inside the subscription. If no matching folder
        // exists, it completes without emitting, and an IOException from either query ends the
        // stream with onError.
        return Observable.<File>unsafeCreate(subscriber -> {
            try {
                FileList filesList = mDriveService.files()
                        .list()
                        .setSpaces("drive")
                        .setQ(String.format("mimeType = '%s' and name='%s'",
                                FOLDER,
                                "Personal finance")
                        )
                        .setFields("files(id, name)")
                        .execute();
                if (filesList.getFiles().size() > 0) {
                    // When several folders share the name, only the first one the query returns is
                    // used.
                    com.google.api.services.drive.model.File folder = filesList.getFiles().get(0);
                    FileList result = mDriveService.files().list().setSpaces("drive")
                            .setQ(String.format("'%s' in parents", folder.getId()))
                            .execute();
                    for (File file : result.getFiles()) {
                        subscriber.onNext(file);
                    }
                }
                subscriber.onCompleted();
            } catch (IOException e) {
                subscriber.onError(e);
            }
        }).flatMapSingle(file -> getFileWithInfo(file.getId()))
                .subscribeOn(Schedulers.io());
    }

    private Single<File> getFileWithInfo(String fileId) {
        return Single.<File>create(subscriber -> {
            try {
                File file = mDriveService.files().get(fileId)
                        .setFields("id,name,parents,size,mimeType,description")
                        .execute();
                subscriber.onSuccess(file);
            } catch (IOException e) {
                subscriber.onError(e);
            }
        }).subscribeOn(Schedulers.io());
    }

    @Nonnull
    @Override
    public Observable<BackupItem> getFiles() {
        return getFilesFromGoogleDrive()
                .map(file -> new BackupItem(file.getName(), file.getSize(), file.getId(), file.getDescription()))
                .sorted((a, b) -> -a.getName().compareTo(b.getName()))
                .subscribeOn(Schedulers.io());
    }

    @Nonnull
    @Override
    public Single<Boolean> backup(boolean isAutoCreated) {
        // Single.just moves the Drive calls into the map step, so they run on the io scheduler at
        // subscription, and an IOException reaches the subscriber as a RuntimeException error.
        return Single.just(isAutoCreated)
                .map(autoCreated -> {
                    try {
                        FileList filesList = mDriveService.files()
                                .list()
                                .setSpaces("drive")
                                .setQ(String.format("mimeType = '%s' and name='%s'",
                                        FOLDER,
                                        "Personal finance")
                                )
                                .setFields("files(id, name)")
                                .execute();
                        String folderId;
                        // Creates the folder only when the query finds no match; otherwise it
                        // reuses the id of the first match, the same folder
                        // getFilesFromGoogleDrive lists.
                        if (filesList.getFiles().size() == 0) {
                            File folder = new File();
                            folder.setName("Personal finance");
                            folder.setMimeType(FOLDER);

                            folder = mDriveService.files().create(folder)
                                    .setFields("id")
                                    .execute();
                            folderId = folder.getId();
                        } else {
                            folderId = filesList.getFiles().get(0).getId();
                        }

                        App.ThreadLog(TAG, "Prepare to create zip archive");
                        String fPath = SystemParameters.get().getString("APP_PATH");
                        // Year-first pattern with dots instead of colons, so names sort by
                        // creation time and contain no ":".
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
                        Date now = new Date();
                        File fileMetadata = new File();
                        fileMetadata.setName(sdf.format(now) + ".zip");
                        fileMetadata.setParents(Collections.singletonList(folderId));
                        // Marks automatic backups with "autocreated" and manual ones with an empty
                        // description; getFiles passes this on through BackupItem.
                        fileMetadata.setDescription(autoCreated ? "autocreated" : "");

                        // Every backup reuses the same temp name, and createNewFile leaves an
                        // existing file in place; the FileOutputStream handed to toZipSync
                        // truncates it.
                        java.io.File temp = new java.io.File(SystemParameters.get().getString("TEMP_FOLDER"), "archive.out.tmp");
                        temp.deleteOnExit();
                        temp.createNewFile();
                        // toZipSync archives only regular files directly under APP_PATH, so the
                        // zipTmp folder that restore uses is not included.
                        ZipManager.toZipSync(fPath, new FileOutputStream(temp));
                        FileContent mediaContent = new FileContent("application/zip", temp);
                        mDriveService.files().create(fileMetadata, mediaContent).execute();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    return true;
                })
                .subscribeOn(Schedulers.io());
    }

    @Nonnull
    @Override
    public Single<Boolean> delete(@Nonnull BackupItem item) {
        return Single.<Boolean>create(subscriber -> {
            try {
                mDriveService.files().delete(item.getDriveId()).execute();
                subscriber.onSuccess(true);
            } catch (IOException e) {
                subscriber.onError(e);
            }
        })
                .subscribeOn(Schedulers.io());
    }

    @Nonnull
    @Override
    public Single<Boolean> restore(@Nonnull BackupItem backupItem) {
        return Single.just(backupItem.getDriveId())
                .map(fileId -> {
                    try {
                        String sAppPath = SystemParameters.get().getString("APP_PATH");
                        App.ThreadLog("restoreFromArchiveDo: " + sAppPath);
                        java.io.File appDir = new java.io.File(sAppPath);
                        java.io.File tmpDir = new java.io.File(sAppPath + "/" + "zipTmp");
                        if (!tmpDir.exists()) {
                            // mkdir creates only the last folder level, so it relies on APP_PATH
                            // already existing.
                            tmpDir.mkdir();
                        }
                        // Empties the staging folder so files left by an earlier restore are not
                        // copied into the app folder.
                        for (java.io.File tmpFile : tmpDir.listFiles()) {
                            tmpFile.delete();
                        }
                        java.io.File file2 = new java.io.File(SystemParameters.get().getString("TEMP_FOLDER"), "archive.in.tmp");
                        file2.deleteOnExit();
                        file2.createNewFile();
                        try (OutputStream outputStream = new FileOutputStream(file2)) {
                            // Downloads the file's content rather than its metadata into the temp
                            // file; try-with-resources closes the stream again after the explicit
                            // close.
                            mDriveService.files().get(fileId)
                                    .executeMediaAndDownloadTo(outputStream);
                            outputStream.flush();
                            outputStream.close();
                        }
                        try (InputStream inputStream = new FileInputStream(file2)) {

                            // Extraction happens before any app file is deleted, so a failed
                            // download or a corrupt archive throws while the current data is still
                            // in place.
                            ZipManager.unZipSync(tmpDir.getPath(), new BufferedInputStream(inputStream));
                        }
                        // Deletes each entry of the app folder, then copies every extracted file
                        // back under its own name.
                        for (java.io.File appFile : appDir.listFiles()) {
                            appFile.delete();
                        }
                        for (java.io.File tmpFile: tmpDir.listFiles()) {
                            App.ThreadLog("tmpDir file: " + tmpFile.getName());
                            FileUtils.copyFile(tmpFile, new java.io.File(appDir + "/" + tmpFile.getName()));
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return true;
                })
                .subscribeOn(Schedulers.io());
    }
}
