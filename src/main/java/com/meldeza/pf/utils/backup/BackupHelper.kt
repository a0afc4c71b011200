/*
 * Contract for listing, creating, deleting and restoring backups, each returned as a deferred Rx
 * stream, with BackupItem describing one stored archive.
 */
package com.meldeza.pf.utils.backup

import rx.Observable
import rx.Single

interface BackupHelper {
    fun getFiles(): Observable<BackupItem>
    fun backup(autoCreated: Boolean): Single<Boolean>
    fun delete(item: BackupItem): Single<Boolean>
    fun restore(item: BackupItem): Single<Boolean>

    data class BackupItem(
            val name: String,
            val size: Long,
            val driveId: String,
            val description: String? = null
    )
}
