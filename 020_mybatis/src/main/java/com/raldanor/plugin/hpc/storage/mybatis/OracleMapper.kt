/*
 * Declares an empty subtype of HpcStorageMapper; every method it has comes from the parent
 * interface.
 */
package com.raldanor.plugin.hpc.storage.mybatis

interface OracleMapper : HpcStorageMapper
