package org.bradelio.tarv.playback

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import org.bradelio.tarv.art.BrandCover
import org.bradelio.tarv.model.RadioStation

/**
 * Every text field is the station name, so track titles never appear in this item.
 */
fun RadioStation.toLiveMediaItem(context: Context): MediaItem = MediaItem.Builder()
    .setUri(url)
    // Stable id keyed on the stream URL, not on ICY metadata.
    .setMediaId(url)
    .setMediaMetadata(
        MediaMetadata.Builder()
            .setTitle(name)
            .setDisplayTitle(name)
            .setStation(name)
            .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
            // Artwork is always the brand cover.
            .setArtworkData(BrandCover.bytes(context), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            .build()
    )
    .build()
