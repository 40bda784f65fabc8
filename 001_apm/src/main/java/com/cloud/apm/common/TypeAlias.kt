/*
 * Shorthand function types: a value consumer and a receiver-scoped iteration callback.
 */
package com.cloud.apm.common

typealias Consumer<T> = (T) -> Unit

typealias SafeIteration<T, E> = T.(E) -> Unit
