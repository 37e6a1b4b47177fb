/*
 * Version fields that hold defaults until App.onCreate fills them from the package info.
 */
package org.evlevio.app

object BuildInfo {
    var versionName: String = "1.0.0"
    var versionCode: Long = 1L
}
