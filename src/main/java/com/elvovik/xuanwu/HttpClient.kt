/*
 * Transport the event tasks call on the executor thread to deliver each event.
 */
package com.elvovik.xuanwu

interface HttpClient {

    fun send(reportUrl: String?, referer: String?, params: HashMap<String, String>)

}
