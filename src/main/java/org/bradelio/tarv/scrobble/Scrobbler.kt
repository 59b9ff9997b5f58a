package org.bradelio.tarv.scrobble

/**
 * Правило «этот проигрыш засчитывается в скроббл»:
 *
 * - радио: 240 с прослушивания, либо 30 с, если поток закончился ([ended]);
 * - обычные треки: длительность известна и не меньше 30 с, прослушана
 *   половина длительности, но не больше 4 минут.
 */
const val EARLY_LISTEN_MS = 240_000L
const val MIN_LISTEN_MS = 30_000L

/**
 * Example: a 180000 ms track needs 90000 ms played, and a 600000 ms track is capped at 240000 ms.
 * A 20000 ms track or an unknown duration never qualifies.
 */
fun listenQualifies(isRadio: Boolean, durationMs: Long?, playedMs: Long, ended: Boolean): Boolean =
    if (isRadio) (if (ended) playedMs >= MIN_LISTEN_MS else playedMs >= EARLY_LISTEN_MS)
    else (durationMs != null && durationMs >= MIN_LISTEN_MS &&
          playedMs >= minOf(durationMs / 2, EARLY_LISTEN_MS))
