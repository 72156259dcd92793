/*
 * Draws a faint 44dp dot that counts quick taps in a row and calls a callback once the count
 * reaches REQUIRED_TAPS. The count lives inside the pointerInput coroutine, so recomposition does
 * not reset it.
 */
package id.valviria.ai.ui.access

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

const val REQUIRED_TAPS = 5
const val MAX_GAP_MS = 1500L

/**
 * Titik kecil nyaris transparan; [REQUIRED_TAPS] ketukan beruntun (jeda paling
 * lama [MAX_GAP_MS] ms) memanggil [onTapsComplete]. Semantiknya dikosongkan
 * (`clearAndSetSemantics`) agar tidak terbaca TalkBack.
 */
@Composable
fun HiddenDot(onTapsComplete: () -> Unit, modifier: Modifier = Modifier) {
    // pointerInput(Unit) never restarts its block, so this lets the gesture handler call the
    // latest onTapsComplete instead of the first one.
    val currentOnComplete by rememberUpdatedState(onTapsComplete)
    Box(
        modifier = modifier
            .size(44.dp)
            .clearAndSetSemantics { }
            .pointerInput(Unit) {
                var taps = 0
                // Starting at zero puts the first tap far more than MAX_GAP_MS after it, so that
                // tap always counts as 1.
                var lastTime = 0L
                detectTapGestures {
                    val now = System.currentTimeMillis()
                    // With taps at 0, 1000 and 2600 ms, the counts are 1, 2, 1. The third tap is
                    // 1600 ms late, so it starts a new run.
                    taps = if (now - lastTime <= MAX_GAP_MS) taps + 1 else 1
                    lastTime = now
                    if (taps >= REQUIRED_TAPS) {
                        // The count resets before the callback, so a sixth quick tap starts a new
                        // run and does not fire the callback again.
                        taps = 0
                        currentOnComplete()
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "•",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
            fontSize = 12.sp,
        )
    }
}
