package com.obnenor.core.process

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * A null name, when every lookup fails, never equals packageName, so it counts as not the main
 * process.
 */
fun Application.isMainProcess(): Boolean =
    resolveProcessName() == packageName

fun Application.isNotMainProcess(): Boolean =
    !isMainProcess()

/**
 * Определяет имя текущего процесса (на Android).
 */
private fun Application.resolveProcessName(): String? {
    // Application.getProcessName exists only from API 28 (P); older versions fall back to the
    // lookups below.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else {
        // 1) Пытаемся через ActivityManager по PID
        val fromAM = getProcessNameFromActivityManager()
        if (fromAM != null) return fromAM

        // 2) Пытаемся через ActivityThread.currentProcessName()
        getProcessNameReflectively()
    }
}

/**
 * Получение через ActivityManager.
 * 1) Проверка через runningAppProcesses по PID
 * 2) Если не нашли, идём в getRunningServices(Int.MAX_VALUE) и ищем сервис с текущим PID.
 */
private fun Application.getProcessNameFromActivityManager(): String? {
    val pid = Process.myPid()
    // Берём системный сервис ActivityManager
    val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?

    // 1) runningAppProcesses
    if (am != null) {
        // The list may be null; the first entry whose pid matches this process wins.
        am.runningAppProcesses?.forEach { appProcess ->
            if (appProcess != null && appProcess.pid == pid) {
                return appProcess.processName
            }
        }
    }

    // 2) runningServices (тоже по PID)
    if (am != null) {
        // Int.MAX_VALUE asks for every running service, so no service in this pid is cut off by
        // the limit.
        val runningServices = am.getRunningServices(Int.MAX_VALUE)
        runningServices?.forEach { serviceInfo ->
            if (serviceInfo != null && serviceInfo.pid == pid) {
                return serviceInfo.process
            }
        }
    }

    return null
}

/**
 * Попытка получить текущее имя процесса через статический метод currentProcessName()
 * системного класса android.app.ActivityThread.
 */
@SuppressLint("PrivateApi", "DiscouragedPrivateApi")
private fun getProcessNameReflectively(): String? {
    // Any Throwable, such as a missing class or method or an access error, yields null instead of
    // propagating.
    try {
        // Получаем класс по имени "android.app.ActivityThread"
        val activityThreadClass = Class.forName("android.app.ActivityThread")
        // У него есть статический метод currentProcessName()
        val processNameMethod = activityThreadClass.getDeclaredMethod("currentProcessName")
        // Вызываем статически: первый аргумент null
        val result = processNameMethod.invoke(null)
        // A null or non-String result also yields null.
        if (result is String) {
            return result
        }
    } catch (_: Throwable) {
    }
    return null
}
