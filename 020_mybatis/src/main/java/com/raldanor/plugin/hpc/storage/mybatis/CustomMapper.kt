/*
 * Mapper type bound to the custom database system; it adds no statements.
 */
package com.raldanor.plugin.hpc.storage.mybatis

interface CustomMapper : HpcStorageMapper
