package org.bradelio.tarv.sync

import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.bradelio.tarv.playback.PlaybackService

/**
 * Убирает id из очереди [MediaController]. Все обращения к контроллеру идут с main-потока
 * через [android.os.Handler.post].
 */
object PlaybackQueueGuard {

    /** Убирает из очереди плеера элементы с id из [ids]. Блокирует вызывающий поток до выполнения
     *  (≤3 с); на main вызывать нельзя — дедлока не будет, но main заблокируется. */
    fun removeFromQueue(ctx: Context, ids: Set<Long>) {
        // An empty set returns at once, without building a controller or blocking.
        if (ids.isEmpty()) return
        val latch = CountDownLatch(1)
        Handler(Looper.getMainLooper()).post {
            val token = SessionToken(ctx, ComponentName(ctx, PlaybackService::class.java))
            // The controller is built and used on the main looper, and its listener runs on the
            // main executor, so every controller call stays on the main thread.
            val f: ListenableFuture<MediaController> =
                MediaController.Builder(ctx, token).buildAsync()
            f.addListener(
                {
                    runCatching {
                        val c = f.get()
                        try {
                            var i = 0
                            while (i < c.mediaItemCount) {
                                val mid = c.getMediaItemAt(i).mediaId.toLongOrNull()
                                // The index advances only when nothing was removed, because
                                // removal shifts the next item into slot i. With ids {7} and queue
                                // 5,7,7,9, both 7s are removed at i=1, then 9 at i=1 is kept.
                                // Media ids that are not numbers never match.
                                if (mid != null && mid in ids) c.removeMediaItem(i) else i++
                            }
                        } finally {
                            c.release()
                        }
                    }
                    // This runs even when building the controller or removal fails, since
                    // runCatching swallows the error.
                    latch.countDown()
                },
                ContextCompat.getMainExecutor(ctx),
            )
        }
        // After 3 s this returns whether or not removal finished. The posted work may still run
        // afterwards.
        latch.await(3, TimeUnit.SECONDS)
    }
}
