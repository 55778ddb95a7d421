package com.evretor.app.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import com.evretor.filemanager.FileManager
import java.io.File
import unnamed.AnnotationUtils

/**
* Dispatches intents to the registered receivers, or to external applications
* when no receiver consumes them
*/
class IntentManager( private val appContext: AppContext) {
	private val filters = HashMap<IntentReceiver, IntentFilter>()
	private val receivers=ArrayList<IntentReceiver> ()
	private val context = appContext.context
	init {
		appContext.setIntentManager(this)
	}
	
	fun register(intentReceiver: IntentReceiver){
		if (!AnnotationUtils.isAvailable(intentReceiver.javaClass)){
			return
		}
		// Instance already registered
		if (receivers.contains(intentReceiver)){
			return
		}
		receivers.add(intentReceiver)
		var filter: IntentFilter? = null
		try
		{
			val method = intentReceiver.javaClass.getMethod("receive", Intent::class.java)
			filter = method.getAnnotation(IntentFilter::class.java)
		}
		catch(e: NoSuchMethodException){}
		
		// Remember the filter declared on receive()
		if (filter !=null){
			filters[intentReceiver] = filter
		}
	}
	
	
	fun unregister(intentReceiver: IntentReceiver){
		receivers.remove(intentReceiver)
		filters.remove(intentReceiver)
	}
	
	fun findReceiver(action: String, file: File): IntentReceiver?
	{
		val uri = Uri.fromFile(file)
		return findReceiver(action, uri)
	}
	
	fun findReceiver(action: String, data: Uri): IntentReceiver?
	{
		return findReceiver(Intent(action, data))
	}
	
	fun findReceiver(intent: Intent): IntentReceiver?
	{
		return dispatch(intent, false)
	}
	
	
	
	// Placeholder IntentReceiver, this is returned if intent is dispatched to external
	// applications. This is to tell the callers that the intent is dispatched
	private object PlaceholderReceiver : IntentReceiver
	{
		override fun receive(intent :Intent ) : Boolean 
		{
			throw IllegalArgumentException("This receiver is just a placeholder")
		}
	}
	
	
	fun dispatch(intent: Intent, allowExternal: Boolean): IntentReceiver?
	{
		
		for (receiver in this.receivers)
		{
			val filter = filters[receiver]
			if (filter != null && !matches(filter, intent)){
				continue
			}
			
			// True means the receiver has consumed the intent
			if (receiver.receive(intent)){
				return receiver
			}
		}
		
		if (!allowExternal)
		{
			return null
		}
		
		// Intents aimed at this app are not sent outside
		val component = intent.getComponent()
		if (component?.getPackageName() == "com.evretor.editor.java")
		{
			return null
		}
		
		if ( intent.getScheme() == "file")
		{
			// For file uri we should provide read and write permission
			val newIntent = Intent(intent)
			newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
			val fm=appContext.getService(FileManager::class.java)
			newIntent.setData(fm.getUriForFile(File(intent.getData()!!.getPath())))
			
			try
			{
				context.startActivity(newIntent)
				return PlaceholderReceiver
				}catch(e: ActivityNotFoundException){
				e.printStackTrace()
				return null
			}
		}
		try
		{
			context.startActivity(intent)
			return PlaceholderReceiver
			}catch(e: ActivityNotFoundException){
			e.printStackTrace()
			return null
		}
	}
	
	
	
	
	
	
	private fun matches(filter: IntentFilter, intent :Intent ) :Boolean 
	{
		val action = intent.getAction()
		val uri = intent.getData()
		val scheme = uri?.getScheme()
		var type = intent.getType()
		val path = uri?.getPath()
		
		// When the intent has a uri but no type, derive the mime type
		// from the extension so it can be matched
		if (uri != null && type == null)
		{
			val extension = FileManager.getExtension(uri)
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
		}
		
		if (filter.actions.size > 0)
		{
			if (action == null)
			{
				return false
				
			}
			
			if (!(action in filter.actions))
			{
				return false
			}
		}
		
		
		if (filter.schemes.size > 0)
		{
			if (scheme == null)
			{
				return false
			}
			
			
			if (!(scheme in filter.schemes))
			{
				return false
			}
			
		}
		
		if (filter.paths.size > 0)
		{
			if (path == null)
			{
				return false
			}
			
			
			if (!(filter.paths.any{Regex(it).matches(path)}))
			{
				return false
			}
			
		}
		
		return filter.mimeTypes.size == 0 || type in filter.mimeTypes
	}
	
	
	companion object
	{
		private val TAG = IntentManager::class.java.getSimpleName()
	}
}
