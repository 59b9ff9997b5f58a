package org.bradelio.tarv.playback

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.extractor.metadata.icy.IcyInfo
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bradelio.tarv.net.icy.icyTitleFromRaw
import org.bradelio.tarv.art.BrandCover
import org.bradelio.tarv.record.CoverArt
import org.bradelio.tarv.record.looksLikeStationId
import org.bradelio.tarv.record.normTitle
import org.bradelio.tarv.record.parseArtistTitle

/**
 * Keeps the live MediaItem's metadata in sync with the current ICY title and,
 * when "Artist - Title" can be parsed, looks up cover art and embeds it.
 */
class NowPlayingUpdater(
    private val context: Context,
    private val player: Player,
    scope: CoroutineScope,
) : Player.Listener {

    /**
     * Shared by every instance, so creating a new updater clears whatever an earlier one
     * published.
     */
    companion object {
        /** The track currently on air; cleared when the media item changes. */
        private val _now = MutableStateFlow<NowPlaying?>(null)
        val now: StateFlow<NowPlaying?> = _now
    }

    /** An ICY title, tagged with the play session it arrived in so a track
     *  change can dismiss anything still in flight from the old stream. */
    private val rawTitle = MutableStateFlow<Pair<Long, String>?>(null)
    private var epoch = 0L
    private var lastNowKey: Pair<Long, String>? = null

    // Keyed by normTitle: every re-appearance of a title shares one entry.
    private val coverCache = LruCache<String, ByteArray>(8)

    init {
        _now.value = null // fresh session
        player.addListener(this)
        scope.launch {
            // collectLatest cancels a lookup still running when a newer title arrives. The epoch
            // in the pair lets the same title after a transition count as a new value, because
            // StateFlow drops values equal to the current one.
            rawTitle.filterNotNull().collectLatest { (_, raw) ->
                val artistTitle = parseArtistTitle(raw)
                val station = player.currentMediaItem?.mediaMetadata?.station?.toString()
                val disp = if (artistTitle != null) "${artistTitle.first.uppercase()} — ${artistTitle.second}" else raw
                // The brand cover stands until this title's own cover is found, so the previous
                // song's cover never shows under the new title.
                update(raw) {
                    it.setDisplayTitle(station).setTitle(artistTitle?.second ?: raw).setArtist(disp)
                        .setArtworkData(BrandCover.bytes(context), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                }
                if (artistTitle == null) return@collectLatest
                val (artist, track) = artistTitle
                // Keyed by the normalized title so repeats of a song hit the cache.
                val key = normTitle(raw)
                // Only non-null results are cached, so a failed lookup or an undecodable image is
                // retried when the title comes back.
                val bytes = coverCache[key] ?: withContext(Dispatchers.IO) {
                    val match = CoverArt.lookup(artist, track) ?: return@withContext null
                    match.coverUrl?.let { CoverArt.download(it) }?.let { shrink(it) }
                }?.also { coverCache.put(key, it) }
                bytes?.let { image ->
                    update(raw) {
                        it.setDisplayTitle(station).setTitle(track).setArtist(disp)
                            .setArtworkData(image, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                    }
                }
            }
        }
    }

    override fun onMetadata(metadata: Metadata) {
        // Metadata is ignored unless the current item is a radio station.
        if (!isLive()) return
        for (i in 0 until metadata.length()) {
            val entry = metadata.get(i)
            val title = (entry as? IcyInfo)?.let { icy ->
                icyTitleFromRaw(icy.rawMetadata) ?: icy.title
            }?.trim() ?: continue
            if (title.isEmpty()) continue
            rawTitle.value = epoch to title
            // Repeated metadata with the same title does nothing. The key is reset on transition,
            // so the same song on a new station publishes again.
            val key = (epoch to title)
            if (lastNowKey != key) {
                lastNowKey = key
                publishNow(title)
            }
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // The epoch goes up so a title equal to the previous station's still makes a new rawTitle
        // value.
        epoch++
        rawTitle.value = null // drop an in-flight lookup from the previous station
        lastNowKey = null
        _now.value = null // nothing on air until titles resume
    }

    private fun publishNow(raw: String) {
        val station = player.currentMediaItem?.mediaMetadata?.station?.toString()
        val artistTitle = parseArtistTitle(raw)
        // Titles that don't parse as "Artist - Title" publish null, so no card is shown.
        val now = if (artistTitle == null) null
        // Station-ID interstitials ("WFMT.org": a bare station code instead of a
        // track) are not songs — show no card rather than "WFMT.org — …".
        else if (!station.isNullOrBlank() && looksLikeStationId(raw, station)) null
        else NowPlaying(
            station,
            player.currentMediaItem?.mediaId,
            artistTitle.first,
            artistTitle.second,
            System.currentTimeMillis(),
        )
        _now.value = now
    }

    private fun isLive(): Boolean =
        player.currentMediaItem?.mediaMetadata?.mediaType == MediaMetadata.MEDIA_TYPE_RADIO_STATION

    private fun update(forTitle: String, build: (MediaMetadata.Builder) -> MediaMetadata.Builder) {
        val item = player.currentMediaItem ?: return
        // Bind to the stream AND the song: a lookup that finishes after the
        // station changed, or after the stream already moved on to another
        // title, must not write its metadata onto whatever is on air now.
        if (item.mediaMetadata.mediaType != MediaMetadata.MEDIA_TYPE_RADIO_STATION) return
        if (rawTitle.value?.second != forTitle) return
        val next = item.mediaMetadata.buildUpon().let(build).build()
        // This rewrites only the current item's metadata, at the current index.
        player.replaceMediaItem(
            player.currentMediaItemIndex,
            item.buildUpon().setMediaMetadata(next).build(),
        )
    }

    private fun shrink(bytes: ByteArray): ByteArray? {
        // Bytes that cannot be decoded give null, and no artwork is set.
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val longEdge = maxOf(source.width, source.height)
        // Example: a 1280×960 cover gives scale 0.5, so it becomes 640×480. A cover with its long
        // edge at 640 or less keeps its size but is still re-encoded as JPEG.
        val scale = 640f / longEdge
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(source, (source.width * scale).toInt(), (source.height * scale).toInt(), true)
        } else source
        return ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.toByteArray()
        }
    }
}
