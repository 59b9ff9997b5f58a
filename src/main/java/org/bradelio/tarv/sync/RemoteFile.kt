package org.bradelio.tarv.sync

/** Файл на сервере: k — имя, s — размер, m — время изменения. */
data class RemoteFile(val k: String, val s: Long, val m: Long)
