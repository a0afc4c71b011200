/*
 * Backs up and restores the app folder against a remote HTTP service, keyed by the user's login.
 * The constructor builds one Api with Gson and Rx adapters, and each public method returns a lazy
 * stream that runs on the io scheduler once subscribed. A backup zips the folder and uploads it
 * under a timestamp name. A listing turns server records into items sorted by name. A restore
 * downloads an item's URL, unpacks it into a staging folder, clears the app folder and copies the
 * staged files in.
 */
package com.meldeza.pf.utils.backup

import com.google.gson.GsonBuilder
import com.meldeza.pf.App
import com.meldeza.pf.BuildSettings
import com.meldeza.pf.SystemParameters
import com.meldeza.pf.utils.ZipManager
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.Single
import rx.schedulers.Schedulers

class RemoteBackupHelper(private val userId: String) : BackupHelper {
    private val api: Api

    init {

        val gson = GsonBuilder()
                .setLenient()
                .create()

        val httpLoggingInterceptor = HttpLoggingInterceptor()
        // At NONE the interceptor stays in the chain but logs nothing.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE)

        val client = OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(BasicAuthInterceptor("admin", "<password>"))
                .build()

        val retrofit = Retrofit.Builder()
                .baseUrl(BuildSettings.BACKUP_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .build()

        api = retrofit.create(Api::class.java)
    }


    /**
     * sorted collects every item before emitting any, so nothing arrives until the whole list has
     * been received.
     */
    override fun getFiles(): Observable<BackupHelper.BackupItem> {
        return api.getUserData(userId)
                .flatMapObservable(UserDataToObservableFunc)
                .map(UserDataToBackupItemFunc)
                .sorted(BackupItemNameComparator)
                .subscribeOn(Schedulers.io())

    }

    /**
     * Because subscribeOn covers the whole chain, the zipping step runs on an io thread as well,
     * not on the subscriber's thread.
     */
    override fun backup(autoCreated: Boolean): Single<Boolean> {
        return Single.just(autoCreated)
                .map(CreateBackupZipFunc)
                .flatMap { f ->
                    /**zip archive of root App folder is ready for upload*/
                    val user = RequestBody.create(MediaType.parse("text/plain"), userId)
                    // Dots replace colons in the time, so a backup made at 14:05:09 is named
                    // "yyyy-MM-dd 14.05.09.zip" with the real date. The file part itself still
                    // carries the temp file's own name.
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault())
                    val dateString = simpleDateFormat.format(Date()) + ".zip"
                    val name = RequestBody.create(MediaType.parse("text/plain"), dateString)
                    val requestFile = RequestBody.create(MediaType.parse("application/zip"), f)
                    val body = MultipartBody.Part.createFormData("file", f.name, requestFile)

                    api.uploadArchive(user, name, body)
                }
                .map(UploadSuccessFunc)
                .subscribeOn(Schedulers.io())
    }

    /**
     * The name must match the fileName the server listed for this login.
     */
    override fun delete(item: BackupHelper.BackupItem): Single<Boolean> {
        return Single.just(item.name)
                .flatMap{name -> api.deleteArchive(userId, name)}
                .map(DeleteSuccessFunc)
                .subscribeOn(Schedulers.io())

    }

    /**
     * driveId holds the download URL. The download and unzip both finish before the root folder is
     * cleared, so if either throws, the old files are left untouched.
     */
    override fun restore(item: BackupHelper.BackupItem): Single<Boolean> {
        return Single.just(item.driveId)
                .map { url ->
                    val appPath = SystemParameters.get().getString("APP_PATH")
                    App.ThreadLog("restoreFromArchiveDo: $appPath")
                    val rootFolder = File(appPath)
                    val zipTmpDir = File(SystemParameters.get().getString("APP_DATA"), "zipTmp")
                    if (!zipTmpDir.exists()) zipTmpDir.mkdir()
                    // Clears leftovers from an earlier restore so that only entries from this
                    // archive get copied.
                    zipTmpDir.deleteFiles()
                    val tmpFile = File(SystemParameters.get().getString("TEMP_FOLDER"), "archive.in.tmp")
                    tmpFile.deleteOnExit()
                    tmpFile.createNewFile()
                    downloadFile(url, tmpFile)
                    ZipManager.unZipSync(zipTmpDir.path, tmpFile.inputStream())
                    /** zipTmp folder contains files unpacked from the archive--------------------------*/
                    rootFolder.deleteFiles()// first delete all old files from the root folder
                    /** root folder is empty--------------------------*/
                    zipTmpDir.listFiles().forEach { f ->
                        App.ThreadLog("tmpDir file: " + f.name)
                        // With overwrite set to true, an entry left in the root folder is replaced
                        // by the staged copy.
                        f.copyRecursively(File(rootFolder, f.name), true)
                    }

                    true
                }
                .subscribeOn(Schedulers.io())
    }

    /**
     * Blocks the calling thread, which in restore is the io scheduler. A non-success status throws
     * and fails the restore Single. A missing body writes nothing.
     */
    private fun downloadFile(fromUrl: String, toFile: File) {
        val response = api.downlload(fromUrl).execute()
        if (response.isSuccessful) {
            response
                    .body()
                    ?.byteStream()
                    ?.use { input ->
                        FileOutputStream(toFile).use { output ->
                            val buffer = ByteArray(1024)
                            var len = 0
                            // read returns -1 at end of stream, which ends the loop. Until then
                            // the data is copied in chunks of up to 1024 bytes.
                            while (input.read(buffer).also { len = it } > 0) {
                                output.write(buffer, 0, len)
                            }
                            output.flush()
                        }
                    }
        } else {
            throw RuntimeException("Can't download file from server")
        }
    }

}

/**
 * Deletes only the direct entries of a directory. It does nothing for a non-directory or when the
 * listing is null.
 */
internal fun File.deleteFiles() {
    if (this.isDirectory) {
        this.listFiles()?.forEach { f ->
            f.delete()
        }
    }
}
