/*
 * Maps any parsed upload reply to true; failed requests reach subscribers as errors.
 */
package com.meldeza.pf.utils.backup

import rx.functions.Func1

internal object UploadSuccessFunc : Func1<UploadResponse, Boolean> {
    override fun call(result: UploadResponse): Boolean {
        return true
    }

}
