package org.bradelio.tarv.stubs

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for Android's MediaStore (the media provider, authority "media"), which Robolectric
 * lacks. Register it in a test with
 * `Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)`.
 *
 * Serves `content://media/<volume>/audio/media[/<id>]` (volumes external, external_primary, one
 * table for both): rows in an in-memory SQLite table with the columns the app reads and writes,
 * and each row's file on disk for openFile ("r", "w", "wt", "rw"). As MediaStore does, it stores
 * relative_path with a trailing '/', gives a clashing display name a " (n)" suffix, sets the owner
 * (the caller, unless the values name one), date_added/date_modified, and size from the file;
 * queries hide pending and trashed rows unless the Bundle's match-pending / match-trashed
 * argument (1 include, 3 only) says otherwise. `MediaStore.createTrashRequest` arrives as
 * `call("create_trash_request")`: the answer's "result" is a PendingIntent whose sending stands
 * for the user's consent, applying the request's content values to its uris.
 */
class MediaStoreProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File
    private var requests = 0

    override fun onCreate(): Boolean {
        val ctx = context ?: return false
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, relative_path TEXT, _display_name TEXT, " +
                "mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, owner_package_name TEXT, " +
                "is_pending INTEGER NOT NULL DEFAULT 0, is_trashed INTEGER NOT NULL DEFAULT 0, " +
                "album TEXT, artist TEXT, title TEXT, duration INTEGER)"
        )
        dir = File(ctx.cacheDir, "mediastore-stub").apply { deleteRecursively(); mkdirs() }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val values = i.getParcelableExtra(EXTRA_VALUES, ContentValues::class.java) ?: return
                i.getStringArrayExtra(EXTRA_URIS)?.forEach { update(Uri.parse(it), values, null, null) }
            }
        }
        ctx.registerReceiver(receiver, IntentFilter(ACTION_CONSENT), Context.RECEIVER_NOT_EXPORTED)
        return true
    }

    /** The row id of an item uri, or null for a collection uri; throws for what it does not serve. */
    private fun idOf(uri: Uri): Long? {
        val seg = uri.pathSegments
        require(seg.size in 3..4 && seg[1] == "audio" && seg[2] == "media") { "Unsupported uri: $uri" }
        return if (seg.size == 4) seg[3].toLong() else null
    }

    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = idOf(uri) ?: return selection?.takeIf { it.isNotBlank() } to args
        val sel = if (selection.isNullOrBlank()) "_id = ?" else "_id = ? AND ($selection)"
        return sel to (arrayOf(id.toString()) + (args ?: emptyArray()))
    }

    private fun fileOf(id: Long) = File(dir, id.toString())

    private fun refreshSizes() {
        db.query("audio", arrayOf("_id", "_size"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                val f = fileOf(c.getLong(0))
                if (f.exists() && f.length() != c.getLong(1)) {
                    db.execSQL("UPDATE audio SET _size = ? WHERE _id = ?", arrayOf(f.length(), c.getLong(0)))
                }
            }
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        refreshSizes()
        val a = queryArgs ?: Bundle()
        val (sel0, args) = where(uri, a.getString(ContentResolver.QUERY_ARG_SQL_SELECTION), a.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS))
        val parts = listOfNotNull(sel0?.let { "($it)" }, match("is_pending", a.getInt(MediaStore.QUERY_ARG_MATCH_PENDING)), match("is_trashed", a.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED)))
        val c = db.query(
            "audio", projection, parts.joinToString(" AND ").ifEmpty { null }, args, null, null,
            a.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), a.getString(ContentResolver.QUERY_ARG_SQL_LIMIT),
        )
        c.setNotificationUri(context!!.contentResolver, uri)
        return c
    }

    /** The filter for a match argument: MATCH_DEFAULT and MATCH_EXCLUDE exclude, MATCH_INCLUDE includes, MATCH_ONLY keeps only. */
    private fun match(col: String, how: Int): String? = when (how) {
        MediaStore.MATCH_INCLUDE -> null
        MediaStore.MATCH_ONLY -> "$col = 1"
        else -> "$col = 0"
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        query(uri, projection, Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
        }, null)

    override fun getType(uri: Uri): String? {
        val id = idOf(uri) ?: return "vnd.android.cursor.dir/audio"
        return db.rawQuery("SELECT mime_type FROM audio WHERE _id = ?", arrayOf(id.toString())).use { if (it.moveToNext()) it.getString(0) else null }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        require(idOf(uri) == null) { "Insert into an item: $uri" }
        val v = ContentValues(values ?: ContentValues())
        val now = System.currentTimeMillis() / 1000
        val rel = (v.getAsString("relative_path") ?: "Music/").trim('/') + "/"
        v.put("relative_path", rel)
        v.put("_display_name", freeName(rel, v.getAsString("_display_name") ?: "audio_$now"))
        if (!v.containsKey("owner_package_name")) v.put("owner_package_name", callingPackage ?: context!!.packageName)
        if (!v.containsKey("title")) v.put("title", v.getAsString("_display_name").substringBeforeLast('.'))
        v.put("date_added", now)
        v.put("date_modified", now)
        v.put("_size", 0L)
        val id = db.insertOrThrow("audio", null, v)
        fileOf(id).createNewFile()
        return ContentUris.withAppendedId(uri, id).also { notify(it) }
    }

    /** [name], or its "base (n).ext" form when the folder already has that name. */
    private fun freeName(rel: String, name: String): String {
        var n = 0
        var candidate = name
        while (db.rawQuery("SELECT 1 FROM audio WHERE relative_path = ? AND _display_name = ?", arrayOf(rel, candidate)).use { it.moveToNext() }) {
            n++
            val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
            candidate = name.substring(0, dot) + " ($n)" + name.substring(dot)
        }
        return candidate
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val v = ContentValues(values ?: return 0)
        v.getAsString("relative_path")?.let { v.put("relative_path", it.trim('/') + "/") }
        v.put("date_modified", System.currentTimeMillis() / 1000)
        val (sel, args) = where(uri, selection, selectionArgs)
        return db.update("audio", v, sel, args).also { if (it > 0) notify(uri) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (sel, args) = where(uri, selection, selectionArgs)
        val ids = db.query("audio", arrayOf("_id"), sel, args, null, null, null).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }
        ids.forEach { db.delete("audio", "_id = ?", arrayOf(it.toString())); fileOf(it).delete() }
        if (ids.isNotEmpty()) notify(uri)
        return ids.size
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = idOf(uri) ?: throw FileNotFoundException("Not an item: $uri")
        val exists = db.rawQuery("SELECT 1 FROM audio WHERE _id = ?", arrayOf(id.toString())).use { it.moveToNext() }
        if (!exists) throw FileNotFoundException("No item: $uri")
        return ParcelFileDescriptor.open(fileOf(id), ParcelFileDescriptor.parseMode(mode))
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_trash_request") return null
        val clip = extras?.getParcelable(EXTRA_CLIP_DATA, ClipData::class.java) ?: throw IllegalArgumentException("No uris")
        val values = extras.getParcelable(EXTRA_CONTENT_VALUES, ContentValues::class.java) ?: ContentValues()
        val uris = Array(clip.itemCount) { clip.getItemAt(it).uri.toString() }
        val ctx = context!!
        val intent = Intent(ACTION_CONSENT).setPackage(ctx.packageName)
            .putExtra(EXTRA_URIS, uris).putExtra(EXTRA_VALUES, values)
        val pi = PendingIntent.getBroadcast(ctx, ++requests, intent, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable(EXTRA_RESULT, pi) }
    }

    private fun notify(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    companion object {
        private const val EXTRA_CLIP_DATA = "clip_data"
        private const val EXTRA_CONTENT_VALUES = "content_values"
        private const val EXTRA_RESULT = "result"
        private const val EXTRA_URIS = "uris"
        private const val EXTRA_VALUES = "values"

        /** What the request's PendingIntent carries; sending it is the user's consent. */
        const val ACTION_CONSENT = "org.bradelio.tarv.stubs.MEDIA_REQUEST_CONSENT"
    }
}
