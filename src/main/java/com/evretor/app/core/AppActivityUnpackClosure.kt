package com.evretor.app.core

import java.io.File
import java.io.IOException
import unnamed.ToastUtils

internal class AppActivityUnpackClosure(private val activity: AppActivity) : () -> Unit {
	
	override fun invoke() {
		try {
			activity.installData()
		} catch (e: IOException) {
			// No usable space left: tell the user and close instead of failing
			if (File(AppContext.qamarHome).usableSpace == 0L) {
				AppContext.post {
					activity.progressDialog.dismiss()
					ToastUtils.showToast(activity, "Device storage is full")
				}
				AppContext.postDelayed(1000L) {
					activity.finish()
				}
			} else throw e
		}
	}
}
