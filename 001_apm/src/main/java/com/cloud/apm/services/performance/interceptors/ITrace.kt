/*
 * A trace contract that adds nothing beyond IAppForeground.
 */
package com.cloud.apm.services.performance.interceptors

import com.cloud.apm.common.IAppForeground

internal interface ITrace : IAppForeground {
}
