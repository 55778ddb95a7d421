/*
 * Glide model loader that accepts every PathNode and pairs it with a FileIconFetcher, keyed by the
 * node itself.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey
import com.evretor.filemanager.PathNode

internal class FileIconLoader(private val context: Context) : ModelLoader<PathNode, Drawable> {

    override fun handles(model: PathNode): Boolean {
        return true;
    }

    override fun buildLoadData(
            model: PathNode,
            width: Int,
            height: Int,
            options: Options
    ): ModelLoader.LoadData<Drawable>? {
        // The cache key relies on PathNode equality. Width, height and options are not used; the
        // fetcher picks its own icon size.
        return ModelLoader.LoadData<Drawable>(ObjectKey(model), FileIconFetcher(context, model));
    }
}
