/*
 * Supplies Glide with a list icon for one PathNode, chosen from whether it is a directory and from
 * its extension. loadData uses the folder drawable for directories and otherwise calls
 * resolveIcon, which sends the extension to an APK, SVG, image-thumbnail or named raw-icon loader.
 * Raw icons go through loadRawIcon and the shared SVG bitmap cache in FileUtils. Any exception
 * inside resolveIcon becomes the generic file icon. The result is passed to the callback on the
 * calling thread.
 */
package unnamed

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.evretor.editor.java.R
import com.evretor.filemanager.PathNode
import unnamed.FileUtils.decodeSampledBitmap
import unnamed.FileUtils.loadCachedSvg
import unnamed.FileUtils.svgToBitmap

internal class FileIconFetcher(private val context: Context, private val model: PathNode) : DataFetcher<Drawable> {

    /**
     * Read once at construction and used both by the when dispatch and for the reflective field
     * name in loadIconByName.
     */
    private val fileExtension: String = model.fileExtension;
    private val resources: Resources = context.resources;

    override fun getDataClass(): Class<Drawable> {
        return Drawable::class.java;
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL;
    }

    override fun cleanup() {
    }

    override fun cancel() {
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Drawable>) {
        val icon =
                if (model.isDirectory) context.resources.getDrawable(R.drawable.ic_folder_48dp)
                else resolveIcon();

        // Failures inside resolveIcon reach here as the default icon rather than as a load
        // failure.
        callback.onDataReady(icon);
    }

    private fun resolveIcon(): Drawable {
        try {
            // Matching is exact and case-sensitive, so "PNG" or "Jar" falls through to
            // loadIconByName.
            when (fileExtension) {
                "apk" -> return loadApkIcon();
                "svg" -> return loadSvgIcon();
                "png" -> return loadImageIcon();
                "jpg" -> return loadImageIcon();
                "jar" -> return loadRawIcon(R.raw.ic_file_archive);
                "7z" -> return loadRawIcon(R.raw.ic_file_archive);
                "tar" -> return loadRawIcon(R.raw.ic_file_archive);
                "gz" -> return loadRawIcon(R.raw.ic_file_archive);
                "xz" -> return loadRawIcon(R.raw.ic_file_archive);
                "tgz" -> return loadRawIcon(R.raw.ic_file_archive);
                else -> return loadIconByName();
            }
        } catch (e: Exception) {
            // Something went wrong, return default drawable.
            return loadRawIcon(R.raw.ic_file);
        }
    }

    private fun loadApkIcon(): Drawable {
        val pm = context.packageManager;

        // Parses the package file without installing it; null means it could not be read as a
        // package.
        val info = pm.getPackageArchiveInfo(model.path, 0);

        if (info != null) {
            // Pointing both source paths at the file lets loadIcon read the icon resources from
            // the archive itself.
            info.applicationInfo.sourceDir = model.path;
            info.applicationInfo.publicSourceDir = model.path;

            return info.applicationInfo.loadIcon(pm);
        } else {
            return loadRawIcon(R.raw.ic_file);
        }
    }

    private fun loadSvgIcon(): Drawable {
        val inputStream = model.inputStream ?: return loadRawIcon(R.raw.ic_file);

        return BitmapDrawable(resources, svgToBitmap(context, inputStream));
    }

    private fun loadRawIcon(resId: Int): Drawable {
        return BitmapDrawable(resources, loadCachedSvg(context, resId));
    }

    private fun loadImageIcon(): Drawable {
        val bitmap = decodeSampledBitmap(context, model);

        // An image that cannot be decoded gets the icon named after its extension instead, for
        // example ic_file_png if that field exists.
        return if (bitmap != null) BitmapDrawable(resources, bitmap)
        else loadIconByName();
    }

    private fun loadIconByName(): Drawable {
        // Looks up a raw icon named after the file extension, falling back to the generic file icon.
        var icon = R.raw.ic_file;

        try {
            // Reflection reads a static field named ic_file_ plus the extension on R.raw,
            // so "xml" looks up ic_file_xml. A missing field leaves the generic icon in place.
            icon = R.raw::class.java.getField("ic_file_$fileExtension").get(null) as Int;
        } catch (ignored: NoSuchFieldException) {
        }

        return loadRawIcon(icon);
    }
}
