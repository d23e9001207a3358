/*
 * Keeps the list of circular geofences as one JSON array in a fixed file under the app's internal
 * files directory. saveGeofences serializes each geofence with toJson and replaces the whole file,
 * and getGeofences reads it back through CircularGeofence.fromJson. Both methods catch and log
 * their own exceptions instead of throwing.
 */
package com.minevel.aiqua.geofence

import android.content.Context
import com.minevel.aiqua.geofence.model.CircularGeofence
import com.minevel.common.MinevelLogger
import java.io.File
import org.json.JSONArray
import org.json.JSONException

/**
 * Responsible for storing and retrieving JSON data
 */
internal class GeofenceStorage(private val context: Context) :GeofenceStore {

    private val fileName = "minevel_geofences.json"

    /**
     * Returns null when the file does not exist, cannot be read or parsed as an array, or when
     * fromJson throws anything other than JSONException. A bad entry on its own is skipped: an
     * array of three where the second item is not an object yields a list of two.
     */
    override fun getGeofences(): List<CircularGeofence>? {
        try{
            MinevelLogger.Loggers.d("Start loading geofences")
            val file = File(context.filesDir, fileName)
            if(file.exists()){
                val geofencesList = ArrayList<CircularGeofence>()
                val jsonString = file.readText()
                val jsonArray = JSONArray(jsonString)
                val length = jsonArray.length()
                for( i in 0 until length){
                    try{
                        val jsonObject = jsonArray.getJSONObject(i)
                        val geofence = CircularGeofence.fromJson(jsonObject)
                        geofencesList.add(geofence)
                    }catch (e: JSONException){
                        MinevelLogger.Loggers.e("An exception occurred converting string to geofence")
                    }
                }
                MinevelLogger.Loggers.d("Finish loading geofences: ${geofencesList.size}")
                return geofencesList
            }
        }
        catch (e:Exception){
            MinevelLogger.Loggers.e(e, "An exception occurred while loading geofencing data")
        }
        return null
    }

    /**
     * An empty list writes an empty array, which later loads as an empty list rather than null.
     */
    override fun saveGeofences(geofences: List<CircularGeofence>){
        try{
            val jsonArray = JSONArray()
            for(geofence in geofences){
                jsonArray.put(geofence.toJson())
            }
            val file = File(context.filesDir, fileName)
            file.writeText(jsonArray.toString())
            MinevelLogger.Loggers.d("Geofence data have been stored")
        }
        catch (e:Exception){
            MinevelLogger.Loggers.e(e, "An exception occurred while saving geofencing data")
        }
    }
}
