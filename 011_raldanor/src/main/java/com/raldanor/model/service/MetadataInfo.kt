package com.raldanor.model.service

/**
 * Part of a [ServiceInfo]; no caller reads its members yet.
 */
interface MetadataInfo
