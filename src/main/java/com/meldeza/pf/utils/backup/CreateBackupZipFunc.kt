/*
 * Zips the whole app folder into a fixed temporary file and returns that file for upload. The
 * boolean input is not read.
 */
package com.meldeza.pf.utils.backup

import com.meldeza.pf.SystemParameters
import com.meldeza.pf.utils.ZipManager
import java.io.File
import java.io.FileOutputStream
import rx.functions.Func1

internal object CreateBackupZipFunc : Func1<Boolean, File> {
    override fun call(autoCreated: Boolean): File {
        val appPath = SystemParameters.get().getString("APP_PATH")
        val tmpFile = File(SystemParameters.get().getString("TEMP_FOLDER"), "archive.out.tmp")
        tmpFile.deleteOnExit()
        // The name is fixed, so every backup reuses this one file.
        tmpFile.createNewFile()
        ZipManager.toZipSync(appPath, FileOutputStream(tmpFile))
        return tmpFile
    }
}
