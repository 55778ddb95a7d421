/*
 * Shows a file or folder in a tree row, with an icon, a name and a formatted size. Setting node
 * requires a PathNode. A directory gets the tinted folder icon and its size is hidden. A file gets
 * an icon chosen by its extension. For image-like extensions a placeholder SVG is set first, then
 * Glide loads the node itself into the same ImageView. The label setter changes the text and, for
 * "..", also gives the row the folder appearance. Every branch clears any pending Glide request on
 * the icon first, so a load still in progress cannot overwrite the new icon.
 */
package com.evretor.filemanager

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.evretor.app.core.AppContext
import com.evretor.editor.java.R
import com.evretor.tree.NodeView
import unnamed.FileUtils
import unnamed.JavaScope
import unnamed.ToastUtils

class FileView(val appContext: AppContext): NodeView(appContext.context) {

    private val iconView: ImageView
    private val labelView: TextView
    private val sizeView: TextView

    /**
     * The getter reads the text back from the view. Any value other than ".." changes only the
     * text, and the icon and size stay as they were.
     */
    var label: String
        get() = labelView.text.toString()
        set(value) {
            labelView.text = value
            if(value == "..") {
                sizeView.visibility = View.INVISIBLE
                Glide.with(this).clear(iconView)
                iconView.setImageResource(R.drawable.ic_folder_48dp)
                // This is the same tint the node setter applies to directories.
                iconView.setColorFilter(0xFFFFDD00.toInt())
            }
        }

    init {
        // Inflating attaches the layout to this view. It has to happen before the findViewById
        // lookups that assign the val fields.
        FrameLayout.inflate(context, R.layout.fileview, this)
        iconView = findViewById(R.id.file_icon)
        labelView = findViewById(R.id.file_label)
        sizeView = findViewById(R.id.file_size)
    }

    override var node: JavaScope
        get() = super.node
        set(node) {
            // Any JavaScope that is not a PathNode throws ClassCastException here.
            val nodeItem = node as PathNode
            super.node = node
            labelView.text = node.name

            if(nodeItem.isDirectory) {

                Glide.with(this).clear(iconView)
                iconView.setColorFilter(0xFFFFDD00.toInt())
                iconView.setImageResource(R.drawable.ic_folder_48dp)
                sizeView.visibility = View.INVISIBLE
            } else {
                Glide.with(this).clear(iconView)
                // A transparent filter removes the folder tint that an earlier directory binding
                // may have left on the icon.
                iconView.setColorFilter(Color.TRANSPARENT)


                when (nodeItem.fileExtension) {
                    // archive icon
                    "7z", "gz", "jar", "tar", "tgz", "xz" -> iconView.setImageBitmap(
                        FileUtils.loadCachedSvg(context, R.raw.ic_file_archive)
                    )
                    // svg icon
                    "svg", "apk" -> {
                        iconView.setImageBitmap(
                            FileUtils.loadCachedSvg(context, R.raw.ic_file_svg)
                        )
                        // The SVG set above stays visible until Glide finishes loading from the
                        // node as its model.
                        Glide
                            .with(this)
                            .load(node)
                            .into(iconView)
                    }
                    // jpg icon
                    "jpg" -> {
                        iconView.setImageBitmap(
                            FileUtils.loadCachedSvg(context, R.raw.ic_file_jpg)
                        )
                        Glide
                            .with(this)
                            .load(node)
                            .into(iconView)
                    }
                    // png icon
                    "png" -> {
                        iconView.setImageBitmap(
                            FileUtils.loadCachedSvg(context, R.raw.ic_file_png)
                        )
                        Glide
                            .with(this)
                            .load(node)
                            .into(iconView)
                    }
                    // icon looked up by extension, generic file icon if none exists
                    else -> {
                        // Fallback icon, used when no extension-specific resource exists.
                        var icId = R.raw.ic_file
                        try {
                            // Looks up a raw resource named "ic_file_" plus the extension by
                            // reflection. For example, "kt" resolves to ic_file_kt if that field
                            // exists, and otherwise icId stays ic_file. Only NoSuchFieldException
                            // is caught here.
                            icId = R.raw::class.java.getField("ic_file_" + nodeItem.fileExtension).get(null) as Int
                        } catch (e: NoSuchFieldException) {
                        }
                        iconView.setImageBitmap(
                            FileUtils.loadCachedSvg(context, icId)
                        )
                    }
                }

                val size = nodeItem.size
                // -1 marks an unknown size. In that case the size view becomes GONE and frees its
                // space, while directories use INVISIBLE and keep the space.
                if (size != -1L) {
                    sizeView.visibility = View.VISIBLE
                    sizeView.text = ToastUtils.formatSize(size)
                } else {
                    sizeView.visibility = View.GONE
                }
            }
        }

    /**
     * Binds the node immediately through the setter, so the icon and size are filled in at
     * construction.
     */
    constructor(appContext: AppContext, node: PathNode): this(appContext) {
        this.node = node
    }
}

// Function form callers use
fun FileView.setLabel(label: String) {
    // Delegates to the label property setter, including its ".." handling.
    this.label = label
}
