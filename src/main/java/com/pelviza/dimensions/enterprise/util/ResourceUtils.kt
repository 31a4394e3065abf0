/*
 * Looks up app resources by name: each getter turns the name into an ID through getResourceId,
 * which searches the context's own package under the enum's type string, and then reads the
 * resource. getStringResource catches any failure and returns the default, while the other getters
 * let exceptions through.
 */
package com.pelviza.dimensions.enterprise.util

import android.content.Context

open class ResourceUtils {

    open fun getResourceId(context: Context, resourceName: String, type: ResourceType) : Int{
        // getIdentifier returns 0 when no resource matches, so the getters below then fail when
        // they read ID 0.
        return context.resources.getIdentifier(resourceName, type.getType(), context.packageName)
    }

    open fun getStringResource(context: Context, resourceName: String, defaultValue: String = "", vararg formatArgs: String?): String{
        return try {
            val resourceId = getResourceId(context, resourceName, ResourceType.STRING)
            // With no formatArgs the plain getString is used, so a string containing % signs comes
            // back as is instead of being formatted.
            if (formatArgs.isEmpty()) context.resources.getString(resourceId)
            else context.resources.getString(resourceId, *formatArgs)
        }
        catch (e: Exception) {
            defaultValue
        }
    }

    open fun getStringResourceOrException(context: Context, resourceName: String, vararg formatArgs: String?): String{
        val resourceId = getResourceId(context,resourceName, ResourceType.STRING)
        return if (formatArgs.isEmpty()) context.resources.getString(resourceId)
        else context.resources.getString(resourceId, *formatArgs)
    }

    open fun getStringArrayResource(context: Context, resourceName: String):Array<String>{
        val resourceId = getResourceId(context,resourceName, ResourceType.ARRAY)
        return context.resources.getStringArray(resourceId)
    }

    enum class ResourceType(private val type: String) {
        STRING("string"),
        DRAWABLE("drawable"),
        COLOR("color"),
        STYLE("style"),
        LAYOUT("layout"),
        ARRAY("array");

        fun getType(): String {
            return this.type
        }
    }
}
