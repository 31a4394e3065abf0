package com.pelviza.dimensions.enterprise.data

/**
 * The interface to managing data in the local database.<br></br>
 */
interface IDatabaseMgr {
  fun setGlobalProperty(key: String, value: String)
  fun getGlobalProperty(key: String): String
  fun deleteGlobalProperty(key: String)
  fun setDeviceProperty(key: String, value: String)
  fun getDeviceProperty(key: String): String
  fun deleteDeviceProperty(key: String)
}
