package org.bradelio.tarv.playback

import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import org.bradelio.tarv.model.EXTRA_RAW_ARTIST
import org.bradelio.tarv.model.Track

/** A library track as a queue item: MEDIA_TYPE_MUSIC, its id as mediaId, the raw artist in extras. */
fun Track.toMediaItem(): MediaItem = MediaItem.Builder()
    .setMediaId(id.toString())
    .setUri(uri)
    .setMediaMetadata(
        MediaMetadata.Builder()
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle(station)
            .setExtras(Bundle().apply { putString(EXTRA_RAW_ARTIST, artist) })
            .build(),
    )
    .build()
