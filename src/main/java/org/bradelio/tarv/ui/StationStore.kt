package org.bradelio.tarv.ui

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.SeedStations

/**
 * User-editable station list, persisted in SharedPreferences. Ships
 * prepopulated with [SeedStations]. First load auto-imports any legacy
 * tab-separated `(name, url)` entries.
 */
object StationStore {
    private const val LEGACY = "user_stations"
    private const val KEY = "stations_v2"
    private const val SEEDED = "seeded_v2"
    private var prefs: SharedPreferences? = null

    private val _all = MutableStateFlow<List<RadioStation>>(emptyList())
    val all: StateFlow<List<RadioStation>> = _all.asStateFlow()

    fun init(context: Context) {
        // Repeat calls are ignored; the first context's preferences stay in use.
        if (prefs != null) return
        val p = context.getSharedPreferences("tarv", Context.MODE_PRIVATE).also { prefs = it }
        // the seed is written once; later launches load the persisted list
        _all.value = if (p.getBoolean(SEEDED, false)) load(p) else seedOnce(p)
    }

    /** First launch: the seed stations plus any legacy user entries, persisted. */
    private fun seedOnce(p: SharedPreferences): List<RadioStation> {
        val imported = (p.getStringSet(LEGACY, emptySet()) ?: emptySet()).mapNotNull { line ->
            line.split("\t").let { f ->
                if (f.size >= 2 && f[1].isNotBlank()) {
                    val name = if (f[0].isBlank()) f[1] else f[0]
                    RadioStation(name, f[1], f.getOrElse(2) { "mp3" }, "custom")
                } else null
            }
        }
        // Seeds come first, so a legacy entry whose URL matches a seed is discarded in favour of
        // the seed.
        val list = dedup(SeedStations.stations + imported)
        persist(p, list)
        // The flag is set after the list is written, so later launches always load a persisted
        // list.
        p.edit().putBoolean(SEEDED, true).apply()
        return list
    }

    private fun load(p: SharedPreferences): List<RadioStation> =
        (p.getString(KEY, "") ?: "").split("\n").filter { it.isNotBlank() }.mapNotNull { deser(it) }

    /**
     * Only an explicit "0" in field 3 makes a station non-recordable; short legacy lines default
     * to recordable.
     */
    private fun deser(line: String): RadioStation? {
        val f = line.split("\t")
        if (f.size < 2 || f[1].isBlank()) return null
        // tab-separated positional fields, in the order ser writes them
        return RadioStation(
            name = if (f[0].isBlank()) f[1] else f[0],
            url = f[1],
            codec = f.getOrElse(2) { "mp3" },
            recordable = f.getOrNull(3) != "0",
            uuid = f.getOrNull(4)?.takeIf { it.isNotBlank() },
            favicon = f.getOrNull(5)?.takeIf { it.isNotBlank() },
            aliases = f.getOrNull(6)?.takeIf { it.isNotBlank() }?.split(",")?.filter { it.isNotBlank() } ?: emptyList(),
            genre = f.getOrNull(7)?.takeIf { it.isNotBlank() } ?: "custom",
        )
    }

    /**
     * Fields are tab-separated, so tabs in the name become spaces to keep later fields in place.
     */
    private fun ser(s: RadioStation) = listOf(
        s.name.replace("\t", " "), s.url, s.codec,
        if (s.recordable) "1" else "0", s.uuid ?: "", s.favicon ?: "",
        // a comma inside an alias would split it on load
        s.aliases.joinToString(",") { it.replace(",", " ") }, s.genre ?: "",
    ).joinToString("\t")

    private fun persist(p: SharedPreferences, list: List<RadioStation>) =
        p.edit().putString(KEY, list.joinToString("\n") { ser(it) }).apply()

    private fun dedup(list: List<RadioStation>): List<RadioStation> {
        val seen = HashSet<String>()
        // Keyed on the trimmed URL and the first occurrence wins, so earlier entries take
        // precedence over later duplicates. Stations with a blank URL are dropped.
        return list.filter { it.url.isNotBlank() && seen.add(it.url.trim()) }
    }

    private fun commit(list: List<RadioStation>) {
        // Before init this does nothing: neither the stored list nor the flow changes.
        val p = prefs ?: return
        persist(p, list)
        _all.value = list
    }

    /** Returns true if it was added (false if that URL already exists). */
    fun add(station: RadioStation): Boolean {
        val cur = _all.value
        if (cur.any { it.url.trim() == station.url.trim() }) return false
        commit(cur + station)
        return true
    }

    /** Merge stations in, deduping by URL. */
    fun addAll(stations: List<RadioStation>) = commit(dedup(_all.value + stations))

    /** Replace the whole list, deduping by URL. */
    fun replaceAll(stations: List<RadioStation>) = commit(dedup(stations))

    /** Fill in UUIDs, matched by trimmed URL, for stations that have none yet. */
    fun setUuids(byUrl: Map<String, String>) {
        if (byUrl.isEmpty()) return
        val cur = _all.value
        var changed = false
        val fixed = cur.map { s ->
            val u = byUrl[s.url.trim()]
            if (u == null || !s.uuid.isNullOrBlank()) s
            else { changed = true; s.copy(uuid = u) }
        }
        // Skips the write and flow emission when no UUID was filled in.
        if (changed) commit(fixed)
    }

    fun remove(url: String) =
        commit(_all.value.filterNot { it.url.trim() == url.trim() })

    /**
     * Rename a station, keeping the old name as an alias. A station that already
     * has the new name is left unchanged.
     */
    fun rename(url: String, newName: String) {
        val name = newName.trim()
        if (name.isBlank()) return
        commit(_all.value.map { s ->
            if (s.url.trim() != url.trim() || s.name == name) return@map s
            // Example: renaming "A" (aliases ["B"]) to "B" gives aliases ["A"]. The new name is
            // never kept as an alias.
            s.copy(name = name, aliases = (s.aliases + s.name).distinct().filter { it != name })
        })
    }

    /**
     * Existing stations stay as they are; only seeds whose URL is missing are appended.
     */
    fun restoreDefaults() = addAll(SeedStations.stations)
}
