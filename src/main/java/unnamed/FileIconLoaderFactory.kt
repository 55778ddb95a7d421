/*
 * Factory that Glide calls to create the PathNode-to-Drawable loader. Each build returns a new
 * FileIconLoader over the same context and ignores multiFactory.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.evretor.filemanager.PathNode

public class FileIconLoaderFactory(private val context: Context) : ModelLoaderFactory<PathNode, Drawable> {

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<PathNode, Drawable> {
        return FileIconLoader(context);
    }

    override fun teardown() {
    }
}
