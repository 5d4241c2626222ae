/*
 * MyBatis type handler that writes Boolean parameters as strings and cannot read them back.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import java.sql.CallableStatement
import java.sql.PreparedStatement
import java.sql.ResultSet

import org.apache.ibatis.type.BaseTypeHandler
import org.apache.ibatis.type.JdbcType

/**
 * Provide serialization from Booleans to Strings.
 */
open class BooleanToStringTypeHandler(val type: Class<Boolean>) : BaseTypeHandler<Boolean>() {

    /**
     * Stores the value as its toString text, so true becomes "true" and false becomes "false".
     */
    override fun setNonNullParameter(ps: PreparedStatement, parameterIndex: Int, parameter: Boolean, jdbcType: JdbcType?) {
        ps.setString(parameterIndex, parameter.toString())
    }

    /**
     * Reading is not supported: this getter and both others throw UnsupportedOperationException,
     * so the handler suits statement parameters only, not result columns.
     */
    override fun getNullableResult(rs: ResultSet, columnName: String?): Boolean {
        throw UnsupportedOperationException()
    }

    override fun getNullableResult(rs: ResultSet, columnIndex: Int): Boolean {
        throw UnsupportedOperationException()

    }

    override fun getNullableResult(cs: CallableStatement, columnIndex: Int): Boolean {
        throw UnsupportedOperationException()
    }
}
