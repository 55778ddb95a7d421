package com.evretor.app.core

import android.content.Context
import com.evretor.app.ui.WindowManager
import com.evretor.console.Console
import com.evretor.filemanager.FileManager
import com.evretor.packagemanager.PackageManager
import com.evretor.projectmanager.ProjectManager
import com.evretor.workspace.Workspace
import unnamed.ActionFactory
import unnamed.AnnotationUtils
import unnamed.DebugManager
import unnamed.DimensionUtils
import unnamed.EditorManager
import unnamed.HistoryManager
import unnamed.LayoutManager
import unnamed.SearchManager
import unnamed.Service
import unnamed.SettingsManager
import unnamed.ShortcutManager
import unnamed.SyntaxManager
import unnamed.TaskManager
import unnamed.ThemeManager
import unnamed.ToolManager
import unnamed.UiManager

class ServiceManager(
	private val appContext: AppContext)
{
	val context = appContext.context
	val services = ArrayList<Service>()
	
	 

	val windowManager : WindowManager
		get()=appContext.windowManager
	
	
	init
	{
		appContext.setServiceManager(this)
		// Add all services here
		addService(ProjectManager(appContext))
		addService(FileManager(appContext))
		addService(Console(appContext))
		addService(ToolManager(appContext))
		addService(SearchManager(appContext))
		addService(ThemeManager(appContext))
		addService(LayoutManager(appContext))
		addService(EditorManager(appContext))
		addService(SyntaxManager(appContext))
		addService(TaskManager(appContext))
		addService(Workspace(appContext))
		addService(SettingsManager(appContext))
		addService(PackageManager(appContext))
		addService(UiManager(appContext))
		addService(DebugManager(appContext))
		addService(HistoryManager(appContext))
		addService(ShortcutManager(appContext))
		
		AppContext.addInitializer{
			// Static initialization
			DimensionUtils.initialize()
			
			// Collect the actions of every service into the window manager
			for (service in services)
			{
				windowManager.actions.addAll(ActionFactory.getActions(context, service))
			}
			
		}
	}
	
	
	fun addService(service: Service)
	{
		if (!AnnotationUtils.isEnabled(service.javaClass))
		{
			return
		}
		services.add(service)
		// Also register this service as intent receiver 
		if (service is IntentReceiver)
		{
			appContext.getIntentManager().register(service)
		}
	}
	
	
	
	fun <T :Service>getService(serviceClass :Class<T>) :T {
		for (service in this.services)
		{
			if (serviceClass.isInstance(service))
			{
				return serviceClass.cast(service)
			}
		}
		throw IllegalArgumentException(serviceClass.getSimpleName() + " can't be found")
	}


	companion object
	{
		private val TAG = ServiceManager::class.java.getSimpleName()
	}
	
	
	
	
}
