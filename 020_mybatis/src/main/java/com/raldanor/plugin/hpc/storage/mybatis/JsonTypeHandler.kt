/*
 * Generic MyBatis type handler that stores an object as a JSON string column and rebuilds it with
 * Gson, using the Class given to the constructor. Subclasses only fix that class.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.google.gson.Gson

import java.sql.CallableStatement
import java.sql.PreparedStatement
import java.sql.ResultSet

import org.apache.ibatis.type.BaseTypeHandler
import org.apache.ibatis.type.JdbcType

/**
 * Provide serialization/deserialization of complex types.
 */
open class JsonTypeHandler<T>(val type: Class<T>) : BaseTypeHandler<T>() {

    /**
     * Each handler instance has its own plain Gson, so the adapters registered in
     * HpcStorageManager.gsonBuilder do not apply here.
     */
    private val gson = Gson()

    override fun setNonNullParameter(ps: PreparedStatement, parameterIndex: Int, parameter: T, jdbcType: JdbcType?) {
        ps.setString(parameterIndex, gson.toJson(parameter))
    }

    override fun getNullableResult(rs: ResultSet, columnName: String?): T {
        val string = rs.getString(columnName)
        return fromJson(string)
    }

    override fun getNullableResult(rs: ResultSet, columnIndex: Int): T {
        val string = rs.getString(columnIndex)
        return fromJson(string)
    }

    override fun getNullableResult(cs: CallableStatement, columnIndex: Int): T {
        val string = cs.getString(columnIndex)
        return fromJson(string)
    }

    /**
     * Uses the raw Class, so generic arguments are lost: a List column comes back with Gson's
     * default element types, for example numbers as Double.
     */
    private fun fromJson(json: String): T =
            gson.fromJson(json, type)

}
