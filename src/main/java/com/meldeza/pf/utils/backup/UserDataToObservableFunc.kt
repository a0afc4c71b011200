/*
 * Flattens the server's list of archive records into a stream of single records; an empty list
 * completes with no items.
 */
package com.meldeza.pf.utils.backup

import rx.Observable
import rx.functions.Func1

internal object UserDataToObservableFunc : Func1<List<UserDataResponse>, Observable<out UserDataResponse>> {
    override fun call(files: List<UserDataResponse>): Observable<out UserDataResponse> {
        return Observable.from(files)
    }

}
