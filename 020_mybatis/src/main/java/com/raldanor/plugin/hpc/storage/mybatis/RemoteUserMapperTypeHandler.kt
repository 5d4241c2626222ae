/*
 * Stores a RemoteUserMapper in a single string column as JSON: writes go through toJsonString, and
 * reads go through RemoteUserMapper.readFromString. The base class routes only non-null values to
 * setNonNullParameter. Each of the three read paths, by column name, by column index, or from a
 * callable statement, returns null for a NULL column.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper
import java.sql.CallableStatement
import java.sql.PreparedStatement
import java.sql.ResultSet
import org.apache.ibatis.type.BaseTypeHandler
import org.apache.ibatis.type.JdbcType

class RemoteUserMapperTypeHandler: BaseTypeHandler<RemoteUserMapper>() {

    override fun setNonNullParameter(ps: PreparedStatement, i: Int, parameter: RemoteUserMapper, jdbcType: JdbcType?) {
        // The jdbcType argument is ignored; the value is bound as a string whatever column type is
        // declared.
        ps.setString(i, toJson(parameter))
    }

    /**
     * fromJson takes a non-null String, so a NULL column yields null without calling it.
     */
    override fun getNullableResult(rs: ResultSet, columnName: String?): RemoteUserMapper? = rs.getString(columnName)?.let { fromJson(it) }

    override fun getNullableResult(rs: ResultSet, columnIndex: Int): RemoteUserMapper? = rs.getString(columnIndex)?.let { fromJson(it) }

    override fun getNullableResult(cs: CallableStatement, columnIndex: Int): RemoteUserMapper? = cs.getString(columnIndex)?.let { fromJson(it) }

    private fun fromJson(json: String) : RemoteUserMapper {
        return RemoteUserMapper.readFromString(json)
    }

    private fun toJson(obj: RemoteUserMapper) : String {
        return obj.toJsonString()
    }

}
