/*
 * Mapper type for Derby; its type makes createTables choose the derby dialect.
 */
package com.raldanor.plugin.hpc.storage.mybatis

interface DerbyMapper : HpcStorageMapper
