package com.cloud.apm.commonService.recod

interface IRecorderListener {
    /**
     * Invoked when a record is intercepted.
     *
     * [type]: The type of the record as a [String].
     * [item]: The content of the record as a [Any].
     * [policy]: Record  completion strategy as [RecordPolicy].
     */
    fun onDetectRecord(type: String, item: Any, policy: RecordPolicy = RecordPolicy.AsyncRecord)
}
