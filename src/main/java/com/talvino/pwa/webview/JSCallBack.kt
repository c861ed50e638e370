/*
 * Declares three callbacks, each taking no arguments and returning nothing, for an implementing
 * class to supply.
 */
package com.talvino.pwa.webview

interface JSCallBack {
    fun hideNavBar()
    fun showSettingsScreen()
    fun printCreditReport()
}
