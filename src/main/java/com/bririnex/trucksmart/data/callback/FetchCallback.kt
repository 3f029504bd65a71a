/*
 * Reports a fetch outcome: typed data on success, or an exception on failure.
 */
package com.bririnex.trucksmart.data.callback

interface FetchCallback<T> {
    fun success(data: T)
    fun failure(error: Exception)
}
