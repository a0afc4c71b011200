/*
 * Turns one server record into a BackupItem and stores the record's URL in driveId, which restore
 * later downloads.
 */
package com.meldeza.pf.utils.backup

import rx.functions.Func1

internal object UserDataToBackupItemFunc : Func1<UserDataResponse, BackupHelper.BackupItem> {
    override fun call(userData: UserDataResponse): BackupHelper.BackupItem {
        return BackupHelper.BackupItem(name = userData.fileName, size = userData.size, driveId = userData.url)
    }

}
