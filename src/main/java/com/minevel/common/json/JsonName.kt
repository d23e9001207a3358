/*
 * Field annotation carrying a name string for that field.
 */
package com.minevel.common.json

@Target(AnnotationTarget.FIELD)
annotation class JsonName(val name: String)
