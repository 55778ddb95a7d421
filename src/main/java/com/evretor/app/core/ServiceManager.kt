/*
 * Creates the app's plugin services in a fixed order and keeps them in one list. Each service that
 * is also an IntentReceiver is registered with the intent manager, so the order of addService
 * calls decides which receiver sees an intent first. Services whose class fails the
 * AnnotationUtils availability check are skipped entirely. A deferred initializer later copies
 * every kept service's actions into the window manager, and getService looks a service up by type.
 * addService reaches the intent manager through appContext, so that manager should be set up
 * before this class.
 */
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
import unnamed.EditorManager
import unnamed.GitActions
import unnamed.HtmlFileReceiver
import unnamed.LayoutEditorReceiver
import unnamed.LogcatAction
import unnamed.MarkdownIntentHandler
import unnamed.NewItemActions
import unnamed.OfficeLauncher
import unnamed.PyConsoleLauncher
import unnamed.BasePlugin
import unnamed.SettingsService
import unnamed.TerminalActions

class ServiceManager(
	private val appContext: AppContext)
{
	val context = appContext.context
	/**
	 * Renames the property's JVM getter, because the generated getServices() would clash with the
	 * explicit getServices() below.
	 */
	@get:JvmName("services_")
	val services = ArrayList<BasePlugin>()

	fun getServices(): ArrayList<BasePlugin> = services
	
	 

	val windowManager : WindowManager
		get()=appContext.windowManager
	
	
	init
	{
		appContext.setServiceManager(this)
		// Add all services here
		addService(ProjectManager(appContext))
		addService(FileManager(appContext))
		addService(Console(appContext))
		// Before EditorManager, which takes any text file: the first receiver that accepts an intent wins
		addService(HtmlFileReceiver(appContext))
		addService(MarkdownIntentHandler(appContext))
		addService(EditorManager(appContext))
		addService(Workspace(appContext))
		addService(PackageManager(appContext))
		addService(NewItemActions(appContext))
		addService(TerminalActions(appContext))
		addService(GitActions(appContext))
		addService(OfficeLauncher(appContext))
		addService(LayoutEditorReceiver(appContext))
		addService(LogcatAction(appContext))
		addService(PyConsoleLauncher(appContext))
		// Last: the settings service reads the settings of the services added before it
		addService(SettingsService(appContext))
		
		// The block only runs when the initializer runs, so windowManager is read from appContext
		// then, not during construction.
		AppContext.addInitializer{
			// Collect the actions of every service into the window manager
			for (service in services)
			{
				windowManager.actions.addAll(ActionFactory.getActions(context, service))
			}
			
		}
	}
	
	
	fun addService(service: BasePlugin)
	{
		// Dropped services are neither listed nor registered, so getService throws for them later.
		if (!AnnotationUtils.isAvailable(service.javaClass))
		{
			return
		}
		services.add(service)
		// Also register this service as intent receiver 
		if (service is IntentReceiver)
		{
			// IntentManager.dispatch walks receivers in registration order, so services added
			// earlier get the first chance at an intent.
			appContext.getIntentManager().register(service)
		}
	}
	
	
	
	/**
	 * Returns the first listed service that is an instance of serviceClass, so a supertype or
	 * interface also matches; throws IllegalArgumentException when none does.
	 */
	fun <T :BasePlugin>getService(serviceClass :Class<T>) :T {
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
