/*
 * Stores objects as JSON text in files of one directory, which construction creates when absent,
 * while subclasses supply the Gson used both ways. Loading and saving each catch every exception
 * and log it. A failed load therefore shows only as null, and a failed save only in the log.
 */
package com.obnenor.gandalf.utils

import com.obnenor.gandalf.utils.extensions.parseJson
import com.google.gson.Gson
import java.io.File

abstract class JsonFileStore(directoryPath: String) {

    protected val directory: File

    abstract val gson: Gson

    init {
        directory = File(directoryPath)
        if (!directory.exists()) { directory.mkdir() }
    }

    fun <T>loadFromFile(type: Class<T>,fromFile: String): T? {
        try {
            val file = File("${directory.path}/$fromFile")

            if (!file.exists()) {
                Logger.debug(
                    "Can't load data from file ${fromFile}. " +
                    "No such file or directory."
                )
                // A missing file is an expected case: it is logged at debug level and returns
                // null, while read or parse errors log at error level.
                return null
            }

            val jsonString = file.bufferedReader().use { it.readText() }
            return gson.parseJson(jsonString, type)
        } catch (e: Exception) {
            Logger.error(
                "Failed to load data of type: ${type.canonicalName} from file: $fromFile",
                e
            )
            return null
        }
    }

    fun <T>saveToFile(data: T, toFile: String) {
        try {
            val file = File("${directory.path}/$toFile")
            val jsonString = gson.toJson(data)
            // writeText replaces any content the file already had.
            file.writeText(jsonString)
        } catch (e: Exception) {
            Logger.error("Failed to save data to file: $toFile",e)
        }
    }
}
