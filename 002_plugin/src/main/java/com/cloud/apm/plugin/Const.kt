/*
 * Holds constants shared by the plugin: version and plugin ids, the configuration file name, the
 * internal names and descriptors used for calls into the method helper class, the Activity classes
 * to target, method-id limits, classes to skip and a default block list.
 */
package com.cloud.apm.plugin

object Const {
    const val PLUGIN_NAME = "APMPlugin"
    const val PLUGIN_VERSION_NAME = "2.1.0"
    /**
     * Kept as a string; it is printed next to the version name when the plugin is applied.
     */
    const val PLUGIN_VERSION_CODE = "225"

    const val ANDROID_APP_PLUGIN_NAME = "com.android.application"
    const val ANDROID_LIB_PLUGIN_NAME = "com.android.library"


    /**
     * 组件初始化配置文件
     */
    const val APM_CONFIGURATION_FILE = "apm-sdk-config.json"


    /**
     * 方法辅助类 class 路径
     */
    const val APM_METHOD_ASSISTANT_CLASS = "com/cloud/apm/services/performance/utils/MethodAssistant"

    /**
     * 方法插桩进入方法
     */
    const val APM_METHOD_ASSISTANT_IN_METHOD = "enter"

    /**
     * 方法插桩进入方法 args
     */
    const val APM_METHOD_ASSISTANT_IN_METHOD_DESC = "(I)V"

    /**
     * 方法插桩退出方法
     */
    const val APM_METHOD_ASSISTANT_OUT_METHOD = "exit"

    /**
     * 方法插桩退出方法 args
     */
    const val APM_METHOD_ASSISTANT_OUT_METHOD_DESC = "(I)V"

    /**
     * 方法插桩执行
     */
    const val APM_METHOD_ASSISTANT_WINDOW_FOCUS_METHOD = "at"

    /**
     * Descriptor for a method that takes an Activity and a boolean and returns void.
     */
    const val APM_METHOD_ASSISTANT_WINDOW_FOCUS_METHOD_DESC = "(Landroid/app/Activity;Z)V"


    const val APM_ON_WINDOW_FOCUS_METHOD = "onWindowFocusChanged"
    /**
     * Descriptor of onWindowFocusChanged(boolean) returning void, paired with the name above to
     * match the Activity method.
     */
    const val APM_ON_WINDOW_FOCUS_METHOD_ARGS = "(Z)V"

    /**
     * 插桩 Acitivty
     */
    const val APM_ACTIVITY_CLASS = "android/app/Activity"

    /**
     * 插桩 v7 包下 Acitivty
     */
    const val APM_V7_ACTIVITY_CLASS = "android/support/v7/app/AppCompatActivity"

    /**
     * 插桩 v4 包下 Acitivty
     */
    const val APM_V4_ACTIVITY_CLASS = "android/support/v4/app/FragmentActivity"

    /**
     * 插桩 x 包下 Acitivty
     */
    const val APM_ANDROIDX_ACTIVITY_CLASS = "androidx/appcompat/app/AppCompatActivity"


    /**
     * apk 插桩参数
     */
    const val APM_PROPERTY_ASM_API_KEY = "com.cloud.apm.asmApi"

    /**
     * 最大方法id
     */
    private const val METHOD_ID_MAX = 0xfffff

    /**
     * Reserved id just below the 0xfffff maximum, so its value is 0xffffe.
     */
    const val METHOD_ID_DISPATCH = METHOD_ID_MAX - 1

    /**
     * 自动编注需要忽略的类
     */
    val UN_TRACE_CLASS = arrayOf("R.class", "R\$", "Manifest", "BuildConfig")

    /**
     * 默认配置黑名单
     */
    const val DEFAULT_BLOCK_TRACE = """[package]
-keeppackage android/
-keeppackage androidx/
-keeppackage kotlin/
-keeppackage com/cloud/apm/plugin/
-keeppackage com/cloud/apm/
-keeppackage com/cloud/lts/
"""

    /**
     * Takes a release flag and a variant name as strings, but returns "assembleRelease" for any
     * arguments.
     */
    val getTaskName = { isRelease: String, variantName: String ->
        "assembleRelease"
    }

}
