/*
 * Sorts backup items by name in reverse, so "b.zip" comes before "a.zip".
 */
package com.meldeza.pf.utils.backup

import rx.functions.Func2

internal object BackupItemNameComparator : Func2<BackupHelper.BackupItem, BackupHelper.BackupItem, Int> {
    override fun call(file1: BackupHelper.BackupItem, file2: BackupHelper.BackupItem): Int {
        return -file1.name.compareTo(file2.name)
    }

}
