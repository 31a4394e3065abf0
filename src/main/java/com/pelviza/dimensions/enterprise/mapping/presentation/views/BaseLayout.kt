package com.pelviza.dimensions.enterprise.mapping.presentation.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.pelviza.dimensions.enterprise.mapping.utils.getDrawableResId
import com.pelviza.dimensions.enterprise.mapping.utils.getLayoutId
import com.pelviza.dimensions.enterprise.mapping.utils.getStringId
import com.pelviza.dimensions.enterprise.mapping.utils.getViewId

/**
 * A LinearLayout that inflates the layout of the given name into itself. Views, strings and
 * drawables are looked up by resource name.
 */
open class BaseLayout(
    context: Context,
    layoutName: String,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(context.getLayoutId(layoutName), this, true)
    }

    /**
     * The view is looked up by its id name on first access, then cached.
     */
    fun <T : View> bindView(idName: String): Lazy<T> = lazy {
        findViewById<T>(context.getViewId(idName))!!
    }

    /**
     * The receiver is the name of the string resource, formatted with the given arguments.
     */
    fun String.getString(vararg args: Any): String = context.getString(context.getStringId(this), *args)

    fun getDrawableResource(name: String): Int = context.getDrawableResId(name)
}
