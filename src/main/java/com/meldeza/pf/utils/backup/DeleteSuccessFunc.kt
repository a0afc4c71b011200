/*
 * Maps any parsed delete reply to true; failed requests reach subscribers as errors.
 */
package com.meldeza.pf.utils.backup

import rx.functions.Func1

internal object DeleteSuccessFunc : Func1<DeleteResponse, Boolean> {
    override fun call(result: DeleteResponse): Boolean {
        return true
    }

}
