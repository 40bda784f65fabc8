/*
 * Callback receiving a Boolean that tells whether the app is in the foreground.
 */
package com.cloud.apm.common

/**
 * 状态回调接口
 */

interface IAppForeground {

    fun onForeground(isForeground: Boolean)
}
