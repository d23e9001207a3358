/*
 * Parameterless marker annotation that can be placed only on fields.
 */
package com.minevel.common.json

@Target(AnnotationTarget.FIELD)
annotation class JsonExclude
