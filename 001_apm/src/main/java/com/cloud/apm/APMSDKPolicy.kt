package com.cloud.apm

import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.log.ErrorLog
import java.util.regex.Pattern

object APMSDKPolicy {

    private const val TAG = "UserConfigPolicy"

    /**
     * Checks the legality of the creation parameters of the UserConfig object.
     * @param userConfig UserConfig object used to check related params.
     * @return True, if UserConfig is legal.
     */
    fun isUserConfigLegal(userConfig: UserConfig?): Boolean {
        return ConfigUtil.isUserConfigLegal(userConfig)
    }

    /**
     * Checks the legality of the uid param of the Agent.
     * @param uid The uid param used to check params.
     * @return The legal uid param.
     */
    fun ensureUidLegal(uid: String): String? {
        return if (ParamsUtil.isUidLegal(uid)) uid else null
    }

    /**
     * Checks the legality of the tag param of the Agent.
     * @param newTag The new tag param used to check params.
     * @param oldTags The previous tag param used to check params.
     * @return The legal tag param.
     */
    fun ensureTagLegal(newTag: String, oldTags: String): String {
        return ParamsUtil.ensureTagLegal(newTag, oldTags)
    }

    /**
     * Checks the legality of the config param of the APMSDK.
     */
    object ConfigUtil {
        const val CACHE_THRESHOLD_MAX = 1000L
        const val CACHE_THRESHOLD_MIN = 30L
        const val SCHEDULED_TIME_MAX = 1800L
        const val SCHEDULED_TIME_MIN = 60L

        /**
         * Generate a default url with UserConfig.
         */
        fun defaultHost(userConfig: UserConfig): String = "https://apm-access.${userConfig.region}.myhuaweicloud.com/"


        /**
         * Checks the legality of the UserConfig object.
         * @param userConfig UserConfig object used to check related params.
         * @return True, if UserConfig is legal.
         */
        fun isUserConfigLegal(userConfig: UserConfig?): Boolean {
            if (userConfig == null) {
                ErrorLog.nullError("userConfig", TAG)
                return false
            }

            // Compares the exact runtime class with that of a freshly built UserConfig, so any
            // subclass is rejected.
            if (userConfig.javaClass != UserConfig.Builder().build().javaClass) {
                ErrorLog.invalidError("userConfig's type ${userConfig.javaClass}", TAG)
                return false
            }

            // If url is empty, region cannot be empty.
            if (userConfig.urlHost.isEmpty() && userConfig.region.isEmpty()) {
                ErrorLog.invalidError("region", TAG)
                return false
            }

            val ensureUrl = ensureUrlLegal(userConfig)
            CommonLog.debug(TAG, "UserConfig's ensureUrl is $ensureUrl")
            if (ensureUrl.isNullOrEmpty()) {
                ErrorLog.invalidError("url", TAG)
                return false
            }
            // realUrlHost is assigned here, before the remaining checks, so it is already set even
            // when one of them fails.
            userConfig.realUrlHost = ensureUrl

            // The checks short-circuit, so only the first failing property is logged.
            return (isConfigPropertyLegal(userConfig.appId, "appId")
                    && isConfigAuthLegal(userConfig.authorization)
                    && isCacheThresholdLegal(userConfig.cacheThreshold)
                    && isScheduledTimeLegal(userConfig.timeInterval)
                    && ParamsUtil.isUidLegal(userConfig.uid)
                    && ParamsUtil.isTagLegal(userConfig.tag))
        }


        private fun ensureUrlLegal(userConfig: UserConfig): String? {
            val urlHost = userConfig.urlHost

            if (urlHost.isEmpty()) {
                CommonLog.debug(TAG, "userConfig's url is empty")
                return defaultHost(userConfig)
            }

            // 支持域名和ipv4两种方式
            val pattern = Pattern.compile("^https?://(www.)?[-a-zA-Z0-9@:%._\\+~#=/]+$")
            // The 128 character limit covers the whole URL, scheme included.
            return if (isHttpUrl(urlHost, pattern) && urlHost.length <= 128) urlHost else null
        }

        private fun isHttpUrl(data: String, pattern: Pattern): Boolean {
            if (!pattern.matcher(data).matches()) {
                ErrorLog.patternMatchError("user config's url", TAG)
                return false
            }
            return true
        }


        /**
         * Checks the legality of the cache threshold param.
         * @param threshold The cache threshold param used to check params.
         * @return True, if the cache threshold is legal.
         */
        private fun isCacheThresholdLegal(threshold: Long): Boolean {
            // Both bounds are inclusive: 30 and 1000 pass, 29 and 1001 fail.
            if (threshold > CACHE_THRESHOLD_MAX || threshold < CACHE_THRESHOLD_MIN) {
                ErrorLog.valueRangeError("CacheThreshold", CACHE_THRESHOLD_MIN, CACHE_THRESHOLD_MAX, TAG)
                return false
            }
            return true
        }

        /**
         * Checks the legality of the scheduled time param.
         * @param threshold The scheduled time param used to check params.
         * @return True, if scheduled time is legal.
         */
        private fun isScheduledTimeLegal(threshold: Long): Boolean {
            // Both bounds are inclusive: 60 and 1800 pass, 59 and 1801 fail.
            if (threshold > SCHEDULED_TIME_MAX || threshold < SCHEDULED_TIME_MIN) {
                ErrorLog.valueRangeError("timeInterval", SCHEDULED_TIME_MIN, SCHEDULED_TIME_MAX, TAG)
                return false
            }
            return true
        }

        /**
         * Checks the legality of APM config value params, like appId and so on.
         * It requires these strings to be not empty and not longer than a max length.
         * @param value Params used to check params.
         * @return True, if these config value params are legal.
         */
        private fun isConfigPropertyLegal(value: String, propertyName: String): Boolean {
            // An empty value and one longer than 32 characters are logged as different errors.
            if (value.isEmpty()) {
                ErrorLog.invalidError("config $propertyName $value", TAG)
                return false
            } else if (value.length > 32) {
                ErrorLog.lengthExceededError("config $propertyName $value", 32, TAG)
                return false
            }
            return true
        }

        /**
         * Checks the legality of APM Authorization param.
         * It requires the string to be not empty and of exactly the required length.
         * @param value Params used to check params.
         * @return True, if these Authorization params are legal.
         */
        private fun isConfigAuthLegal(value: String): Boolean {
            if (value.isEmpty()) {
                ErrorLog.invalidError("config Authorization", TAG)
                return false
            } else if (value.length != 64) {
                ErrorLog.lengthExceededError("config Authorization", 64, TAG)
                return false
            }
            return true
        }
    }


    /**
     * Checks the legality of the uid and tag params of the Agent.
     */
    object ParamsUtil {
        private const val MAX_UID_LENGTH = 128
        private const val MAX_TAG_ITEM_LENGTH = 36
        private const val MAX_TAG_ITEMS_NUMBER = 20

        /**
         * Checks the legality of the uid param of the Agent.
         * @param uid The uid param used to check params.
         * @return True, if meets the requirements.
         */
        fun isUidLegal(uid: String): Boolean {
            // Only the length is checked, so an empty uid passes.
            if (uid.length > MAX_UID_LENGTH) {
                ErrorLog.lengthExceededError("uid $uid", MAX_UID_LENGTH, TAG)
                return false
            }

            return true
        }

        /**
         * Checks the legality of the tag param of the Agent.
         * @param tag The tag param used to check params.
         * @return True, if meets the requirements.
         */
        fun isTagLegal(tag: String): Boolean {

            // This limit applies to one tag item. An empty tag passes.
            if (tag.length > MAX_TAG_ITEM_LENGTH) {
                ErrorLog.lengthExceededError("tag $tag", MAX_TAG_ITEM_LENGTH, TAG)
                return false
            }
            return true
        }

        /**
         * Checks the legality of the tag param of the Agent.
         * @param newTag The new tag param used to check params.
         * @param oldTags The previous tag param used to check params.
         * @return The legal tag param.
         */
        fun ensureTagLegal(newTag: String, oldTags: String): String {
            // An invalid new tag is dropped and the existing tags are returned unchanged.
            if (!isTagLegal(newTag)) return oldTags
            if (oldTags.isEmpty()) return newTag

            // Items are counted by splitting on commas. Duplicates are not detected, so the same
            // tag can be appended more than once.
            val tagsArr = oldTags.split(",")
            // With 19 existing items the new tag is appended, giving 20. With 20 it is refused.
            if (tagsArr.size >= MAX_TAG_ITEMS_NUMBER) {
                ErrorLog.lengthExceededError("tags $oldTags", MAX_TAG_ITEMS_NUMBER, TAG)
                return oldTags
            }
            // An empty newTag still gets appended, so "a" becomes "a,".
            return "$oldTags,$newTag"
        }
    }
}
