/*
 * Lists the HTTP verbs a Request can use, with GET as its default.
 */
package com.cloud.apm.common.transport

/**
 * @Description: 请求方法
 */
enum class HttpMethodName {
    DELETE,
    GET,
    HEAD,
    OPTIONS,
    PATCH,
    POST,
    PUT
}
