/*
 * Reports isLoading false in idle or ended states, even when the wrapped player still reports
 * loading.
 */
package org.bradelio.tarv.playback

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player

class LoadingSanitizer(inner: Player) : ForwardingPlayer(inner) {
    override fun isLoading(): Boolean = super.isLoading() && playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED
}
