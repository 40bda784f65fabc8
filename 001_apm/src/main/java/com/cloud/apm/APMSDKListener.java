package com.cloud.apm;

/**
 * APM配置更新监听器
 */
public interface APMSDKListener {

    /**
     * 配置更新回调
     */
     void onConfigUpdated(UserConfig config);
}
